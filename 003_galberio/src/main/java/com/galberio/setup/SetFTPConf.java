package com.galberio.setup;

import java.io.IOException;

public class SetFTPConf
{

    public static void main(String s[])
        throws IOException
    {
        b.c();
        a.h[5] = s[0].equals("on") ? a.a_3 : a.b_3;
        b.b();
        a.u();
    }
}
