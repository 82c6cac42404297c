/*
 * Turns UPS condition callbacks into JSON traps pushed over TCP. Each handler updates bits in the
 * shared static statusFlag and calls maybeSendTrap with an event mask. A trap goes out only when
 * that mask shares a bit with the configured E1. actuallySendTrap builds a JSONTrap from
 * statusFlag, queues it and writes the whole queue to server:port as one JSON array, so traps that
 * failed to send go out with the next attempt. The constructor loads settings and starts a thread
 * that sends a live trap on a fixed interval, while processState sends state traps gated by
 * per-state flags instead of E1.
 */
package com.galberio.jsontrap;

import com.galberio.Expertsh;
import com.galberio.RielloServer;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.Configuration;

import java.io.FileInputStream;
import java.net.Socket;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONTrapPusher implements RielloServer {

    static final Logger logger =LoggerFactory.getLogger(JSONTrapPusher.class);
    public void upsOn(boolean state) {
        
    }

    public void onBattery() {
        // statusFlag bits as set by the handlers: 0 manual bypass, 1 communication lost, 2 low
        // battery, 3 on battery, 4 bypass, 5 alarm, batteryBad or upsFail, 6 overload, 7
        // internalAlarm or upsLock. The mask passed on is usually the same bit, here 8 = 1 << 3.
        statusFlag |= (1 << 3);
        maybeSendTrap((byte) 8,true,false);
    }

    public void onLine() {
        statusFlag &= ~(1 << 3);
        maybeSendTrap((byte) 8,false,false);
    }

    public void alarm(boolean state) {
        if (state) {
            statusFlag |= (1 << 5);
        } else {
            statusFlag &= ~(1 << 5);
        }
        maybeSendTrap((byte) 32,state,false);
    }

    public void internalAlarm(boolean state) {
        if (state) {
            statusFlag |= (1 << 7);
        } else {
            statusFlag &= ~(1 << 7);
        }
        // (byte) -128 is 0x80, bit 7. In maybeSendTrap it is sign-extended to an int, so it
        // matches bit 7 or any higher bit set in E1.
        maybeSendTrap((byte) -128,state,false);
    }

    public void batteryBad(boolean state) {
        if (state) {
            // Shares bit 5 and mask 32 with alarm and upsFail, so clearing it here also clears the
            // bit any of those may have set.
            statusFlag |= (1 << 5);
        } else {
            statusFlag &= ~(1 << 5);
        }
        maybeSendTrap((byte) 32,state,false);
    }

    public void lowBattery(boolean state) {
        if (state) {
            statusFlag |= (1 << 2);
        } else {
            statusFlag &= ~(1 << 2);
        }
        maybeSendTrap((byte) 4,state,false);
    }
    boolean overtemperature = false;

    public void overtemperature(boolean state) {
        // Only remembered here; bit 6 of statusFlag is recomputed from this value on the next
        // overLoad call.
        overtemperature = state;
        maybeSendTrap((byte) 64,state,false);
    }

    public void overLoad(boolean state) {
        // Bit 6 stays set while either overload or overtemperature is active, e.g. overLoad(false)
        // after overtemperature(true) keeps it set.
        if (state || overtemperature) {
            statusFlag |= (1 << 6);
        } else {
            statusFlag &= ~(1 << 6);
        }
        maybeSendTrap((byte) 64,state,false);
    }

    public void onBypass(boolean state) {
        if (state) {
            statusFlag |= (1 << 4);
        } else {
            statusFlag &= ~(1 << 4);
        }
        maybeSendTrap((byte) 16,state,false);
    }

    public void commLost(boolean state) {
        if (state) {
            statusFlag |= (1 << 1);
        } else {
            statusFlag &= ~(1 << 1);
        }
        maybeSendTrap((byte) 2,state,false);
    }

    public void powerOFF(boolean state) {
        
    }

    public void upsFail(boolean state) {
        if (state) {
            statusFlag |= (1 << 5);
        } else {
            statusFlag &= ~(1 << 5);
        }
        maybeSendTrap((byte) 32,state,false);
    }

    public void upsLock(boolean state) {
        if (state) {
            statusFlag |= (1 << 7);
        } else {
            statusFlag &= ~(1 << 7);
        }
        maybeSendTrap((byte) -128,state,false);
    }

    public void solWait(boolean state) {
        // The handlers from here to source2Bad send on their E1 bit without changing statusFlag,
        // so the trap reports the flags as they already stand.
        maybeSendTrap((byte) -128,state,false);
    }

    public void solFault(boolean state) {
        maybeSendTrap((byte) 64,state,false);
    }

    public void solPermanentFault(boolean state) {
        maybeSendTrap((byte) 32,state,false);
    }

    public void syncroBad(boolean state) {
        maybeSendTrap((byte) -128,state,false);
    }

    public void overloadT(boolean state) {
        maybeSendTrap((byte) 64,state,false);   
    }

    public void xtsFail(boolean state) {
        maybeSendTrap((byte) 32,state,false);   
    }

    public void transAct(boolean state) {
         maybeSendTrap((byte) 16,state,false);
    }

    public void source1Bad(boolean state) {
        maybeSendTrap((byte) 8,state,false);
    }

    public void source2Bad(boolean state) {
        maybeSendTrap((byte) 4,state,false);
    }

    public void irmsBlackout(boolean state, int line) {
        if (line == 0) {
            maybeSendTrap((byte) -128,state,false);
        } else {
            maybeSendTrap((byte) -128,state,false);
        }
    }

    public void irmsOverload(boolean state, int line) {
        // Reuses overLoad, so the line number is ignored and overtemperature still holds bit 6.
        overLoad(state);
    }
    byte[] license = new byte[37];
    public static String licenseS;
    static String server;
    /**
     * Defaults stay when configuration loading throws before reaching them: port 51000, interval
     * 500 minutes, and E1 0, under which no mask passes.
     */
    public static int port = 51000;
    static int minutes = 500;
    static int E1 = 0;
    /**
     * Static, so it is shared by every instance, by the handlers and by the live thread; each
     * JSONTrap takes a copy of its int value.
     */
    static int statusFlag = 0;
    /**
     * Pending non-live traps; emptied only after a complete write in actuallySendTrap.
     */
    static ArrayList<JSONTrap> traps = new ArrayList();
    /**
     * Per-state enables read by processState; false unless configuration sets them.
     */
    static boolean jsontrap_evt8_switchopen;
    static boolean jsontrap_evt9_anomaly;
    static boolean jsontrap_evt10_commandactive;
    static boolean jsontrap_evt11_warning;

    public JSONTrapPusher() {
        // Steps run in order. The first exception skips the rest, leaving later fields at their
        // defaults.
        try {
            FileInputStream fin = new FileInputStream("/home/ftproot/cfg/license.txt");
            fin.read(license);
            fin.close();
            licenseS = new String(license);
            server = Expertsh.get("jsontrap_server");
            port = Expertsh.getInt("jsontrap_port");
            minutes = Expertsh.getInt("jsontrap_interval");
            E1 = Configuration.getJSONTrap();
            jsontrap_evt8_switchopen =Expertsh.getBool("jsontrap_evt8");
            jsontrap_evt9_anomaly =Expertsh.getBool("jsontrap_evt9");
            jsontrap_evt10_commandactive =Expertsh.getBool("jsontrap_evt10");
            jsontrap_evt11_warning =Expertsh.getBool("jsontrap_evt11");
            
        } catch (Exception ex) {
            logger.error(null,ex);
        }
        if(minutes>0) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The first live trap goes out one minute after construction, then one
                        // every minutes * 60000 ms.
                        Thread.sleep(60000);
                    } catch (InterruptedException ex) {
                        logger.error(null,ex);
                    }
                    while (true) {
                        try {
                            // Mask 255 becomes -1 as an int, so the live trap is sent whenever E1
                            // is nonzero.
                            maybeSendTrap((byte) 255, true, true);
                            Thread.sleep(minutes * 60000);
                            logger.info("Live JSON trap sent.");
                        } catch (InterruptedException ex) {
                            logger.error(null, ex);
                        }
                    }
                }
            }).start();
        }else {
            logger.warn("jsontrap_interval invalid, periodic trap will NOT be sent.");
        }
    }

    /**
     * Sends when eventMask and E1 share a bit. With E1 = 0x28, onBattery's mask 8 gives 0x28 & 8 =
     * 8 and sends, while lowBattery's mask 4 gives 0 and does not. Exceptions are logged, not
     * thrown.
     */
    public static void maybeSendTrap(byte eventMask,boolean active,boolean livetrap) {
        try {
            byte send = 0;
            logger.trace("Event "+eventMask+" E1 "+E1+" status "+statusFlag);
            if ((E1 & eventMask) != 0) {
                send |= 1;
            }
            if (send != 0) {
                logger.info("sending JSON trap");
                actuallySendTrap(active,livetrap);
            }
        } catch (Exception e) {
            logger.error(null, e);
        }
    }

    /**
     * Synchronized so queue updates and socket writes from concurrent callers, such as the live
     * thread, don't interleave. A live trap is added only to a copy of the queue, so it is never
     * re-sent if this write fails. A normal trap is appended to traps itself and stays queued
     * until a write succeeds.
     */
    public static synchronized void actuallySendTrap(boolean rise,boolean liveTrap) {
        JSONTrap jt = new JSONTrap(statusFlag);
        ArrayList<JSONTrap> trapsNEW;
        if(liveTrap){
            trapsNEW =new ArrayList(traps);
            trapsNEW.add(jt);
        }else {
            trapsNEW =traps;
            traps.add(jt);
        }
        int numTraps =trapsNEW.size();
        logger.trace("JSON traps to send: "+numTraps);
        Socket s = null;
        try {
            s = new Socket(server, port);
            // The payload is a JSON array with commas only between elements: two queued traps plus
            // a live one give [t1,t2,live].
            s.getOutputStream().write('[');
            for(int i=0;i<numTraps;i++){
                s.getOutputStream().write(trapsNEW.get(i).trap.toString().getBytes());
                if(i!=numTraps-1){
                    s.getOutputStream().write(',');
                }
            }
            s.getOutputStream().write(']');
            // Cleared only after the whole array is written; an exception above leaves traps
            // queued for the next call.
            traps.clear();
            s.getOutputStream().flush();
            s.close();
        } catch (Exception ex) {
            logger.error(null,ex);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                    logger.error(null, e);
                }
            }
        }
    }

    public void processEvent(DefaultCommStatus.VUEvent event, boolean rise) {
        // Manual bypass uses bit 0 of statusFlag and E1 mask 1.
        if (event == DefaultCommStatus.VUEvent.MANUAL_BYPASS_UPS) {
            if (rise) {
                statusFlag |= (byte) 1;
            } else {
                statusFlag &= (byte) ~1;
            }
            maybeSendTrap((byte)1,rise,false);
        }
    }
    
    /**
     * Skips the E1 check and does not change statusFlag, so the trap carries the flags as they
     * stand.
     */
    public void processState(DefaultCommStatus.VUState event,boolean rise) {
        // each state is sent only if its own flag is enabled
        boolean enabled;
        switch (event) {
            case SWITCH_OPEN:enabled = jsontrap_evt8_switchopen;break;
            case ANOMALY:enabled = jsontrap_evt9_anomaly;break;
            case COMMAND_ACTIVE:enabled = jsontrap_evt10_commandactive;break;
            case WARNING:enabled = jsontrap_evt11_warning;break;
            default:enabled = false;break;
        }
        if (enabled) {
            logger.info("sending JSON trap for {}",event);
            actuallySendTrap(rise,false);
        }
    }
}
