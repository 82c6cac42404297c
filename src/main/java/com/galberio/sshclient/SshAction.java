package com.galberio.sshclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One row of table_ssh: the script to run on a server with its credentials.
 */
public class SshAction
{

    final static Logger logger = LoggerFactory.getLogger(SshAction.class);

    String server;

    String username;

    String password;

    String script;

    int delaynext;

    public SshAction(String server, String username, String password, String script, int delaynext)
    {
        this.server = server;
        this.username = username;
        this.password = password;
        this.script = script;
        this.delaynext = delaynext;
    }

    /**
     * Returns true when the server accepts the username and password.
     */
    public boolean testCredentials()
    {
        try
        {
            SshTest.testSshUtils.connect(server, username, password, 9999L).disconnect();
            return true;
        } catch (Exception ex)
        {
            logger.error("SSH login to {} as {} failed: {}", server, username, ex.getMessage());
            return false;
        }
    }
}
