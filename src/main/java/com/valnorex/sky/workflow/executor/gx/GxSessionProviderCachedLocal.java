/*
 * Hands out one shared server session, created lazily on the first getSession call and reused
 * afterwards. Creating it saves and restores the logback logger setup around a library call. It
 * then retries ConnectionFactory.createSession every half second for up to five minutes, and
 * finally checks that the server is not in limited mode. Later calls reuse the cached session and
 * send a re-login first to keep it valid. getSession is synchronized, so concurrent callers wait
 * for one creation and share its result.
 */
package com.valnorex.sky.workflow.executor.gx;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clientserver.session.ConnectionFactory;
import com.zalvevio.api.clientserver.session.ServerSession;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Local session provider that maintains a constant session to a server instance and makes sure the session is kept
 * alive.
 */
@Component
public class GxSessionProviderCachedLocal implements GxSessionProvider {

    /**
     * Cached session shared by all callers. It is null until a connection and mode check succeed,
     * and is set back to null when the mode check fails so the next call builds a new one. It is
     * only read or written inside the synchronized getSession and the methods it calls.
     */
    private ServerSession session;

    /**
     * Upper bound on how long getSession keeps retrying connection attempts before giving up.
     */
    private static final Duration MAX_ACCEPTED_LAUNCH_RETRY_DURATION = Duration.ofMinutes(5);

    /**
     * Pause between failed connection attempts. With the five minute limit this allows at most
     * about 600 pauses, and fewer when each attempt itself takes time.
     */
    private static final Duration RETRY_PAUSE_DURATION = Duration.ofMillis(500);

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory
            .getLogger(GxSessionProviderCachedLocal.class);

    private final String gxHost;

    private final String gxPort;

    private final String gxUser;

    private final String gxPass;

    /**
     * Spring fills all four values from the clc.server properties. The port stays a String and is
     * handed to ConnectionFactory unchanged.
     */
    @Autowired
    public GxSessionProviderCachedLocal(@Value("${clc.server.host}") final String gxHost,
                                        @Value("${clc.server.port}") final String gxPort,
                                        @Value("${clc.server.auth.user}") final String gxUser,
                                        @Value("${clc.server.auth.pass}") final String gxPass) {
        this.gxHost = gxHost;
        this.gxPort = gxPort;
        this.gxUser = gxUser;
        this.gxPass = gxPass;
    }

    /*
     * The CLC libraries override logging settings for all slf4j loggers. The logback appenders, levels and
     * additivity are recorded beforehand and re-installed afterwards.
     */
    private static class LoggerState {
        final String name;

        final ArrayList<Appender<ILoggingEvent>> appenders;

        /**
         * May be null for a logger that has no level of its own in logback; restoring null keeps
         * it inheriting from its parent.
         */
        final Level level;

        final Boolean additive;

        public LoggerState(final String name, final ArrayList<Appender<ILoggingEvent>> appenders, final Level level,
                final Boolean additive) {
            this.name = name;
            this.appenders = appenders;
            this.level = level;
            this.additive = additive;
        }
    }

    /**
     * See {@link LoggerState} for comment on the background.
     */
    private void installLoggerWorkaround() {
        // The cast requires logback to be the slf4j binding; with another binding it fails with a
        // ClassCastException.
        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

        final List<LoggerState> states = new ArrayList<>();
        // Snapshot of every logger logback knows at this moment; loggers created later by the
        // library call are not restored.
        for (final ch.qos.logback.classic.Logger logger : context.getLoggerList()) {
            final ArrayList<Appender<ILoggingEvent>> appenders = new ArrayList<>();
            final Iterator<Appender<ILoggingEvent>> appendersItr = logger.iteratorForAppenders();
            while (appendersItr.hasNext()) {
                appenders.add(appendersItr.next());
            }

            states.add(new LoggerState(logger.getName(), appenders, logger.getLevel(), logger.isAdditive()));
        }

        // Library call placed between the snapshot and the restore, so any logging changes it
        // applies are undone by the loop below.
        ClcLogger.getDefaultLogFormat();

        for (final LoggerState loggerState : states) {
            final ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory
                    .getLogger(loggerState.name);
            // Removes and stops whatever appenders are attached now. Recorded appenders that are
            // still attached get stopped too, which is why each one is started again before being
            // re-added.
            logger.detachAndStopAllAppenders();
            logger.setLevel(loggerState.level);
            logger.setAdditive(loggerState.additive);

            for (final Appender<ILoggingEvent> appender : loggerState.appenders) {
                appender.start();
                logger.addAppender(appender);
            }
        }
    }

    @Override
    public synchronized ServerSession getSession() {
        // Only the first call, or the first call after a failed mode check, creates a session.
        if (session == null) {
            installLoggerWorkaround();

            LOGGER.info("Attempting to establish server session");
            Exception lastConnectExceptionSeen = null;
            // Deadline fixed once before the loop; e.g. a start at t = 0 ms stops new attempts at
            // t = 300000 ms.
            long wallClockLaunchLimit = System.currentTimeMillis() + MAX_ACCEPTED_LAUNCH_RETRY_DURATION.toMillis();
            while (System.currentTimeMillis() < wallClockLaunchLimit) {
                try {
                    session = ConnectionFactory.createSession(gxHost, gxPort, gxUser, gxPass);
                    // Cleared so an earlier failure is not reported after this success.
                    lastConnectExceptionSeen = null;
                    break;
                } catch (Exception e) {
                    lastConnectExceptionSeen = e;

                    // An interrupt during this pause ends the loop by throwing GxServerException
                    // out of the catch block.
                    waitSomeTime();
                }
            }
            // Non-null only when the last attempt before the deadline failed.
            if (lastConnectExceptionSeen != null) {
                throw new GxServerException("Unable to establish session within "
                        + MAX_ACCEPTED_LAUNCH_RETRY_DURATION.toMinutes() + " minutes", lastConnectExceptionSeen);
            }
            // Runs only for a newly created session; a server in limited mode fails with
            // GxServerLimitedModeException. A session that fails the check is not kept, so the
            // next call checks again.
            try {
                checkServerLimitedMode();
            } catch (GxServerException e) {
                session = null;
                throw e;
            }
        } else {
            // For an existing session a re-login is sent on every call. If it fails the error is
            // only logged and the same session is still returned.
            keepSessionAlive(session);
        }
        return session;
    }

    private void checkServerLimitedMode() {
        try {
            // Asks the server through the new session for its information; a ServiceException from
            // the library is wrapped as GxServerException.
            ServerInformation serverInfo = session.getFacade().getServerInformation();
            if (serverInfo.isLimitedMode()) {
                throw new GxServerLimitedModeException();
            }
        } catch (ServiceException e) {
            throw new GxServerException("Unable to check CLC Server mode", e);
        }
    }

    private void keepSessionAlive(final ServerSession sessionToKeepAlive) {
        try {
            sessionToKeepAlive.getFacade().getLoginManager().reLogin();
        } catch (ServiceException e) {
            LOGGER.error("Attempt to keep session alive failed. Subseqent SOAP invocations might fail.", e);
        }
    }

    private void waitSomeTime() {
        try {
            // Sleeps on the thread that holds the getSession lock, so other callers wait out the
            // retries as well.
            Thread.sleep(RETRY_PAUSE_DURATION.toMillis());
        } catch (InterruptedException e) {
            // An interrupt stops the retries; the flag is kept for the caller.
            Thread.currentThread().interrupt();
            throw new GxServerException("Interrupted while establishing session", e);
        }
    }
}
