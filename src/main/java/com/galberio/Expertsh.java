/*
 * Interactive maintenance console that reads commands from standard input until end of input, exit
 * or reboot. Each line is split into tokens: the first picks the command and the rest are its
 * arguments. Most commands start helper shell scripts through Runtime.exec, while sendtrap,
 * testemail, testwol and reboot call SNMP, email, wake-on-LAN and reboot routines directly.
 */
package com.galberio;

import com.fenlavan.slush.Slush;
import com.fenlavan.system.TINIOS;
import com.galberio.setup.Setup;
import com.galberio.setup.TestEmail;
import com.galberio.snmp.SNMPv3;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Expertsh {
    

    public static void main(String []args) throws Exception{
        System.out.println("Netman mainteinance console");
        printHelp();
        boolean running=true;
        BufferedReader console = new BufferedReader(
                new InputStreamReader(System.in));
        while(running){
            System.out.print("netman>");
            // readLine returns null at end of input, which ends the console just as exit does.
            String cmd=console.readLine();
            if(cmd==null){
                break;
            }
            //tokenize line
            ArrayList<String> tokens = new ArrayList<>();
            // A token is either the text between double quotes, which may hold spaces or be empty,
            // or a run of non-space characters. For example, set name "my ups" yields set, name
            // and my ups.
            String regex = "\"([^\"]*)\"|(\\S+)";
            Matcher m = Pattern.compile(regex).matcher(cmd);
            while (m.find()) {
                if (m.group(1) != null) {
                    tokens.add(m.group(1));
                } else {
                    tokens.add(m.group(2));
                }
            }
            // A blank line yields no tokens and simply prompts again.
            if(tokens.size()>0){
                //interpretate tokenized line
                String s=tokens.remove(0);
                //help
                if(s.equals("help")){
                    printHelp();
                //get
                }else if(s.equals("get")){   
                    // The script's standard output is echoed line by line until it closes. The
                    // streams are then closed, and waitFor blocks until the process exits.
                    Process p = Runtime.getRuntime().exec(new String[]{"/run/netman/extra/bin/getAllExcludePassword.sh"});
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    while((line=br.readLine())!=null){
                        System.out.println(line);
                    }
                    br.close();
                    p.getOutputStream().close();
                    p.getErrorStream().close();
                    p.waitFor();
                //set
                }else if(s.equals("set")){
                    // Exactly two arguments are required. With any other count only an error is
                    // printed and no script runs.
                    int count=tokens.size();
                    if(count==2){
                        String variable=tokens.remove(0);
                        String value=tokens.remove(0);
                        // The script is started without waiting for it or reading its output.
                        Runtime.getRuntime().exec(new String[]{"/run/netman/extra/bin/setConfig.sh", variable, value});
                    }else{
                        System.out.println("set: wrong paramenters");
                    }                
                //delete
                }else if(s.equals("delete")){
                    int count=tokens.size();
                    if(count==1){
                        String variable=tokens.remove(0);
                        // Same script as set, but called with only the variable name.
                        Runtime.getRuntime().exec(new String[]{"/run/netman/extra/bin/setConfig.sh", variable});
                    }else{
                        System.out.println("delete: wrong paramenters");
                    }                    
                //send test trap
                }else if(s.equals("sendtrap")){
                    try{
                        // A missing token makes remove throw, an empty quoted token makes
                        // charAt(0) throw, and a non-numeric code throws NumberFormatException.
                        // All of these are caught below and reported as a wrong parameter.
                        char opt=tokens.remove(0).charAt(0);
                        int code=Integer.parseInt(tokens.remove(0));
                        // The range is checked before the subcommand. So sendtrap x 5 reports a
                        // bad subcommand, but sendtrap x 30 reports a bad code.
                        if(code>=1 && code <=24){
                            switch(opt){
                                case '+':
                                    SNMPv3.sendAlarmAdded(code, code, 0);
                                break;
                                case '-':
                                    SNMPv3.sendAlarmRemoved(code, code, 0);
                                break;
                                default:
                                    System.out.println("sendtrap: bad subcommand");
                                break;
                            }                            
                        }else{
                            System.out.println("sendtrap: bad TRAPCODE, only 1 to 24 is allowed");
                        }
                    }catch(Exception e){
                        System.out.println("sendtrap: wrong parameter");
                    }
                }else if(s.equals("testemail")){
                    // TestEmail.main is called with null in place of an argument array.
                    TestEmail.main(null);
                //reboot
                }else if(s.equals("reboot")){ 
                    // Clearing running ends the loop, so the console closes once the reboot call
                    // returns.
                    TINIOS.reboot();
                    running=false;
                }else if(s.equals("clearlog")){
                    Runtime.getRuntime().exec(new String[]{"/run/netman/extra/bin/clearLog.sh"});
                }else if(s.equals("erasefram")){
                    Runtime.getRuntime().exec(new String[]{"sudo", "/run/netman/extra/bin/eraseFRAM.sh"});
                }else if(s.equals("resetoem")){
                    // This single-string exec form splits the command on whitespace. It only
                    // creates a marker file, and the printed message says a reboot is needed for
                    // it to take effect.
                    Runtime.getRuntime().exec("touch /home/admin/resetoem");
                    System.out.println("Please reboot to make changes effective.");    
                }else if(s.equals("testwol")){
                    Setup.readFlash(false);
                    Slush.wakeonlan();
                //exit
                }else if(s.equals("exit")){
                    running=false;
                }else{
                    System.out.println("Unrecognized command.");
                }
            }
        }
        console.close();
    }
    
    /**
     * Printed at startup and on help. The trailing CRLF adds a blank line after the list.
     */
    private static void printHelp(){
        System.out.println("Available commands:");
        System.out.println("help                  prints this help");
        System.out.println("get                   shows all values");
        System.out.println("set <VAR> <VALUE>     set VAR to VALUE");
        System.out.println("delete <VAR>          removes VAR");
        System.out.println("sendtrap + <TRAPCODE> send a test SNMP trap (alarm added)");
        System.out.println("sendtrap - <TRAPCODE> send a test SNMP trap (alarm removed)");
        System.out.println("testemail             send a test email");
        System.out.println("testwol               send the wake-on-lan packets");
        System.out.println("reboot                reboot the Netman");
        System.out.println("erasefram             erase the FRAM module");
        System.out.println("clearlog              clear data log and event log");
        System.out.println("exit                  closes the connection\r\n");  
    }    
}
