package com.galberio.sshclient;

/**
 * Standard output and standard error of a command run over SSH.
 */
public class SshResponse
{

    private final String stdOutput;

    private final String errOutput;

    public SshResponse(String stdOutput, String errOutput)
    {
        this.stdOutput = stdOutput;
        this.errOutput = errOutput;
    }

    public String getStdOutput()
    {
        return stdOutput;
    }

    public String getErrOutput()
    {
        return errOutput;
    }
}
