/*
 * Builds a BACnet/IP local device whose analog and binary input objects mirror UPS measurements
 * and alarm flags, then keeps their present values current. The constructor reads bacnet_port,
 * bacnet_address and bacnet_client from ConfigDB and names the device from
 * Configuration.dataUPSConf. It then creates the objects, adds the MPW module objects when
 * NetMan.isMPW() returns true, and ends by initializing the device and broadcasting I-Am. The
 * ready flag links the two halves: run() starts updating only if the constructor reached that last
 * step. Each pass of run() copies NetMan.u fields, NetMan.commLost and one DefaultCommStatus alarm
 * into the objects, dividing some by ten and truncating frequencies.
 */
package com.galberio.bacnet;

import com.galberio.setup.ConfigDB;
import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.galberio.NetMan;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the UPS readings as a BACnet/IP device. The constructor creates and registers one BACnet
 * object per reading. If construction succeeded, run() loops forever, copying the current values from NetMan.u into those
 * objects about once a second, so it has to be given its own thread.
 */
public class Bacnet implements Runnable {

    BACnetObject vin1;
    BACnetObject vin2;
    BACnetObject vin3;
    BACnetObject iac1;
    BACnetObject iac2;
    BACnetObject iac3;
    /**
     * Input frequency object. run() passes it an int rather than a float, because the reading is
     * divided by ten and then cut down to whole hertz.
     */
    BACnetObject fin;
    BACnetObject vbyp1;
    BACnetObject vbyp2;
    BACnetObject vbyp3;
    /**
     * Bypass frequency object, handled like fin: BYPASSFREQUENCY is divided by ten and truncated
     * to an int before it is written.
     */
    BACnetObject fbyp;
    BACnetObject vout1;
    BACnetObject vout2;
    BACnetObject vout3;
    /**
     * Output load objects in percent. They are declared here but created after fout in the
     * constructor, so their analog-input instance numbers come after the frequency object, not
     * before the output currents.
     */
    BACnetObject outl1;
    BACnetObject outl2;
    BACnetObject outl3;
    BACnetObject oac1;
    BACnetObject oac2;
    BACnetObject oac3;
    BACnetObject oacp1;
    BACnetObject oacp2;
    BACnetObject oacp3;
    /**
     * Output power objects in watts, fed from OUTPUTPOWER, OUTPUTPOWER2 and OUTPUTPOWER3 with no
     * scaling.
     */
    BACnetObject opw1;
    BACnetObject opw2;
    BACnetObject opw3;
    /**
     * Output frequency object, truncated to whole hertz the same way as fin and fbyp.
     */
    BACnetObject fout;
    /**
     * Battery voltage object. It is the only voltage that run() divides by ten.
     */
    BACnetObject vbat;
    /**
     * Battery current object. BATTERYCURRENT is divided by ten before publishing, the same scale
     * as the line currents.
     */
    BACnetObject ibat;
    /**
     * Battery capacity object in percent, copied from BATTERYESTCHARG unchanged.
     */
    BACnetObject batcap;
    /**
     * Temperature object in degrees Celsius, copied from SYSTEMTEMP unchanged.
     */
    BACnetObject temp;
    /**
     * Autonomy object labelled in minutes, copied from BATTERYESTTIME with no conversion.
     */
    BACnetObject auton;
    /**
     * Nominal power object in volt-amperes. It starts at 3000 and is then overwritten each pass
     * with NOMINALPOWERVA.
     */
    BACnetObject nompow;
    /**
     * The one object of type analog output. Its instance number comes from the analog-output
     * sequence, so it does not shift the numbering of the analog inputs created around it.
     */
    BACnetObject shutdown;
    //digital values
    BACnetObject mains;
    /**
     * Binary inputs are created in the same order as they are declared here, starting with mains.
     * Their identifiers therefore follow this order within the binary-input type.
     */
    BACnetObject onbypass;
    BACnetObject batwork;
    BACnetObject batlow;
    BACnetObject upslock;
    BACnetObject upsfail;
    /**
     * Shown on the network as "Load". It reads "overload" when NetMan.u.ALARMOVERLOAD is true and
     * "normal" when it is false.
     */
    BACnetObject overload;
    /**
     * Shown as "Temperature". It reads "overtemperature" when NetMan.u.ALARMTEMPERATUR is true and
     * "normal" when it is false.
     */
    BACnetObject overtemp;
    /**
     * The one binary input whose state comes from DefaultCommStatus.hasAlarm rather than from a
     * NetMan.u field.
     */
    BACnetObject bypassbad;
    BACnetObject replacebattery;
    BACnetObject shutdownactive;
    BACnetObject shutdownimm;
    /**
     * Fed from NetMan.commLost, a field of NetMan itself and not of the NetMan.u reading object.
     */
    BACnetObject comm;

    //mpw extensions
    BACnetObject systemStatus1;
    /**
     * Status group objects 1 to 3, fed from SENTRFLAGS1 to SENTRFLAGS3. Like every field from here
     * down, they are left null when NetMan.isMPW() was false during construction.
     */
    BACnetObject systemStatus2;
    BACnetObject systemStatus3;

    /**
     * Eight alarm objects, one for the bypass module and one for each of seven power modules. They
     * are analog inputs with noUnits, so the raw number reaches the client as read.
     */
    BACnetObject bypassModuleAlarm;
    BACnetObject powerModule1Alarm;
    BACnetObject powerModule2Alarm;
    BACnetObject powerModule3Alarm;
    BACnetObject powerModule4Alarm;
    BACnetObject powerModule5Alarm;
    BACnetObject powerModule6Alarm;
    BACnetObject powerModule7Alarm;

