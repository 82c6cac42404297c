/*
 * Runs the /tmp/changedate helper program with the first command-line argument.
 */
package com.galberio.setup;

import java.io.IOException;

public class SetClock
{

    public static void main(String s[])
        throws IOException
    {
        Setup.execTmpProgram("/tmp/changedate", s[0]);
    }
}
