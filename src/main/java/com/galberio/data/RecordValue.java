/*
 * Keeps the count, minimum, maximum and running sum of int samples. reset() puts min back to
 * 0xffff so the first sample replaces it.
 */
package com.galberio.data;

class RecordValue {
    int min = 0xffff;
    int max = 0;
    /**
     * The sum is a long, so many samples can be added without overflowing an int.
     */
    long somma = 0;

    int numinterr = 0;

    RecordValue() {
    }

    void reset() {
        this.numinterr = 0;
        this.min = 0xffff;
        this.max = 0;
        this.somma = 0;
    }

    void updateValue(int var) {
        this.numinterr++;
        this.min = Math.min(min, var);
        this.max = Math.max(max, var);
        this.somma += var;
    }
}
