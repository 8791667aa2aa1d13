/*
 * Stand-in for the Gx server client library (com.zalvevio.*): the login of a session.
 */
package com.zalvevio.api.server.facade.model;

import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public class LoginManager {
	private final CLCClientSession loginSession;

	LoginManager(CLCClientSession loginSession) {
		this.loginSession = loginSession;
	}

	/**
	 * An in-memory session does not expire, so there is nothing to renew.
	 */
	public void reLogin() throws ServiceException {
	}

	public CLCClientSession getLoginSession() {
		return loginSession;
	}
}
