/*
 * Turns UPS callbacks into JSON status records sent over TCP. The constructor loads a license
 * string and settings and, when the interval is positive, starts a thread that sends a record
 * every interval. Most callbacks set or clear a bit in the shared statusFlag and call
 * maybeSendTrap, which sends only when the configured eventMask shares a bit with the event's
 * bits; processState checks one of four boolean settings instead. actuallySendTrap builds a
 * JSONTrap from the current statusFlag, queues it, writes all queued records as one JSON array to
 * server and port, and empties the queue after a complete write.
 */
package com.galberio.jsontrap;

import com.galberio.RielloServer;
import com.galberio.nsio.DefaultCommStatus.VUEvent;
import com.galberio.nsio.DefaultCommStatus.VUState;
import com.galberio.setup.ConfigDB;
import com.galberio.setup.Configuration;

import java.io.FileInputStream;
import java.net.Socket;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Sends UPS status and measures as JSON traps to a remote server over TCP,
 * both on enabled events and periodically every 'minutes' minutes.
 */

public class JSONTrapPusher implements RielloServer
{
    static final Logger logger = LoggerFactory.getLogger(JSONTrapPusher.class);

    public JSONTrapPusher()
    {
        try
        {
            // Reads at most 37 bytes, the size of license, and the whole buffer becomes licenseS,
            // which every JSONTrap embeds.
            FileInputStream fin = new FileInputStream("/home/ftproot/cfg/license.txt");
            fin.read(license);
            fin.close();
            licenseS = new String(license);
            // Any exception in this block skips the remaining settings, which keep their field
            // defaults: port 51000, interval 500 minutes, a null server, mask 0 and all four state
            // flags false.
            server = ConfigDB.get("jsontrap_server");
            port = ConfigDB.getInt("jsontrap_port");
            minutes = ConfigDB.getInt("jsontrap_interval");
            // eventMask decides which maybeSendTrap calls lead to a send; it is compared bitwise
            // with each event's bits.
            eventMask = Configuration.getJSONTrap();
            jsontrap_evt8_switchopen = ConfigDB.getBool("jsontrap_evt8");
            jsontrap_evt9_anomaly = ConfigDB.getBool("jsontrap_evt9");
            jsontrap_evt10_commandactive = ConfigDB.getBool("jsontrap_evt10");
            jsontrap_evt11_warning = ConfigDB.getBool("jsontrap_evt11");
        } catch (Exception ex)
        {
            logger.error(null, ex);
        }
        if (minutes > 0) //starts thread only if enabled
        {
            //send traps every 'minutes' minutes; start sending after 60 seconds
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // An interrupted first wait is only logged, and the loop then starts at
                        // once.
                        Thread.sleep(60000);
                    } catch (InterruptedException ex)
                    {
                        logger.error(null, ex);

                    }
                    while (true)
                    {
                        try
                        {
                            // 0xFF as a byte is -1, which widens to an int with all bits set, so
                            // the periodic record is sent whenever eventMask is non-zero; liveTrap
                            // true keeps it out of the stored queue.
                            maybeSendTrap((byte) 0xFF, true, true);
                            // The wait is minutes times 60000 ms, e.g. 5 gives 300000 ms; the
                            // first record goes out before the first wait.
                            Thread.sleep(minutes * 60000);
                            logger.info("Live JSON trap sent.");
                        } catch (InterruptedException ex)
                        {
                            logger.error(null, ex);
                        }
                    }
                }
            }).start();
        } else
        {
            logger.warn("jsontrap_interval invalid, periodic trap will NOT be sent.");
        }
    }

    public void upsOn(boolean b)
    {

    }

    @Override
    public void onBattery()
    {

        // Bit 0x08 marks running on battery; onLine clears it, and both use event bit 8.
        statusFlag |= 8;
        maybeSendTrap((byte) 8, true, false);
    }

    @Override
    public void onLine()
    {

        statusFlag &= ~8;
        maybeSendTrap((byte) 8, false, false);
    }

    @Override
    public void powerOFF(boolean b)
    {

    }

    @Override
    public void alarm(boolean b)
    {
        if (b)
        {
            // Bit 0x20 is shared by alarm, batteryBad and upsFail, so a false from any of them
            // clears it whatever the other two last reported.
            statusFlag |= 0x20;
        } else
        {
            statusFlag &= ~0x20;
        }
        maybeSendTrap((byte) 0x20, b, false);

    }

    @Override
    public void internalAlarm(boolean b)
    {
        if (b)
        {
            // Bit 0x80 is shared by internalAlarm and upsLock in the same way.
            statusFlag |= 0x80;
        } else
        {
            statusFlag &= ~0x80;
        }
        maybeSendTrap((byte) 0x80, b, false);
    }

    @Override
    public void batteryBad(boolean b)
    {
        if (b)
        {
            statusFlag |= 0x20;
        } else
        {
            statusFlag &= ~0x20;
        }
        maybeSendTrap((byte) 0x20, b, false);
    }

    @Override
    public void lowBattery(boolean b)
    {
        if (b)
        {
            statusFlag |= 0x04;
        } else
        {
            statusFlag &= ~0x04;
        }
        maybeSendTrap((byte) 4, b, false);
    }
    /**
     * Kept so overLoad can hold bit 0x40 set while this condition is active.
     */
    boolean overtemperature = false;

    @Override
    public void overtemperature(boolean b)
    {
        // statusFlag is not changed here; bit 0x40 follows this value only on the next overLoad
        // call, and a send here carries the flags as they already are.
        overtemperature = b;
        maybeSendTrap((byte) 64, b, false);
    }

    @Override
    public void overLoad(boolean b)
    {
        // Bit 0x40 stays set while either condition holds, e.g. overLoad(false) with
        // overtemperature true still leaves 0x40 on.
        if ((b) || (overtemperature))
        {
            statusFlag |= 0x40;
        } else
        {
            statusFlag &= ~0x40;
        }
        maybeSendTrap((byte) 64, b, false);

    }

    @Override
    public void onBypass(boolean b)
    {
        if (b)
        {
            statusFlag |= 0x10;
        } else
        {
            statusFlag &= ~0x10;
        }
        maybeSendTrap((byte) 16, b, false);
    }

    @Override
    public void processEvent(VUEvent event, boolean rise)
    {
        // Only MANUAL_BYPASS_UPS is handled, as bit 0x01; every other event is ignored.
        if (event == VUEvent.MANUAL_BYPASS_UPS)
        {
            if (rise)
            {
                statusFlag |= 0x01;
            } else
            {
                statusFlag &= ~0x01;
            }
            maybeSendTrap((byte) 1, rise, false);
        }
    }

    @Override
    public void processState(VUState event, boolean rise) {
        // Each of the four states is sent only when its own setting is true and any other state
        // returns at once; the eventMask check of maybeSendTrap is not applied on this path.
        switch (event) {
            case SWITCH_OPEN:
                if (!jsontrap_evt8_switchopen) return;
                break;
            case ANOMALY:
                if (!jsontrap_evt9_anomaly) return;
                break;
            case COMMAND_ACTIVE:
                if (!jsontrap_evt10_commandactive) return;
                break;
            case WARNING:
                if (!jsontrap_evt11_warning) return;        
                break;
            default:
                return;
        }
        logger.info("sending JSON trap for {}", event);
        actuallySendTrap(rise, false);
    }
    
    @Override
    public void commLost(boolean b)
    {
        if (b)
        {
            statusFlag |= 0x02;
        } else
        {
            statusFlag &= ~0x02;
        }
        maybeSendTrap((byte) 2, b, false);
    }

    @Override
    public void upsFail(boolean b)
    {
        if(b){
            statusFlag |= 0x20;
        }else{
            statusFlag &= ~0x20;
        }
        maybeSendTrap((byte) 0x20,   b, false);
    }

    @Override
    public void upsLock(boolean b)
    {
        if (b)
        {
            statusFlag |= 0x80;
        } else
        {
            statusFlag &= ~0x80;
        }
        maybeSendTrap((byte) 0x80, b, false);
    }

    /**
     * The callbacks from here to irmsBlackout leave statusFlag unchanged and can only send a
     * record with the current flags.
     */
    @Override
    public void solWait(boolean b)
    {
        maybeSendTrap((byte) 0x80, b, false);
    }

    @Override
    public void solFault(boolean b)
    {
        maybeSendTrap((byte) 0x40, b, false);
    }

    @Override
    public void solPermanentFault(boolean b)
    {
        maybeSendTrap((byte) 0x20, b, false);
    }

    @Override
    public void syncroBad(boolean b)
    {
        maybeSendTrap((byte) 0x80,b, false);
    }

    @Override
    public void overloadT(boolean b)
    {
        maybeSendTrap((byte) 0x40,b, false);
    }

    @Override
    public void xtsFail(boolean b)
    {
        maybeSendTrap((byte) 0x20, b, false);
    }

    @Override
    public void transAct(boolean b)
    {
        maybeSendTrap((byte) 0x10, b, false);
    }

    @Override
    public void source1Bad(boolean b)
    {
        maybeSendTrap((byte) 8, b, false);
    }

    @Override
    public void source2Bad(boolean b)
    {
        maybeSendTrap((byte) 4, b, false);
    }

    @Override
    public void irmsBlackout(boolean b, int line)
    {
        if (line == 0)
        {
            maybeSendTrap((byte) 128, b, false);
        } else
        {
            maybeSendTrap((byte) 128, b, false);
        }
    }

    @Override
    public void irmsOverload(boolean b, int line)
    {
        // Delegates to overLoad, so bit 0x40 and the send follow the same rule, and the line
        // argument plays no part.
        overLoad(b);
    }
    byte license[] = new byte[37];
    public static String licenseS;
    static String server;
    public static int port = 51000;
    static int minutes = 500;
    /**
     * Status bits collected from callbacks; each JSONTrap copies the value current when it is
     * built as the first entry of its status array.
     */
    static int statusFlag = 0x00;
    /**
     * Records waiting to be sent; a record stays queued after a failed connection or write and
     * goes out again with the next send.
     */
    static ArrayList<JSONTrap> traps = new ArrayList<>();
    static int eventMask;
    static boolean jsontrap_evt8_switchopen;
    static boolean jsontrap_evt9_anomaly;
    static boolean jsontrap_evt10_commandactive;
    static boolean jsontrap_evt11_warning;
    /**
     * A byte with bit 0x80 widens to a negative int, e.g. 0x80 becomes 0xFFFFFF80, so such events
     * also match any eventMask bit above bit 7; exceptions are logged and never reach the caller.
     */
    public static void maybeSendTrap(byte eventMaskBits, boolean active, boolean liveTrap)
    {
        try{
            byte send = 0;
            logger.trace("Event " + eventMaskBits + " E1 " + eventMask + " status " + statusFlag);
            if ((eventMask & eventMaskBits) != 0){
                send |= 0x01;
            }
            if (send != 0) {
                logger.info("sending JSON trap");      
                actuallySendTrap(active, liveTrap);
            }
        }catch(Exception e){
            logger.error(null, e);
        }
    }

    /**
     * Static synchronized locks the class, so the periodic thread and callbacks never build, queue
     * or send records at the same time.
     */
    synchronized public static void actuallySendTrap(boolean rise, boolean liveTrap)
    {
        JSONTrap jt = new JSONTrap(statusFlag);
        ArrayList<JSONTrap> trapsNEW;
        // A live record is added to a copy of the queue, so it goes out once alongside the stored
        // records but is never kept; other records join the shared queue itself.
        if (liveTrap) //don't store anything from this
        {
            trapsNEW = new ArrayList<>(traps);
            trapsNEW.add(jt);
        } else
        {
            trapsNEW = traps;
            traps.add(jt);
        }
        int numTraps = trapsNEW.size();
        logger.trace("JSON traps to send: " + numTraps);
        // A new connection is opened for every send, and try-with-resources closes it even when a
        // write throws.
        try (Socket s = new Socket(server, port))
        {
            // The output is an array with a comma only between records, e.g. two queued records
            // plus one live record give three objects separated by two commas.
            s.getOutputStream().write('[');
            for (int i = 0; i < numTraps; i++)
            {
                s.getOutputStream().write(trapsNEW.get(i).trap.toString().getBytes());
                if (i != numTraps - 1)
                {
                    s.getOutputStream().write(',');
                }
            }
            s.getOutputStream().write(']');
            // Reached only after every record was written, so a failed write leaves the queue
            // intact; in the live case this also drops the stored records just sent with it.
            traps.clear();
            s.getOutputStream().flush();
            s.close();
        } catch (Exception ex)
        {
            logger.error(null, ex);
        }
    }
}