    /**
     * Eight status objects in the same module order as the alarms. Each holds the two PANELDATA
     * elements packed into one value by run().
     */
    BACnetObject bypassModuleStatus;
    BACnetObject powerModule1Status;
    BACnetObject powerModule2Status;
    BACnetObject powerModule3Status;
    BACnetObject powerModule4Status;
    BACnetObject powerModule5Status;
    BACnetObject powerModule6Status;
    BACnetObject powerModule7Status;

    final static Logger logger = LoggerFactory.getLogger(Bacnet.class);

    /**
     * The shared value written to outOfService on every object the constructor creates, marking
     * each one as in service.
     */
    com.serotonin.bacnet4j.type.primitive.Boolean bFalse = new com.serotonin.bacnet4j.type.primitive.Boolean(false);
    com.serotonin.bacnet4j.type.primitive.Boolean bTrue = new com.serotonin.bacnet4j.type.primitive.Boolean(true);

    /**
     * One StatusFlags instance with all four flags false (in alarm, fault, overridden, out of
     * service) is used for every object.
     */
    StatusFlags bFlags = new StatusFlags(false, false, false, false);

    /**
     * Default BACnet/IP port. The constructor replaces it when bacnet_port can be read.
     */
    int port = 47808;

    /**
     * Set once every object has been created and the device initialized.
     */
    boolean ready = false;

    /**
     * Builds the whole device inside one try block. An exception at any step after the port lookup
     * abandons the remaining steps, leaves ready false and is only logged, so no Exception reaches
     * the caller. Fields assigned before the failing step keep their objects, and the rest stay
     * null.
     */
    public Bacnet() {
        try {
            // Logged before any configuration is read, so this line appears even when construction
            // fails at once.
            logger.info("BACNET init");
            try {
                // Any failure reading bacnet_port, whether the key is missing or the value is bad,
                // falls back to 47808, the standard BACnet/IP UDP port. bacnet_address and
                // bacnet_client below have no such fallback.
                port = ConfigDB.getInt("bacnet_port");
            } catch (Exception e) {
                port = 47808;
            }

            // If bacnet_address or bacnet_client cannot be read, the outer catch logs the error
            // and no objects are created. All object fields then stay null when run() starts.
            LocalDevice localDevice = new LocalDevice(ConfigDB.getInt("bacnet_address"),
                    new Transport(new IpNetwork(ConfigDB.get("bacnet_client"), port)));

            //set ups name from configuration
            localDevice.getConfiguration().setProperty(PropertyIdentifier.objectName,
                    new CharacterString(new String(Configuration.dataUPSConf[1])));

            //Analog Input: name, unit, value, out of service, status flags
            vin1 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            // Object names are fixed English strings. A client tells the readings apart by this
            // name and by the instance number, which follows the order of creation.
            vin1.setProperty(PropertyIdentifier.objectName, new CharacterString("Input voltage line 1"));
            // The unit is a label only. This class never converts a value to match it; run()
            // publishes line voltages exactly as NetMan.u holds them.
            vin1.setProperty(PropertyIdentifier.units, EngineeringUnits.volts);
            // 232 is only the start value, published until the first pass of run() writes the
            // measured one. The other start values below work the same way.
            vin1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(232f));
            // outOfService false, together with the all-false status flags below, is the same for
            // every input object here. The objects never signal a fault through these properties.
            vin1.setProperty(PropertyIdentifier.outOfService, bFalse);
            vin1.setProperty(PropertyIdentifier.statusFlags, bFlags);
            // Each object is added before the next analog-input identifier is requested. That way
            // the next request sees this object and returns a different instance number.
            localDevice.addObject(vin1);

            vin2 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            vin2.setProperty(PropertyIdentifier.objectName, new CharacterString("Input voltage line 2"));
            vin2.setProperty(PropertyIdentifier.units, EngineeringUnits.volts);
            vin2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(232f));
            vin2.setProperty(PropertyIdentifier.outOfService, bFalse);
            vin2.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(vin2);

