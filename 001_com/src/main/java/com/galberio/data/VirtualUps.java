package com.galberio.data;

import com.galberio.NetMan;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.Configuration;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Latest readings and settings of one UPS, kept as public fields. The static members below gather
 * samples from every instance into one shared set of hourly statistics, written to
 * /var/log/dbrecord.
 */
public class VirtualUps {

    /**
     * Static, so every VirtualUps instance shares the same flag and action sets; both start empty.
     */
    public static Set<DefaultCommStatus.VUState> highLevelFlags = EnumSet.noneOf(DefaultCommStatus.VUState.class);
    public static Set<DefaultCommStatus.VUState> highLevelActions = EnumSet.noneOf(DefaultCommStatus.VUState.class);
    /**
     * Per instance, unlike highLevelFlags and highLevelActions.
     */
    public HashSet<DefaultCommStatus.VUEvent> statusAlarms = new HashSet<>();
    private static RandomAccessFile out;
    public HashSet<DefaultCommStatus.VUEvent> statusAlarmsXXX = new HashSet<>();
    public boolean ALARMOVERLOAD = false;
    public boolean ALARMTEMPERATUR = false; // temperature alarm
    public char BATTERYBENCHES = '?'; // battery test
    public boolean BATTERYCHARGED = false; // battery charged
    public boolean BATTERYCHARGING = false; // battery charging
    public int BATTERYCURRENT = -1; // battery current
    public int BATTERYESTCHARG = 0; // battery estimated charge
    public int BATTERYESTTIME = 0; // estimated backup time
    public boolean BATTERYLOW = false; // Battery low
    public int BATTERYNUMBER = 0; // Number of batteries
    public int BATTERYTEMPER = 0; // Battery temperature
    public int BATTERYVOLTAGE = 0; // Battery voltage
    public boolean BATTERYWORK = false; // Battery is working
    public boolean BEEPERON = false; // Beeper on
    public boolean BOOSTACT = false; // PFC in use
    public char BOOSTCONF = '?'; // Presence of PFC circuit
    public boolean BUCKACT = false; // BUCK circuit in use
    public char BUCKCONF = '?'; // BUCK circuit configuration (it means that we play with input)
    public byte B11 = 0;
    public byte B12 = 0;
    public byte B13 = 0;
    public byte B14 = 0;
    public byte B15 = 0;
    public byte B16 = 0;
    public byte B17 = 0;
    public byte INTERNALALARM = 0; // Internal alarm byte (swm8)
    public float BYPASSFREQUENCY = 0; // Bypass frequency
    public int BYPASSVOLTAGE = 0; // Bypass voltage
    public int BYPASSVOLTAGE2 = 0;
    public int BYPASSVOLTAGE3 = 0;
    public char ERRORCONTRL = '?'; // Error control application
    /**
     * -1 means no current was reported. isValidInputCurrent1 checks for it, and resetValue
     * restores it.
     */
    public int INPUTCURRENT = -1; // Input current
    public int INPUTCURRENT2 = -1; // Input current
    public int INPUTCURRENT3 = -1; // Input current
    public float INPUTFREQUENCY = 0; // Input frequency
    public int INPUTVOLTAGE = 0; // Input voltage
    public int INPUTVOLTAGE2 = 0; // Input voltage
    public int INPUTVOLTAGE3 = 0; // Input voltage
    public char IOCONFIGURATION = '?'; // mono/tri-tri/tri-mono/tri-tri+tri-mono
    public int INVERTERTEMP = 0; // Inverter temperture: PI02
    public int MODELSENTR = 0; // What kind of sentron
    public int NOMINALBATTCAP = 0; // Number installed battery * capacity 
    public int NOMINALBATTVOLT = 0; // Nominal battery voltage
    public int NOMINALOUTFREQ = 0; // Nominal output frequency
    public int NOMINALOUTVOLT = 0; // Nominal output voltage
    public int NOMINALPOWERVA = 0; // Nominal power VA
    public int NOMINALPOWERW = 0; // Nominal power W
    public boolean LINEINTERACTIVE = false; // UPS configured as LineInteractive
    public boolean ONBYPASS = false; // UPS is on Bypass
    public boolean REMOTEBYPASS = false; // Remote bypass
    public int OUTPUTPOWER = 0; // Output power
    public int OUTPUTPOWER2 = 0; // Output power
    public int OUTPUTPOWER3 = 0; // Output power
    public int OUTPUTPOWERVA1 = 0; // Output power VA
    public int OUTPUTPOWERVA2 = 0; // Output power VA
    public int OUTPUTPOWERVA3 = 0; // Output power VA
    public int OUTPUTCURRENT = 0; // Output current rms
    public int OUTPUTCURRENT2 = 0; // Output current rms
    public int OUTPUTCURRENT3 = 0; // Output current rms
    public int OUTPUTCURRENTP1 = -1; // Output current peak
    public int OUTPUTCURRENTP2 = -1; // Output current peak
    public int OUTPUTCURRENTP3 = -1; // Output current peak
    public float OUTPUTFREQUENCY = 0; // Output frequency
    public int OUTPUTLOAD = 0; // Outout Load
    public int OUTPUTLOAD2 = 0; // Outout Load
    public int OUTPUTLOAD3 = 0; // Outout Load
    public boolean OUTPUTPOWERED = false; // Outout powered
    public int OUTPUTVOLTAGE = 0; // Output voltage
    public int OUTPUTVOLTAGE2 = 0; // Output voltage
    public int OUTPUTVOLTAGE3 = 0; // Output voltage
    public char POWERSS = '?'; // PowerSharing or Parallel
    public String PRTK = ""; // PRTK value
    public boolean REPLACEBATTERY = false; // Replace battery
    public boolean SHUTDOWNACTIVE = false; // Shutdown requested
    public int SHUTDOWNDELAY = 0; // Shutdown after
    public boolean SHUTDOWNENABLED = false; // Shutdown enabled
    public boolean SHUTDOWNIMMIN = false; // Immediate shutdown requested
    public int SYSTEMTEMP = 0; // temperature of cabinet
    public byte RECTTEMP = 0; // Rectified temperature
    public byte INVTEMP = 0; // Inverter temperature
    public int TEMP1 = 0; // TEMP1 value
    public int TEMP2 = 0; // TEMP2 value
    public int TEMP3 = 0; // TEMP3 value
    public int TEMP4 = 0; // TEMP4 value
    public boolean TESTINPROGRESS = false; // Test in progress
    public String TESTNUMBERJ = ""; // Test number (sentrons)
    public String UPSMODELJ = "";
    public String UPSSWVERSIONJ = "";
    /**
     * Fixed-width, space-padded placeholders: 16 bytes here and for TESTNUMBER and UPSMODEL, 12
     * for UPSSWVERSION. resetValue assigns new arrays, so a reference taken earlier still holds
     * the old bytes.
     */
    public byte[] FACTORY_SN = "       ???      ".getBytes(); // Factory serial number
    public byte[] TESTNUMBER = "       ???      ".getBytes(); // Test number
    public boolean UPSFAILURE = false; // UPS failure
    public boolean UPSLOCK = false; // UPS locked
    public byte[] UPSMODEL = "???             ".getBytes();
    public byte[] UPSSWVERSION = "     ???    ".getBytes();
    public char UPSTYPE = '?';
    public int UPSSWINT = 0;
    public float VBATAUTOON = 0; // VBatAutoOn value
    public boolean CONFIGBATTESTAU = false; // Battery automatic test configuration
    public boolean CONFIGBUZZERRID = false; // Buzzer always active
    public int CONFIGSENSINT = 0; // Input sensivility
    public boolean CONFIGPWRSHRBW = false; // Enable PowerShareBW
    public boolean CONFIGPWRSHRBL = false; // Enable PowerShareBL
    public boolean CONFIGAUTOREST = false; // Automatic restart/restart
    public boolean CONFIGAUTOPWROF = false; // Autopower off configuration
    public int CONFIGBYPASS = 0; // Configuration of bypass
    public byte CONFIG1 = 0; // 1st config byte
    public byte CONFIG2 = 0; // 2nd config byte
    public byte CONFIG3 = 0; // 3rd config byte
    public byte CONFIG4 = 0; // 4th config byte
    public byte MEMDIN = 0; // Digital memory in
    public int TEMPOBL = 0; // Battery low time
    public int TEMPOAUTONRID = 0; // Automatic restart time after restore 
    public int SOGLIAMINBYPASS = 0; // Minimum bypass
    public int SOGLIAMAXBYPASS = 0; // Max bypass
    /**
     * resetValue zeroes this array in place, so references to it stay valid.
     */
    public byte[] STATUSCODE = new byte[12]; // 12byte status code
    public int RITSTDBYOFF = 0; // Bypass on-line and off-line withdrawal time
    public String TELEFON1 = ""; // TEL phone 1
    public String TELEFON2 = ""; // TEL phone 2
    public String TELEFON3 = ""; // TEL phone 3
    public String TELINITMODEM = ""; // TEL init modem parameter
    public String TELCALLMODEM = ""; // TEL call call parameter
    public int TELTEMPATTRICH = 0; // TEL remote diagnostic waiting off-hook
    public int TELNUMTENTRICH = 0; // TEL number of retryes for remote diagnostic
    public int TELEVENTTEL1 = 0; // TEL selected events for call 1
    public int TELEVENTTEL2 = 0; // TEL selected events for call 2
    public int TELEVENTTEL3 = 0; // TEL selected events for call 3
    public int TELEVENTLOGIC = 0; // TEL logic for conditions
    public int TELPIN = 0; // TEL protection PIN
    public byte TELOLDMODEM = 0;
    public byte TELOLDMODEM2 = 0;
    public int HYSTNUMBAT = 0; // HYST number of hysteresis for: battery io_current
    public int HYSTNUMBYP = 0; // HYST number of hysteresis for: bypass current
    public int HYSTNUMSHC = 0; // HYST number of hysteresis for: short circuit
    public int HYSTNUMOVRL = 0; // HYST number of hysteresis for: overlaod
    public int HYSTNUMOVRT = 0; // HYST number of hysteresis for: overtemp
    public int HYSTNUMOTH = 0; // HYST number of hysteresis for: temperature
    public int HYSTORFUNZ = 0; // HYST hysteresis range for: function
    public int HYSTORBAT = 0; // HYST hysteresis range for: battery
    public int HYSTOROL = 0; // HYST hysteresis range for: other logic
    public byte[] FIRSTACTIVATION = new byte[8]; // Date of first activation
    public byte CHAR103 = 0;
    public byte CHAR104 = 0;
    public byte CHAR105 = 0;
    public byte CHAR106 = 0;
    public byte CHAR107 = 0;
    public byte CHAR108 = 0;
    public byte CHAR109 = 0;
    public byte CHAR110 = 0;
    public int AVGLOAD = -1; // Average of utility load
    public int ACTPOWER = -1; // Active power
    public int RECTVOLTAGE = -1; // Voltage RECTIFIER
    public int CHAR112 = -1;
    public int CHAR161 = -1;
    public int CHAR116 = -1;
    public int CHAR113 = -1;
    public int CHAR114 = -1;
    public int SENTRFLAGS1 = 0; // STATUS REGISTER 1
    public int SENTRFLAGS2 = 0; // STATUS REGISTER 2: ON BATTERY
    public int SENTRFLAGS3 = 0; // STATUS REGISTER 3: ON UTILITY
    public int SENTRFLAGS4 = 0; // STATUS REGISTER 4: SYSTEM FAILURE ALARM
    public int SENTRFLAGS5 = 0; // STATUS REGISTER 5: SYNCHRODETECTOR FORCE PRESENT
    public int SENTRFLAGS6 = 0; // STATUS REGISTER 6
    public int SENTRFLAGS7 = 0; // STATUS REGISTER 7
    public int SENTRFLAGS8 = 0; // STATUS REGISTER 8
    public int VBATPLUS = -1; // positive battery voltage
    public int VBATMINUS = -1; // negative battery voltage
    public int VBUSPLUS = 0; // positive bus voltage
    public int VBUSMINUS = 0; // negative bus voltage
    public int OUTPUTLOADS1 = 0; // output load when utility valid
    public int OUTPUTLOADS2 = 0; // output load when utility valid
    public int OUTPUTLOADS3 = 0; // output load when utility valid
    public byte DSTATUS1 = 0; // sentron status byte
    public byte DSTATUS2 = 0; // sentron status byte
    public byte DSTATUS3 = 0; // sentron status byte
    public byte DSTATUS4 = 0; // sentron status byte
    public byte DSTATUS5 = 0; // sentron status byte
    public boolean LINEPRESENT = false; // grid present
    public boolean BOOSTPFC_ON = false; // pfc inverter present (t99/swh)
    public boolean INVERTERON = false; // inverter on
    public int OFFSETBILFINE = 0; // fine-tuning of batteries sensor deviation (T45)
    public byte COEFFLUMINOSITA = 0; // internal clock adjustment coefficient (t99/swh)
    public int SOGLIAMINECO = 0; // min threshold in economy mode (t99/swh)
    public int SOGLIAMAXECO = 0; // max threshold in economy mode (t99/swh)
    public int TOLLFREQAGGANCIO = 0; // tolerance on frequency locking (t99/swh)
    public byte TOLLFREQBYPASSOK = 0; // tolerance on nominal frequency (t99/swh)
    public int ATTRIACCRITORNORETE = 0; // delay before restarting line after line loss (t99/swh)
    public byte SOGLIACARICO = 0; // sensitivity on overload (t99/swh)
    public int INTERVTESTBATTERIA = 0; // battery test interval (t99/swh)
    public byte RINCONF = 0; // serial port configuration / configuration register (t99/swh)
    public byte ROUTCONF = 0;
    public boolean FAULTPRESENT = false; // swh
    public boolean STRINGMONITOR = false; // swh
    public short SENTRALARM = 0; // swh
    public int CURRENTTOGRID = 0; // swh
    public int CURRENTTOGRID2 = 0; // swh
    public int CURRENTTOGRID3 = 0; // swh
    public int GRIDIMPEDANCE = 0; // swh
    public int GRIDIMPEDANCE2 = 0; // swh
    public int GRIDIMPEDANCE3 = 0; // swh
    public int GVFAULTVALUE = 0; // swh
    public int GFFAULTVALUE = 0; // swh
    public int TMPFAULTVALUE = 0; // swh
    public int PVFAULTVALUE = 0; // swh
    public int GFCIFAULTVALUE = 0; // swh
    /**
     * Six 4-byte sensor slots. Byte 0 is the sensor type, byte 1 the humidity and bytes 2-3 the
     * temperature, high byte first. An untouched slot reads as temperature 65535 and humidity -1,
     * and its type byte is not 1.
     */
    public byte[] ONEWIRE = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}; // swm38
    public byte[] ONEWIRECOMM = {0, 0, 0, 0, 0, 0}; // swm38
    public byte[] STATUSCODETT2 = new byte[22]; // swm38
    public boolean PREFERREDSOURCES2 = false; // swm38
    public boolean ONSOURCES1 = false; // swm38
    public boolean STS_SYSTEM1FAIL = false; // swm38
    public boolean STS_SYSTEM2FAIL = false; // swm38
    public boolean STS_SWITCHINPUT1 = false; // swm38
    public boolean STS_SWITCHINPUT2 = false; // swm38
    public boolean STS_SWITCHBYPASS1 = false; // swm38
    public boolean STS_SWITCHBYPASS2 = false; // swm38
    public boolean STS_SWITCHOUTPUT = false; // swm38
    public boolean STRINGALARM[] = new boolean[8]; // swm38
    public short GENALARM = 0; // swm38
    public int STRINGCURRENT[] = new int[8]; // swm38
    public int VREF = 0; // swm38
    public String POWERBOARD = "???"; // swm38
    public int DIPSWITCH = 0; // swm38
    public int GENIO = 0; // swm38
    public int NALARMS = 0; // swm38
    public boolean DATEOK = false; // swm38
    public int[] NUMSTRINGS = new int[8]; // swm38
    public int TGUASTO = 0; // swm38
    public int TOLLERANZA = 0; // swm38
    public int SINIZ = 0; // swm38
    public int ABILUSCITE = 0; // swm38
    public short GALARMSLOG = 0; // swm38
    public short SALARMSLOG = 0; // swm38
    public int SYSTEMHUMIDITY = 0; // swm38
    public boolean isSWM038 = false; // swm38
    public int DISCHARGECHARGE = 0; // swm38
    public int IBATPLUS = 0; // swm38
    public int IBATMINUS = 0; // swm38
    public byte[] PANELDATA = new byte[32]; // swm38
    public int ANAL1 = 0; // swm8
    public int ANAL2 = 0; // swm8
    public int PHASEDIFF = 0; // triphase
    public int HOLEA = 0; // triphase
    public int HOLEB = 0; // triphase
    public int THRESHOLDI = 0; // triphase
    public int THRESHOLDHOLE = 0; // triphase
    public boolean ONB[] = new boolean[8]; // triphase
    public boolean[] OUTNOTACTIVE = new boolean[8]; // triphase
    public boolean[] OVERLOADI = new boolean[8]; // triphase
    public boolean BLACKA = false; // triphase
    public boolean BLACKB = false; // triphase
    public char GPSERFAMILY = '?'; // triphase
    public int[] OUTPUTLOADS = new int[8]; // triphase
    public int[] IOUT = new int[8]; // triphase
    public float SONDAV = 0; // triphase
    public float SONDAMA = 0; // triphase
    public float INPUTFREQUENCY2 = 0; // triphase
    public int STATUSREGISTER1C = -1; // c10k 
    public int STATUSREGISTER2C = -1; // c10k
    public int STATUSREGISTER3C = -1; // c10k

    /**
     * Returns 0 when BLACKA is set and 1 otherwise, whatever BLACKB holds.
     */
    public int getBlackoutI() {
        if (BLACKA) {
            return 0;
        }
        return 1;
    }

    /**
     * Index of the first set entry in OVERLOADI. It returns 0 both when entry 0 is set and when
     * none is, so the result alone does not tell these apart.
     */
    public int getOverloadI() {
        for (int i = 0; i < 8; i++) {
            if (OVERLOADI[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Only IOCONFIGURATION '1' uses the single-phase load. Every other value, including the unset
     * '?', sums the three phases, e.g. 30 + 25 + 40 = 95.
     */
    public int getLoad() {
        if (IOCONFIGURATION == '1') {
            return OUTPUTLOAD;
        }
        return (OUTPUTLOAD + OUTPUTLOAD2 + OUTPUTLOAD3);
    }

    /**
     * Restores the defaults of the field initializers. The alarm sets, the *J strings,
     * FIRSTACTIVATION, ONEWIRE and the fields from ONEWIRECOMM to INPUTFREQUENCY2 keep their
     * current values.
     */
    public void resetValue() {
        ALARMOVERLOAD = false;
        ALARMTEMPERATUR = false;
        BATTERYBENCHES = '?';
        BATTERYCHARGED = false;
        BATTERYCHARGING = false;
        BATTERYCURRENT = -1;
        BATTERYESTCHARG = 0;
        BATTERYESTTIME = 0;
        BATTERYLOW = false;
        BATTERYNUMBER = 0;
        BATTERYTEMPER = 0;
        BATTERYVOLTAGE = 0;
        BATTERYWORK = false;
        BEEPERON = false;
        BOOSTACT = false;
        BOOSTCONF = '?';
        BUCKACT = false;
        BUCKCONF = '?';
        B11 = 0;
        B12 = 0;
        B13 = 0;
        B14 = 0;
        B15 = 0;
        B16 = 0;
        B17 = 0;
        INTERNALALARM = 0;
        BYPASSFREQUENCY = 0;
        BYPASSVOLTAGE = 0;
        BYPASSVOLTAGE2 = 0;
        BYPASSVOLTAGE3 = 0;
        ERRORCONTRL = '?';
        INPUTCURRENT = -1;
        INPUTCURRENT2 = -1;
        INPUTCURRENT3 = -1;
        INPUTFREQUENCY = 0;
        INPUTVOLTAGE = 0;
        INPUTVOLTAGE2 = 0;
        INPUTVOLTAGE3 = 0;
        IOCONFIGURATION = '?';
        INVERTERTEMP = 0;
        MODELSENTR = 0;
        NOMINALBATTCAP = 0;
        NOMINALBATTVOLT = 0;
        NOMINALOUTFREQ = 0;
        NOMINALOUTVOLT = 0;
        NOMINALPOWERVA = 0;
        NOMINALPOWERW = 0;
        LINEINTERACTIVE = false;
        ONBYPASS = false;
        REMOTEBYPASS = false;
        OUTPUTPOWER = 0;
        OUTPUTPOWER2 = 0;
        OUTPUTPOWER3 = 0;
        OUTPUTPOWERVA1 = 0;
        OUTPUTPOWERVA2 = 0;
        OUTPUTPOWERVA3 = 0;
        OUTPUTCURRENT = 0;
        OUTPUTCURRENT2 = 0;
        OUTPUTCURRENT3 = 0;
        OUTPUTCURRENTP1 = -1;
        OUTPUTCURRENTP2 = -1;
        OUTPUTCURRENTP3 = -1;
        OUTPUTFREQUENCY = 0;
        OUTPUTLOAD = 0;
        OUTPUTLOAD2 = 0;
        OUTPUTLOAD3 = 0;
        OUTPUTPOWERED = false;
        OUTPUTVOLTAGE = 0;
        OUTPUTVOLTAGE2 = 0;
        OUTPUTVOLTAGE3 = 0;
        POWERSS = '?';
        PRTK = "";
        REPLACEBATTERY = false;
        SHUTDOWNACTIVE = false;
        SHUTDOWNDELAY = 0;
        SHUTDOWNENABLED = false;
        SHUTDOWNIMMIN = false;
        SYSTEMTEMP = 0;
        RECTTEMP = 0;
        INVTEMP = 0;
        TEMP1 = 0;
        TEMP2 = 0;
        TEMP3 = 0;
        TEMP4 = 0;
        TESTINPROGRESS = false;
        FACTORY_SN = "       ???      ".getBytes();
        TESTNUMBER = "       ???      ".getBytes();
        UPSFAILURE = false;
        UPSLOCK = false;
        UPSMODEL = "???             ".getBytes();
        UPSSWVERSION = "     ???    ".getBytes();
        UPSTYPE = '?';
        UPSSWINT = 0;
        VBATAUTOON = 0;
        CONFIGBATTESTAU = false;
        CONFIGBUZZERRID = false;
        CONFIGSENSINT = 0;
        CONFIGPWRSHRBW = false;
        CONFIGPWRSHRBL = false;
        CONFIGAUTOREST = false;
        CONFIGAUTOPWROF = false;
        CONFIGBYPASS = 0;
        CONFIG1 = 0;
        CONFIG2 = 0;
        CONFIG3 = 0;
        CONFIG4 = 0;
        MEMDIN = 0;
        TEMPOBL = 0;
        TEMPOAUTONRID = 0;
        SOGLIAMINBYPASS = 0;
        SOGLIAMAXBYPASS = 0;
        for (int i = 0; i < STATUSCODE.length; i++) {
            STATUSCODE[i] = 0;
        }
        RITSTDBYOFF = 0;
        TELEFON1 = "";
        TELEFON2 = "";
        TELEFON3 = "";
        TELINITMODEM = "";
        TELCALLMODEM = "";
        TELTEMPATTRICH = 0;
        TELNUMTENTRICH = 0;
        TELEVENTTEL1 = 0;
        TELEVENTTEL2 = 0;
        TELEVENTTEL3 = 0;
        TELEVENTLOGIC = 0;
        TELPIN = 0;
        TELOLDMODEM = 0;
        TELOLDMODEM2 = 0;
        HYSTNUMBAT = 0;
        HYSTNUMBYP = 0;
        HYSTNUMSHC = 0;
        HYSTNUMOVRL = 0;
        HYSTNUMOVRT = 0;
        HYSTNUMOTH = 0;
        HYSTORFUNZ = 0;
        HYSTORBAT = 0;
        HYSTOROL = 0;
        CHAR103 = 0;
        CHAR104 = 0;
        CHAR105 = 0;
        CHAR106 = 0;
        CHAR107 = 0;
        CHAR108 = 0;
        CHAR109 = 0;
        CHAR110 = 0;
        AVGLOAD = -1;
        ACTPOWER = -1;
        RECTVOLTAGE = -1;
        CHAR112 = -1;
        CHAR161 = -1;
        CHAR116 = -1;
        CHAR113 = -1;
        CHAR114 = -1;
        SENTRFLAGS1 = 0;
        SENTRFLAGS2 = 0;
        SENTRFLAGS3 = 0;
        SENTRFLAGS4 = 0;
        SENTRFLAGS5 = 0;
        SENTRFLAGS6 = 0;
        SENTRFLAGS7 = 0;
        SENTRFLAGS8 = 0;
        VBATPLUS = -1;
        VBATMINUS = -1;
        VBUSPLUS = 0;
        VBUSMINUS = 0;
        OUTPUTLOADS1 = 0;
        OUTPUTLOADS2 = 0;
        OUTPUTLOADS3 = 0;
        DSTATUS1 = 0;
        DSTATUS2 = 0;
        DSTATUS3 = 0;
        DSTATUS4 = 0;
        DSTATUS5 = 0;
        LINEPRESENT = false;
        BOOSTPFC_ON = false;
        INVERTERON = false;
        OFFSETBILFINE = 0;
        COEFFLUMINOSITA = 0;
        SOGLIAMINECO = 0;
        SOGLIAMAXECO = 0;
        TOLLFREQAGGANCIO = 0;
        TOLLFREQBYPASSOK = 0;
        ATTRIACCRITORNORETE = 0;
        SOGLIACARICO = 0;
        INTERVTESTBATTERIA = 0;
        RINCONF = 0;
        ROUTCONF = 0;
        FAULTPRESENT = false;
        STRINGMONITOR = false;
        SENTRALARM = 0;
        CURRENTTOGRID = 0;
        CURRENTTOGRID2 = 0;
        CURRENTTOGRID3 = 0;
        GRIDIMPEDANCE = 0;
        GRIDIMPEDANCE2 = 0;
        GRIDIMPEDANCE3 = 0;
        GVFAULTVALUE = 0;
        GFFAULTVALUE = 0;
        TMPFAULTVALUE = 0;
        PVFAULTVALUE = 0;
        GFCIFAULTVALUE = 0;
        STATUSREGISTER1C = -1;
        STATUSREGISTER2C = -1;
        STATUSREGISTER3C = -1;
    }
    /**
     * Last good reading per sensor id. With only three entries, callers must pass ids 0 to 2.
     */
    int[] oldvalueTemp = {65535, 65535, 65535};
    int[] oldvalueHum = new int[3];

    /**
     * Reads a 16-bit signed value from bytes 2 and 3 of slot id, so 0xFF 0xFF (no data) gives -1.
     * Bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
     */
    public int getTemperature(int id) {

        // The & 0xff mask undoes Java's signed byte for the low byte only; the high byte keeps
        // its sign, as the 1-Wire driver stores a signed short.
        int val = ONEWIRE[id * 4 + 2];
        val = val * 256 + (ONEWIRE[id * 4 + 3] & 0xff);
        if (val == -1) {
            return oldvalueTemp[id];
        }
        oldvalueTemp[id] = val;
        return val;
    }

    /**
     * id counts only slots whose type byte is 1, so id 0 is the first humidity sensor, not
     * necessarily slot 0.
     */
    public int getHumidity(int id) {
        int pos = id;
        // pos drops by one at each humidity slot and reaches -1 at the wanted one. With types [0,
        // 1, 1, ...] and id 1, the match is at i = 8.
        for (int i = 0; i < 24; i += 4) {

            // sensors of type 1 carry a humidity value
            if (ONEWIRE[i] == 1) {
                pos--;

                if (pos == -1) {
                    // The byte is read signed, so 0xFF gives -1 and the cached value for this id
                    // is returned instead; that is 0 before any reading.
                    int val = (ONEWIRE[i + 1]);
                    if (val == -1) {
                        return oldvalueHum[id];
                    }
                    oldvalueHum[id] = val;
                    return val;
                }
            }
        }
        // Fewer than id + 1 humidity slots are present.
        return -1;
    }

    /**
     * Sample count since the last hourly write. It is shared by all instances and divides every
     * sum in log and logDec.
     */
    static int numinterr = 0;
    static long timeStamp = -1;
    static RecordFlag bwork = new RecordFlag();
    static RecordFlag ldonbyp = new RecordFlag();
    static RecordValue vin1 = new RecordValue(),
            vin2 = new RecordValue(),
            vin3 = new RecordValue(),
            fin = new RecordValue(),
            ain1 = new RecordValue(),
            ain2 = new RecordValue(),
            ain3 = new RecordValue(),
            vbyp1 = new RecordValue(),
            vbyp2 = new RecordValue(),
            vbyp3 = new RecordValue(),
            fbyp = new RecordValue(),
            vout1 = new RecordValue(),
            vout2 = new RecordValue(),
            vout3 = new RecordValue(),
            fout = new RecordValue(),
            aout1 = new RecordValue(),
            aout2 = new RecordValue(),
            aout3 = new RecordValue(),
            apkout1 = new RecordValue(),
            apkout2 = new RecordValue(),
            apkout3 = new RecordValue(),
            w1 = new RecordValue(),
            w2 = new RecordValue(),
            w3 = new RecordValue(),
            load1 = new RecordValue(),
            load2 = new RecordValue(),
            load3 = new RecordValue(),
            vbatp = new RecordValue(),
            vbatm = new RecordValue(),
            abatp = new RecordValue(),
            abatm = new RecordValue(),
            tsys = new RecordValue(),
            tmax = new RecordValue(),
            text = new RecordValue(),
            tsens1 = new RecordValue(),
            tsens2 = new RecordValue(),
            hsens1 = new RecordValue();
    static Date d = new Date();
    /**
     * prevMin starts at 0, so a first call made in minute 0 does not write a record.
     */
    static int prevMin, curMin = 0;

    static {
        // If the file cannot be opened, out stays null and the failure is only logged.
        try {
            out = new RandomAccessFile("/var/log/dbrecord", "rw");
        } catch (Exception e) {
            Logger.getLogger("VirtualUPS").log(Level.SEVERE, null, e);
        }
    }

    /**
     * Adds one sample of the current readings to the shared accumulators. At the first call in
     * minute 0 of an hour, it writes min/average/max for each quantity to the log file, starts the
     * external script, and clears the accumulators.
     */
    public void updateValues() {

        // Both early returns skip the sample entirely, so numinterr and the accumulators stay
        // unchanged.
        if (NetMan.isMPW()) {
            return;
        }
        if (!Configuration.isEnabledDataLog()) {
            return;
        }

        // Marks the first sample of a new period, right after a flush or at startup.
        if (numinterr == 0) {
            timeStamp = System.currentTimeMillis();
        }

        // accumulo i dati e ne scrivo la media ogni ora
        bwork.update(BATTERYWORK);
        ldonbyp.update(ONBYPASS);
        vin1.updateValue(INPUTVOLTAGE);
        vin2.updateValue(INPUTVOLTAGE2);
        vin3.updateValue(INPUTVOLTAGE3);
        // The cast drops the fraction, so 49.9 becomes 49.
        fin.updateValue((int) INPUTFREQUENCY);
        ain1.updateValue(INPUTCURRENT);
        ain2.updateValue(INPUTCURRENT2);
        ain3.updateValue(INPUTCURRENT3);
        vbyp1.updateValue(BYPASSVOLTAGE);
        vbyp2.updateValue(BYPASSVOLTAGE2);
        vbyp3.updateValue(BYPASSVOLTAGE3);
        fbyp.updateValue((int) BYPASSFREQUENCY);
        vout1.updateValue(OUTPUTVOLTAGE);
        vout2.updateValue(OUTPUTVOLTAGE2);
        vout3.updateValue(OUTPUTVOLTAGE3);
        fout.updateValue((int) OUTPUTFREQUENCY);
        aout1.updateValue(OUTPUTCURRENT);
        aout2.updateValue(OUTPUTCURRENT2);
        aout3.updateValue(OUTPUTCURRENT3);
        apkout1.updateValue(OUTPUTCURRENTP1);
        apkout2.updateValue(OUTPUTCURRENTP2);
        apkout3.updateValue(OUTPUTCURRENTP3);
        w1.updateValue(OUTPUTPOWER);
        w2.updateValue(OUTPUTPOWER2);
        w3.updateValue(OUTPUTPOWER3);
        load1.updateValue(OUTPUTLOAD);
        load2.updateValue(OUTPUTLOAD2);
        load3.updateValue(OUTPUTLOAD3);
        vbatp.updateValue(VBATPLUS);
        vbatm.updateValue(VBATMINUS);
        abatp.updateValue(IBATPLUS);
        abatm.updateValue(IBATMINUS);
        tsys.updateValue(SYSTEMTEMP);
        tmax.updateValue(INVERTERTEMP);
        text.updateValue(TEMP4);
        tsens1.updateValue(getTemperature(0));
        tsens2.updateValue(getTemperature(1));
        hsens1.updateValue(getHumidity(0));

        // Incremented before any flush can happen, so numinterr is at least 1 when log and logDec
        // divide by it.
        numinterr++;

        // getMinutes uses the local time zone.
        d.setTime(System.currentTimeMillis());
        curMin = d.getMinutes();

        // The rest runs only once per change of minute, however often this method is called.
        if (curMin == prevMin) {
            return;
        }

        prevMin = curMin;

        // nuova ora: scrivo le medie
        if (curMin == 0) {
            try {
                // Each record overwrites the file from the start rather than appending.
                if (out == null) {
                    out = new RandomAccessFile("/var/log/dbrecord", "rw");
                }
                out.seek(0);

                // This order is the column layout of the record, so reordering these calls changes
                // the record format.
                log(vin1);
                log(vin2);
                log(vin3);
                logDec(fin);

                logDec(ain1);
                logDec(ain2);
                logDec(ain3);

                log(vbyp1);
                log(vbyp2);
                log(vbyp3);
                logDec(fbyp);

                log(vout1);
                log(vout2);
                log(vout3);
                logDec(fout);

                logDec(aout1);
                logDec(aout2);
                logDec(aout3);

                logDec(apkout1);
                logDec(apkout2);
                logDec(apkout3);

                log(w1);
                log(w2);
                log(w3);

                log(load1);
                log(load2);
                log(load3);

                logDec(vbatp);
                logDec(vbatm);
                logDec(abatp);
                logDec(abatm);

                log(tsys);
                log(tmax);
                log(text);
                log(tsens1);
                log(tsens2);
                log(hsens1);

                log(bwork);
                log(ldonbyp);

                // Seconds since the epoch, written as ten ASCII digits with the last one forced to
                // '0'. For example, 1234567891 is written as 1234567890.
                int ts = (int) ((d.getTime()) / 1000);
                out.write('0' + ((ts / 1000000000) % 10));
                out.write('0' + ((ts / 100000000) % 10));
                out.write('0' + ((ts / 10000000) % 10));
                out.write('0' + ((ts / 1000000) % 10));
                out.write('0' + ((ts / 100000) % 10));
                out.write('0' + ((ts / 10000) % 10));
                out.write('0' + ((ts / 1000) % 10));
                out.write('0' + ((ts / 100) % 10));
                out.write('0' + ((ts / 10) % 10));
                out.write('0');
                out.setLength(out.getFilePointer());

                // RandomAccessFile writes are not buffered, so the record is already in the file
                // when the script starts. The call does not wait for the script to finish.
                Runtime.getRuntime().exec("/run/netman/sql/log.sh");

            } catch (IOException ex) {
                Logger.getLogger(VirtualUps.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Runs even if writing failed, so that hour's samples are dropped either way.
            numinterr = 0;
            vin1.reset();
            vin2.reset();
            vin3.reset();
            fin.reset();
            ain1.reset();
            ain2.reset();
            ain3.reset();
            vbyp1.reset();
            vbyp2.reset();
            vbyp3.reset();
            fbyp.reset();
            vout1.reset();
            vout2.reset();
            vout3.reset();
            fout.reset();
            aout1.reset();
            aout2.reset();
            aout3.reset();
            apkout1.reset();
            apkout2.reset();
            apkout3.reset();
            w1.reset();
            w2.reset();
            w3.reset();
            load1.reset();
            load2.reset();
            load3.reset();
            vbatp.reset();
            vbatm.reset();
            abatp.reset();
            abatm.reset();
            tsys.reset();
            tmax.reset();
            text.reset();
            tsens1.reset();
            tsens2.reset();
            hsens1.reset();
            bwork.reset();
            ldonbyp.reset();
        }
    }

    /**
     * Writes 100 * percent / numinterr as ddd.dd. With percent 45 over 60 samples, 4500 / 60 = 75
     * gives "000.75 ". The long multiply keeps large counts from overflowing int.
     */
    private void log(RecordFlag value) throws IOException {
        int media = (int) ((value.percent * 100L) / numinterr);
        out.write('0' + (media / 10000));
        out.write('0' + ((media / 1000) % 10));
        out.write('0' + ((media / 100) % 10));
        out.write('.');
        out.write('0' + ((media / 10) % 10));
        out.write('0' + (media % 10));
        out.write(' ');
    }

    /**
     * Writes min, average and max as six zero-padded digits each; higher digits are lost to the %
     * 10. Min 228, sum 13740 over 60 samples and max 231 give "000228 000229 000231 ".
     */
    private void log(RecordValue value) throws IOException {
        // A minimum of -1 or 65535 is written as "-1 -1 -1". 65535 is what an untouched ONEWIRE
        // slot gives in getTemperature.
        if (value.min == -1 || value.min == 65535) {
            out.write('-');
            out.write('1');
            out.write(' ');
            out.write('-');
            out.write('1');
            out.write(' ');
            out.write('-');
            out.write('1');
        } else {
            out.write('0' + ((value.min / 100000) % 10));
            out.write('0' + ((value.min / 10000) % 10));
            out.write('0' + ((value.min / 1000) % 10));
            out.write('0' + ((value.min / 100) % 10));
            out.write('0' + ((value.min / 10) % 10));
            out.write('0' + (value.min % 10));
            out.write(' ');

            // Integer division, so the average is rounded down.
            int media = (int) (value.somma / numinterr);
            out.write('0' + ((media / 100000) % 10));
            out.write('0' + ((media / 10000) % 10));
            out.write('0' + ((media / 1000) % 10));
            out.write('0' + ((media / 100) % 10));
            out.write('0' + ((media / 10) % 10));
            out.write('0' + (media % 10));
            out.write(' ');

            out.write('0' + ((value.max / 100000) % 10));
            out.write('0' + ((value.max / 10000) % 10));
            out.write('0' + ((value.max / 1000) % 10));
            out.write('0' + ((value.max / 100) % 10));
            out.write('0' + ((value.max / 10) % 10));
            out.write('0' + (value.max % 10));
        }
        out.write(' ');
    }

    /**
     * Like log(RecordValue), but the last digit is placed after a decimal point, so the values are
     * in tenths: 2305 is written as "00230.5".
     */
    private void logDec(RecordValue value) throws IOException {
        // Only -1 marks a missing value here; 65535 is written as a number.
        if (value.min == -1) {
            out.write('-');
            out.write('1');
            out.write(' ');
            out.write('-');
            out.write('1');
            out.write(' ');
            out.write('-');
            out.write('1');
        } else {
            out.write('0' + ((value.min / 100000) % 10));
            out.write('0' + ((value.min / 10000) % 10));
            out.write('0' + ((value.min / 1000) % 10));
            out.write('0' + ((value.min / 100) % 10));
            out.write('0' + ((value.min / 10) % 10));
            out.write('.');
            out.write('0' + (value.min % 10));
            out.write(' ');

            int media = (int) (value.somma / numinterr);
            out.write('0' + ((media / 100000) % 10));
            out.write('0' + ((media / 10000) % 10));
            out.write('0' + ((media / 1000) % 10));
            out.write('0' + ((media / 100) % 10));
            out.write('0' + ((media / 10) % 10));
            out.write('.');
            out.write('0' + (media % 10));
            out.write(' ');

            out.write('0' + ((value.max / 100000) % 10));
            out.write('0' + ((value.max / 10000) % 10));
            out.write('0' + ((value.max / 1000) % 10));
            out.write('0' + ((value.max / 100) % 10));
            out.write('0' + ((value.max / 10) % 10));
            out.write('.');
            out.write('0' + (value.max % 10));
        }
        out.write(' ');
    }


    /// check input current 1
    public boolean isValidInputCurrent1() {
        // On SWM038 units this and the other validity checks below always return false.
        if (isSWM038) {
            return false;
        }

        // -1 is the "not reported" value set by the initializer and by resetValue.
        if (INPUTCURRENT == -1) {
            return false;
        }

        return true;
    }

    /// check bypass voltage 1
    public boolean isValidBypassVoltage1() {
        if (isSWM038) {
            return false;
        }

        return true;
    }

    /// check bypass voltage 2
    public boolean isValidBypassVoltage2() {
        // Phases 2 and 3 count only for IOCONFIGURATION '4'.
        return isTriTri();
    }

    /// check bypass voltage 3
    public boolean isValidBypassVoltage3() {
        return isTriTri();
    }

    /// check bypass frequency
    public boolean isValidBypassFrequency() {
        if (isSWM038) {
            return false;
        }

        return true;
    }

    /// check output current 2
    public boolean isValidOutputCurrent2() {
        return isTriTri();
    }

    /// check output current 3
    public boolean isValidOutputCurrent3() {
        return isTriTri();
    }

    /// check mono input
    public boolean isMonoInput() {
        // Compares characters: '0', '1' and '2' count as mono. The unset '?' sorts above '3', so
        // an unread configuration is not mono.
        return (IOCONFIGURATION < '3');
    }

    /// check tri-tri configuration
    public boolean isTriTri() {
        return (IOCONFIGURATION == '4');
    }

    /// check bypass current
    public boolean isValidBypassCurrent() {
        if (isSWM038) {
            return false;
        }

        return true;
    }

    /// check output current p1
    public boolean isValidOutpucCurrentP1() {
        if (isSWM038) {
            return false;
        }

        return true;
    }

    /// check battery mins
    public boolean isValidBatteryAuthonomy() {
        if (isSWM038) {
            return false;
        }

        return true;
    }

    /// check battery level
    public boolean isValidBatteryCapacity() {
        if (isSWM038) {
            return false;
        }

        return true;
    }

    /// check battery temperature
    public boolean isValidBatteryTemperature() {
        if (isSWM038) {
            return false;
        }

        return true;
    }

    /// check System temperature
    public boolean isValidSystemTemperature() {
        if (isSWM038) {
            return false;
        }

        return true;
    }

}
