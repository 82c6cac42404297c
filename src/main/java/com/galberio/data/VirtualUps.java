/*
 * Holds the last known readings, settings and alarm state of one UPS in public fields that other
 * code fills and reads, with helpers that derive load, blackout and overload indexes, topology,
 * validity and one-wire sensor values from them. ONEWIRE is read as six 4-byte sensor slots by
 * getTemperature, getHumidity, getSensorType and getSensorValue, and the first two cache the last
 * good reading. Each updateValues call folds the current registers into static min/average/max and
 * flag accumulators that all instances share. On the first call in minute 0 of each hour it
 * overwrites a text record file, publishes a keyed payload through AstarteCommClient chosen by
 * IOCONFIGURATION, runs a shell script and resets the accumulators. resetValue returns most
 * registers to their declared defaults.
 */
package com.galberio.data;

import com.galberio.NetMan;
import com.galberio.astarte.AstarteCommClient;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.setup.ConfigDB;
import com.galberio.setup.Configuration;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instance fields hold one device's registers, while the record accumulators, the file handle, the
 * Date and the minute tracker are static, so every instance calling updateValues feeds and resets
 * the same ones.
 */
public class VirtualUps {

    /**
     * highLevelFlags and highLevelActions are static EnumSets, so one pair is shared by all
     * instances; both start empty and this class never changes them.
     */
    public static Set<DefaultCommStatus.VUState> highLevelFlags = EnumSet.noneOf(DefaultCommStatus.VUState.class);
    public static Set<DefaultCommStatus.VUState> highLevelActions = EnumSet.noneOf(DefaultCommStatus.VUState.class);
    /**
     * statusAlarms and statusAlarmsXXX are per-instance VUEvent sets that start empty, and
     * resetValue does not clear them.
     */
    public HashSet<DefaultCommStatus.VUEvent> statusAlarms = new HashSet<>();
    /**
     * Static handle to the record file, opened by the static initializer and reopened by
     * updateValues when null; each hourly record overwrites it from offset 0.
     */
    private static RandomAccessFile out;
    public HashSet<DefaultCommStatus.VUEvent> statusAlarmsXXX = new HashSet<>();
    //classic registers
    public boolean ALARMOVERLOAD = false;
    public boolean ALARMTEMPERATUR = false; //LOG;ALARM;SPECIFIC;///2IB;i16;5;E
    /**
     * Character registers such as this one default to '?', which resetValue restores.
     */
    public char BATTERYBENCHES = '?'; //value = battery test result
    public boolean BATTERYCHARGED = false; //LOG;ALARM;SPECIFIC;///2IB;i35;9;E
    public boolean BATTERYCHARGING = false; //LOG;ALARM;SPECIFIC;///2IB;i36;9;E
    /**
     * BATTERYCURRENT starts at -1, as resetValue also sets it, while most numeric registers start
     * at 0.
     */
    public int BATTERYCURRENT = -1;
    public int BATTERYESTCHARG = 0;
    public int BATTERYESTTIME = 0;
    public boolean BATTERYLOW = false; //LOG;ALARM;SPECIFIC;///2IB;i14;5;E
    public int BATTERYNUMBER = 0;
    public int BATTERYTEMPER = 0;
    public int BATTERYVOLTAGE = 0;
    public boolean BATTERYWORK = false;
    public boolean BEEPERON = false; //LOG;ALARM;SPECIFIC;///2IB;i18;6;E
    public boolean BOOSTACT = false;
    public char BOOSTCONF = '?';
    public boolean BUCKACT = false;
    public char BUCKCONF = '?';
    public byte B11 = 0;
    public byte B12 = 0;
    public byte B13 = 0;
    public byte B14 = 0;
    public byte B15 = 0;
    public byte B16 = 0;
    public byte B17 = 0;
    public byte INTERNALALARM = 0;
    public float BYPASSFREQUENCY = 0;
    public int BYPASSVOLTAGE = 0;
    public int BYPASSVOLTAGE2 = 0;
    public int BYPASSVOLTAGE3 = 0;
    public char ERRORCONTRL = '?'; //error detection
    /**
     * INPUTCURRENT at -1 makes isValidInputCurrent1 return false, so -1 here stands for no
     * reading; resetValue puts all three input currents back to -1.
     */
    public int INPUTCURRENT = -1;
    public int INPUTCURRENT2 = -1;
    public int INPUTCURRENT3 = -1;
    public float INPUTFREQUENCY = 0;
    public int INPUTVOLTAGE = 0;
    public int INPUTVOLTAGE2 = 0;
    public int INPUTVOLTAGE3 = 0;
    /**
     * IOCONFIGURATION picks the topology: '1' makes getLoad report phase 1 alone, values below '3'
     * make isMonoInput true, '4' makes isTriTri true, and the default '?' (code 63) passes neither
     * test, so updateValues takes its third branch for it.
     */
    public char IOCONFIGURATION = '?';
    public int INVERTERTEMP = 0;
    public int MODELSENTR = 0;
    public int NOMINALBATTCAP = 0;
    public int NOMINALBATTVOLT = 0;
    public int NOMINALOUTFREQ = 0;
    public int NOMINALOUTVOLT = 0;
    public int NOMINALPOWERVA = 0;
    public int NOMINALPOWERW = 0;
    /**
     * DUAL_INPUT is the only input to isSingleInput and isDualInput.
     */
    public boolean DUAL_INPUT = false;
    public boolean LINEINTERACTIVE = false;
    public boolean ONBYPASS = false; // UPS is on Bypass
    public boolean REMOTEBYPASS = false;
    public int OUTPUTPOWER = 0;
    public int OUTPUTPOWER2 = 0;
    public int OUTPUTPOWER3 = 0;
    public int OUTPUTPOWERVA1 = 0;
    public int OUTPUTPOWERVA2 = 0;
    public int OUTPUTPOWERVA3 = 0;
    public int OUTPUTCURRENT = 0;
    public int OUTPUTCURRENT2 = 0;
    public int OUTPUTCURRENT3 = 0;
    /**
     * Peak output currents start at -1 and reach the apkout accumulators only when their phase's
     * output voltage exceeds 80.
     */
    public int OUTPUTCURRENTP1 = -1;
    public int OUTPUTCURRENTP2 = -1;
    public int OUTPUTCURRENTP3 = -1; //threepahses only

