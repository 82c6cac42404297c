/*
 * Counts true flags in steps of 100 until reset clears the total.
 */
package com.galberio.data;

class RecordFlag {

    long percent;

    void reset() {
        percent = 0;
    }

    void update(boolean newFlag) {
        if (newFlag) 
            percent += 100;
    }

}
