/*
 * Counts samples and adds 100 for each true flag, so percent divided by numinterr gives the share
 * of true samples, for example 300 / 4 = 75.
 */
package com.galberio.data;

class RecordFlag {
    long percent;
    int numinterr = 0;

    RecordFlag() {
    }

    void reset() {
        this.numinterr = 0;
        this.percent = 0L;
    }

    void update(boolean flag) {
        this.numinterr++;
        if (flag) {
            this.percent += 100L;
        }
    }
}