    public float OUTPUTFREQUENCY = 0;
    public int OUTPUTLOAD = 0;
    public int OUTPUTLOAD2 = 0;
    public int OUTPUTLOAD3 = 0;
    public int POWERW1 = 0;
    public int POWERW2 = 0;
    public int POWERW3 = 0;
    public int POWERVA1 = 0;
    public int POWERVA2 = 0;
    public int POWERVA3 = 0;
    public boolean OUTPUTPOWERED = false;
    public int OUTPUTVOLTAGE = 0;
    public int OUTPUTVOLTAGE2 = 0;
    public int OUTPUTVOLTAGE3 = 0;
    /**
     * The f-suffixed voltage registers are not assigned by resetValue or any other method shown.
     */
    public int INPUTVOLTAGEf = 0;
    public int INPUTVOLTAGE2f = 0;
    public int INPUTVOLTAGE3f = 0;
    public int OUTPUTVOLTAGEf = 0;
    public int OUTPUTVOLTAGE2f = 0;
    public int OUTPUTVOLTAGE3f = 0;
    public char POWERSS = '?';
    public String PRTK = "";
    public boolean REPLACEBATTERY = false; //LOG;ALARM;SPECIFIC;///2IB;i19;6;E
    public boolean SHUTDOWNACTIVE = false;
    public int SHUTDOWNDELAY = 0;
    public boolean SHUTDOWNENABLED = false;
    public boolean SHUTDOWNIMMIN = false;
    public int SYSTEMTEMP = 0;
    public byte RECTTEMP = 0; //for pdumaster
    public byte INVTEMP = 0;  //for pdumaster
    public int TEMP3 = 0;
    public int TEMP4 = 0;
    public boolean TESTINPROGRESS = false;
    public String TESTNUMBERJ = ""; //not converted to byte array
    public String UPSMODELJ = ""; //not converted to byte array
    public String UPSSWVERSIONJ = ""; //not converted to byte array
    /**
     * The default is 16 bytes, seven spaces, three question marks and six spaces, encoded with the
     * platform charset; resetValue assigns a fresh array with the same content instead of clearing
     * the old one in place.
     */
    public byte[] FACTORY_SN = "       ???      ".getBytes(); //16 termina con . es A.M9.3
    public byte[] TESTNUMBER = "       ???      ".getBytes(); //16 termina con . es A.M9.2
    public boolean UPSFAILURE = false;  //LOG;ALARM;SPECIFIC;///2IB;i20;6;E
    public boolean UPSLOCK = false; //writable
    /**
     * PARTNUMBER and UPSMODEL default to 16 bytes and UPSSWVERSION to 12; the PARTNUMBER default
     * has no zero byte, so getPartNumber returns it rather than the ConfigDB override.
     */
    public byte[] PARTNUMBER = "???             ".getBytes(); //13
    public byte[] UPSMODEL = "???             ".getBytes(); //13
    public byte[] UPSSWVERSION = "     ???    ".getBytes(); //4 
    public char UPSTYPE = '?';
    public int UPSSWINT = 0;//valore numerico del software
    public float VBATAUTOON = 0;
    public boolean CONFIGBATTESTAU = false;
    public boolean CONFIGBUZZERRID = false;
    public int CONFIGSENSINT = 0;
    public boolean CONFIGPWRSHRBW = false;
    public boolean CONFIGPWRSHRBL = false;
    public boolean CONFIGAUTOREST = false;
    public boolean CONFIGAUTOPWROF = false;
    public int CONFIGBYPASS = 0;
    public byte CONFIG1 = 0;
    public byte CONFIG2 = 0;
    public byte CONFIG3 = 0;
    public byte CONFIG4 = 0;
    public byte MEMDIN = 0;
    public int TEMPOBL = 0;
    public int TEMPOAUTONRID = 0;
    public int SOGLIAMINBYPASS = 0;
    public int SOGLIAMAXBYPASS = 0;
    /**
     * STATUSCODE has 12 bytes; resetValue zeroes it in place, so any reference held to this array
     * sees the zeros.
     */
    public byte[] STATUSCODE = new byte[12]; //StatusCode = B3 BA+CONFIG + BATDATA + 6,9,12
    public int RITSTDBYOFF = 0; //evaluate if could be a byte
    //Telephony set
    public String TELEFON1 = ""; //10
    public String TELEFON2 = ""; //10
    public String TELEFON3 = ""; //10
    public String TELINITMODEM = ""; //8
    public String TELCALLMODEM = ""; //8
    public int TELTEMPATTRICH = 0;
    public int TELNUMTENTRICH = 0;
    public int TELEVENTTEL1 = 0;
    public int TELEVENTTEL2 = 0;
    public int TELEVENTTEL3 = 0;
    public int TELEVENTLOGIC = 0;
    public int TELPIN = 0;
    public byte TELOLDMODEM = 0;
    public byte TELOLDMODEM2 = 0;
    public int HYSTNUMBAT = 0;
    public int HYSTNUMBYP = 0;
    public int HYSTNUMSHC = 0;
    public int HYSTNUMOVRL = 0;
    public int HYSTNUMOVRT = 0;
    public int HYSTNUMOTH = 0;
    public int HYSTORFUNZ = 0;
    public int HYSTORBAT = 0;
    public int HYSTOROL = 0;
    // 4 byte + 4 byte data di download - 8 byte
    public byte[] FIRSTACTIVATION = new byte[8]; //LOG;TIMES;SPECIFIC;///2CB;i1e00a0;
    public byte CHAR103 = 0; //after ups switched off
    public byte CHAR104 = 0; //after ups switched off
    public byte CHAR105 = 0; //after ups switched off
    public byte CHAR106 = 0; //after ups switched off
    public byte CHAR107 = 0; //after ups switched off
    public byte CHAR108 = 0; //after ups switched off
    public byte CHAR109 = 0; //after ups switched off
    public byte CHAR110 = 0; //after ups switched off
    /**
     * AVGLOAD through CHAR114 start at -1, and resetValue sets each of them back to -1.
     */
    public int AVGLOAD = -1; //avgload 7d
    public int ACTPOWER = -1; // active power * 3  //W
    public int RECTVOLTAGE = -1; //rectifier output voltage
    public int CHAR112 = -1; //value probably of batt, in pdumaster inverter current
    public int CHAR161 = -1; //value probably of batt, in pdumaster inverter voltage
    public int CHAR116 = -1; //value probably of batt, in pdumaster inverter output
    public int CHAR113 = -1; //bypass usage hours
    public int CHAR114 = -1; //inverter usage hours
    public int SENTRFLAGS1 = 0;
    public int SENTRFLAGS2 = 0;
    public int SENTRFLAGS3 = 0;
    public int SENTRFLAGS4 = 0;
    public int SENTRFLAGS5 = 0;
    public int SENTRFLAGS6 = 0;
    public int SENTRFLAGS7 = 0;
    public int SENTRFLAGS8 = 0;
    /**
     * VBATPLUS and VBATMINUS go into the vbatp and vbatm accumulators on every updateValues call
     * with no voltage threshold, so their -1 default is fed in as it stands.
     */
    public int VBATPLUS = -1; //value probably of batt
    public int VBATMINUS = -1; //value probably of batt
    public int VBUSPLUS = 0; //value probably of batt
    public int VBUSMINUS = 0; //value probably of batt
    public int OUTPUTLOADS1 = 0;
    public int OUTPUTLOADS2 = 0;
    public int OUTPUTLOADS3 = 0;
    public byte DSTATUS1 = 0;
    public byte DSTATUS2 = 0;
    public byte DSTATUS3 = 0;
    public byte DSTATUS4 = 0;
    public byte DSTATUS5 = 0;
    public boolean LINEPRESENT = false;
    public boolean BOOSTPFC_ON = false;
    public boolean INVERTERON = false;
    public int OFFSETBILFINE = 0;
    public byte COEFFLUMINOSITA = 0;
    public int SOGLIAMINECO = 0;
    public int SOGLIAMAXECO = 0;
    public int TOLLFREQAGGANCIO = 0;
    public byte TOLLFREQBYPASSOK = 0;
    public int ATTRIACCRITORNORETE = 0;
    public byte SOGLIACARICO = 0;
    public int INTERVTESTBATTERIA = 0;
    public byte RINCONF = 0;
    public byte ROUTCONF = 0;
    public boolean FAULTPRESENT = false; //LOG;ALARM;SPECIFIC;///2IB;i37;9;E
    public char GPSERFAMILY = '?';

