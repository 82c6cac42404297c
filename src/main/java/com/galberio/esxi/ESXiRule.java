/*
 * Immutable holder for one configured rule, built by SynetoManager from configuration tables and
 * read by its state machine and by ESXiWorker.
 */
package com.galberio.esxi;

public class ESXiRule
{

    public final String action;
    public final String when;
    /**
     * Trigger threshold: minutes on battery for powerfail, or the value NetMan.u.BATTERYESTTIME
     * must drop below for autonomyless; -1 disables either trigger.
     */
    public final int whenmin;
    /**
     * Seconds to sleep after running this rule, before the next rule starts.
     */
    public final int delay;
    public final String source;
    public final String target;
    public final boolean restore;
    public final String targetNetman;

    public ESXiRule(String action, String when, int whenmin, int delay, String source, String target, boolean restore, String targetNetman)
    {
        this.action = action;
        this.when = when;   //can be powerfail or autonomyless
        this.whenmin = whenmin;
        this.delay = delay;
        this.source = source;
        this.target = target;
        this.restore = restore;
        this.targetNetman = targetNetman;
    }
    
    
}
