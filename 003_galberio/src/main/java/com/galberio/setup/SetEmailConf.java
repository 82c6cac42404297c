package com.galberio.setup;

import java.io.IOException;
import java.net.URLDecoder;

public class SetEmailConf
{

    public static void main(String s[])
        throws IOException
    {
        b.c();
        a.h[8] = s[0].equals("on") ? a.a_3 : a.b_3;
        a.h[9] = s[1].equals("on") ? a.a_3 : a.b_3;
        for(int i = 0; i < 8; i++)
            a.o[i] = URLDecoder.decode(s[i + 2], "UTF-8").getBytes();

        for(int j = 0; j < 7; j++)
            for(int k = 0; k < 3; k++)
                a.q[j][k] = s[(j + k * 7) + 10].equals("on") ? a.d : a.e;

        b.b();
        a.u();
    }
}
