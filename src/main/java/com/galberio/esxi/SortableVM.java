/*
 * Pairs a VM reference with an integer timer so that a collection of them sorts in ascending timer
 * order.
 */
package com.galberio.esxi;

import com.vmware.vim25.ManagedObjectReference;

class SortableVM implements Comparable
{
    ManagedObjectReference reference;
    int timer;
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
            SortableVM vmo = (SortableVM) o;
            // Plain subtraction: a VM with timer 10 sorts before one with timer 30.
            return timer - vmo.timer;
            
        } catch(Exception e)
        {
            // Comparing with any other type logs it and ends the whole process.
            ESXiManager.logger.error("{} is not a SortableVM!", o);
            System.exit(0);
            return -1;
        }
    }

}
