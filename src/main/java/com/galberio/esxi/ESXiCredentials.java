/*
 * Holds the details of one login plus its SDK endpoint, and orders instances by ascending
 * priority.
 */
package com.galberio.esxi;

/**
 * Hold ESXi credentials along with priority and delay.
 */
public class ESXiCredentials implements Comparable {

    final String url;
    final String urlSDK;
    final String username;
    final String password;
    final int priority;
    final int delay;
    
    ESXiCredentials(String url, String username, String password, int priority, int delay) {
        this.url = url;
        this.urlSDK = "https://" + url + "/sdk";
        this.username = username;
        this.password = password;
        this.priority = priority;
        this.delay = delay;
    }
    
    @Override
    public int compareTo(Object o) {
        if (o instanceof ESXiCredentials) {
            ESXiCredentials e = (ESXiCredentials) o;
            // Lower priority sorts first, e.g. 1 against 3 gives -2; an object of any other type
            // compares as equal.
            return priority - e.priority;
        } else
            return 0;
    }
    
}
