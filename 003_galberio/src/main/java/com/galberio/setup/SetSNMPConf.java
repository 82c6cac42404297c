package com.galberio.setup;

import java.io.IOException;
import java.net.URLDecoder;

public class SetSNMPConf
{

    public static void main(String s[])
        throws IOException
    {
        b.c();
        a.h[3] = s[0].equals("on") ? a.a_3 : a.b_3;
        for(int i = 0; i < 3; i++){
            a.m[i] = URLDecoder.decode(s[i + 1], "UTF-8").getBytes();
        }
        for(int j = 0; j < 7; j++){
            a.l[j] = URLDecoder.decode(s[j + 4], "UTF-8").getBytes();
        }
        for(int k = 0; k < 3; k++)
            a.t[k + 2] = URLDecoder.decode(s[k + 11], "UTF-8").getBytes();
        
        b.b();
        a.u();
    }
}