    //sentrino specific
    public int THRESHOLDI = 0;
    public int THRESHOLDHOLE = 0;
    public boolean BLACKA = false;
    public boolean BLACKB = false;
    public float INPUTFREQUENCY2 = 0;
    public int PHASEDIFF = 0;
    /**
     * Eight-entry per-outlet arrays; getOverloadI scans OVERLOADI from index 0, and resetValue
     * leaves all of these arrays untouched.
     */
    public boolean[] OUTNOTACTIVE = new boolean[8];
    public boolean[] ONB = new boolean[8];
    public int[] IOUT = new int[8];
    public int HOLEA = 0;
    public int HOLEB = 0;
    public int[] OUTPUTLOADS = new int[8];
    public boolean[] OVERLOADI = new boolean[8];   //evaluate "O" and "OB" flags
    public short SENTRALARM = 0;

    //new register for auto detection
    public int CURRENTTOGRID = 0;
    public int CURRENTTOGRID2 = 0;
    public int CURRENTTOGRID3 = 0;
    public int GRIDIMPEDANCE = 0;
    public int GRIDIMPEDANCE2 = 0;
    public int GRIDIMPEDANCE3 = 0;
    public int GVFAULTVALUE = 0;
    public int GFFAULTVALUE = 0;
    public int TMPFAULTVALUE = 0;
    public int PVFAULTVALUE = 0;
    public int GFCIFAULTVALUE = 0;

    //one wire info;
    public byte[] ONEWIRE = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * ONEWIRE above is six 4-byte sensor slots: byte 0 is the type (0, 1 or 2 in the getters),
     * byte 1 holds humidity or digital input bits, bytes 2 and 3 a signed big-endian value, and
     * all 24 bytes start at 0xFF, which the getters read as no sensor or no value; ONEWIRECOMM has
     * one byte per slot, indexed addr / 4 by getSensorType.
     */
    public byte[] ONEWIRECOMM = {0, 0, 0, 0, 0, 0};//byte 0 of [id] if >15 means comm ok
    /**
     * STATUSCODETT2 has 22 bytes and is not cleared by resetValue.
     */
    public byte[] STATUSCODETT2 = new byte[22];
    
    //STATUSCODETT2 =  BLACKDATA ( 2 bytes ) + S3 ( 1 bytes ) + S2 ( 1 bytes ) + S1 ( 1 bytes ) + Del_message ( 2 bytes ) + BAF BAT ( 3 bytes ) + BAF BYPASS ( 3 bytes ) + BAF MAINS ( 3 bytes ) + BAF TA ( 3 bytes ) + CONFIG ( 2 bytes )

//end classic registers
    public boolean PREFERREDSOURCES2 = false;
    public boolean ONSOURCES1 = false;
    public boolean STS_SYSTEM1FAIL = false;
    public boolean STS_SYSTEM2FAIL = false;
    public boolean STS_SWITCHINPUT1 = false;
    public boolean STS_SWITCHINPUT2 = false;
    public boolean STS_SWITCHBYPASS1 = false;
    public boolean STS_SWITCHBYPASS2 = false;
    public boolean STS_SWITCHOUTPUT = false;
    public boolean STRINGMONITOR = false; //LOG;ALARM;SPECIFIC;///2IB;i4;1;E
    /**
     * STRINGALARM, GENALARM and STRINGCURRENT are not assigned by resetValue, unlike
     * STRINGMONITOR, which it sets back to false.
     */
    public boolean[] STRINGALARM = new boolean[8]; //LOG;ALARM;SPECIFIC;///2IB;i17;4;E
    public short GENALARM = 0; //LOG;ALARM;SPECIFIC;///2IB;i15;5;E
    public int[] STRINGCURRENT = new int[8];
    public int VREF = 0;

    //sensor section
    public int TEMP1 = 0;
    public int TEMP2 = 0;
    /**
     * SONDAMA and SONDAV start at 0.0 and keep their values through resetValue.
     */
    public float SONDAMA = 0.0f;//LOG;ALARM;SPECIFIC;///2IB;i66;10;E
    public float SONDAV = 0.0f;
    public int ANAL1 = 0;
    public int ANAL2 = 0;
    public String POWERBOARD = "???";
    public int DIPSWITCH = 0;
    public int GENIO = 0;

    /**
     * NALARMS and DATEOK are not assigned by resetValue.
     */
    public int NALARMS = 0; //not updated with last status?
    public boolean DATEOK = false; //not updated with last status?
    public int[] NUMSTRINGS = new int[8];
    public int TGUASTO = 0;
    public int TOLLERANZA = 0;
    public int SINIZ = 0;
    public int ABILUSCITE = 0;
    public short GALARMSLOG = 0; //VUEvent.getGenAlarmLogrBit
    public short SALARMSLOG = 0; //VUEvent.getStringAlarmLogrBit
    public int SYSTEMHUMIDITY = 0; //value in % * 10
    public int DISCHARGECHARGE = 0;
    public int IBATPLUS = 0;
    public int IBATMINUS = 0;
    /**
     * PANELDATA is 32 bytes and keeps its contents through resetValue.
     */
    public byte[] PANELDATA = new byte[32];
    /**
     * The three status registers start at -1, and resetValue restores -1.
     */
    public int STATUSREGISTER1C = -1;
    public int STATUSREGISTER2C = -1;
    public int STATUSREGISTER3C = -1;

    /**
     * Maps BLACKA alone to an int, 0 when it is set and 1 when it is clear; BLACKB plays no part.
     */
    public int getBlackoutI() {
        if (BLACKA) {
            return 0;
        }
        return 1;
    }

