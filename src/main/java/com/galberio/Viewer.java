/*
 * Renders a fixed-layout text status screen for a VirtualUps into /var/log/view.log and keeps
 * refreshing it in place. The constructor opens and empties the file. run, written as a Runnable
 * body, picks one of five layouts by asking NetMan for the device kind in a fixed order and writes
 * that layout's template from byte 0. Every 500 ms it then seeks to hard-coded byte offsets inside
 * the template and overwrites only the value fields with ASCII digits or words taken from vu. The
 * offsets depend on the exact byte length of every template string, and the print helpers write at
 * whatever position the last seek left, so each helper call needs a seek before it.
 */
package com.galberio;

import com.galberio.data.VirtualUps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Owns one open file for its whole life: run closes out in its finally block, so a Viewer serves a
 * single run and cannot be started again.
 */
public class Viewer implements Runnable {

    /**
     * Source of every displayed value; run only reads its fields, and it reads them again on each
     * 500 ms pass, so a changed field shows on the next refresh.
     */
    VirtualUps vu;
    /**
     * The file position is the only cursor; every field write is preceded by a seek to the field's
     * first byte.
     */
    RandomAccessFile out;

    /**
     * Opening happens here rather than in run, so the file is created and emptied even if run is
     * never called.
     */
    Viewer(VirtualUps vu) {
        try {
            this.vu = vu;
            // Mode "rw" creates the file if it is missing, and it is then truncated, so no bytes
            // from earlier, longer content survive beyond the newly written template. If opening
            // fails, out stays null and run stops at its first seek, only logging the error.
            out = new RandomAccessFile(new File("/var/log/view.log"), "rw");
            out.setLength(0);
        } catch (IOException ex) {
            Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Ends only through an interrupt in the default layout's loop or through an exception that
     * escapes one of the device loops; none of the loops finishes on its own.
     */
    public void run() {
        try {
            // Only the first matching device kind is shown: each branch ends in an endless loop
            // that is left only by an exception. That exception goes to the outer catch and
            // finally, so later branches and the default layout are never reached after a match.
            if(NetMan.isPDU()){
                // The template is written once and the loop only overwrites its blank value
                // fields, so changing the length of any string shifts every field after it. The
                // text is plain ASCII, so with an ASCII-compatible default charset each character
                // is one byte.
                out.seek(0);
                out.write("\r\n    /------------------------/".getBytes());
                out.write("\r\n   /          Status        /".getBytes());
                out.write("\r\n  /------------------------/\r\n\r\n".getBytes());
                out.write("\r\n  Input    V   . A    . Hz                        ".getBytes());
                
                out.write("\r\n\r\n          Status     A                          ".getBytes());
                out.write("\r\n  Output 1                            ".getBytes());
                out.write("\r\n  Output 2                            ".getBytes());
                out.write("\r\n  Output 3                            ".getBytes());
                out.write("\r\n  Output 4                            ".getBytes());
                out.write("\r\n  Output 5                            ".getBytes());
                out.write("\r\n  Output 6                            ".getBytes());
                out.write("\r\n  Output 7                            ".getBytes());
                out.write("\r\n  Output 8                            ".getBytes());
                
                out.write("\r\n\r\n  Status code                                                         ".getBytes());
                out.write("\r\n  Temperature      degrees Celsius".getBytes());
                
                out.write("\r\n\r\nPress [ESC] for quit".getBytes());
                while(true){
                    // Worked offset: the three heading lines take 32 + 31 + 34 = 97 bytes, so the
                    // Input line starts at 97 and 107 lands on the three blanks just before its V.
                    out.seek(107);
                    printBasic(vu.INPUTVOLTAGE); // Input voltage
                    
                    out.seek(112);
                    printTenths(vu.INPUTCURRENT); // Input current
                    
                    out.seek(119);
                    printTenths(vu.INPUTFREQUENCY); // Input frequency
                    
                    // Each Output row is 40 bytes, so row i has its status byte at 215 + 40·i and
                    // its current seven bytes further on; IOUT entries 0 to 7 feed rows 1 to 8.
                    for(int i=0;i<8;i++){
                        out.seek(215+i*40);
                        out.write(vu.STATUSCODE[4+i]); //Status code from 4 to 11 outputs
                        
                        out.seek(222+i*40);
                        printTenths(vu.IOUT[i]);
                    }
                    
                    // Seven six-byte flag fields follow one another from 540: bits 8, 4, 2 and 1
                    // of STATUSCODE[0], then bits 8, 4 and 2 of STATUSCODE[1]. A clear bit writes
                    // six blanks, so every flag keeps its own column and a flag that clears is
                    // wiped; e.g. with only bit 2 of entry 0 set the line reads twelve blanks and
                    // then "[F09] ".
                    out.seek(540); //status code flags
                    if((vu.STATUSCODE[0] & 8) != 0){
                        out.write("[A01] ".getBytes());
                    }
                    else{
                        out.write("      ".getBytes());
                    }
                    if((vu.STATUSCODE[0] & 4) != 0){
                        out.write("[A02] ".getBytes());
                    }
                    else{
                        out.write("      ".getBytes());
                    }
                    if((vu.STATUSCODE[0] & 2) != 0){
                        out.write("[F09] ".getBytes());
                    }
                    else{
                        out.write("      ".getBytes());
                    }
                    if((vu.STATUSCODE[0] & 1) != 0){
                        out.write("[F10] ".getBytes());
                    }
                    else{
                        out.write("      ".getBytes());
                    }
                    if((vu.STATUSCODE[1] & 8) != 0){
                        out.write("[F11] ".getBytes());
                    }
                    else{
                        out.write("      ".getBytes());
                    }
                    if((vu.STATUSCODE[1] & 4) != 0){
                        out.write("[F12] ".getBytes());
                    }
                    else{
                        out.write("      ".getBytes());
                    }
                    if((vu.STATUSCODE[1] & 2) != 0){
                        out.write("[C01] ".getBytes());
                    }
                    else{
                        out.write("      ".getBytes());
                    }
                    
                    out.seek(611); //cabinet temp
                    printBasic(vu.SYSTEMTEMP);
                    // The pause sets the refresh rate; an interrupt here throws out of run to the
                    // outer catch, which logs it before the file is closed.
                    Thread.sleep(500);
                }
            }
            
            if(NetMan.isGPSER3()){
                out.seek(0);
                out.write("\r\n    /------------------------/".getBytes());
                out.write("\r\n   /          Status        /".getBytes());
                out.write("\r\n  /------------------------/\r\n\r\n".getBytes());
                // The phase columns are seven bytes apart and each voltage row is 52 bytes long,
                // so the S1 fields sit at 182, 189 and 196 and the S2 fields at 234, 241 and 248.
                out.write("\r\n                                 L1     L2     L3".getBytes()); 
                out.write("\r\n              Input voltage S1:    V      V      V".getBytes());
                out.write("\r\n              Input voltage S2:    V      V      V".getBytes());
                out.write("\r\n\r\n\r\n\r\n\r\n\r\n\r\n\r\nPress [ESC] for quit".getBytes());
                
                while(true){
                    out.seek(182); //Input voltage S1 L1
                    printBasic(vu.INPUTVOLTAGE);
                    
                    out.seek(189);//Input voltage S1 L2
                    printBasic(vu.INPUTVOLTAGE2);
                    
                    out.seek(196);//Input voltage S1 L3
                    printBasic(vu.INPUTVOLTAGE3);
                    
                    // The S2 row is filled from the OUTPUTVOLTAGE fields of vu.
                    out.seek(234);//Input voltage S2 L1
                    printBasic(vu.OUTPUTVOLTAGE);
                    
                    out.seek(241);//Input voltage S2 L2
                    printBasic(vu.OUTPUTVOLTAGE2);
                    
                    out.seek(248);//Input voltage S2 L3
                    printBasic(vu.OUTPUTVOLTAGE3);
                    
                    
                    Thread.sleep(500);
                }
            }
            
            if(NetMan.isIRSER()){
                out.seek(0);
                out.write("\r\n    /------------------------/".getBytes());
                out.write("\r\n   /          Status        /".getBytes());
                out.write("\r\n  /------------------------/\r\n\r\n".getBytes());
                out.write("\r\n                                  ".getBytes()); 
                out.write("\r\n              Input A.:    V      Hz".getBytes());
                out.write("\r\n              Input B.:    V      Hz".getBytes());
                out.write("\r\n              Phs Diff:     degrees\r\n".getBytes());
                
                out.write("\r\n              Output 1:           A".getBytes());
                out.write("\r\n              Output 2:           A".getBytes());
                out.write("\r\n              Output 3:           A".getBytes());
                out.write("\r\n              Output 4:           A".getBytes());
                out.write("\r\n              Output 5:           A".getBytes());
                out.write("\r\n              Output 6:           A".getBytes());
                out.write("\r\n              Output 7:           A".getBytes());
                out.write("\r\n              Output 8:           A".getBytes());
                
                out.write("\r\n\r\n\r\nPress [ESC] for quit".getBytes());
                
                while(true){
                    out.seek(159); //Input A voltage
                    printBasic(vu.OUTPUTVOLTAGE);
                    
                    out.seek(165);//Input A frequency
                    printTenths(vu.INPUTFREQUENCY);
                    
                    out.seek(197);//Input B voltage
                    printBasic(vu.OUTPUTVOLTAGE2);
                    
                    out.seek(203);//Input B frequency
                    printTenths(vu.INPUTFREQUENCY2);
                    
                    out.seek(235);//Phase difference
                    printBasic(vu.PHASEDIFF);
                    
                    // Output rows are 37 bytes each, so output i's four-byte state is at 274 +
                    // 37·i and its current six bytes after that.
                    for(int i=0;i<8;i++){ // for each outputs
                        out.seek(274+i*37); // go to current output
                        // OUTNOTACTIVE is tested first, so an inactive output reads "Off "
                        // whatever ONB says; all three words are four bytes, so each fully
                        // replaces the previous one.
                        out.write( (vu.OUTNOTACTIVE[i]?"Off ":vu.ONB[i]?"On B":"On A").getBytes() ); //Output status on input A or B side
                
                        out.seek(280+i*37);//Output current
                        printTenths(vu.IOUT[i]);
                    }
                    
                    Thread.sleep(500);
                }
                
            }
            
            if(NetMan.isSISER()){
                out.seek(0);
                out.write("\r\n    /------------------------/".getBytes());
                out.write("\r\n   /          Status        /".getBytes());
                out.write("\r\n  /------------------------/\r\n\r\n".getBytes()); 
                out.write("\r\n                            Voltage Current".getBytes()); 
                out.write("\r\n              MPPT1........:       V      A".getBytes());
                out.write("\r\n              MPPT2........:       V      A".getBytes());
                out.write("\r\n              Grid L1......:       V      A".getBytes());
                out.write("\r\n              Grid L2......:       V      A".getBytes());
                out.write("\r\n              Grid L3......:       V      A".getBytes());
                out.write("\r\n\r\n\r\n\r\nPress [ESC] for quit".getBytes());
                
                while(true){
                    // Readings are divided by 10 in integer arithmetic before printing, so 2304
                    // shows as 230 and the last digit is dropped. Rows are 45 bytes apart, and
                    // each current field is seven bytes after its voltage.
                    out.seek(176); //MPPT 1 voltage
                    printBasic(vu.OUTPUTVOLTAGE/10);
                    
                    out.seek(183);  //MPPT 1 current
                    printBasic(vu.OUTPUTCURRENT/10);
                    
                    out.seek(221); //MPPT 2 voltage
                    // 65535 marks a reading that is not shown. Its field is then not written, so
                    // it keeps the template blanks, or the digits from an earlier pass when the
                    // reading was valid.
                    if(vu.OUTPUTVOLTAGE2 != 65535)
                        printBasic(vu.OUTPUTVOLTAGE2/10);
                    
                    out.seek(228); //MPPT 2 current
                    if(vu.OUTPUTCURRENT2 != 65535)
                        printBasic(vu.OUTPUTCURRENT2/10); 
                    
                    out.seek(266); //Grid L1 voltage
                    printBasic(vu.INPUTVOLTAGE/10);
                    
                    out.seek(273); //Grid L1 current
                    printBasic(vu.CURRENTTOGRID/10);
                    
                    out.seek(311); //Grid L2 voltage
                    if(vu.INPUTVOLTAGE2 != 65535)
                        printBasic(vu.INPUTVOLTAGE2/10);
                    
                    out.seek(318); //Grid L2 current
                    if(vu.CURRENTTOGRID2 != 65535)
                        printBasic(vu.CURRENTTOGRID2/10);
                    
                    out.seek(356); //Grid L3 voltage
                    if(vu.INPUTVOLTAGE3 != 65535) {
                        printBasic(vu.INPUTVOLTAGE3/10);
                    }
                    
                    out.seek(363); //Grid L3 current
                    if(vu.CURRENTTOGRID3 != 65535)
                        printBasic(vu.CURRENTTOGRID3/10);
                    
                    Thread.sleep(500);
                }
                
            }
            
            // Reached only when none of the four device checks matches. This layout also carries
            // text status words beside the numbers.
            out.seek(0);
            out.write("\r\n    /------------------------/".getBytes());
            out.write("\r\n   /          Status        /".getBytes());
            out.write("\r\n  /------------------------/\r\n\r\n".getBytes()); 
            out.write("\r\n                                 L1     L2     L3".getBytes());
            out.write("\r\n              Output load.....:     %      %      %".getBytes());
            out.write("\r\n              Output current..:     A      A      A".getBytes());
            out.write("\r\n           ".getBytes());
            out.write("\r\n                                L1-N   L2-N   L3-N    Freq. ".getBytes());
            out.write("\r\n              Mains voltage...:    V      V      V        Hz ".getBytes());
            out.write("\r\n              Bypass voltage..:    V      V      V        Hz ".getBytes());
            out.write("\r\n              Output voltage..:    V      V      V        Hz\r\n".getBytes());
            out.write("\r\n              Autonomy time...:        ".getBytes());
            out.write("\r\n              Battery capacity:    %".getBytes());
            out.write("\r\n              System temp.....:     degrees Celsius\r\n".getBytes());
            out.write("\r\n                             ".getBytes());
            out.write("\r\n              Battery voltage.:    Vdc       ".getBytes());
            
            out.write("\r\n\r\nPress [ESC] for quit".getBytes());
            
            // The try is inside the loop, so an exception is logged and the next pass starts
            // after a 500 ms pause. An interrupt during sleep restores the interrupt status and
            // ends this loop.
            while(true) try{
                // Every status word, blank or text, is eleven bytes, so a shorter word never
                // leaves letters of a longer one behind.
                out.seek(150);  //UPS power state
                if(vu.OUTPUTPOWERED) out.write("UPS On     ".getBytes());
                else out.write("UPS Off    ".getBytes());
                out.seek(203);  //Sign battery work
                if(vu.BATTERYWORK) out.write("On Battery ".getBytes());
                else out.write("Line pres  ".getBytes());
                out.seek(256);
                if(vu.BATTERYLOW) out.write("Battery low".getBytes());
                else out.write("           ".getBytes());
                out.seek(269);  //Bypass state
                if(vu.ONBYPASS) out.write("On Bypass  ".getBytes());
                else out.write("           ".getBytes());
                out.seek(331);  //Overload alarm
                if(vu.ALARMOVERLOAD) out.write("Overload   ".getBytes());
                else out.write("           ".getBytes());
                out.seek(394);  //UPS lock state
                if(vu.UPSLOCK) out.write("UPS lock   ".getBytes());
                else out.write("           ".getBytes());
                
                // Each numeric field in this loop is first blanked to a width and then written
                // again from its start.
                out.seek(182);  //Output load Ph1
                out.write("   ".getBytes());
                out.seek(182);
                printBasic(vu.OUTPUTLOAD);

                // The phase 2 and 3 fields are blanked on every pass before IOCONFIGURATION is
                // checked, so a field that the current configuration does not fill shows blanks
                // and not an older reading.
                out.seek(370);  //Mains voltage Ph2
                out.write("   ".getBytes());
                out.seek(377);  //Mains voltage Ph3
                out.write("   ".getBytes());
                out.seek(189);  //Output load Ph2
                out.write("   ".getBytes());
                out.seek(196);  //Output load Ph3
                out.write("   ".getBytes());
                out.seek(242);  //Output current Ph2
                out.write("    ".getBytes());
                out.seek(249);  //Output current Ph3
                out.write("    ".getBytes());
                out.seek(433);  //Bypass voltage Ph2
                out.write("   ".getBytes());
                out.seek(440);  //Bypass voltage Ph3
                out.write("   ".getBytes());
                out.seek(496);  // Output voltage Ph2
                out.write("   ".getBytes());
                out.seek(503); // Output voltage Ph3
                out.write("   ".getBytes());
                // IOCONFIGURATION is compared with character codes. '1' leaves every phase 2 and 3
                // field blank, and '4' fills mains, load, current, bypass and output values for
                // both phases. Any other value fills only the two mains voltages.
                if (vu.IOCONFIGURATION != '1'){
                    out.seek(370);  //Mains voltage Ph2
                    printBasic(vu.INPUTVOLTAGE2);
                    out.seek(377);  //Mains voltage Ph3
                    printBasic(vu.INPUTVOLTAGE3);
                    if (vu.IOCONFIGURATION == '4') {
                        out.seek(189);  //Output load Ph2
                        printBasic(vu.OUTPUTLOAD2);
                        out.seek(196);  //Output load Ph3
                        printBasic(vu.OUTPUTLOAD3);
                        out.seek(242);  //Output current Ph2
                        printTenths(vu.OUTPUTCURRENT2);
                        out.seek(249);  //Output current Ph3
                        printTenths(vu.OUTPUTCURRENT3);
                        out.seek(433);  //Bypass voltage Ph2
                        printBasic(vu.BYPASSVOLTAGE2);
                        out.seek(440);  //Bypass voltage Ph3
                        printBasic(vu.BYPASSVOLTAGE3);
                        out.seek(496);  // Output voltage Ph2
                        printBasic(vu.OUTPUTVOLTAGE2);
                        out.seek(503); // Output voltage Ph3
                        printBasic(vu.OUTPUTVOLTAGE3);
                    }
                }
                
                out.seek(235);  //Output current
                out.write("    ".getBytes());
                out.seek(235);  
                printTenths(vu.OUTPUTCURRENT);
                
                out.seek(363);  //Input voltage
                out.write("   ".getBytes());
                out.seek(363);
                printBasic(vu.INPUTVOLTAGE);
                
                out.seek(385);  //Input frequency
                out.write("    ".getBytes());
                out.seek(385);
                printTenths(vu.INPUTFREQUENCY);
                
                out.seek(426);  //Bypass voltage
                out.write("   ".getBytes());
                out.seek(426);
                printBasic(vu.BYPASSVOLTAGE);
                
                out.seek(448);  //Bypass frequency
                out.write("    ".getBytes());
                out.seek(448);
                printTenths(vu.BYPASSFREQUENCY);
                
                out.seek(489);  //Output voltage
                out.write("   ".getBytes());
                out.seek(489);
                printBasic(vu.OUTPUTVOLTAGE);
                
                out.seek(511);  //Output frequency
                out.write("    ".getBytes());
                out.seek(511);
                printTenths(vu.OUTPUTFREQUENCY);
                
                // Seven blanks match the seven bytes printEstTime writes.
                out.seek(553);  //Battery time est
                out.write("       ".getBytes());
                out.seek(553);
                printEstTime(vu.BATTERYESTTIME); 

                out.seek(594);  //Battery charg
                out.write("   ".getBytes());
                out.seek(594);
                printBasic(vu.BATTERYESTCHARG);
                
                out.seek(632);  //System temp
                out.write("  ".getBytes());
                out.seek(632);
                printBasic(vu.SYSTEMTEMP);
                
                out.seek(718);  //Battery voltage
                out.write("  ".getBytes());
                out.seek(718);
                printBV(vu.BATTERYVOLTAGE);
                

                Thread.sleep(500);
            }
            catch(InterruptedException ex){
                Thread.currentThread().interrupt();
                break;
            }
            catch(Exception ex){
                Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, null, ex);
                try{
                    Thread.sleep(500);
                } catch(InterruptedException ie){
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
        } catch (Exception ex) {
            // Catches failures from the template writes and from the four device loops, which have
            // no catch of their own, including an interrupt during their sleep; run ends after
            // logging.
            Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // out is null when the constructor could not open the file.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Logger.getLogger(Viewer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    
    /**
     * Writes a value held in tenths as four bytes "DD.D", e.g. 502 gives "50.2"; 48 is '0' and 46
     * is '.'. The float is cast to int before dividing, so any fraction is dropped. Only 0 to 999
     * come out as digits; larger values push the first byte past '9'. It is used for any
     * one-decimal reading, such as currents and frequencies.
     */
    public void printTenths(float val) throws IOException {
        out.write(48+(int)val/100);
        out.write(48+(int)val/10%10);
        out.write(46);
        out.write(48+(int)val%10);
    }
    
    /**
     * Writes three digits, the thousands, hundreds and tens of val, and drops the units digit;
     * e.g. 5432 gives "543". Only 0 to 9999 keep every byte a digit.
     */
    public void printBV(int val) throws IOException {
        out.write(48+val/1000);
        out.write(48+val/100%10);
        out.write(48+val/10%10);
    }
    
    /**
     * Treats val as minutes and writes seven bytes "HHh MMm". val/600 is the tens of hours,
     * val/60%10 the hours digit and val%60/10 the tens of minutes. val%10 equals the last digit of
     * val%60, because 60 is a multiple of 10. E.g. 135 gives "02h 15m"; only 0 to 5999 keep every
     * byte a digit.
     */
    public void printEstTime(int val) throws IOException {
        out.write(48+val/600);
        out.write(48+val/60%10);
        out.write('h');
        out.write(' ');
        out.write(48+val%60/10);
        out.write(48+val%10);
        out.write('m');
    }
    
    /**
     * Writes val as exactly three ASCII digits with leading zeros, e.g. 5 gives "005" and 230
     * gives "230". Because the width is fixed, a new value fully covers the previous three bytes.
     * Above 999 the first byte goes past '9', so callers must keep values within 0 to 999.
     */
    public void printBasic(int val) throws IOException {
        out.write(48+val/100);
        out.write(48+val/10%10);
        out.write(48+val%10);
    }
}
