/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a Gx URL of a data object.
 */
package com.zalvevio.api.base.util.clcurl;

public abstract class ClcObjectUrl<T> extends ClcUrl<T> {
}
