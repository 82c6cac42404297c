/*
 * Turns UPS condition reports into change notifications for every server in NetMan.servers, and
 * drives DriverOneWire outputs and derived status as the reports arrive. Callers report conditions
 * through the named methods (upsFail, onBattery, commLost and the rest). These set or clear bits
 * in the status bitmask, or, through manageAlarm, add or remove VUEvent entries in the static
 * statusAlarms set, after which checkStatus recomputes mduStatus, stsStatus and
 * VirtualUps.highLevelFlags. A thread started by the constructor runs run(), which every two
 * seconds compares each raised record with its matching notified record (action, actionAlarms,
 * VirtualUps.highLevelActions). For each difference it sends one rise or one clear, then advances
 * the notified record. Callers only write the raised state; run() reads it and sends the
 * notifications.
 */
package com.galberio.nsio;

import com.fenlavan.slush.Slush;
import com.galberio.NetMan;
import com.galberio.OneWire.DriverOneWire;
import com.galberio.RielloServer;
import com.galberio.data.VirtualUps;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCommStatus implements CommStatus, Runnable {
    static final Logger logger = LoggerFactory.getLogger(DefaultCommStatus.class);

    /**
     * Consecutive lost packets counted by commLost since the last commResumed; the values 4 and 10
     * are the thresholds for an early restart request and for raising the COMMLOST bit.
     */
    private int commTimeout = 0;

    /**
     * Each status constant is one distinct bit, so several conditions can be held in status at
     * once and each is tested with a single AND; passing an OR of several bits to
     * requireActionForEvent returns true if any one of them is pending.
     */
    private static final int ONBATTERY = 0x01;
    private static final int OVERLOAD = 0x02;
    private static final int OVERTEMP = 0x04;
    private static final int ONBYPASS = 0x10;
    private static final int BATTBAD = 0x20;
    private static final int BATTERYLW = 0x40;
    private static final int UPSFAIL = 0x80;
    private static final int UPSLOCK = 0x100;

    private static final int ALARMSENT = 0x200;
    private static final int IALARMSEN = 0x400;
    private static final int COMMLOST = 0x800;
    private static final int IRMSBLACK = 0x1000;
    private static final int IRMSOVRL = 0x2000;
    private static final int POWEROFF = 0x4000;

    /**
     * solarWait, solarFault, solarPermanentFault and solarNormal each clear the other solar bits
     * when they set one, so through those methods at most one of these three bits is set at a
     * time.
     */
    private static final int SOLWAIT = 0x8000;
    private static final int SOLFAULT = 0x10000;
    private static final int SOLPFAULT = 0x20000;
    private static final int SYNCROBAD = 0x40000;
    private static final int OVERLOADT = 0x80000;

    private static final int STSTSFAIL = 0x100000;
    private static final int TRANSACTI = 0x200000;

    private static final int SOURCE1BD = 0x400000;
    private static final int SOURCE2BD = 0x800000;

    // bits currently raised
    private int status = 0;
    // bits whose raise has already been notified to the servers
    private int action = 0;

    /**
     * VirtualUps whose resetValue, getBlackoutI and getOverloadI are called by run(); its
     * statusAlarms set is also what the static statusAlarms field points to.
     */
    private VirtualUps u;

    /**
     * The handler thread is started before statusAlarms is assigned; until a set is bound, the
     * VUEvent checks in run() return false because they test statusAlarms for null first. With a
     * null u, the static statusAlarms keeps whatever set it already referred to.
     */
    public DefaultCommStatus(VirtualUps u) {
        this.u = u;
        Thread t = new Thread(this, "Event Handler");
        t.start();
        if (u != null) {
            statusAlarms = u.statusAlarms;
        }
    }

    /**
     * Rebinds both u and the static statusAlarms. actionAlarms is kept, so alarms already notified
     * that are absent from the new set get a clear notification on the next pass of run().
     */
    public void setVU(VirtualUps u) {
        this.u = u;
        statusAlarms = u.statusAlarms;
    }

    /**
     * OR-ing is idempotent: reporting a condition whose bit is already set changes nothing, so
     * repeated reports of the same condition yield a single rise notification.
     */
    public void addToStatus(int event) {
        status |= event;
    }

    /**
     * Clearing only drops the raised bit; the notified bit in action stays, which is what lets
     * requireActionForEventEnd detect the clear.
     */
    public void removeFromStatus(int event) {
        status &= ~event;
    }

    // raised but not yet notified
    public boolean requireActionForEvent(int event) {
        // Worked example with ONBATTERY (0x01): status 0x01, action 0 gives ~0 & 0x01 & 0x01 =
        // 0x01, so true; after removeEvent sets action to 0x01 the result is ~0x01 & 0x01 & 0x01 =
        // 0, so the rise is reported only once.
        return (~action & status & event) != 0;
    }

    /**
     * Consumes a pending rise by recording the bits in action; status is left as it is.
     */
    public void removeEvent(int event) {
        action |= event;
    }

    // cleared but its raise was notified
    public boolean requireActionForEventEnd(int event) {
        // Continuing the example: after removeFromStatus makes status 0 while action is 0x01, ~0 &
        // 0x01 & 0x01 = 0x01, so the clear is pending until removeEventEnd drops the bit from
        // action.
        return (~status & action & event) != 0;
    }

    /**
     * Returns the bit to its idle state, clear in both status and action, so a later raise is
     * detected and notified again.
     */
    public void removeEventEnd(int event) {
        action &= ~event;
    }

    /**
     * Flags are checked in a fixed order, the rise test before the clear test for each. A bit
     * raised and cleared again between two passes leaves status and action equal, so neither
     * notification is sent for it.
     */
    public void run() {
        while (true) {
            try {
                // Every flag uses the same two steps: notify each server, then record the change.
                // If a server call throws partway through the loop, the record step is skipped and
                // the whole block, including servers already called, runs again on the next pass.
                if (requireActionForEvent(ONBATTERY)) {
                    logger.warn("new status: added ONBATTERY");
                    for (RielloServer server : NetMan.servers) {
                        server.onBattery();
                    }
                    removeEvent(ONBATTERY);
                }
                if (requireActionForEventEnd(ONBATTERY)) {
                    logger.warn("new status: removed ONBATTERY");
                    for (RielloServer server : NetMan.servers) {
                        server.onLine();
                    }
                    // Slush.wakeonlan() is called only when ONBATTERY clears, after the servers
                    // have been told the UPS is back on line; the POWEROFF clear does the same.
                    Slush.wakeonlan();
                    removeEventEnd(ONBATTERY);
                }
                if (requireActionForEvent(OVERLOAD)) {
                    logger.warn("new status: added OVERLOAD");
                    for (RielloServer server : NetMan.servers) {
                        server.overLoad(true);
                    }
                    removeEvent(OVERLOAD);
                }

                if (requireActionForEventEnd(OVERLOAD)) {
                    logger.warn("new status: removed OVERLOAD");
                    for (RielloServer server : NetMan.servers) {
                        server.overLoad(false);
                    }
                    removeEventEnd(OVERLOAD);
                }
                if (requireActionForEvent(OVERTEMP)) {
                    logger.warn("new status: added OVERTEMPERATURE");
                    for (RielloServer server : NetMan.servers) {
                        server.overtemperature(true);
                    }
                    removeEvent(OVERTEMP);
                }

                if (requireActionForEventEnd(OVERTEMP)) {
                    logger.warn("new status: removed OVERTEMPERATURE");
                    for (RielloServer server : NetMan.servers) {
                        server.overtemperature(false);
                    }
                    removeEventEnd(OVERTEMP);
                }

                if (requireActionForEvent(ONBYPASS)) {
                    logger.warn("new status: added ONBYPASS");
                    for (RielloServer server : NetMan.servers) {
                        server.onBypass(true);
                    }
                    removeEvent(ONBYPASS);
                }
                if (requireActionForEventEnd(ONBYPASS)) {
                    logger.warn("new status: removed ONBYPASS");
                    for (RielloServer server : NetMan.servers) {
                        server.onBypass(false);
                    }
                    removeEventEnd(ONBYPASS);
                }

                if (requireActionForEvent(BATTBAD)) {
                    logger.warn("new status: added BATTERYBAD");
                    for (RielloServer server : NetMan.servers) {
                        server.batteryBad(true);
                    }
                    removeEvent(BATTBAD);
                }

                if (requireActionForEventEnd(BATTBAD)) {
                    logger.warn("new status: removed BATTERYBAD");
                    for (RielloServer server : NetMan.servers) {
                        server.batteryBad(false);
                    }
                    removeEventEnd(BATTBAD);
                }

                if (requireActionForEvent(BATTERYLW)) {
                    logger.warn("new status: added BATTERYLOW");
                    for (RielloServer server : NetMan.servers) {
                        server.lowBattery(true);
                    }
                    removeEvent(BATTERYLW);
                }

                if (requireActionForEventEnd(BATTERYLW)) {
                    logger.warn("new status: removed BATTERYLOW");
                    for (RielloServer server : NetMan.servers) {
                        server.lowBattery(false);
                    }
                    removeEventEnd(BATTERYLW);
                }

                if (requireActionForEvent(UPSFAIL)) {
                    logger.warn("new status: added UPSFAIL");
                    for (RielloServer server : NetMan.servers) {
                        server.upsFail(true);
                    }
                    removeEvent(UPSFAIL);
                }

                if (requireActionForEventEnd(UPSFAIL)) {
                    logger.warn("new status: removed UPSFAIL");
                    for (RielloServer server : NetMan.servers) {
                        server.upsFail(false);
                    }
                    removeEventEnd(UPSFAIL);
                }

                if (requireActionForEvent(UPSLOCK)) {
                    logger.warn("new status: added UPSLOCK");
                    for (RielloServer server : NetMan.servers) {
                        server.upsLock(true);
                    }
                    removeEvent(UPSLOCK);
                }

                if (requireActionForEventEnd(UPSLOCK)) {
                    logger.warn("new status: removed UPSLOCK");
                    for (RielloServer server : NetMan.servers) {
                        server.upsLock(false);
                    }
                    removeEventEnd(UPSLOCK);
                }

                if (requireActionForEvent(ALARMSENT)) {
                    logger.warn("new status: added ALARMSENTR");
                    for (RielloServer server : NetMan.servers) {
                        server.alarm(true);
                    }
                    removeEvent(ALARMSENT);
                }

                if (requireActionForEventEnd(ALARMSENT)) {
                    logger.warn("new status: removed ALARMSENTR");
                    for (RielloServer server : NetMan.servers) {
                        server.alarm(false);
                    }
                    removeEventEnd(ALARMSENT);
                }

                if (requireActionForEvent(IALARMSEN)) {
                    logger.warn("new status: added IALARMSENTR");
                    for (RielloServer server : NetMan.servers) {
                        server.internalAlarm(true);
                    }
                    removeEvent(IALARMSEN);
                }

                if (requireActionForEventEnd(IALARMSEN)) {
                    logger.warn("new status: removed IALARMSENTR");
                    for (RielloServer server : NetMan.servers) {
                        server.internalAlarm(false);
                    }
                    removeEventEnd(IALARMSEN);
                }

                if (requireActionForEvent(COMMLOST)) {
                    // On loss of communication the VirtualUps values are reset before any server
                    // is told; this block and its clear also set NetMan.commLost to match the
                    // notified COMMLOST state.
                    u.resetValue();
                    for (RielloServer server : NetMan.servers) {
                        server.commLost(true);
                    }
                    NetMan.commLost = true;
                    removeEvent(COMMLOST);
                }

                if (requireActionForEventEnd(COMMLOST)) {
                	for (RielloServer server : NetMan.servers) {
                        server.commLost(false);
                    }
                    NetMan.commLost = false;
                    removeEventEnd(COMMLOST);
                }

                if (requireActionForEvent(IRMSBLACK)) {
                    logger.warn("new status: added IRMSBLACK");
                    for (RielloServer server : NetMan.servers) {
                        // The blackout value is read from u when the notification is sent, not
                        // when the bit was set, and it is passed with both the rise and the clear.
                        server.irmsBlackout(true, u.getBlackoutI());
                    }
                    removeEvent(IRMSBLACK);
                }

                if (requireActionForEventEnd(IRMSBLACK)) {
                    logger.warn("new status: removed IRMSBLACK");
                    for (RielloServer server : NetMan.servers) {
                        server.irmsBlackout(false, u.getBlackoutI());
                    }
                    removeEventEnd(IRMSBLACK);
                }

                if (requireActionForEvent(IRMSOVRL)) {
                    logger.warn("new status: added IRMSOVRL");
                    for (RielloServer server : NetMan.servers) {
                        server.irmsOverload(true, u.getOverloadI());
                    }
                    removeEvent(IRMSOVRL);
                }
                if (requireActionForEventEnd(IRMSOVRL)) {
                    logger.warn("new status: removed IRMSOVRL");
                    for (RielloServer server : NetMan.servers) {
                        server.irmsOverload(false, u.getOverloadI());
                    }
                    removeEventEnd(IRMSOVRL);

                }

                if (requireActionForEvent(POWEROFF)) {
                    logger.warn("new status: added POWEROFF");
                    for (RielloServer server : NetMan.servers) {
                        server.powerOFF(true);
                    }
                    removeEvent(POWEROFF);
                }

                if (requireActionForEventEnd(POWEROFF)) {
                    logger.warn("new status: removed POWEROFF");
                    for (RielloServer server : NetMan.servers) {
                        server.powerOFF(false);
                    }
                    Slush.wakeonlan();
                    removeEventEnd(POWEROFF);
                }

                //Solar UPS
                if (requireActionForEvent(SOLWAIT)) {
                    for (RielloServer server : NetMan.servers) {
                        server.solWait(true);
                    }
                    removeEvent(SOLWAIT);
                }

                // Because the solar methods swap one solar bit for another, a move from wait to
                // fault sends solWait(false) here before solFault(true) below within the same
                // pass.
                if (requireActionForEventEnd(SOLWAIT)) {
                    for (RielloServer server : NetMan.servers) {
                        server.solWait(false);
                       }
                    removeEventEnd(SOLWAIT);

                }


                if (requireActionForEvent(SOLFAULT)) {
                    for (RielloServer server : NetMan.servers) {
                        server.solFault(true);
                    }
                    removeEvent(SOLFAULT);
                }
                if (requireActionForEventEnd(SOLFAULT)) {
                    for (RielloServer server : NetMan.servers) {
                        server.solFault(false);
                       }
                    removeEventEnd(SOLFAULT);

                }


                if (requireActionForEvent(SOLPFAULT)) {
                    for (RielloServer server : NetMan.servers) {
                        server.solPermanentFault(true);
                    }
                    removeEvent(SOLPFAULT);
                }

                if (requireActionForEventEnd(SOLPFAULT)) {
                    for (RielloServer server : NetMan.servers) {
                        server.solPermanentFault(false);
                    }
                    removeEventEnd(SOLPFAULT);
                }



                if (requireActionForEvent(SYNCROBAD)) {
                    logger.warn("new status: added SYNCROBAD");
                    for (RielloServer server : NetMan.servers) {
                        server.syncroBad(true);
                    }
                    removeEvent(SYNCROBAD);
                }

                if (requireActionForEventEnd(SYNCROBAD)) {
                    logger.warn("new status: removed SYNCROBAD");
                    for (RielloServer server : NetMan.servers) {
                        server.syncroBad(false);
                    }
                    removeEventEnd(SYNCROBAD);
                }


                if (requireActionForEvent(OVERLOADT)) {
                    logger.warn("new status: added OVERLOADT");
                    for (RielloServer server : NetMan.servers) {
                        server.overloadT(true);
                    }
                    removeEvent(OVERLOADT);
                }

                if (requireActionForEventEnd(OVERLOADT)) {
                    logger.warn("new status: removed OVERLOADT");
                    for (RielloServer server : NetMan.servers) {
                        server.overloadT(false);
                    }
                    removeEventEnd(OVERLOADT);
                }

                if (requireActionForEvent(STSTSFAIL)) {
                        logger.warn("new status: added STSTSFAIL");
                    for (RielloServer server : NetMan.servers) {
                        server.xtsFail(true);
                    }
                    removeEvent(STSTSFAIL);
                }

                if (requireActionForEventEnd(STSTSFAIL)) {
                    logger.warn("new status: removed STSTSFAIL");
                    for (RielloServer server : NetMan.servers) {
                        server.xtsFail(false);
                    }
                    removeEventEnd(STSTSFAIL);
                }

                if (requireActionForEvent(TRANSACTI)) {
                    logger.warn("new status: added TRANSACTI");
                    for (RielloServer server : NetMan.servers) {
                        server.transAct(true);
                    }
                    removeEvent(TRANSACTI);
                }

                if (requireActionForEventEnd(TRANSACTI)) {
                    logger.warn("new status: removed TRANSACTI");
                    for (RielloServer server : NetMan.servers) {
                        server.transAct(false);
                    }
                    removeEventEnd(TRANSACTI);
                }

                if (requireActionForEvent(SOURCE1BD)) {
                    logger.warn("new status: added SOURCE1BAD");
                    for (RielloServer server : NetMan.servers) {
                        server.source1Bad(true);
                    }
                    removeEvent(SOURCE1BD);
                }

                if (requireActionForEventEnd(SOURCE1BD)) {
                    logger.warn("new status: removed SOURCE1BAD");
                    for (RielloServer server : NetMan.servers) {
                        server.source1Bad(false);
                    }
                    removeEventEnd(SOURCE1BD);
                }

                if (requireActionForEvent(SOURCE2BD)) {
                    logger.warn("new status: added SOURCE2BAD");
                    for (RielloServer server : NetMan.servers) {
                        server.source2Bad(true);
                    }
                    removeEvent(SOURCE2BD);
                }

                if (requireActionForEventEnd(SOURCE2BD)) {
                    logger.warn("new status: removed SOURCE2BAD");
                    for (RielloServer server : NetMan.servers) {
                        server.source2Bad(false);
                    }
                    removeEventEnd(SOURCE2BD);
                }
                //ALARMS
                for (VUEvent evt : EnumSet.allOf(VUEvent.class)) {
                    // EnumSet.allOf iterates in declaration order, so alarm notifications within
                    // one pass follow the order of VUEvent. These checks use statusAlarms and
                    // actionAlarms, not the int bitmasks, so alarms are tracked apart from the
                    // bits above.
                    if (requireActionForEvent(evt)) {
                        logger.warn("new status: added {}", evt);
                        for (RielloServer server : NetMan.servers) {
                            server.processEvent(evt, true);
                        }
                        removeEvent(evt);
                    }
                    if (requireActionForEventEnd(evt)) {
                        logger.warn("new status: removed {}", evt);
                        for (RielloServer server : NetMan.servers) {
                            server.processEvent(evt, false);
                        }
                        removeEventEnd(evt);
                    }
                }

                for (VUState evt : EnumSet.allOf(VUState.class)) {
                    // High-level states are compared with VirtualUps.highLevelActions in the same
                    // way, so each state that checkStatus adds or removes reaches the servers
                    // through processState once per change.
                    if (requireActionForStateChange(evt)) {
                        logger.warn("HL status: added {}", evt);
                        for (RielloServer server : NetMan.servers) {
                            server.processState(evt, true);
                        }
                        removeState(evt);
                    }
                    if (requireActionForStateChangeEnd(evt)) {
                        logger.warn("HL status: removed {}", evt);
                        for (RielloServer server : NetMan.servers) {
                            server.processState(evt, false);
                        }
                        removeStateEnd(evt);
                    }
                }
                // The sleep sets the notification delay: a change is noticed within about two
                // seconds, and a change undone within one interval may never be sent.
                Thread.sleep(2000);
            } catch (Exception e) {
                // An exception ends the current pass early. It is logged, the thread waits the
                // same two seconds, and the loop restarts from the first flag, so flags after the
                // failing one wait one more cycle; the loop has no exit path.
                logger.error(null, e);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * The output is set at once while the bit waits for run(), so the DriverOneWire output reacts
     * immediately and the servers hear of it on the next pass.
     */
    public void upsFail() {
        addToStatus(UPSFAIL);
        DriverOneWire.enableOutput((byte) 0x04, true);
    }

    /**
     * The clear passes the bitwise complement of the raise byte (0x04 and 0xFB) with false; each
     * raise/clear pair below that touches an output pairs its two bytes the same way.
     */
    public void upsSuccess() {
        removeFromStatus(UPSFAIL);
        DriverOneWire.enableOutput((byte) 0xFB, false);
    }

    public void upsLock() {
        addToStatus(UPSLOCK);
        DriverOneWire.enableOutput((byte) 0x01, true);
    }

    public void upsSBlock() {
        removeFromStatus(UPSLOCK);
        DriverOneWire.enableOutput((byte) 0xFE, false);
    }

    public void upsNorload() {
        removeFromStatus(OVERLOAD);
        // upsOverload and overtemperature raise with the same byte, so this release is skipped
        // while OVERTEMP is still set; normaltemperature makes the same check against OVERLOAD.
        if (!((status & OVERTEMP) != 0))
            DriverOneWire.enableOutput((byte) 0xFD, false);
    }

    public void onLine() {
    	// Resetting the timestamp restarts the debounce in onBattery. Removing BATTERY_WORK makes
    	// the alarm loop in run() send its clear in addition to the clear of the ONBATTERY bit.
    	timestampBattery = -1;
        removeFromStatus(ONBATTERY);
    	statusAlarms.remove(VUEvent.BATTERY_WORK);
        DriverOneWire.enableOutput((byte) 0xEF, false);
    }

    /**
     * Clears restartComm on every good packet. A run of fewer than 4 losses is forgotten quietly.
     * With 4 or more the COMMLOST bit is cleared and its output released, even if the run stopped
     * before 10 and the bit was never set; in that case removeFromStatus changes nothing.
     */
    public void commResumed() {
        try {
            // LED driver failures are swallowed, so the counter and status below are still
            // updated.
            NetMan.ledDriver.commRestored();
        } catch (Exception e) {
        }
        NetMan.restartComm = false;
        if (commTimeout < 4) {
            commTimeout = 0;
            return;
        }
        commTimeout = 0;
        logger.warn("flag removed COMMLOST");
        removeFromStatus(COMMLOST);
        DriverOneWire.enableOutput((byte) 0xBF, false);
    }

    public void commLost() {
        try {
            NetMan.ledDriver.commLost();
        } catch (Exception e) {
        }
        // Example: losses 1 to 3 only count; the 4th requests a restart if NetMan.p is a SENTR;
        // the 10th raises COMMLOST and requests a restart whatever the protocol. A later
        // commResumed with the counter at 12 clears the bit, and run() then sends commLost(false).
        commTimeout++;
        logger.trace("SERIAL: lost packet {}", commTimeout);
        if (commTimeout == 4 && NetMan.p instanceof SENTR) {
            NetMan.restartComm = true;
        }
        // Testing for equality rather than at-least makes the raise and its output call happen
        // once per outage, while the counter keeps rising on further losses.
        if (commTimeout == 10) {
            logger.warn("flag added COMMLOST");
            addToStatus(COMMLOST);
            NetMan.restartComm = true;
            DriverOneWire.enableOutput((byte) 0x40, true);
        }
    }

    public void batteryLow() {
        addToStatus(BATTERYLW);
        DriverOneWire.enableOutput((byte) 0x20, true);
    }

    public void batteryNotLow() {
        removeFromStatus(BATTERYLW);
        DriverOneWire.enableOutput((byte) 0xDF, false);
    }

    public void overtemperature() {
        addToStatus(OVERTEMP);
        DriverOneWire.enableOutput((byte) 0x02, true);
    }

    public void normaltemperature() {
        removeFromStatus(OVERTEMP);
        if (!((status & OVERLOAD) != 0))
            DriverOneWire.enableOutput((byte) 0xFD, false);
    }

    /**
     * The bypass raise sets both the ONBYPASS bit and the ON_BYPASS alarm, so run() notifies
     * through onBypass and through processEvent; inverter drops both.
     */
    public void bypass() {
        addToStatus(ONBYPASS);
        statusAlarms.add(VUEvent.ON_BYPASS);
        DriverOneWire.enableOutput((byte) 0x08, true);
    }

    /**
     * BATTBAD changes only the bit; batteryNormal and batteryDepleted drive no output.
     */
    public void batteryNormal() {
        removeFromStatus(BATTBAD);
    }

    public void inverter() {
        removeFromStatus(ONBYPASS);
        statusAlarms.remove(VUEvent.ON_BYPASS);
        DriverOneWire.enableOutput((byte) 0xF7, false);
    }

    public void batteryDepleted() {
        addToStatus(BATTBAD);
    }
    /**
     * Start time in milliseconds of the current on-battery period, or -1 when none; onLine resets
     * it.
     */
    public static long timestampBattery=-1;
    // the battery flag is raised only after the UPS stays on battery for more than 7 s
    public void onBattery() {
    	// Example: a first call at time 0 only stores the timestamp; a call at 5000 ms does
    	// nothing; a call at 8000 ms is past 7000, so it raises ONBATTERY, adds BATTERY_WORK and
    	// sets the output. Later calls repeat these steps until onLine resets the timestamp.
    	if (timestampBattery == -1) {
    		timestampBattery = System.currentTimeMillis();
    	} else if ((System.currentTimeMillis() - timestampBattery) > 7000L) {
            addToStatus(ONBATTERY);
     	    statusAlarms.add(VUEvent.BATTERY_WORK);
     	    DriverOneWire.enableOutput((byte) 0x10, true);
    	}
    }

    public void upsOverload() {
        addToStatus(OVERLOAD);
        DriverOneWire.enableOutput((byte) 0x02, true);
    }

    /**
     * Start time in milliseconds of the current powered-off period, or -1 when none; powerOFF
     * applies a 5000 ms window before raising POWEROFF, and powerON resets the timestamp.
     */
    public static long timestampPoweredoff=-1;
    public void powerOFF() {
    	if (timestampPoweredoff == -1) {
    		timestampPoweredoff = System.currentTimeMillis();
    	} else if ((System.currentTimeMillis() - timestampPoweredoff) > 5000L) {
    		// The output-powered flag is written on NetMan.u, not on this instance's u; it turns
    		// false only after the 5 s window, together with the POWEROFF bit.
    		NetMan.u.OUTPUTPOWERED = false;
    		addToStatus(POWEROFF);
    	}
    }

    /**
     * powerON acts at once, with no window: it resets the timestamp, marks the output powered and
     * clears POWEROFF, and run() then sends powerOFF(false) and calls Slush.wakeonlan().
     */
    public void powerON() {
    	timestampPoweredoff = -1;
    	NetMan.u.OUTPUTPOWERED = true;
    	removeFromStatus(POWEROFF);
    }

    public void alarmSENTR() {
        addToStatus(ALARMSENT);
        DriverOneWire.enableOutput((byte) 0x01, true);
    }

    public void endalarmSENTR() {
        removeFromStatus(ALARMSENT);
        DriverOneWire.enableOutput((byte) 0xFE, false);
    }

    public void internalalarmSENTR() {
        addToStatus(IALARMSEN);
        DriverOneWire.enableOutput((byte) 0x02, true);
    }

    public void endinternalalarmSENTR() {
        removeFromStatus(IALARMSEN);
        DriverOneWire.enableOutput((byte) 0xFD, false);
    }

    public void irmsBlackout() {
        addToStatus(IRMSBLACK);
        DriverOneWire.enableOutput((byte) 0x01, true);
    }

    public void endirmsBlackout() {
        removeFromStatus(IRMSBLACK);
        DriverOneWire.enableOutput((byte) 0xFE, false);
    }

    public void irmsOverload() {
        addToStatus(IRMSOVRL);
        DriverOneWire.enableOutput((byte) 0x02, true);
    }

    public void endirmsOverload() {
        removeFromStatus(IRMSOVRL);
        DriverOneWire.enableOutput((byte) 0xFD, false);
    }

    /**
     * Output calls mirror the bits: the byte for wait is raised and the bytes used by fault and
     * permanent fault are released. solarFault and solarPermanentFault below follow the same
     * scheme for their own byte.
     */
    public void solarWait() {
        addToStatus(SOLWAIT);
        removeFromStatus(SOLFAULT);
        removeFromStatus(SOLPFAULT);
        DriverOneWire.enableOutput((byte) 0x01, true);
        DriverOneWire.enableOutput((byte) 0xFD, false);
        DriverOneWire.enableOutput((byte) 0xFB, false);
    }

    public void solarFault() {
        addToStatus(SOLFAULT);
        removeFromStatus(SOLWAIT);
        removeFromStatus(SOLPFAULT);
        DriverOneWire.enableOutput((byte) 0x02, true);
        DriverOneWire.enableOutput((byte) 0xFE, false);
        DriverOneWire.enableOutput((byte) 0xFB, false);
    }

    public void solarPermanentFault() {
        addToStatus(SOLPFAULT);
        removeFromStatus(SOLWAIT);
        removeFromStatus(SOLFAULT);
        DriverOneWire.enableOutput((byte) 0x04, true);
        DriverOneWire.enableOutput((byte) 0xFE, false);
        DriverOneWire.enableOutput((byte) 0xFD, false);
    }


    /**
     * Clears all three solar bits and releases all three solar outputs, so run() sends a clear for
     * whichever solar state had been notified.
     */
    public void solarNormal() {
        removeFromStatus(SOLWAIT);
        removeFromStatus(SOLFAULT);
        removeFromStatus(SOLPFAULT);
        DriverOneWire.enableOutput((byte) 0xFE, false);
        DriverOneWire.enableOutput((byte) 0xFD, false);
        DriverOneWire.enableOutput((byte) 0xFB, false);
    }


    public void syncroBad() {
        addToStatus(SYNCROBAD);
        DriverOneWire.enableOutput((byte) 0x01, true);
    }

    public void syncroGood() {
        removeFromStatus(SYNCROBAD);
        DriverOneWire.enableOutput((byte) 0xFE, false);
    }

    public void overloadT() {
        addToStatus(OVERLOADT);
        DriverOneWire.enableOutput((byte) 0x02, true);
    }

    public void loadnormalT() {
        removeFromStatus(OVERLOADT);
        DriverOneWire.enableOutput((byte) 0xFD, false);
    }


    public void xtsFail() {
        addToStatus(STSTSFAIL);
        DriverOneWire.enableOutput((byte) 0x04, true);
    }

    public void xtsGood() {
        removeFromStatus(STSTSFAIL);
        DriverOneWire.enableOutput((byte) 0xFB, false);
    }


    public void transActive() {
        addToStatus(TRANSACTI);
        DriverOneWire.enableOutput((byte) 0x08, true);
    }

    public void transNotActive() {
        removeFromStatus(TRANSACTI);
        DriverOneWire.enableOutput((byte) 0xF7, false);
    }

    public void source1Bad() {
        addToStatus(SOURCE1BD);
        DriverOneWire.enableOutput((byte) 0x10, true);
    }

    public void source1Good() {
        removeFromStatus(SOURCE1BD);
        DriverOneWire.enableOutput((byte) 0xEF, false);
    }

    public void source2Bad() {
        addToStatus(SOURCE2BD);
        DriverOneWire.enableOutput((byte) 0x20, true);
    }

    public void source2Good() {
        removeFromStatus(SOURCE2BD);
        DriverOneWire.enableOutput((byte) 0xDF, false);
    }

    /**
     * High-level flags kept in VirtualUps.highLevelFlags. checkStatus adds or removes
     * MAINTEINANCE, FAILURE, SWITCH_OPEN, ANOMALY, COMMAND_ACTIVE and WARNING, and run() notifies
     * each change of any value through processState.
     */
    public enum VUState {
        MAINTEINANCE,
        FAILURE,
        OVERLOAD_OR_OVERTEMP,
        LOCKED,
        SWITCH_OPEN,
        ANOMALY,
        COMMAND_ACTIVE,
        WARNING
    }

    /**
     * Alarm identifiers held in statusAlarms. run() walks them in this declaration order, so
     * reordering values changes the order of notifications; several are grouped in the sets below
     * and feed checkStatus.
     */
    public enum VUEvent {
        START_APPLICATION,
        CHANGE_CONFIG,
        COMMUNICATION_LOST,
        VMWARE_LOGIN_INVALID,
        SCHEDULED_BATTERY_REPLACEMENT,
        TEST_BATTERY,
        ENV_TEMP_HIGH_1,
        ENV_TEMP_LOW_1,
        ENV_HUM_HIG_1,
        ENV_HUM_LOW_1,
        ENV_IO_1,
        ENV_TEMP_HIGH_2,
        ENV_TEMP_LOW_2,
        ENV_HUM_HIG_2,
        ENV_HUM_LOW_2,
        ENV_IO_2,
        ENV_TEMP_HIGH_3,
        ENV_TEMP_LOW_3,
        ENV_HUM_HIG_3,
        ENV_HUM_LOW_3,
        ENV_IO_3,
        ENV_TEMP_HIGH_4,
        ENV_TEMP_LOW_4,
        ENV_HUM_HIG_4,
        ENV_HUM_LOW_4,
        ENV_IO_4,
        ENV_TEMP_HIGH_5,
        ENV_TEMP_LOW_5,
        ENV_HUM_HIG_5,
        ENV_HUM_LOW_5,
        ENV_IO_5,
        ENV_TEMP_HIGH_6,
        ENV_TEMP_LOW_6,
        ENV_HUM_HIG_6,
        ENV_HUM_LOW_6,
        ENV_IO_6,
        DEVICE_LOCK,
        INPUT_BAD,
        MANUAL_BYPASS_UPS,
        BYPASS_BAD,
        BATTERY_NOT_PRESENT_A62,
        BATTERY_LOW,
        BATTERY_WORK,
        ON_BYPASS,
        SWIN_OPEN,
        SWBYP_OPEN,
        SWOUT_OPEN,
        SWBAT_OPEN,
        SWBAT_EXT_OPEN,
        BATTERY_OVERTEMP,
        LOAD_THRESHOLD_EXCEEDED,
        BYPASS_COMMAND_ACTIVE,
        SERVICE_UPS,
        SERVICE_BATTERY,
        REPLACE_BATTERY,
        PARALLEL_LINK_OPEN,
        ECO_MODE,
        ALARM_REDUNDANCY,
        MODULE_1_LOST,
        MODULE_2_LOST,
        MODULE_3_LOST,
        MODULE_4_LOST,
        LOW_REDUNDANCY,
        LOST_REDUNDANCY,
        SYSTEM_ANOMALY,
        BYPASS_BACKFEED,
        PM1_FAULT_LOCK,
        PM2_FAULT_LOCK,
        PM3_FAULT_LOCK,
        PM4_FAULT_LOCK,
        PM5_FAULT_LOCK,
        PM6_FAULT_LOCK,
        PM7_FAULT_LOCK,
        BM_FAULT_LOCK,
        POWER_SUPPLY_PSU_FAIL,
        BATTERY_UNIT_ANOMALY,
        MANUAL_BYPASS_ACTIVE_C01,
        LOW_INPUT_VOLTAGE_A01,
        HIGH_INPUT_VOLTAGE_A02,
        OVERLOAD1_F01,
        OVERLOAD2_F02,
        OVERLOAD3_F03,
        OVERLOAD4_F04,
        OVERLOAD5_F05,
        OVERLOAD6_F06,
        OVERLOAD7_F07,
        OVERLOAD8_F08,
        LOW_INPUT_CURRENT_F09,
        HIGH_INPUT_CURRENT_F10,
        POWERFAIL_AUX1_F11,
        POWERFAIL_AUX2_F12,
        OVERLOAD_LOCK1_L01,
        OVERLOAD_LOCK2_L02,
        OVERLOAD_LOCK3_L03,
        OVERLOAD_LOCK4_L04,
        OVERLOAD_LOCK5_L05,
        OVERLOAD_LOCK6_L06,
        OVERLOAD_LOCK7_L07,
        OVERLOAD_LOCK8_L08,
        HIGH_INPUT_VOLTAGE_L13,
        EPO_COMMAND_ACTIVE,

        S1_NOT_OK_A01,
        S2_NOT_OK_A02,
        SYNC_NOT_OK_A03,
        OVERLOAD_A04,
        NSYNC_INHIBIT_A05,
        XFER_INHIBIT_A06,
        SUPPLY_1_FAIL_A09,
        SUPPLY_2_FAIL_A10,
        OVERTEMP_A11,
        MAN_XFER_S1_A12,
        MAN_XFER_S2_A13,
        MAN_BYP_TO_S1_A14,
        MAN_BYP_TO_S2_A15,
        IN_SW1_OFF_A17,
        IN_SW2_OFF_A18,
        S1_BLACKOUT_A19,
        S2_BLACKOUT_A20,
        S1_FREQ_FAIL_A21,
        S2_FREQ_FAIL_A22,
        SHORT_CIRCUIT_A27,
        MISFUNCTION_A28,
        BFS1_TRIPS2_A29,
        BFS2_TRIPS1_A30,
        SHUTDOWN_IMMINENT_UPS,
        SHUTDOWN_ACTIVE_UPS,
        SOUND_OFF,
        LOGIN_ACTIVE,
        ESXI_SHUTDOWN,
        ESXI_VMOTION,
        SSH_LOGIN_INVALID,
    }

    /**
     * checkStatus adds FAILURE to highLevelFlags when statusAlarms shares any alarm with this set,
     * and removes it when they share none; the five sets that follow drive SWITCH_OPEN, ANOMALY,
     * COMMAND_ACTIVE and WARNING in the same way.
     */
    Set<VUEvent> failureEvents = EnumSet.of(
            VUEvent.ALARM_REDUNDANCY,
            VUEvent.MODULE_1_LOST,
            VUEvent.MODULE_2_LOST,
            VUEvent.MODULE_3_LOST,
            VUEvent.MODULE_4_LOST,
            VUEvent.BYPASS_BACKFEED,
            VUEvent.PM1_FAULT_LOCK,
            VUEvent.PM2_FAULT_LOCK,
            VUEvent.PM3_FAULT_LOCK,
            VUEvent.PM4_FAULT_LOCK,
            VUEvent.PM5_FAULT_LOCK,
            VUEvent.PM6_FAULT_LOCK,
            VUEvent.PM7_FAULT_LOCK,
            VUEvent.BM_FAULT_LOCK,
            VUEvent.POWER_SUPPLY_PSU_FAIL
    );

    Set<VUEvent> switchOpenEvents = EnumSet.of(
            VUEvent.SWIN_OPEN,
            VUEvent.SWBYP_OPEN,
            VUEvent.SWOUT_OPEN,
            VUEvent.SWBAT_OPEN,
            VUEvent.SWBAT_EXT_OPEN
    );

    Set<VUEvent> anomalyEvents = EnumSet.of(
            VUEvent.BATTERY_NOT_PRESENT_A62,
            VUEvent.BATTERY_OVERTEMP,
            VUEvent.LOAD_THRESHOLD_EXCEEDED,
            VUEvent.REPLACE_BATTERY,
            VUEvent.BYPASS_BAD,
            VUEvent.LOW_REDUNDANCY,
            VUEvent.LOST_REDUNDANCY,
            VUEvent.SYSTEM_ANOMALY,
            VUEvent.BATTERY_UNIT_ANOMALY
    );

    Set<VUEvent> commandActiveEvents = EnumSet.of(
            VUEvent.EPO_COMMAND_ACTIVE,
            VUEvent.BYPASS_COMMAND_ACTIVE,
            VUEvent.SHUTDOWN_IMMINENT_UPS,
            VUEvent.SHUTDOWN_ACTIVE_UPS
    );

    Set<VUEvent> warningEvents = EnumSet.of(
            VUEvent.SERVICE_UPS,
            VUEvent.SERVICE_BATTERY
    );


    /**
     * Consulted only when NetMan.isATSSTS() is true; its test runs after the anomalyEvents test,
     * so on those devices it alone decides the ANOMALY flag and also sets stsStatus.
     */
    Set<VUEvent> anomalyEventsSTS = EnumSet.of(

            VUEvent.S1_NOT_OK_A01,
            VUEvent.S2_NOT_OK_A02,
            VUEvent.SYNC_NOT_OK_A03,
            VUEvent.OVERLOAD_A04,
            VUEvent.NSYNC_INHIBIT_A05,
            VUEvent.XFER_INHIBIT_A06,
            VUEvent.SUPPLY_1_FAIL_A09,
            VUEvent.SUPPLY_2_FAIL_A10,
            VUEvent.OVERTEMP_A11,
            VUEvent.MAN_XFER_S1_A12,
            VUEvent.MAN_XFER_S2_A13,
            VUEvent.MAN_BYP_TO_S1_A14,
            VUEvent.MAN_BYP_TO_S2_A15,
            VUEvent.IN_SW1_OFF_A17,
            VUEvent.IN_SW2_OFF_A18,
            VUEvent.S1_BLACKOUT_A19,
            VUEvent.S2_BLACKOUT_A20,
            VUEvent.S1_FREQ_FAIL_A21,
            VUEvent.S2_FREQ_FAIL_A22,
            VUEvent.SHORT_CIRCUIT_A27,
            VUEvent.MISFUNCTION_A28,
            VUEvent.BFS1_TRIPS2_A29,
            VUEvent.BFS2_TRIPS1_A30
    );
    
    // alarms already notified to the servers
    HashSet<VUEvent> actionAlarms = new HashSet<VUEvent>();

    /**
     * Reflects whether MANUAL_BYPASS_ACTIVE_C01 was in statusAlarms at the last checkStatus call.
     */
    public static boolean mduManualBypass = false;

    /**
     * Status levels used for mduStatus and stsStatus; checkStatus picks an mduStatus by precedence
     * LOCK, then FAULT, then ANOMALY, else NORMAL, and gives stsStatus only NORMAL or ANOMALY.
     */
    public enum MDUSTATUS {
        NORMAL,
        ANOMALY,
        FAULT,
        LOCK;
    }

    /**
     * Reads the flag as last computed by checkStatus; nothing is recomputed here, so alarms added
     * without a checkStatus call are not reflected.
     */
    public static boolean hasFaultHighLevel() {
        return VirtualUps.highLevelFlags.contains(VUState.FAILURE);
    }

    public static boolean hasAnomalyHighLevel() {
        return VirtualUps.highLevelFlags.contains(VUState.ANOMALY);
    }

    /**
     * Static and null-checked so it can be called before any VirtualUps set is bound, in which
     * case it answers false.
     */
    public static boolean hasAlarm(VUEvent e) {
        if (statusAlarms==null) return false;
        return statusAlarms.contains(e);
    }


    public static MDUSTATUS mduStatus = MDUSTATUS.NORMAL;
    public static MDUSTATUS stsStatus = MDUSTATUS.NORMAL;

    /**
     * Holds the same set object as the bound VirtualUps, since the constructor and setVU assign
     * the reference itself. Changes made here by manageAlarm, onLine, onBattery, bypass and
     * inverter are therefore changes to that object's set.
     */
    public static HashSet<VUEvent> statusAlarms;
    /**
     * Adding an alarm already present, or removing one that is absent, leaves the set unchanged
     * but still recomputes all derived status.
     */
    public void manageAlarm(VUEvent event, boolean rise) {
        if (rise)
            statusAlarms.add(event);
        else
            statusAlarms.remove(event);
        checkStatus();
    }

    /**
     * Every derived value is recomputed from the whole set on each call, so the result does not
     * depend on the order in which alarms arrived.
     */
    public void checkStatus() {
        boolean isLocked = (
                statusAlarms.contains(VUEvent.OVERLOAD_LOCK1_L01)
                       || statusAlarms.contains(VUEvent.OVERLOAD_LOCK2_L02)
                       || statusAlarms.contains(VUEvent.OVERLOAD_LOCK3_L03)
                       || statusAlarms.contains(VUEvent.OVERLOAD_LOCK4_L04)
                       || statusAlarms.contains(VUEvent.OVERLOAD_LOCK5_L05)
                       || statusAlarms.contains(VUEvent.OVERLOAD_LOCK6_L06)
                       || statusAlarms.contains(VUEvent.OVERLOAD_LOCK7_L07)
                       || statusAlarms.contains(VUEvent.OVERLOAD_LOCK8_L08)
                       || statusAlarms.contains(VUEvent.HIGH_INPUT_VOLTAGE_L13));
        // The !isLocked guard makes the flags mutually exclusive. Example: with OVERLOAD_LOCK2_L02
        // and OVERLOAD1_F01 both present, isLocked is true and isFault false, so the result is
        // LOCK.
        boolean isFault = !isLocked && (statusAlarms.contains(VUEvent.OVERLOAD1_F01)
                       || statusAlarms.contains(VUEvent.OVERLOAD2_F02)
                       || statusAlarms.contains(VUEvent.OVERLOAD3_F03)
                       || statusAlarms.contains(VUEvent.OVERLOAD4_F04)
                       || statusAlarms.contains(VUEvent.OVERLOAD5_F05)
                       || statusAlarms.contains(VUEvent.OVERLOAD6_F06)
                       || statusAlarms.contains(VUEvent.OVERLOAD7_F07)
                       || statusAlarms.contains(VUEvent.OVERLOAD8_F08)
                       || statusAlarms.contains(VUEvent.LOW_INPUT_CURRENT_F09)
                       || statusAlarms.contains(VUEvent.HIGH_INPUT_CURRENT_F10)
                       || statusAlarms.contains(VUEvent.POWERFAIL_AUX1_F11)
                       || statusAlarms.contains(VUEvent.POWERFAIL_AUX2_F12)
        );
        // Example: with OVERLOAD3_F03 and LOW_INPUT_VOLTAGE_A01 present and no lock alarm, isFault
        // is true, isAnomaly is false and mduStatus becomes FAULT.
        boolean isAnomaly = !isLocked && !isFault && (statusAlarms.contains(VUEvent.LOW_INPUT_VOLTAGE_A01)
                       || statusAlarms.contains(VUEvent.HIGH_INPUT_VOLTAGE_A02));

        mduManualBypass = statusAlarms.contains(VUEvent.MANUAL_BYPASS_ACTIVE_C01);

        // Only the LOCK branch adds DEVICE_LOCK to statusAlarms, so the alarm loop in run() also
        // notifies DEVICE_LOCK once a lock is detected.
        if (isLocked) {
            mduStatus = MDUSTATUS.LOCK;
            statusAlarms.add(VUEvent.DEVICE_LOCK);
        } else if (isFault) {
            mduStatus = MDUSTATUS.FAULT;
        } else if (isAnomaly) {
            mduStatus = MDUSTATUS.ANOMALY;
        } else {
            mduStatus = MDUSTATUS.NORMAL;
        }

        if (statusAlarms.contains(VUEvent.MANUAL_BYPASS_UPS)) {
            VirtualUps.highLevelFlags.add(VUState.MAINTEINANCE);
        } else {
            VirtualUps.highLevelFlags.remove(VUState.MAINTEINANCE);
        }

        // Collections.disjoint is true when the two sets share no element. Example: statusAlarms
        // {PM3_FAULT_LOCK, SOUND_OFF} shares PM3_FAULT_LOCK with failureEvents, so disjoint is
        // false and FAILURE is added.
        if (Collections.disjoint(statusAlarms, failureEvents)) {
            VirtualUps.highLevelFlags.remove(VUState.FAILURE);
        } else {
            VirtualUps.highLevelFlags.add(VUState.FAILURE);
        }

        if (Collections.disjoint(statusAlarms, switchOpenEvents)) {
            VirtualUps.highLevelFlags.remove(VUState.SWITCH_OPEN);
        } else {
            VirtualUps.highLevelFlags.add(VUState.SWITCH_OPEN);
        }

        if (Collections.disjoint(statusAlarms, anomalyEvents)) {
            VirtualUps.highLevelFlags.remove(VUState.ANOMALY);
        } else {
            VirtualUps.highLevelFlags.add(VUState.ANOMALY);
        }

        if (Collections.disjoint(statusAlarms, commandActiveEvents)) {
            VirtualUps.highLevelFlags.remove(VUState.COMMAND_ACTIVE);
        } else {
            VirtualUps.highLevelFlags.add(VUState.COMMAND_ACTIVE);
        }

        if (Collections.disjoint(statusAlarms, warningEvents)) {
            VirtualUps.highLevelFlags.remove(VUState.WARNING);
        } else {
            VirtualUps.highLevelFlags.add(VUState.WARNING);
        }

        // Runs after the anomalyEvents test and overrides it on ATS/STS devices. If none of
        // anomalyEventsSTS is present, ANOMALY is removed even when an alarm from anomalyEvents
        // had just added it.
        if (NetMan.isATSSTS()) {
            if (Collections.disjoint(statusAlarms, anomalyEventsSTS)) {
                VirtualUps.highLevelFlags.remove(VUState.ANOMALY);
                stsStatus = MDUSTATUS.NORMAL;
            } else {
                VirtualUps.highLevelFlags.add(VUState.ANOMALY);
                stsStatus = MDUSTATUS.ANOMALY;
            }
        }
    }

    /**
     * Per-alarm form of the rise test: present in statusAlarms and not yet in actionAlarms. The
     * null guard keeps run() from notifying alarms before a set is bound.
     */
    public boolean requireActionForEvent(VUEvent event) {
        if (statusAlarms==null) return false;
        return statusAlarms.contains(event) && !actionAlarms.contains(event);
    }

    public void removeEvent(VUEvent event) {
        actionAlarms.add(event);
    }

    /**
     * Per-alarm clear test: gone from statusAlarms but still recorded as notified in actionAlarms;
     * removeEventEnd then drops it so a later rise is sent again.
     */
    public boolean requireActionForEventEnd(VUEvent event) {
        if (statusAlarms==null) return false;
        return !statusAlarms.contains(event) && actionAlarms.contains(event);
    }

    public void removeEventEnd(VUEvent event) {
        actionAlarms.remove(event);
    }

    /**
     * Same rise and clear scheme for high-level states, using VirtualUps.highLevelFlags as the
     * raised record and VirtualUps.highLevelActions as the notified record.
     */
    public boolean requireActionForStateChange(VUState event) {
        return VirtualUps.highLevelFlags.contains(event) && !VirtualUps.highLevelActions.contains(event);
    }

    public void removeState(VUState event) {
        VirtualUps.highLevelActions.add(event);
    }

    /**
     * True once checkStatus has removed a state that was already notified; removeStateEnd then
     * returns it to idle.
     */
    public boolean requireActionForStateChangeEnd(VUState event) {
        return !VirtualUps.highLevelFlags.contains(event) && VirtualUps.highLevelActions.contains(event);
    }

    public void removeStateEnd(VUState event) {
        VirtualUps.highLevelActions.remove(event);
    }
}
