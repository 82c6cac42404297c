/*
 * Updates e-mail settings from command-line arguments: it reads flash, sets two yes/no flags from
 * "on" checkbox values, URL-decodes eight e-mail fields, fills a 7×3 on/off grid, then writes and
 * encodes flash.
 */
package com.galberio.setup;

import java.io.IOException;
import java.net.URLDecoder;

public class SetEmailConf
{

    public static void main(String s[])
        throws IOException
    {
        Setup.readFlash(false);
        Configuration.dataAdditional[8] = s[0].equals("on") ? Configuration.selectedYES : Configuration.selectedNO;
        Configuration.dataAdditional[9] = s[1].equals("on") ? Configuration.selectedYES : Configuration.selectedNO;
        for(int i = 0; i < 8; i++)
            Configuration.dataEmail[i] = URLDecoder.decode(s[i + 2], "UTF-8").getBytes();

        for(int j = 0; j < 7; j++)
            for(int k = 0; k < 3; k++)
                Configuration.dataEmailLogic[j][k] = s[(j + k * 7) + 10].equals("on") ? Configuration.selectedON : Configuration.selectedOFF;

        Setup.writeFlash();
        Configuration.encodeFlash();
    }
}