    //must be czalc from OVERLOADI
    public int getOverloadI() {
        // Returns the index of the first set OVERLOADI entry, e.g. false, false, true gives 2;
        // with no entry set it also returns 0, the same as when only entry 0 is set.
        for (int i = 0; i < 8; i++) {
            if (OVERLOADI[i]) {
                return i;
            }
        }
        return 0;
    }

    public int getLoad() {
       // Only configuration '1' reports phase 1 alone; every other value, '?' included, sums the
       // three loads, e.g. 30, 25 and 20 give 75.
       if(IOCONFIGURATION=='1'){ //mono in - mono out
           return OUTPUTLOAD;
       }
       //tri in - mono out
        return OUTPUTLOAD + OUTPUTLOAD2 + OUTPUTLOAD3;
    }

    /**
     * Returns the classic registers and many later ones to their declared defaults; fields it does
     * not assign, such as ONEWIRE, ONEWIRECOMM, STATUSCODETT2, the eight-entry arrays, GENALARM,
     * POWERW1 to POWERVA3, the f-suffixed voltages, the J-suffixed strings, the status-alarm sets
     * and the hourly operation counters, keep their values.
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
        ERRORCONTRL = '?'; //error detection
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
        DUAL_INPUT = false;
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
        OUTPUTCURRENTP3 = -1; //threepahses only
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
        // These byte-array registers get new arrays here, so a caller still holding an old array
        // keeps its old contents.
        FACTORY_SN = "       ???      ".getBytes();
        TESTNUMBER = "       ???      ".getBytes();
        UPSFAILURE = false; //LOG;ALARM;SPECIFIC;///2IB;i20;6;E
        UPSLOCK = false; //writable
        UPSMODEL = "???             ".getBytes(); //should be filled later....
        PARTNUMBER = "???             ".getBytes();
        UPSSWVERSION = "     ???    ".getBytes(); //4
        UPSTYPE = '?';
        UPSSWINT = 0; //valore numerico del software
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
        // STATUSCODE is cleared in place rather than replaced, keeping its 12-byte length and the
        // same array object.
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
        CHAR103 = 0; //after ups switched off
        CHAR104 = 0; //after ups switched off
        CHAR105 = 0; //after ups switched off
        CHAR106 = 0; //after ups switched off
        CHAR107 = 0; //after ups switched off
        CHAR108 = 0; //after ups switched off
        CHAR109 = 0; //after ups switched off
        CHAR110 = 0; //after ups switched off
        AVGLOAD = -1; //avgload 7d
        ACTPOWER = -1; // active power * 3
        RECTVOLTAGE = -1; //rectifier output voltage
        CHAR112 = -1; //value probably of batt
        CHAR161 = -1; //value probably of batt
        CHAR116 = -1; //value probably of batt
        CHAR113 = -1; //bypass usage hours
        CHAR114 = -1; //inverter usage hours
        SENTRFLAGS1 = 0;
        SENTRFLAGS2 = 0;
        SENTRFLAGS3 = 0;
        SENTRFLAGS4 = 0;
        SENTRFLAGS5 = 0;
        SENTRFLAGS6 = 0;
        SENTRFLAGS7 = 0;
        SENTRFLAGS8 = 0;
        VBATPLUS = -1; //value probably of batt
        VBATMINUS = -1; //value probably of batt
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
     * Last good reading per temperature slot, indexed 0 to 2; 65535 comes back for a slot that has
     * never given a reading other than -1.
     */
    int[] oldvalueTemp = {65535, 65535, 65535};
    /**
     * Last good humidity per sensor rank, starting at 0, returned when the sensor byte reads 0xFF.
     */
    int[] oldvalueHum = new int[3];

    /**
     * Reads slot temperaturenumber of ONEWIRE without checking its type byte, and falls back to
     * the cached value when the reading is -1.
     */
    public int getTemperature(int temperaturenumber) {
        int i = temperaturenumber * 4;
        // Slot temperaturenumber starts at byte temperaturenumber*4. Bytes 2 and 3 form a
        // signed big-endian value, e.g. 0x01 and 0x2C give 300. temperaturenumber must be 0 to
        // 2, the size of oldvalueTemp.
        int val = (ONEWIRE[i + 2] * 256) + (ONEWIRE[i + 3] & (0xFF));
        // Bytes 0xFF and 0xFF give -256 + 255 = -1, which is how ONEWIRE starts, so the cached
        // value, 65535 until a real reading arrives, is returned instead.
        if (val == -1) {
            return oldvalueTemp[temperaturenumber];
        }
        oldvalueTemp[temperaturenumber] = val;
        return val;
    }

    /**
     * Unlike getTemperature, humnumber counts only slots whose type byte is 1, so getHumidity(0)
     * finds the first humidity sensor wherever it sits among the six slots.
     */
    public int getHumidity(int humnumber) {
        int id=humnumber;
        for (int i = 0; i < 24; i += 4) {
            if (ONEWIRE[i] == 1) { //sensore umidita trovato
                // Counting humnumber down to -1 picks the humnumber-th match; e.g. with humidity
                // slots at bytes 4 and 16, getHumidity(1) passes byte 4 at 0, reaches -1 at byte
                // 16 and returns byte 17.
                if (--humnumber == -1) {
                    // Byte 1 is read signed, so 0xFF gives -1 and the cached value for id is
                    // returned; id has to stay within 0 to 2 to index that cache.
                    int val= ONEWIRE[i + 1];
                    if(val==-1) return oldvalueHum[id];
                    oldvalueHum[id] =val;
                    return val;
                }
            }
        }
        // -1 means fewer than humnumber + 1 humidity slots exist, and this path leaves the cache
        // unchanged.
        return -1;
    }

