/*
 * Stand-in for the Gx server client library (com.zalvevio.*): the parameters of a server command.
 */
package com.zalvevio.client.thin.model.command;

public abstract class ServerCommandParameters {
}
