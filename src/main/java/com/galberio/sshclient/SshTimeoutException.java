package com.galberio.sshclient;

/**
 * A remote command did not end within its timeout.
 */
public class SshTimeoutException
    extends Exception
{

    public SshTimeoutException(String message)
    {
        super(message);
    }
}
