package com.galberio.sshclient;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Runs a command on a remote host over SSH with a password (JSch).
 */
public class SshTest
{

    public static final SshTest testSshUtils = new SshTest();

    static final String KNOWN_HOSTS = System.getProperty("user.home") + "/.ssh/known_hosts";

    /**
     * Opens an authenticated session; host is "name" or "name:port" (default 22).
     */
    Session connect(String host, String user, String password, long timeoutMs)
        throws IOException
    {
        int port = 22;
        int colon = host.lastIndexOf(':');
        if (colon > 0)
        {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        try
        {
            JSch jsch = new JSch();
            // JSch keeps the key of a host met for the first time only in a file that exists.
            new File(KNOWN_HOSTS).getParentFile().mkdirs();
            new File(KNOWN_HOSTS).createNewFile();
            jsch.setKnownHosts(KNOWN_HOSTS);
            Session session = jsch.getSession(user, host, port);
            session.setPassword(password);
            // A host met for the first time is trusted and its key kept; later a different key is refused.
            boolean known = jsch.getHostKeyRepository().getHostKey(port == 22 ? host : "[" + host + "]:" + port, null).length > 0;
            session.setConfig("StrictHostKeyChecking", known ? "yes" : "no");
            session.connect((int) timeoutMs);
            return session;
        } catch (JSchException ex)
        {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Runs script on host and waits up to timeoutMs for it to end; pty asks for a terminal.
     */
    public SshResponse runCommand(String host, String user, String password, String script, long timeoutMs, boolean pty)
        throws IOException, SshTimeoutException
    {
        Session session = connect(host, user, password, timeoutMs);
        try
        {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setCommand(script);
            channel.setPty(pty);
            channel.setOutputStream(out);
            channel.setErrStream(err);
            channel.connect((int) timeoutMs);
            long end = System.currentTimeMillis() + timeoutMs;
            while (!channel.isClosed())
            {
                if (System.currentTimeMillis() > end)
                {
                    channel.disconnect();
                    throw new SshTimeoutException("Command on " + host + " still running after " + timeoutMs + " ms");
                }
                Thread.sleep(100L);
            }
            return new SshResponse(out.toString(), err.toString());
        } catch (JSchException ex)
        {
            throw new IOException(ex.getMessage(), ex);
        } catch (InterruptedException ex)
        {
            throw new IOException(ex);
        } finally
        {
            session.disconnect();
        }
    }
}
