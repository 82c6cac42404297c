/*
 * Tracks the minimum, maximum and running sum of int samples. Reset returns min to 0xFFFF, so any
 * smaller first sample replaces it.
 */
package com.galberio.data;

class RecordValue {

    int min = 0xFFFF;
    int max = 0;
    long somma = 0;
    
    void reset() {
        min = 0xFFFF;
        max = 0;
        somma = 0;        
    }

    void updateValue(int newval) {
        min = Math.min(min, newval);
        max = Math.max(max, newval);
        somma += newval;
    }

}
