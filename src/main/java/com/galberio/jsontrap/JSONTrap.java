/*
 * Builds one JSON status record as text at construction, from the status flag passed in, the
 * license string held by JSONTrapPusher and the values read from NetMan.u. The status array holds
 * the given flag followed by five status bytes. Their layout depends on NetMan.isMPW(): one
 * variant keeps masked bits of STATUSCODE, the other also forces extra bits on or off from
 * DefaultCommStatus alarms. Fields are separated by carriage returns, which JSON treats as
 * whitespace, and the finished text stays in the public trap buffer for the pusher to send.
 */
package com.galberio.jsontrap;

import com.galberio.NetMan;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.DefaultCommStatus.VUEvent;

public class JSONTrap
{
    public JSONTrap(int status)
    {
        trap.append("{\r\"timestamp\": ");
        // Seconds since the epoch: integer division drops the milliseconds, so 1700000000123
        // becomes 1700000000.
        trap.append(System.currentTimeMillis()/1000);
        trap.append(",\r\"model\": \"UPS 6kVA\",\r");
        trap.append("\"license\": \"");
        // licenseS is static and is set by the JSONTrapPusher constructor; if it is still null
        // here, StringBuffer writes the four letters null between the quotes.
        trap.append(JSONTrapPusher.licenseS);
        trap.append("\",\r");
        trap.append("\"io_conf\": 1,\r");
        // The array always ends up with six numbers: the status argument, then the five bytes from
        // one of the prepare methods, which write no leading or trailing comma, so the separator
        // before them and the closing bracket after them come from here.
        trap.append("\"status\": [ ");
        trap.append(status);
        trap.append(", ");
        if (NetMan.isMPW()) {                                                                                        
            prepareBytesModulare();
        } else {                                                                                                     
            prepareBytesUPS();
        }                        
        trap.append(" ],\r");

        // Each measure is printed as Java prints its type; tsys is last and has no trailing comma,
        // so the object stays valid JSON.
        trap.append("\"measures\":\r{\r");
        trap.append("\"vin1\": ");
        trap.append(NetMan.u.INPUTVOLTAGE);
        trap.append(",\r\"vin2\": ");
        trap.append(NetMan.u.INPUTVOLTAGE2);
        trap.append(",\r\"vin3\": ");
        trap.append(NetMan.u.INPUTVOLTAGE3);
        trap.append(",\r\"fin\": ");
        trap.append(NetMan.u.INPUTFREQUENCY);
        trap.append(",\r\"vbyp1\": ");
        trap.append(NetMan.u.BYPASSVOLTAGE);
        trap.append(",\r\"vbyp2\": ");
        trap.append(NetMan.u.BYPASSVOLTAGE2);
        trap.append(",\r\"vbyp3\": ");
        trap.append(NetMan.u.BYPASSVOLTAGE3);
        trap.append(",\r\"fbyp\": ");
        trap.append(NetMan.u.BYPASSFREQUENCY);
        trap.append(",\r\"vout1\": ");
        trap.append(NetMan.u.OUTPUTVOLTAGE);
        trap.append(",\r\"vout2\": ");
        trap.append(NetMan.u.OUTPUTVOLTAGE2);
        trap.append(",\r\"vout3\": ");
        trap.append(NetMan.u.OUTPUTVOLTAGE3);
        trap.append(",\r\"fout\": ");
        trap.append(NetMan.u.OUTPUTFREQUENCY);
        trap.append(",\r\"load1\": ");
        trap.append(NetMan.u.OUTPUTLOAD);
        trap.append(",\r\"load2\": ");
        trap.append(NetMan.u.OUTPUTLOAD2);
        trap.append(",\r\"load3\": ");
        trap.append(NetMan.u.OUTPUTLOAD3);
        trap.append(",\r\"vbat\": ");
        trap.append(NetMan.u.BATTERYVOLTAGE);
        trap.append(",\r\"authonomy\": ");
        trap.append(NetMan.u.BATTERYESTTIME);
        trap.append(",\r\"batcap\": ");
        trap.append(NetMan.u.BATTERYESTCHARG);
        trap.append(",\r\"tsys\": ");
        trap.append(NetMan.u.SYSTEMTEMP);
        trap.append("\r}\r}");
    }

    /**
     * Instance initializers run before the constructor body, so this buffer exists when the
     * constructor appends to it even though it is declared below; it holds the whole record once
     * construction ends.
     */
    public StringBuffer trap = new StringBuffer();

    //send ALL statusbytes (UPS format)
    private void prepareBytesUPS() {
        // Each byte keeps only the bits in its mask, e.g. STATUSCODE[2] = 0x3C gives 0x3C & 0x0F =
        // 0x0C, written as 12.
        byte byte1 = (byte) (NetMan.u.STATUSCODE[0] & 0x08);
        byte byte2 = (byte) (NetMan.u.STATUSCODE[1] & 0x07);
        byte byte3 = (byte) (NetMan.u.STATUSCODE[2] & 0x0F);
        byte byte4 = (byte) (NetMan.u.STATUSCODE[3] & 0x0E);
        byte byte5 = (byte) (NetMan.u.STATUSCODE[4] & 0x06);
        // With these masks every value is between 0 and 15, so each prints as a small non-negative
        // decimal.
        trap.append(byte1);
        trap.append(", ");
        trap.append(byte2);
        trap.append(", ");
        trap.append(byte3);
        trap.append(", ");
        trap.append(byte4);
        trap.append(", ");
        trap.append(byte5);
    }

