/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a Gx URL. Server objects read clc://host:port/model/path, server files clcfile:///absolute/path.
 */
package com.zalvevio.api.base.util.clcurl;

public abstract class ClcUrl<T> {
	public abstract T getResource();

	public abstract String asString();

	@Override
	public String toString() {
		return asString();
	}
}
