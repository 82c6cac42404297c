/*
 * Reads flash, sets additional flag 5 to yes when the first argument is "on" and no otherwise,
 * then writes and encodes flash.
 */
package com.galberio.setup;

import java.io.IOException;

public class SetFTPConf
{

    public static void main(String s[])
        throws IOException
    {
        Setup.readFlash(false);
        Configuration.dataAdditional[5] = s[0].equals("on") ? Configuration.selectedYES : Configuration.selectedNO;
        Setup.writeFlash();
        Configuration.encodeFlash();
    }
}
