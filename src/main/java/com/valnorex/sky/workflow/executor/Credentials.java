package com.valnorex.sky.workflow.executor;

/**
 * A Gx server user and its password.
 */
public class Credentials {

	public final String userId;
	public final String password;

	public Credentials(String userId, String password) {
		this.userId = userId;
		this.password = password;
	}
}