            vin3 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            vin3.setProperty(PropertyIdentifier.objectName, new CharacterString("Input voltage line 3"));
            vin3.setProperty(PropertyIdentifier.units, EngineeringUnits.volts);
            vin3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(232f));
            vin3.setProperty(PropertyIdentifier.outOfService, bFalse);
            vin3.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(vin3);

            // Currents start at 0 A rather than at a nominal value, as the voltages do. run()
            // later writes INPUTCURRENT divided by ten, so a raw 0 is still 0.0 A.
            iac1 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            iac1.setProperty(PropertyIdentifier.objectName, new CharacterString("Input current line 1"));
            iac1.setProperty(PropertyIdentifier.units, EngineeringUnits.amperes);
            iac1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            iac1.setProperty(PropertyIdentifier.outOfService, bFalse);
            iac1.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(iac1);

            iac2 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            iac2.setProperty(PropertyIdentifier.objectName, new CharacterString("Input current line 2"));
            iac2.setProperty(PropertyIdentifier.units, EngineeringUnits.amperes);
            iac2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            iac2.setProperty(PropertyIdentifier.outOfService, bFalse);
            iac2.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(iac2);

            iac3 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            iac3.setProperty(PropertyIdentifier.objectName, new CharacterString("Input current line 3"));
            iac3.setProperty(PropertyIdentifier.units, EngineeringUnits.amperes);
            iac3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            iac3.setProperty(PropertyIdentifier.outOfService, bFalse);
            iac3.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(iac3);

            // Starts at 0 Hz. run() replaces this float start value with an int, because
            // frequencies are published in whole hertz.
            fin = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            fin.setProperty(PropertyIdentifier.objectName, new CharacterString("Input frequency"));
            fin.setProperty(PropertyIdentifier.units, EngineeringUnits.hertz);
            fin.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            fin.setProperty(PropertyIdentifier.outOfService, bFalse);
            fin.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(fin);

            vbyp1 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            vbyp1.setProperty(PropertyIdentifier.objectName, new CharacterString("Bypass voltage line 1"));
            vbyp1.setProperty(PropertyIdentifier.units, EngineeringUnits.volts);
            vbyp1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(232f));
            vbyp1.setProperty(PropertyIdentifier.outOfService, bFalse);
            vbyp1.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(vbyp1);

            vbyp2 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            vbyp2.setProperty(PropertyIdentifier.objectName, new CharacterString("Bypass voltage line 2"));
            vbyp2.setProperty(PropertyIdentifier.units, EngineeringUnits.volts);
            vbyp2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(232f));
            vbyp2.setProperty(PropertyIdentifier.outOfService, bFalse);
            vbyp2.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(vbyp2);

            vbyp3 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            vbyp3.setProperty(PropertyIdentifier.objectName, new CharacterString("Bypass voltage line 3"));
            vbyp3.setProperty(PropertyIdentifier.units, EngineeringUnits.volts);
            vbyp3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(232f));
            vbyp3.setProperty(PropertyIdentifier.outOfService, bFalse);
            vbyp3.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(vbyp3);

            // Bypass frequency starts at 0 Hz and is updated from BYPASSFREQUENCY with the same
            // truncation as fin.
            fbyp = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            fbyp.setProperty(PropertyIdentifier.objectName, new CharacterString("Bypass frequency"));
            fbyp.setProperty(PropertyIdentifier.units, EngineeringUnits.hertz);
            fbyp.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            fbyp.setProperty(PropertyIdentifier.outOfService, bFalse);
            fbyp.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(fbyp);

            vout1 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            vout1.setProperty(PropertyIdentifier.objectName, new CharacterString("Output voltage line 1"));
            vout1.setProperty(PropertyIdentifier.units, EngineeringUnits.volts);
            vout1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(232f));
            vout1.setProperty(PropertyIdentifier.outOfService, bFalse);
            vout1.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(vout1);

            vout2 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            vout2.setProperty(PropertyIdentifier.objectName, new CharacterString("Output voltage line 2"));
            vout2.setProperty(PropertyIdentifier.units, EngineeringUnits.volts);
            vout2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(232f));
            vout2.setProperty(PropertyIdentifier.outOfService, bFalse);
            vout2.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(vout2);

            vout3 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            vout3.setProperty(PropertyIdentifier.objectName, new CharacterString("Output voltage line 3"));
            vout3.setProperty(PropertyIdentifier.units, EngineeringUnits.volts);
            vout3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(232f));
            vout3.setProperty(PropertyIdentifier.outOfService, bFalse);
            vout3.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(vout3);

            // Output current starts at 0 A. A raw OUTPUTCURRENT of 87 is later published as 8.7 A.
            oac1 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            oac1.setProperty(PropertyIdentifier.objectName, new CharacterString("Output current line 1"));
            oac1.setProperty(PropertyIdentifier.units, EngineeringUnits.amperes);
            oac1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            oac1.setProperty(PropertyIdentifier.outOfService, bFalse);
            oac1.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(oac1);

            oac2 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            oac2.setProperty(PropertyIdentifier.objectName, new CharacterString("Output current line 2"));
            oac2.setProperty(PropertyIdentifier.units, EngineeringUnits.amperes);
            oac2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            oac2.setProperty(PropertyIdentifier.outOfService, bFalse);
            oac2.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(oac2);

            oac3 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            oac3.setProperty(PropertyIdentifier.objectName, new CharacterString("Output current line 3"));
            oac3.setProperty(PropertyIdentifier.units, EngineeringUnits.amperes);
            oac3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            oac3.setProperty(PropertyIdentifier.outOfService, bFalse);
            oac3.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(oac3);

            // Peak currents use the same divide-by-ten scale. A raw OUTPUTCURRENTP1 of 120 appears
            // as 12.0 A.
            oacp1 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            oacp1.setProperty(PropertyIdentifier.objectName, new CharacterString("Output peak current line 1"));
            oacp1.setProperty(PropertyIdentifier.units, EngineeringUnits.amperes);
            oacp1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            oacp1.setProperty(PropertyIdentifier.outOfService, bFalse);
            oacp1.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(oacp1);

            oacp2 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            oacp2.setProperty(PropertyIdentifier.objectName, new CharacterString("Output peak current line 2"));
            oacp2.setProperty(PropertyIdentifier.units, EngineeringUnits.amperes);
            oacp2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            oacp2.setProperty(PropertyIdentifier.outOfService, bFalse);
            oacp2.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(oacp2);

            oacp3 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            oacp3.setProperty(PropertyIdentifier.objectName, new CharacterString("Output peak current line 3"));
            oacp3.setProperty(PropertyIdentifier.units, EngineeringUnits.amperes);
            oacp3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            oacp3.setProperty(PropertyIdentifier.outOfService, bFalse);
            oacp3.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(oacp3);

            // Output power starts at 0 W. Unlike the currents, OUTPUTPOWER is written without
            // scaling.
            opw1 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            opw1.setProperty(PropertyIdentifier.objectName, new CharacterString("Output power line 1"));
            opw1.setProperty(PropertyIdentifier.units, EngineeringUnits.watts);
            opw1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            opw1.setProperty(PropertyIdentifier.outOfService, bFalse);
            opw1.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(opw1);

            opw2 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            opw2.setProperty(PropertyIdentifier.objectName, new CharacterString("Output power line 2"));
            opw2.setProperty(PropertyIdentifier.units, EngineeringUnits.watts);
            opw2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            opw2.setProperty(PropertyIdentifier.outOfService, bFalse);
            opw2.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(opw2);

            opw3 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            opw3.setProperty(PropertyIdentifier.objectName, new CharacterString("Output power line 3"));
            opw3.setProperty(PropertyIdentifier.units, EngineeringUnits.watts);
            opw3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            opw3.setProperty(PropertyIdentifier.outOfService, bFalse);
            opw3.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(opw3);

            // Created before the three load objects even though its field is declared after them.
            // That gives fout the lower instance number of the two groups.
            fout = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            fout.setProperty(PropertyIdentifier.objectName, new CharacterString("Output frequency"));
            fout.setProperty(PropertyIdentifier.units, EngineeringUnits.hertz);
            fout.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            fout.setProperty(PropertyIdentifier.outOfService, bFalse);
            fout.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(fout);

            // Load objects start at 50 percent. OUTPUTLOAD, OUTPUTLOAD2 and OUTPUTLOAD3 replace
            // the start values unchanged.
            outl1 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            outl1.setProperty(PropertyIdentifier.objectName, new CharacterString("Output load line 1"));
            outl1.setProperty(PropertyIdentifier.units, EngineeringUnits.percent);
            outl1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(50f));
            outl1.setProperty(PropertyIdentifier.outOfService, bFalse);
            outl1.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(outl1);

            outl2 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            outl2.setProperty(PropertyIdentifier.objectName, new CharacterString("Output load line 2"));
            outl2.setProperty(PropertyIdentifier.units, EngineeringUnits.percent);
            outl2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(50f));
            outl2.setProperty(PropertyIdentifier.outOfService, bFalse);
            outl2.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(outl2);

            outl3 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            outl3.setProperty(PropertyIdentifier.objectName, new CharacterString("Output load line 3"));
            outl3.setProperty(PropertyIdentifier.units, EngineeringUnits.percent);
            outl3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(50f));
            outl3.setProperty(PropertyIdentifier.outOfService, bFalse);
            outl3.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(outl3);

            // Battery voltage starts at 0 V. run() divides BATTERYVOLTAGE by ten, unlike the line
            // voltages.
            vbat = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            vbat.setProperty(PropertyIdentifier.objectName, new CharacterString("Battery voltage"));
            vbat.setProperty(PropertyIdentifier.units, EngineeringUnits.volts);
            vbat.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            vbat.setProperty(PropertyIdentifier.outOfService, bFalse);
            vbat.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(vbat);

            // Battery current starts at 0 A and is scaled by ten like the other currents. A
            // negative raw value keeps its sign after the division.
            ibat = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            ibat.setProperty(PropertyIdentifier.objectName, new CharacterString("Battery current"));
            ibat.setProperty(PropertyIdentifier.units, EngineeringUnits.amperes);
            ibat.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            ibat.setProperty(PropertyIdentifier.outOfService, bFalse);
            ibat.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(ibat);

            // Battery capacity starts at 0 percent, then takes BATTERYESTCHARG as read.
            batcap = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            batcap.setProperty(PropertyIdentifier.objectName, new CharacterString("Battery capacity"));
            batcap.setProperty(PropertyIdentifier.units, EngineeringUnits.percent);
            batcap.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            batcap.setProperty(PropertyIdentifier.outOfService, bFalse);
            batcap.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(batcap);

            // Temperature starts at 0 degrees Celsius, then takes SYSTEMTEMP as read.
            temp = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            temp.setProperty(PropertyIdentifier.objectName, new CharacterString("UPS temperature"));
            temp.setProperty(PropertyIdentifier.units, EngineeringUnits.degreesCelsius);
            temp.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(0f));
            temp.setProperty(PropertyIdentifier.outOfService, bFalse);
            temp.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(temp);

            // Autonomy starts at 30 minutes. BATTERYESTTIME replaces it with no conversion, so the
            // minutes label applies to whatever number that field holds.
            auton = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            auton.setProperty(PropertyIdentifier.objectName, new CharacterString("Autonomy"));
            auton.setProperty(PropertyIdentifier.units, EngineeringUnits.minutes);
            auton.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(30f));
            auton.setProperty(PropertyIdentifier.outOfService, bFalse);
            auton.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(auton);

            // The last of the basic analog inputs. The MPW objects created further down take the
            // analog-input instance numbers that follow this one.
            nompow = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
            nompow.setProperty(PropertyIdentifier.objectName, new CharacterString("Nominal power"));
            nompow.setProperty(PropertyIdentifier.units, EngineeringUnits.voltAmperes);
            nompow.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(3000f));
            nompow.setProperty(PropertyIdentifier.outOfService, bFalse);
            nompow.setProperty(PropertyIdentifier.statusFlags, bFlags);
            localDevice.addObject(nompow);

            //commands
            shutdown = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogOutput));
            // Only the name and outOfService are set on this object. It gets no units,
            // presentValue or status flags here, unlike the inputs.
            shutdown.setProperty(PropertyIdentifier.objectName, new CharacterString("Shutdown command"));
            shutdown.setProperty(PropertyIdentifier.outOfService, bFalse);
            localDevice.addObject(shutdown);

            //Binary Input: name, inactive text, active text, out of service, status flags
            mains = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            // Binary inputs are added to the device first and configured afterwards, the reverse
            // of the analog inputs. The identifier is still taken before the next one of this type
            // is requested. No presentValue is set here; run() writes the first one.
            localDevice.addObject(mains);
            mains.setProperty(PropertyIdentifier.objectName, new CharacterString("Mains status"));
            // A client shows these texts for BinaryPV.inactive and BinaryPV.active. run() maps
            // LINEPRESENT true to active, so present mains reads "Present".
            mains.setProperty(PropertyIdentifier.inactiveText, new CharacterString("Not present"));
            mains.setProperty(PropertyIdentifier.activeText, new CharacterString("Present"));
            mains.setProperty(PropertyIdentifier.outOfService, bFalse);
            mains.setProperty(PropertyIdentifier.statusFlags, bFlags);

            // Bypass status. ONBYPASS true is shown as "Active" and false as "Not active".
            onbypass = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(onbypass);
            onbypass.setProperty(PropertyIdentifier.objectName, new CharacterString("Bypass status"));
            onbypass.setProperty(PropertyIdentifier.inactiveText, new CharacterString("Not active"));
            onbypass.setProperty(PropertyIdentifier.activeText, new CharacterString("Active"));
            onbypass.setProperty(PropertyIdentifier.outOfService, bFalse);
            onbypass.setProperty(PropertyIdentifier.statusFlags, bFlags);
                    
            // Battery status. BATTERYWORK true is shown as "Working".
            batwork = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(batwork);
            batwork.setProperty(PropertyIdentifier.objectName, new CharacterString("Battery status"));
            batwork.setProperty(PropertyIdentifier.inactiveText, new CharacterString("Not working"));
            batwork.setProperty(PropertyIdentifier.activeText, new CharacterString("Working"));
            batwork.setProperty(PropertyIdentifier.outOfService, bFalse);
            batwork.setProperty(PropertyIdentifier.statusFlags, bFlags);
           
            // The texts here are lower case. BATTERYLOW true selects "low" and false selects "not
            // low".
            batlow = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(batlow);
            batlow.setProperty(PropertyIdentifier.objectName, new CharacterString("Battery level"));
            batlow.setProperty(PropertyIdentifier.inactiveText, new CharacterString("not low"));
            batlow.setProperty(PropertyIdentifier.activeText, new CharacterString("low"));
            batlow.setProperty(PropertyIdentifier.outOfService, bFalse);
            batlow.setProperty(PropertyIdentifier.statusFlags, bFlags);
     
            // UPSLOCK true shows "locked".
            upslock = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(upslock);
            upslock.setProperty(PropertyIdentifier.objectName, new CharacterString("UPS locked"));
            upslock.setProperty(PropertyIdentifier.inactiveText, new CharacterString("not locked"));
            upslock.setProperty(PropertyIdentifier.activeText, new CharacterString("locked"));
            upslock.setProperty(PropertyIdentifier.outOfService, bFalse);
            upslock.setProperty(PropertyIdentifier.statusFlags, bFlags);
      
            // UPSFAILURE true shows "fail".
            upsfail = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(upsfail);
            upsfail.setProperty(PropertyIdentifier.objectName, new CharacterString("UPS fail"));
            upsfail.setProperty(PropertyIdentifier.inactiveText, new CharacterString("not fail"));
            upsfail.setProperty(PropertyIdentifier.activeText, new CharacterString("fail"));
            upsfail.setProperty(PropertyIdentifier.outOfService, bFalse);
            upsfail.setProperty(PropertyIdentifier.statusFlags, bFlags);
           
            // The network name "Load" differs from the field name. The active state text
            // "overload" is what marks the alarm.
            overload = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(overload);
            overload.setProperty(PropertyIdentifier.objectName, new CharacterString("Load"));
            overload.setProperty(PropertyIdentifier.inactiveText, new CharacterString("normal"));
            overload.setProperty(PropertyIdentifier.activeText, new CharacterString("overload"));
            overload.setProperty(PropertyIdentifier.outOfService, bFalse);
            overload.setProperty(PropertyIdentifier.statusFlags, bFlags);
     
            // The network name is "Temperature", and the active text "overtemperature" carries the
            // alarm.
            overtemp = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(overtemp);
            overtemp.setProperty(PropertyIdentifier.objectName, new CharacterString("Temperature"));
            overtemp.setProperty(PropertyIdentifier.inactiveText, new CharacterString("normal"));
            overtemp.setProperty(PropertyIdentifier.activeText, new CharacterString("overtemperature"));
            overtemp.setProperty(PropertyIdentifier.outOfService, bFalse);
            overtemp.setProperty(PropertyIdentifier.statusFlags, bFlags);
       
            // The state is set each pass from the BYPASS_BAD entry in DefaultCommStatus, so its
            // "bad" text follows that alarm list.
            bypassbad = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(bypassbad);
            bypassbad.setProperty(PropertyIdentifier.objectName, new CharacterString("Bypass bad"));
            bypassbad.setProperty(PropertyIdentifier.inactiveText, new CharacterString("not bad"));
            bypassbad.setProperty(PropertyIdentifier.activeText, new CharacterString("bad"));
            bypassbad.setProperty(PropertyIdentifier.outOfService, bFalse);
            bypassbad.setProperty(PropertyIdentifier.statusFlags, bFlags);
     
            // REPLACEBATTERY true shows "replace".
            replacebattery = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(replacebattery);
            replacebattery.setProperty(PropertyIdentifier.objectName, new CharacterString("Replace battery"));
            replacebattery.setProperty(PropertyIdentifier.inactiveText, new CharacterString("not replace"));
            replacebattery.setProperty(PropertyIdentifier.activeText, new CharacterString("replace"));
            replacebattery.setProperty(PropertyIdentifier.outOfService, bFalse);
            replacebattery.setProperty(PropertyIdentifier.statusFlags, bFlags);
                        
            // SHUTDOWNACTIVE true shows "active".
            shutdownactive = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(shutdownactive);
            shutdownactive.setProperty(PropertyIdentifier.objectName, new CharacterString("Shutdown"));
            shutdownactive.setProperty(PropertyIdentifier.inactiveText, new CharacterString("not active"));
            shutdownactive.setProperty(PropertyIdentifier.activeText, new CharacterString("active"));
            shutdownactive.setProperty(PropertyIdentifier.outOfService, bFalse);
            shutdownactive.setProperty(PropertyIdentifier.statusFlags, bFlags);
           
            // SHUTDOWNIMMIN true shows "imminent".
            shutdownimm = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(shutdownimm);
            shutdownimm.setProperty(PropertyIdentifier.objectName, new CharacterString("Shutdown imminent"));
            shutdownimm.setProperty(PropertyIdentifier.inactiveText, new CharacterString("not imminent"));
            shutdownimm.setProperty(PropertyIdentifier.activeText, new CharacterString("imminent"));
            shutdownimm.setProperty(PropertyIdentifier.outOfService, bFalse);
            shutdownimm.setProperty(PropertyIdentifier.statusFlags, bFlags);
          
            // The thirteenth and last binary input created, so it comes last in the binary-input
            // sequence.
            comm = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.binaryInput));
            localDevice.addObject(comm);
            comm.setProperty(PropertyIdentifier.objectName, new CharacterString("Communication status"));
            // The sense is the reverse of most inputs here: inactive means communication is fine
            // and active means it is lost. This matches how NetMan.commLost is mapped in run().
            comm.setProperty(PropertyIdentifier.inactiveText, new CharacterString("OK"));
            comm.setProperty(PropertyIdentifier.activeText, new CharacterString("Lost"));
            comm.setProperty(PropertyIdentifier.outOfService, bFalse);
            comm.setProperty(PropertyIdentifier.statusFlags, bFlags);

            // The MPW objects exist only if isMPW() is true at this point. run() calls isMPW()
            // again on every pass, so both calls must give the same answer, or the updates reach
            // null fields and that pass ends in the logged exception. These objects are created
            // after all the basic analog inputs, so their instance numbers follow the one given to
            // nompow.
            if (NetMan.isMPW()) {

                // noUnits marks these MPW values as plain numbers, such as flag words and codes,
                // and not as physical measurements.
                systemStatus1 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                systemStatus1.setProperty(PropertyIdentifier.objectName, new CharacterString("System status group 1"));
                systemStatus1.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                // -1 is the start value, shown until the first pass of run() replaces it.
                systemStatus1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                systemStatus1.setProperty(PropertyIdentifier.outOfService, bFalse);
                systemStatus1.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(systemStatus1);

                // Group 2 is fed from SENTRFLAGS2.
                systemStatus2 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                systemStatus2.setProperty(PropertyIdentifier.objectName, new CharacterString("System status group 2"));
                systemStatus2.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                systemStatus2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                systemStatus2.setProperty(PropertyIdentifier.outOfService, bFalse);
                systemStatus2.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(systemStatus2);

                // Group 3 is fed from SENTRFLAGS3. It is the last of the status groups, before the
                // alarm objects.
                systemStatus3 = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                systemStatus3.setProperty(PropertyIdentifier.objectName, new CharacterString("System status group 3"));
                systemStatus3.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                systemStatus3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                systemStatus3.setProperty(PropertyIdentifier.outOfService, bFalse);
                systemStatus3.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(systemStatus3);

                // Alarm objects follow the three status groups in creation order: the bypass
                // module first, then power modules 1 to 7.
                bypassModuleAlarm = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                bypassModuleAlarm.setProperty(PropertyIdentifier.objectName, new CharacterString("Bypass module alarms"));
                bypassModuleAlarm.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                bypassModuleAlarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                bypassModuleAlarm.setProperty(PropertyIdentifier.outOfService, bFalse);
                bypassModuleAlarm.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(bypassModuleAlarm);

                powerModule1Alarm = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule1Alarm.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 1 alarms"));
                powerModule1Alarm.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule1Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule1Alarm.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule1Alarm.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule1Alarm);

                powerModule2Alarm = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule2Alarm.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 2 alarms"));
                powerModule2Alarm.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule2Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule2Alarm.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule2Alarm.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule2Alarm);

                powerModule3Alarm = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule3Alarm.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 3 alarms"));
                powerModule3Alarm.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule3Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule3Alarm.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule3Alarm.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule3Alarm);

                powerModule4Alarm = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule4Alarm.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 4 alarms"));
                powerModule4Alarm.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule4Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule4Alarm.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule4Alarm.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule4Alarm);

                powerModule5Alarm = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule5Alarm.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 5 alarms"));
                powerModule5Alarm.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule5Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule5Alarm.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule5Alarm.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule5Alarm);

                powerModule6Alarm = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule6Alarm.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 6 alarms"));
                powerModule6Alarm.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule6Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule6Alarm.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule6Alarm.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule6Alarm);

                // Power module 7 is the last alarm object. The seven power-module alarms match
                // CHAR104 to CHAR110 in run().
                powerModule7Alarm = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule7Alarm.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 7 alarms"));
                powerModule7Alarm.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule7Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule7Alarm.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule7Alarm.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule7Alarm);

                // Status objects come last, bypass first. With the three groups and eight alarms,
                // this branch adds nineteen analog inputs in all.
                bypassModuleStatus = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                bypassModuleStatus.setProperty(PropertyIdentifier.objectName, new CharacterString("Bypass module status"));
                bypassModuleStatus.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                bypassModuleStatus.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                bypassModuleStatus.setProperty(PropertyIdentifier.outOfService, bFalse);
                bypassModuleStatus.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(bypassModuleStatus);

                powerModule1Status = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule1Status.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 1 status"));
                powerModule1Status.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule1Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule1Status.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule1Status.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule1Status);

                powerModule2Status = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule2Status.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 2 status"));
                powerModule2Status.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule2Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule2Status.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule2Status.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule2Status);

                powerModule3Status = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule3Status.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 3 status"));
                powerModule3Status.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule3Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule3Status.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule3Status.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule3Status);

                powerModule4Status = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule4Status.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 4 status"));
                powerModule4Status.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule4Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule4Status.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule4Status.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule4Status);

                powerModule5Status = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule5Status.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 5 status"));
                powerModule5Status.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule5Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule5Status.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule5Status.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule5Status);

                powerModule6Status = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule6Status.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 6 status"));
                powerModule6Status.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule6Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule6Status.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule6Status.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule6Status);

                // The last object created in the MPW branch, so it holds the highest analog-input
                // instance number in this device.
                powerModule7Status = new BACnetObject(localDevice, localDevice.getNextInstanceObjectIdentifier(ObjectType.analogInput));
                powerModule7Status.setProperty(PropertyIdentifier.objectName, new CharacterString("Power module 7 status"));
                powerModule7Status.setProperty(PropertyIdentifier.units, EngineeringUnits.noUnits);
                powerModule7Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(-1f));
                powerModule7Status.setProperty(PropertyIdentifier.outOfService, bFalse);
                powerModule7Status.setProperty(PropertyIdentifier.statusFlags, bFlags);
                localDevice.addObject(powerModule7Status);
            }

            // Initialize only after every object has been added. The global I-Am that follows
            // announces the device, so BACnet clients on the network can discover it and read its
            // objects.
            localDevice.initialize();
            localDevice.sendGlobalBroadcast(localDevice.getIAm());
            // ready is set only after the broadcast returns. If initialize or the I-Am send
            // throws, ready stays false even though every object exists, and run() will not start.
            ready = true;

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(20000);
                    } catch (InterruptedException ex) {
                        logger.error("", ex);
                    }
                }
            });
            t.start();
        } catch (Exception ex) {
            // Logged with an empty message. Whichever step failed, the fields set before it keep
            // their objects but ready stays false.
            logger.error("", ex);
        }

        // Logged whether construction succeeded or not, so this message alone does not mean the
        // device is running. Only ready tells that.
        logger.info("done");
    }

    /**
     * Makes the "BACNET cycle" message appear only on the first pass.
     */
    boolean notLoggedCycle = true;

    /**
     * Each pass writes the objects in a fixed order: analog values, then binary states, then the
     * MPW group when enabled. A failure partway leaves every later object with its value from the
     * previous pass.
     */
    @Override
    public void run() {
        // Returns at once if construction failed; otherwise never returns. An exception anywhere
        // in a pass is logged and the next pass starts a second later.
        if (!ready) {
            // After this log line the method returns, so the thread that called run() ends without
            // ever updating a value.
            logger.error("BACNET not initialized, updates not started");
            return;
        }
        // Objects already updated earlier in that pass keep their new values.
        while (true) {
            // Cleared after the first pass, so later passes skip this log line.
            if (notLoggedCycle) {
                logger.info("BACNET cycle");
                notLoggedCycle = false;
            }
            // The try is inside the loop, so a failed pass is logged and the loop goes on instead
            // of ending the updater.
            try {
                // Sets the update period: one second plus the time taken by the updates in the
                // pass. It comes first, so a pass that fails waits its second too.
                Thread.sleep(1000);
                // Line voltages are published as read, without scaling.
                vin1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.INPUTVOLTAGE));
                vin2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.INPUTVOLTAGE2));
                vin3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.INPUTVOLTAGE3));
                // Currents are divided by ten before publishing, so a raw 125 is shown as 12.5 A.
                // The same scale applies to the other line currents, the peak currents and the
                // battery current.
                iac1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.INPUTCURRENT / 10f));
                iac2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.INPUTCURRENT2 / 10f));
                iac3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.INPUTCURRENT3 / 10f));
                // The cast drops the fraction after dividing by ten, so frequency is published in
                // whole hertz: a raw 499 becomes 49.9 and then 49. Bypass and output frequency are
                // handled the same way.
                fin.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((int) (NetMan.u.INPUTFREQUENCY / 10f)));
                // Bypass voltages, like the input voltages, are not divided by ten.
                vbyp1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.BYPASSVOLTAGE));
                vbyp2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.BYPASSVOLTAGE2));
                vbyp3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.BYPASSVOLTAGE3));
                // The int cast truncates toward zero. A raw 509 gives 50.9 and is published as 50.
                fbyp.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((int) (NetMan.u.BYPASSFREQUENCY / 10f)));
                // Output voltages are copied as read, with no scaling.
                vout1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTVOLTAGE));
                vout2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTVOLTAGE2));
                vout3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTVOLTAGE3));
                // A raw OUTPUTCURRENT of 87 is published as 8.7 A.
                oac1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTCURRENT / 10f));
                oac2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTCURRENT2 / 10f));
                oac3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTCURRENT3 / 10f));
                // Peak currents use the same tenth-of-an-ampere scale, so a raw 120 is 12.0 A.
                oacp1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTCURRENTP1 / 10f));
                oacp2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTCURRENTP2 / 10f));
                oacp3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTCURRENTP3 / 10f));
                // Power and load pass through unscaled, in the watts and percent units set in the
                // constructor.
                opw1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTPOWER));
                opw2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTPOWER2));
                opw3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTPOWER3));
                // Output frequency is truncated the same way. A raw 600 becomes 60.
                fout.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((int) (NetMan.u.OUTPUTFREQUENCY / 10f)));
                // Load values are written as read, in the percent unit set in the constructor.
                outl1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTLOAD));
                outl2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTLOAD2));
                outl3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.OUTPUTLOAD3));
                // Battery voltage is divided by ten, unlike the line voltages, which pass through
                // as read: a raw 2760 is published as 276.0 V.
                vbat.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.BATTERYVOLTAGE / 10f));
                // A raw BATTERYCURRENT of 35 is published as 3.5 A, and a negative raw value stays
                // negative.
                ibat.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.BATTERYCURRENT / 10f));
                // Charge, temperature, autonomy and nominal power are also published as read.
                batcap.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.BATTERYESTCHARG));
                temp.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.SYSTEMTEMP));
                auton.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.BATTERYESTTIME));
                // Nominal power is rewritten every pass, so the 3000 VA start value lasts only
                // until the first pass completes this line.
                nompow.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.NOMINALPOWERVA));

                // true maps to active and false to inactive. The text shown for each state was set
                // in the constructor.
                mains.setProperty(PropertyIdentifier.presentValue, NetMan.u.LINEPRESENT ? BinaryPV.active : BinaryPV.inactive);
                // ONBYPASS true shows "Active" and false shows "Not active".
                onbypass.setProperty(PropertyIdentifier.presentValue, NetMan.u.ONBYPASS ? BinaryPV.active : BinaryPV.inactive);
                batwork.setProperty(PropertyIdentifier.presentValue, NetMan.u.BATTERYWORK ? BinaryPV.active : BinaryPV.inactive);
                batlow.setProperty(PropertyIdentifier.presentValue, NetMan.u.BATTERYLOW ? BinaryPV.active : BinaryPV.inactive);
                upslock.setProperty(PropertyIdentifier.presentValue, NetMan.u.UPSLOCK ? BinaryPV.active : BinaryPV.inactive);
                upsfail.setProperty(PropertyIdentifier.presentValue, NetMan.u.UPSFAILURE ? BinaryPV.active : BinaryPV.inactive);
                // ALARMOVERLOAD true shows "overload" and false shows "normal", using the texts
                // set in the constructor.
                overload.setProperty(PropertyIdentifier.presentValue, NetMan.u.ALARMOVERLOAD ? BinaryPV.active : BinaryPV.inactive);
                // ALARMTEMPERATUR true shows "overtemperature" and false shows "normal".
                overtemp.setProperty(PropertyIdentifier.presentValue, NetMan.u.ALARMTEMPERATUR ? BinaryPV.active : BinaryPV.inactive);
                // This input comes from the alarm list in DefaultCommStatus rather than from
                // NetMan.u.
                bypassbad.setProperty(PropertyIdentifier.presentValue, DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD) ? BinaryPV.active : BinaryPV.inactive);
                // REPLACEBATTERY true shows "replace".
                replacebattery.setProperty(PropertyIdentifier.presentValue, NetMan.u.REPLACEBATTERY ? BinaryPV.active : BinaryPV.inactive);
                shutdownactive.setProperty(PropertyIdentifier.presentValue, NetMan.u.SHUTDOWNACTIVE ? BinaryPV.active : BinaryPV.inactive);
                shutdownimm.setProperty(PropertyIdentifier.presentValue, NetMan.u.SHUTDOWNIMMIN ? BinaryPV.active : BinaryPV.inactive);
                // commLost is read from NetMan directly, not from NetMan.u. Its true value shows
                // "Lost".
                comm.setProperty(PropertyIdentifier.presentValue, NetMan.commLost ? BinaryPV.active : BinaryPV.inactive);

                // isMPW() is evaluated afresh on each pass rather than cached in a field.
                if (NetMan.isMPW()) {
                    // The flag words are published as plain numbers with no decoding, so a client
                    // has to split out the bits itself.
                    systemStatus1.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.SENTRFLAGS1));
                    systemStatus2.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.SENTRFLAGS2));
                    systemStatus3.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.SENTRFLAGS3));
                    // Module alarms come from CHAR103 to CHAR110 in order: the bypass module
                    // first, then power modules 1 to 7.
                    bypassModuleAlarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.CHAR103));
                    // The CHAR field number is 103 plus the module number. Power module 1 reads
                    // CHAR104, and the bypass, treated as module 0, reads CHAR103.
                    powerModule1Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.CHAR104));
                    powerModule2Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.CHAR105));
                    powerModule3Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.CHAR106));
                    powerModule4Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.CHAR107));
                    powerModule5Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.CHAR108));
                    powerModule6Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.CHAR109));
                    powerModule7Alarm.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue(NetMan.u.CHAR110));
                    // Subtraction binds tighter than the shift, so this is ((PANELDATA[0] - 48) <<
                    // 4) + (PANELDATA[1] - 48). Each element has 48, the character code of '0',
                    // subtracted, and the pair is packed into one value with the first element as
                    // the high nibble. The characters '1' and '2' give (1 << 4) + 2 = 18, and '0'
                    // and '0' give 0. Every module line below uses the same packing on its own
                    // pair of elements.
                    bypassModuleStatus.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((NetMan.u.PANELDATA[0] - 48 << 4) + (NetMan.u.PANELDATA[1] - 48)));
                    // Power module N reads elements 2N and 2N+1 of PANELDATA, so module 1 uses
                    // indexes 2 and 3 and module 7 uses 14 and 15. PANELDATA must hold at least 16
                    // entries, or the pass throws here and the exception is logged.
                    powerModule1Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((NetMan.u.PANELDATA[2] - 48 << 4) + (NetMan.u.PANELDATA[3] - 48)));
                    // Module 2 reads indexes 4 and 5. The characters '0' and '3' pack to (0 << 4)
                    // + 3 = 3.
                    powerModule2Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((NetMan.u.PANELDATA[4] - 48 << 4) + (NetMan.u.PANELDATA[5] - 48)));
                    powerModule3Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((NetMan.u.PANELDATA[6] - 48 << 4) + (NetMan.u.PANELDATA[7] - 48)));
                    powerModule4Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((NetMan.u.PANELDATA[8] - 48 << 4) + (NetMan.u.PANELDATA[9] - 48)));
                    powerModule5Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((NetMan.u.PANELDATA[10] - 48 << 4) + (NetMan.u.PANELDATA[11] - 48)));
                    powerModule6Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((NetMan.u.PANELDATA[12] - 48 << 4) + (NetMan.u.PANELDATA[13] - 48)));
                    // Index 15 is the highest PANELDATA element read in a pass.
                    powerModule7Status.setProperty(PropertyIdentifier.presentValue, BacValueHash.getValue((NetMan.u.PANELDATA[14] - 48 << 4) + (NetMan.u.PANELDATA[15] - 48)));
                }
            } catch (Exception ex) {
                // Control then returns to the top of the while loop, so a failure that persists is
                // logged about once per second.
                logger.error(null, ex);
            }
        }
    }
}
