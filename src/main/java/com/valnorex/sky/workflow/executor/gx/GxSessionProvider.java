/*
 * Supplies the server session that all of the client's facade calls go through.
 */
package com.valnorex.sky.workflow.executor.gx;

import com.zalvevio.api.clientserver.session.ServerSession;

public interface GxSessionProvider {
    ServerSession getSession() throws GxServerException;
}