    //send ALL statusbytes (Modulare format)
    private void prepareBytesModulare(){
        // Same masks as the UPS format, so the bits taken from STATUSCODE match; the steps below
        // only add bits outside these masks.
        byte byte1 = (byte) (NetMan.u.STATUSCODE[0] & 0x08);
        byte byte2 = (byte) (NetMan.u.STATUSCODE[1] & 0x07);
        byte byte3 = (byte) (NetMan.u.STATUSCODE[2] & 0x0F);
        byte byte4 = (byte) (NetMan.u.STATUSCODE[3] & 0x0E);
        byte byte5 = (byte) (NetMan.u.STATUSCODE[4] & 0x06);

        // No alarm bit overlaps the mask kept from STATUSCODE in the same byte, so managebit only
        // fills bits that were zero after masking and the order of the calls within a byte does
        // not matter.
        byte1 = managebit(byte1, (byte) 0x01, VUEvent.SWIN_OPEN);
        byte1 = managebit(byte1, (byte) 0x02, VUEvent.SWBYP_OPEN);
        byte1 = managebit(byte1, (byte) 0x04, VUEvent.SWOUT_OPEN);
        byte1 = managebit(byte1, (byte) 0x10, VUEvent.SWBAT_OPEN);
        byte1 = managebit(byte1, (byte) 0x20, VUEvent.SWBAT_EXT_OPEN);

        // Worked example: STATUSCODE[1] = 0x05 keeps 0x05; if only LOAD_THRESHOLD_EXCEEDED and
        // SERVICE_UPS are alarms, 0x08 and 0x40 are set, giving 0x4D, written as 77.
        byte2 = managebit(byte2, (byte) 0x08, VUEvent.LOAD_THRESHOLD_EXCEEDED);
        byte2 = managebit(byte2, (byte) 0x10, VUEvent.EPO_COMMAND_ACTIVE);
        byte2 = managebit(byte2, (byte) 0x20, VUEvent.BYPASS_COMMAND_ACTIVE);
        byte2 = managebit(byte2, (byte) 0x40, VUEvent.SERVICE_UPS);
        // Casting 0x80 to byte gives -128, so setting this bit makes the byte negative when
        // printed, e.g. 0x80 alone prints -128; the same holds for the PM4 and battery unit bits
        // below.
        byte2 = managebit(byte2, (byte) 0x80, VUEvent.SERVICE_BATTERY);

        byte3 = managebit(byte3, (byte) 0x10, VUEvent.LOW_REDUNDANCY);
        byte3 = managebit(byte3, (byte) 0x20, VUEvent.LOST_REDUNDANCY);
        byte3 = managebit(byte3, (byte) 0x40, VUEvent.SYSTEM_ANOMALY);

        byte4 = managebit(byte4, (byte) 0x01, VUEvent.BYPASS_BACKFEED);
        byte4 = managebit(byte4, (byte) 0x10, VUEvent.PM1_FAULT_LOCK);
        byte4 = managebit(byte4, (byte) 0x20, VUEvent.PM2_FAULT_LOCK);
        byte4 = managebit(byte4, (byte) 0x40, VUEvent.PM3_FAULT_LOCK);
        byte4 = managebit(byte4, (byte) 0x80, VUEvent.PM4_FAULT_LOCK);

        byte5 = managebit(byte5, (byte) 0x01, VUEvent.PM5_FAULT_LOCK);
        byte5 = managebit(byte5, (byte) 0x08, VUEvent.PM6_FAULT_LOCK);
        byte5 = managebit(byte5, (byte) 0x10, VUEvent.PM7_FAULT_LOCK);
        byte5 = managebit(byte5, (byte) 0x20, VUEvent.BM_FAULT_LOCK);
        byte5 = managebit(byte5, (byte) 0x40, VUEvent.POWER_SUPPLY_PSU_FAIL);
        byte5 = managebit(byte5, (byte) 0x80, VUEvent.BATTERY_UNIT_ANOMALY);

        trap.append(byte1);
        trap.append(", ");
        trap.append(byte2);
        trap.append(", ");
        trap.append(byte3);
        trap.append(", ");
        trap.append(byte4);
        trap.append(", ");
        trap.append(byte5);
    }
    
    /**
     * Sets the given bit when DefaultCommStatus reports the event as an alarm and clears it
     * otherwise; the compound operators cast the int result back to byte, so status 0x05 with
     * bitarray 0x08 becomes 0x0D on alarm and stays 0x05 without.
     */
    private byte managebit(byte status, byte bitarray , VUEvent evt){
        if (DefaultCommStatus.hasAlarm(evt))
            status |= bitarray;
        else
            status &= ~(bitarray);
        return status;
    }
}
