/*
 * Checks remote syslog delivery by pointing the root logger's SYSLOG appender at the configured
 * host and port and then logging one test message. The appender is stopped first and only
 * restarted when both settings pass the check, and any failure while reading them ends the process
 * with status -1.
 */
package com.galberio.setup;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.net.SyslogAppender;

import com.galberio.Expertsh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSyslog {
    public static final Logger logger=LoggerFactory.getLogger(TestSyslog.class);
    public static void main(String args[]) {
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Requires the root logger to already have an appender named SYSLOG of type
        // SyslogAppender, or this cast or the stop call below fails.
        SyslogAppender appender = (SyslogAppender) ctx.getLogger("root").getAppender("SYSLOG");
        appender.stop( );
        try
        {
            String rsyslog_server = Expertsh.get("syslog_server");
            int rsyslog_port = Expertsh.getInt("syslog_port");
            // A port below 5 counts as invalid, and in that case the appender stays stopped.
            if (rsyslog_server==null || rsyslog_server.length()<1 || rsyslog_port<5)
            {
                System.out.println("Remote syslog server or port invalid, service disabled");
            }
            else
            {
                appender.setSyslogHost(rsyslog_server);
                appender.setPort(rsyslog_port);
                appender.start( );
                System.out.println("SYSLOG started");
            }
        } catch (Exception e)
        {
            System.err.println(e);
            System.exit(-1);
        }
        // Logged even when the appender stays stopped, so it only reaches syslog after a
        // successful restart.
        logger.info("Test Syslog Connection");
    }
}
