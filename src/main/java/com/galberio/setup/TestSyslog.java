/*
 * Reconfigures the root logger's appender named SYSLOG with the server and port from ConfigDB,
 * then logs one test message.
 */
package com.galberio.setup;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.net.SyslogAppender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestSyslog {
    public static final Logger logger = LoggerFactory.getLogger(TestSyslog.class);


	public static void main(String[] args)
	{
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) lc.getLogger("root");

		// The appender is stopped before its host and port change, and it stays stopped unless the
		// check below passes.
		SyslogAppender appender = (SyslogAppender) root.getAppender("SYSLOG");
		// reconfigure syslog appender

		appender.stop();

		try {
			String syslogServer = ConfigDB.get("syslog_server");
			int syslogPort = ConfigDB.getInt("syslog_port");				

			// Restarts only for a non-empty server and a port of at least 5; e.g. port 514 passes,
			// port 0 leaves syslog disabled.
			if(syslogServer != null && syslogServer.length() >= 1 && syslogPort >= 5)
			{

				appender.setSyslogHost(syslogServer);
				appender.setPort(syslogPort);
				appender.start();
				System.out.println("SYSLOG started");	
			}

			else
				System.out.println("Remote syslog server or port invalid, service disabled");
		}
		catch(Exception e)
		{
			System.err.println(e);
			System.exit(-1);
		}
		// Logged in both cases, but it reaches the syslog server only when the appender was
		// restarted above.
		logger.info("Test Syslog Connection");
	}
}
