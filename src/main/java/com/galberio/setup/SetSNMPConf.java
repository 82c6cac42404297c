/*
 * Reads flash, sets additional flag 3 from an "on" argument, then URL-decodes arguments 1–3 into
 * SNMP communities, 4–10 into trap entries and 11–13 into misc entries, before writing and
 * encoding flash.
 */
package com.galberio.setup;

import java.io.IOException;
import java.net.URLDecoder;

public class SetSNMPConf
{

    public static void main(String s[])
        throws IOException
    {
        Setup.readFlash(false);
        Configuration.dataAdditional[3] = s[0].equals("on") ? Configuration.selectedYES : Configuration.selectedNO;
        for(int i = 0; i < 3; i++){
            Configuration.dataSNMPCommunity[i] = URLDecoder.decode(s[i + 1], "UTF-8").getBytes();
        }
        for(int j = 0; j < 7; j++){
            Configuration.dataSNMPTrap[j] = URLDecoder.decode(s[j + 4], "UTF-8").getBytes();
        }
        // Only misc slots 2 to 4 are set here; slots 0 and 1 are left unchanged.
        for(int k = 0; k < 3; k++)
            Configuration.dataMisc[k + 2] = URLDecoder.decode(s[k + 11], "UTF-8").getBytes();
        
        Setup.writeFlash();
        Configuration.encodeFlash();
    }
}
