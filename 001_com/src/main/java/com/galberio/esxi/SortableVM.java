/*
 * Pairs a VM reference with an integer timer so that a list of them can be sorted by timer in
 * ascending order, as the shutdown sequence does with stop delays.
 */
package com.galberio.esxi;

import com.vmware.vim25.ManagedObjectReference;

class SortableVM implements Comparable
{
    int timer;
    ManagedObjectReference reference;
    
    SortableVM(int timer, ManagedObjectReference reference)
    {
        this.timer = timer;
        this.reference = reference;
    }

    @Override
    public int compareTo(Object o)
    {
        try
        {
            SortableVM vmo = (SortableVM)o;
            // Negative when this timer is smaller; for example, timers 30 and 120 give -90, so the
            // 30 entry sorts first.
            return (timer - vmo.timer);
        }
        catch (Exception e) 
        {
            System.out.println(o+" is not a SortableVM!");
            System.exit(0);
        }
        return -1;
    }
}
