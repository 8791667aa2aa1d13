/*
 * Stand-in for the Gx server client library (com.zalvevio.*): details of a server user.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.users;

public class UserMetainformation {
}
