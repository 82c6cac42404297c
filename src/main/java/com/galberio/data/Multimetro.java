/*
 * A plain holder of fifteen public int readings, all zero at start, which callers read and write
 * directly with no checks.
 */
package com.galberio.data;

public class Multimetro {
    public int v1 = 0;
    public int v2 = 0;
    public int v3 = 0;
    public int lv12 = 0;
    public int lv23 = 0;
    public int lv31 = 0;
    public int i1 = 0;
    public int i2 = 0;
    public int i3 = 0;
    public int pf = 0;
    public int cosfi = 0;
    public int s = 0;
    public int p = 0;
    public int q = 0;
    public int f = 0;

    public Multimetro() {

    }
}
