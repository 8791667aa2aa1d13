/*
 * Stand-in for the Gx server client library (com.zalvevio.*): a session with a Gx server.
 */
package com.zalvevio.api.clientserver.session;

import com.zalvevio.api.server.facade.model.CLCServerFacade;

public class ServerSession {
	private final CLCServerFacade facade;

	ServerSession(CLCServerFacade facade) {
		this.facade = facade;
	}

	public CLCServerFacade getFacade() {
		return facade;
	}
}