    static {
        // Runs once at class load; if opening fails the error is logged, out stays null and
        // updateValues retries the open before its first write.
        try {
            out = new RandomAccessFile("/var/log/dbrecord", "rw");
        } catch (Exception ex) {
            Logger.getLogger("VirtualUPS").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Static, and set by updateValues to the current time whenever bwork.numinterr is zero at the
     * start of that call.
     */
    static long timeStamp = -1;
    /**
     * Static accumulators fed in updateValues and reset after each hourly record; RecordFlag ones
     * are read back through percent and numinterr, RecordValue ones through min, max, somma and
     * numinterr.
     */
    static RecordFlag bwork = new RecordFlag();
    static RecordFlag ldonbyp = new RecordFlag();
    static RecordFlag batcharging = new RecordFlag();
    static RecordFlag oninverter = new RecordFlag();
    static RecordValue vin1 = new RecordValue();
    static RecordValue vin2 = new RecordValue();
    static RecordValue vin3 = new RecordValue();
    static RecordValue fin = new RecordValue();
    static RecordValue ain1 = new RecordValue();
    static RecordValue ain2 = new RecordValue();
    static RecordValue ain3 = new RecordValue();
    static RecordValue vbyp1 = new RecordValue();
    static RecordValue vbyp2 = new RecordValue();
    static RecordValue vbyp3 = new RecordValue();
    static RecordValue fbyp = new RecordValue();
    static RecordValue vout1 = new RecordValue();
    static RecordValue vout2 = new RecordValue();
    static RecordValue vout3 = new RecordValue();
    static RecordValue fout = new RecordValue();
    static RecordValue aout1 = new RecordValue();
    static RecordValue aout2 = new RecordValue();
    static RecordValue aout3 = new RecordValue();
    static RecordValue apkout1 = new RecordValue();
    static RecordValue apkout2 = new RecordValue();
    static RecordValue apkout3 = new RecordValue();
    static RecordValue w1 = new RecordValue();
    static RecordValue w2 = new RecordValue();
    static RecordValue w3 = new RecordValue();
    static RecordValue load1 = new RecordValue();
    static RecordValue load2 = new RecordValue();
    static RecordValue load3 = new RecordValue();
    static RecordValue vbatp = new RecordValue();
    static RecordValue vbatm = new RecordValue();
    static RecordValue abatp = new RecordValue();
    static RecordValue abatm = new RecordValue();
    static RecordValue tsys = new RecordValue();
    static RecordValue tmax = new RecordValue();
    static RecordValue text = new RecordValue();
    static RecordValue tsens1 = new RecordValue();
    static RecordValue tsens2 = new RecordValue();
    static RecordValue hsens1 = new RecordValue();
    static RecordValue charge = new RecordValue();
    /**
     * One Date reused by updateValues for both the minute check and the record timestamp.
     */
    static Date d = new Date();
    /**
     * Minute seen on the previous updateValues call; it starts at 0, so a first call during minute
     * 0 returns early without writing a record.
     */
    static int prevMin;
    static int curMin = 0;
    /**
     * Phase voltages must exceed LN_VOLTTH, 80, before they and the currents, powers and loads
     * gated by them are sampled, so a missing phase reading 0 adds no sample.
     */
    int LN_VOLTTH = 80;
    int LL_VOLTTH = 139;
    /**
     * Frequencies must exceed FREQTH, 20, and are cast to int when sampled, so a float such as
     * 499.7 is stored as 499.
     */
    int FREQTH = 20;
    /**
     * Sent as nbw and nby in the hourly payload and zeroed right after; no method here increments
     * them.
     */
    public int numBatteryOperationsInTheHour = 0;
    public int numBypassOperationsInTheHour = 0;
    /**
     * When true, the isValid checks below report false for the readings they cover; it defaults to
     * false and nothing here sets it.
     */
    public boolean isSWM038;

    /**
     * Samples the current registers into the static accumulators on every call, and on the first
     * call of each minute 0 writes the hourly record, publishes it and resets the accumulators.
     */
    public void updateValues() {
        // Returns before sampling when NetMan.isMPW() is true or data logging is disabled, so the
        // accumulators do not advance on such calls.
        if(NetMan.isMPW())return;
        if (Configuration.isEnabledDataLog() == false) {
            return;
        }
        // timeStamp is refreshed only when bwork.numinterr is zero, checked before bwork.update
        // runs on this call.
        if (bwork.numinterr == 0) {
            timeStamp = System.currentTimeMillis();
        }
        bwork.update(BATTERYWORK);
        ldonbyp.update(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS));
        batcharging.update(BATTERYCHARGING);
        // oninverter is always updated with true, whatever the registers hold.
        oninverter.update(true);
        // Each phase's input voltage gates its current as well, so ain1 samples INPUTCURRENT only
        // while INPUTVOLTAGE exceeds 80.
        if (INPUTVOLTAGE > LN_VOLTTH) {
            vin1.updateValue(INPUTVOLTAGE);
            ain1.updateValue(INPUTCURRENT);
        }
        if (INPUTVOLTAGE2 > LN_VOLTTH) {
            vin2.updateValue(INPUTVOLTAGE2);
            ain2.updateValue(INPUTCURRENT2);
        }
        if (INPUTVOLTAGE3 > LN_VOLTTH) {
            vin3.updateValue(INPUTVOLTAGE3);
            ain3.updateValue(INPUTCURRENT3);
        }
        if (INPUTFREQUENCY > FREQTH) {
            fin.updateValue((int) INPUTFREQUENCY);
        }
        if (BYPASSVOLTAGE > LN_VOLTTH) {
            vbyp1.updateValue(BYPASSVOLTAGE);
        }
        if (BYPASSVOLTAGE2 > LN_VOLTTH) {
            vbyp2.updateValue(BYPASSVOLTAGE2);
        }
        if (BYPASSVOLTAGE3 > LN_VOLTTH) {
            vbyp3.updateValue(BYPASSVOLTAGE3);
        }
        if (BYPASSFREQUENCY > FREQTH) {
            fbyp.updateValue((int) BYPASSFREQUENCY);
        }
        // Output frequency is sampled only together with phase 1's output voltage; phases 2 and 3
        // gate their own current, peak, power and load.
        if (OUTPUTVOLTAGE > LN_VOLTTH) {
            vout1.updateValue(OUTPUTVOLTAGE);
            fout.updateValue((int) OUTPUTFREQUENCY);
            aout1.updateValue(OUTPUTCURRENT);
            apkout1.updateValue(OUTPUTCURRENTP1);
            w1.updateValue(OUTPUTPOWER);
            load1.updateValue(OUTPUTLOAD);
        }
        if (OUTPUTVOLTAGE2 > LN_VOLTTH) {
            vout2.updateValue(OUTPUTVOLTAGE2);
            aout2.updateValue(OUTPUTCURRENT2);
            apkout2.updateValue(OUTPUTCURRENTP2);
            w2.updateValue(OUTPUTPOWER2);
            load2.updateValue(OUTPUTLOAD2);
        }
        if (OUTPUTVOLTAGE3 > LN_VOLTTH) {
            vout3.updateValue(OUTPUTVOLTAGE3);
            aout3.updateValue(OUTPUTCURRENT3);
            apkout3.updateValue(OUTPUTCURRENTP3);
            w3.updateValue(OUTPUTPOWER3);
            load3.updateValue(OUTPUTLOAD3);
        }
        // Battery voltages have no gate, while battery currents are sampled only when positive, so
        // a zero current adds no sample.
        vbatp.updateValue(VBATPLUS);
        vbatm.updateValue(VBATMINUS);
        if (IBATPLUS > 0) {
            abatp.updateValue(IBATPLUS);
        }
        if (IBATMINUS > 0) {
            abatm.updateValue(IBATMINUS);
        }
        tsys.updateValue(SYSTEMTEMP);
        tmax.updateValue(INVERTERTEMP);
        text.updateValue(TEMP4);
        charge.updateValue(BATTERYESTCHARG);
        // Sensor readings go through getTemperature and getHumidity, so a missing reading repeats
        // the cached value, though getHumidity gives -1 when no humidity slot exists.
        tsens1.updateValue(getTemperature(0));
        tsens2.updateValue(getTemperature(1));
        hsens1.updateValue(getHumidity(0));
        //write the record once per hour, at minute 0
        d.setTime(System.currentTimeMillis());
        // getMinutes gives the local minute of d; only the first call in a new minute gets past
        // the first check, and only minute 0 goes on, e.g. a call at minute 59 then one at minute
        // 0 writes once, and later calls in minute 0 stop at the first check.
        curMin = d.getMinutes();
        if (curMin == prevMin) {
            return;
        }
        prevMin = curMin;
        if (curMin != 0) {
            return;
        }
        try {
            HashMap<String, Object> payload = new HashMap<>();
            // Reopens the file when the static initializer failed to open it.
            if (out == null) {
                out = new RandomAccessFile("/var/log/dbrecord", "rw");
            }
            // Each record overwrites the file from offset 0; setLength after the timestamp trims
            // any tail left by a longer earlier record.
            out.seek(0);
            // All three branches make the same log calls on the same accumulators in the same
            // order, so the file always has the same fields; they differ only in which results get
            // payload keys, a null key meaning the value goes to the file only.
            if(isTriTri())
            {
            log(vin1, payload,"vi1l","vi1","vi1h");
            log(vin2, payload,"vi2l","vi2","vi2h");
            log(vin3, payload,"vi3l","vi3","vi3h");
            logDec(fin, payload,null,"fri",null);
            logDec(ain1, payload,null,null,null);
            logDec(ain2, payload,null,null,null);
            logDec(ain3, payload,null,null,null);
            log(vbyp1, payload,null,"bv1",null);
            log(vbyp2, payload,null,"bv2",null);
            log(vbyp3, payload,null,"bv3",null);
            logDec(fbyp, payload,null,"byf",null);
            log(vout1, payload,null,"vo1",null);
            log(vout2, payload,null,"vo2",null);
            log(vout3, payload,null,"vo3",null);
            logDec(fout, payload,null,"fro",null);
            logDec(aout1, payload,null,"io1","io1h");
            logDec(aout2, payload,null,"io2","io2h");
            logDec(aout3, payload,null,"io3","io3h");
            logDec(apkout1, payload,null,null,"ipko1h");
            logDec(apkout2, payload,null,null,"ipko2h");
            logDec(apkout3, payload,null,null,"ipko3h");
            log(w1, payload,"wo1l","wo1","wo1h");
            log(w2, payload,"wo2l","wo2","wo2h");
            log(w3, payload,"wo3l","wo3","wo3h");
            log(load1, payload,"ld1l","ld1","ld1h");
            log(load2, payload,"ld2l","ld2","ld2h");
            log(load3, payload,"ld3l","ld3","ld3h");
            logDec(vbatp, payload,"vbp",null,null);
            logDec(vbatm, payload,"vbn",null,null);
            logDec(abatp, payload,null,null,"ibp");
            logDec(abatm, payload,null,null,"ibn");
            log(tsys, payload,null,"tsy","tsyh");
            log(tmax, payload,null,null,null);
            log(text, payload,null,"tex",null);
            log(tsens1, payload,null,null,null);
            log(tsens2, payload,null,null,null);
            log(hsens1, payload,null,null,null);
            log(bwork, payload,"pbw");
            log(ldonbyp, payload,"pby");            
            } else  if (isMonoInput()) {
            log(vin1, payload,"vi1l","vi1","vi1h");
            log(vin2, payload, null, null, null);
            log(vin3, payload, null, null, null);
            logDec(fin, payload, null, "fri", null);
            logDec(ain1, payload, null, null, null);
            logDec(ain2, payload, null, null, null);
            logDec(ain3, payload, null, null, null);
            log(vbyp1, payload, null, "bv1", null);
            log(vbyp2, payload, null, null, null);
            log(vbyp3, payload, null, null, null);
            logDec(fbyp, payload, null, "byf", null);
            log(vout1, payload, null, "vo1", null);
            log(vout2, payload, null, null, null);
            log(vout3, payload, null, null, null);
            logDec(fout, payload, null, "fro", null);
            logDec(aout1, payload, null, "io1", "io1h");
            logDec(aout2, payload, null, null, null);
            logDec(aout3, payload, null, null, null);
            logDec(apkout1, payload, null, null, "ipko1h");
            logDec(apkout2, payload, null, null, null);
            logDec(apkout3, payload, null, null, null);
            log(w1, payload, "wo1l", "wo1", "wo1h");
            log(w2, payload, null, null, null);
            log(w3, payload, null, null, null);
            log(load1, payload, "ld1l", "ld1", "ld1h");
            log(load2, payload, null, null, null);
            log(load3, payload, null, null, null);
            logDec(vbatp, payload, "vbp", null, null);
            logDec(vbatm, payload, "vbn", null, null);
            logDec(abatp, payload, null, null, "ibp");
            logDec(abatm, payload, null, null, "ibn");
            log(tsys, payload, null, "tsy", "tsyh");
            log(tmax, payload, null, null, null);
            log(text, payload, null, "tex", null);
            log(tsens1, payload, null, null, null);
            log(tsens2, payload, null, null, null);
            log(hsens1, payload, null, null, null);
            log(bwork, payload, "pbw");
            log(ldonbyp, payload, "pby");
        } else {
            log(vin1, payload, "vi1l", "vi1", "vi1h");
            log(vin2, payload, "vi2l", "vi2", "vi2h");
            log(vin3, payload, "vi3l", "vi3", "vi3h");
            logDec(fin, payload, null, "fri", null);
            logDec(ain1, payload, null, null, null);
            logDec(ain2, payload, null, null, null);
            logDec(ain3, payload, null, null, null);
            log(vbyp1, payload, null, "bv1", null);
            log(vbyp2, payload, null, null, null);
            log(vbyp3, payload, null, null, null);
            logDec(fbyp, payload, null, "byf", null);
            log(vout1, payload, null, "vo1", null);
            log(vout2, payload, null, null, null);
            log(vout3, payload, null, null, null);
            logDec(fout, payload, null, "fro", null);
            logDec(aout1, payload, null, "io1", "io1h");
            logDec(aout2, payload, null, null, null);
            logDec(aout3, payload, null, null, null);
            logDec(apkout1, payload, null, null, "ipko1h");
            logDec(apkout2, payload, null, null, null);
            logDec(apkout3, payload, null, null, null);
            log(w1, payload, "wo1l", "wo1", "wo1h");
            log(w2, payload, null, null, null);
            log(w3, payload, null, null, null);
            log(load1, payload, "ld1l", "ld1", "ld1h");
            log(load2, payload, null, null, null);
            log(load3, payload, null, null, null);
            logDec(vbatp, payload, "vbp", null, null);
            logDec(vbatm, payload, "vbn", null, null);
            logDec(abatp, payload, null, null, "ibp");
            logDec(abatm, payload, null, null, "ibn");
            log(tsys, payload, null, "tsy", "tsyh");
            log(tmax, payload, null, null, null);
            log(text, payload, null, "tex", null);
            log(tsens1, payload, null, null, null);
            log(tsens2, payload, null, null, null);
            log(hsens1, payload, null, null, null);
            log(bwork, payload, "pbw");
            log(ldonbyp, payload, "pby");
        }
            // charge reaches the payload as chgl and chg only; logOnlyAstarte writes nothing to
            // the file.
            logOnlyAstarte(charge, payload, "chgl", "chg", null);

            // Percentages are percent * 100 / numinterr, e.g. 30 over 60 intervals gives 50; 100L
            // makes the multiplication long before the cast back to int.
            payload.put("pio", (int) ((oninverter.percent) * 100L / oninverter.numinterr));
            payload.put("pbc", (int) ((batcharging.percent) * 100L / batcharging.numinterr));
            payload.put("nbw", numBatteryOperationsInTheHour);
            payload.put("nby", numBypassOperationsInTheHour);
            // ts is whole seconds since the epoch taken from d, the instant used for the minute
            // check; it is written as ten ASCII characters, the digits from the 10^9 place down to
            // the tens place of ts followed by a fixed '0'.
            int ts = (int) (d.getTime() / 1000);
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
            
            // The publish call follows IOCONFIGURATION like the branches above: '4' uses
            // publishDatalogTT, values below '3' publishDatalogMM, anything else publishDatalogTM.
            if(isTriTri())
            {
                AstarteCommClient.publishDatalogTT(payload);
            } else  if (isMonoInput()) {
                AstarteCommClient.publishDatalogMM(payload);
            } else{
                AstarteCommClient.publishDatalogTM(payload);
            }
            
            // The script runs only after the file is complete and the payload is published; an
            // IOException from the file or exec is logged, and the resets below still run.
            Runtime.getRuntime().exec("/run/netman/sql/log.sh");
        } catch (IOException ex) {
            Logger.getLogger(VirtualUps.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Reached only on the minute-0 pass, so each accumulator spans the calls of about one
        // hour; every one, including charge and the four flags, restarts here.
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
        charge.reset();
        bwork.reset();
        ldonbyp.reset();
        batcharging.reset();
        oninverter.reset();
        numBatteryOperationsInTheHour = 0;
        numBypassOperationsInTheHour = 0;
    }

    /**
     * Writes the flag percentage as three digits, a point and two digits, e.g. media 50 gives
     * 000.50 and a space, and stores the plain int 50 under key s.
     */
    private void log(RecordFlag value, HashMap<String, Object> payload, String s) throws IOException {
        // Needs numinterr to be non-zero, since the division has no guard.
        int media = (int) ((value.percent) * 100L / value.numinterr);
        out.write('0' + (media / 10000));
        out.write('0' + ((media / 1000) % 10));
        out.write('0' + ((media / 100) % 10));
        out.write('.');
        out.write('0' + ((media / 10) % 10));
        out.write('0' + (media % 10));
        out.write(' ');
        
        payload.put(s,media);
        
    }

    /**
     * Writes min, average and max as six zero-padded digits each, separated by spaces, e.g. min
     * 218, somma 13500 over 60 samples and max 240 give 000218 000225 000240 and a trailing space;
     * null keys put nothing in the payload.
     */
    private void log(RecordValue value, HashMap<String, Object> payload,String min,String med,String max) throws IOException {

        // A minimum of 65535 or -1 counts as no samples: -1 -1 -1 is written and -1 goes under
        // every non-null key, so the record keeps three space-separated fields for this series.
        if (value.min == 65535 || value.min == -1) {
            out.write('-');
            out.write('1');
            out.write(' ');
            out.write('-');
            out.write('1');
            out.write(' ');
            out.write('-');
            out.write('1');
            if(min!=null)payload.put(min,-1);
            if(med!=null)payload.put(med,-1);
            if(max!=null)payload.put(max,-1);
        } else {
            out.write('0' + ((value.min / 100000) % 10));
            out.write('0' + ((value.min / 10000) % 10));
            out.write('0' + ((value.min / 1000) % 10));
            out.write('0' + ((value.min / 100) % 10));
            out.write('0' + ((value.min / 10) % 10));
            out.write('0' + (value.min % 10));
            out.write(' ');
            // The average is somma / numinterr truncated, e.g. 13500 / 60 = 225; only values up to
            // 999999 fit the six digit places.
            int media = (int) (value.somma / value.numinterr);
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
            if(min!=null)payload.put(min,value.min);
            if(med!=null)payload.put(med,media);
            if(max!=null)payload.put(max,value.max);            
        }
        out.write(' ');
    }
    
   /**
    * Uses the same no-data test and average as log for RecordValue, but only fills the payload.
    */
   private void logOnlyAstarte(RecordValue value, HashMap<String, Object> payload,String min,String med,String max) throws IOException {

        if (value.min == 65535 || value.min == -1) {
            if(min!=null)payload.put(min,-1);
            if(med!=null)payload.put(med,-1);
            if(max!=null)payload.put(max,-1);
        } else {
            int media = (int) (value.somma / value.numinterr);
            if(min!=null)payload.put(min,value.min);
            if(med!=null)payload.put(med,media);
            if(max!=null)payload.put(max,value.max);            
        }
    }    
    

    /**
     * Values are in tenths: each six-digit field is split as five digits, a point and one, e.g.
     * min 499 prints 00049.9, while the payload keeps the raw 499.
     */
    private void logDec(RecordValue value, HashMap<String, Object> payload,String min,String med,String max) throws IOException {

        // Only -1 counts as no data here, while log for RecordValue also treats 65535 that way.
        if (value.min == -1) {
            out.write('-');
            out.write('1');
            out.write(' ');
            out.write('-');
            out.write('1');
            out.write(' ');
            out.write('-');
            out.write('1');
            if(min!=null)payload.put(min,-1);
            if(med!=null)payload.put(med,-1);
            if(max!=null)payload.put(max,-1);            
        } else {
            out.write('0' + ((value.min / 100000) % 10));
            out.write('0' + ((value.min / 10000) % 10));
            out.write('0' + ((value.min / 1000) % 10));
            out.write('0' + ((value.min / 100) % 10));
            out.write('0' + ((value.min / 10) % 10));
            out.write('.');
            out.write('0' + (value.min % 10));
            out.write(' ');
            int media = 0;
            // The guard leaves the average at 0 when numinterr is zero.
            if (value.numinterr > 0) {
                media = (int) (value.somma / value.numinterr);
            }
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
            if(min!=null)payload.put(min,value.min);
            if(med!=null)payload.put(med,media);
            if(max!=null)payload.put(max,value.max);
            
        }
        out.write(' ');
    }

    /**
     * False when isSWM038 is set or INPUTCURRENT still holds -1.
     */
    public boolean isValidInputCurrent1() {
        if (isSWM038) {
            return false;
        }
        if (this.INPUTCURRENT == -1) {
            return false;
        }
        return true;
    }

    /**
     * The isValid checks that test only isSWM038 report true for every device where it is false.
     */
    public boolean isValidBypassVoltage1() {
        if (isSWM038) {
            return false;
        }
        return true;
    }

    /**
     * Phase 2 and 3 bypass voltages and output currents count as valid only for configuration '4'.
     */
    public boolean isValidBypassVoltage2() {
        return isTriTri();
    }

    public boolean isValidBypassVoltage3() {
        return isTriTri();
    }

    public boolean isValidBypassFrequency() {
        if (isSWM038) {
            return false;
        }
        return true;
    }

    public boolean isValidOutputCurrent2() {
        return isTriTri();
    }

    public boolean isValidOutputCurrent3() {
        return isTriTri();
    }

    /**
     * '1' and '2' qualify, as would '0'; the default '?' has code 63, above '3', so it is not mono
     * input.
     */
    public boolean isMonoInput() {
        return IOCONFIGURATION < '3';
    }

    /**
     * Only '4' counts here, so a value such as '3' makes both isMonoInput and isTriTri false.
     */
    public boolean isTriTri() {
        return IOCONFIGURATION == '4';
    }

    /**
     * Both input checks read DUAL_INPUT, so exactly one of isSingleInput and isDualInput is true.
     */
    public boolean isSingleInput() {
        return !DUAL_INPUT;
    }

    public boolean isDualInput() {
        return DUAL_INPUT;
    }

    public boolean isValidBypassCurrent() {
        if (isSWM038) {
            return false;
        }
        return true;
    }

    public boolean isValidOutpucCurrentP1() {
        if (isSWM038) {
            return false;
        }
        return true;
    }

    public boolean isValidBatteryAuthonomy() {
        if (isSWM038) {
            return false;
        }
        return true;
    }

    public boolean isValidBatteryCapacity() {
        if (isSWM038) {
            return false;
        }
        return true;
    }

    public boolean isValidBatteryTemperature() {
        if (isSWM038) {
            return false;
        }
        return true;
    }

    public boolean isValidSystemTemperature() {
        if (isSWM038) {
            return false;
        }
        return true;
    }

    /**
     * Returns PARTNUMBER only when at least its first nine bytes are non-zero, so idx ends above 8.
     * When any of bytes 0 to 8 is zero, including an all-zero part number, the override_part_number
     * value from ConfigDB is returned instead.
     */
    public byte[] getPartNumber() {
        int idx;
        // idx stops at the first zero byte, or at the array length when there is none; e.g. 16
        // non-zero bytes leave idx at 16.
        for (idx = 0; idx < PARTNUMBER.length; idx++) {
            if (PARTNUMBER[idx] == 0) {
                break;
            }
        }
        if (idx > 8) {
            return PARTNUMBER;
        }
        return ConfigDB.getNotNull("override_part_number");

    }

    /**
     * addr is a byte index into ONEWIRE, normally a slot start 0, 4 up to 20; bit 128 is set when
     * the matching ONEWIRECOMM byte exceeds 15, and types 0, 1 and 2 map to 1, 2 and 3, e.g. type
     * 1 with comm byte 20 gives 130.
     */
    public int getSensorType(int addr) {
        int commstatus = (ONEWIRECOMM[addr / 4] > 15) ? 128 : 0;
        switch (ONEWIRE[addr]) {
            case 0:
                return commstatus | 1;
            case 1:
                return commstatus | 2;
            case 2:
                return commstatus | 3;
            // Any other type, 0xFF (read as -1) in an empty slot included, returns -1 without the
            // comm bit.
            default:
                return -1;
        }
    }

    /**
     * addr counts readings, not slots: a type 0 slot gives one reading, a type 1 slot two (value,
     * then humidity byte), a type 2 slot three (value, input bit 2, input bit 1), other types
     * none; e.g. with type 1 in slot 0 and type 0 in slot 1, addr 2 is slot 1's value.
     */
    public int getSensorValue(int addr) {
        int p = 0;

        for (int i = 0; i < 6; i++) {
            switch (ONEWIRE[i * 4]) {
                case 0://TEMP
                    if (p == addr) {
                        // As in getTemperature, the high byte is signed here, so 0xFF and 0x38
                        // give -256 + 56 = -200.
                        return (ONEWIRE[i * 4 + 2] * 256) + (ONEWIRE[i * 4 + 3] & 0xFF);
                    }
                    p++;
                    break;
                case 1: //humidity and temperatura
                    if (p == addr) {
                        return (ONEWIRE[i * 4 + 2] * 256) + (ONEWIRE[i * 4 + 3] & 0xFF);
                    }
                    p++;
                    if (p == addr) {
                        // The humidity byte is returned signed, so 0xFF gives -1.
                        return ONEWIRE[i * 4 + 1];
                    }
                    p++;
                    break;
                case 2: //digital signal
                    if (p == addr) {
                        return (ONEWIRE[i * 4 + 2] * 256) + (ONEWIRE[i * 4 + 3] & 0xFF);
                    }
                    p++;
                    if (p == addr) {
                        // 0xFF in byte 1 means no input state, reported as -1.
                        if (ONEWIRE[i * 4 + 1] == -1) {
                            return -1;
                        }
                        boolean ret;
                        if ((ONEWIRE[i * 4 + 1] & 2) != 0) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                        // Only this first input follows Configuration.normallyClose, which inverts
                        // bit 2; the second input, bit 1, is reported as it stands.
                        if (Configuration.normallyClose) {
                            if (ret) {
                                return 0;
                            } else {
                                return 1;
                            }
                        } else {
                            if (ret) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }
                    p++;
                    if (p == addr) {
                        if (ONEWIRE[i * 4 + 1] == -1) {
                            return -1;
                        }
                        boolean ret;
                        if ((ONEWIRE[i * 4 + 1] & 1) != 0) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                        if (ret) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                    p++;
                    break;
            }
        }
        // An addr past the readings present yields -1, the same value a reading of 0xFF and 0xFF
        // would produce.
        return -1;
    }
}
