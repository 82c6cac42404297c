/*
 * Caches one Real per distinct float value, creating it on the first request so later calls with
 * an equal value return the same instance. printSize prints the number of cached entries.
 */
package com.galberio.bacnet;

import com.serotonin.bacnet4j.type.primitive.Real;

import java.util.HashMap;

public class BacValueHash {

    static HashMap<Float, Real> map = new HashMap<Float, Real>();
    
    public static Real getValue(float f) {
        Real r = map.get(f);
        
        if (r == null) {
            r = new Real(f);
            map.put(f, r); 
        }
        
        return r;
    }
    
    
    public static void printSize() {
        System.out.print("Size: ");
        System.out.println(map.size());
    }
    
}
