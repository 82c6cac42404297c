/*
 * Interactive maintenance console on standard input, plus a cached reader for configuration
 * values. main prints a prompt, splits each line into tokens and dispatches on the first token;
 * most commands run helper scripts as child processes. The loop ends on exit, reboot or end of
 * input. The static get family runs a lookup script once per variable name and keeps the result in
 * mappa, so later lookups for that name never start a process.
 */
package com.galberio;

import com.fenlavan.system.TINIOS;
import com.galberio.setup.TestEmail;
import com.galberio.snmp.SNMPv3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Expertsh{

    public static void main(String[] args) throws Exception {
        System.out.println("Netman mainteinance console");
        printHelp();
        boolean running=true;
        BufferedReader console=new BufferedReader(new InputStreamReader(System.in));
        while(running){
            System.out.print("netman>");
            String cmd=console.readLine();
            // readLine returns null at end of input, which ends the console just like exit.
            if(cmd==null){
                break;
            }
            ArrayList<String> tokens = new ArrayList<String>();
            // split on whitespace, keeping double-quoted text as a single token
            String regex = "\"([^\"]*)\"|(\\S+)";
            Matcher m = Pattern.compile(regex).matcher(cmd);
            while (m.find()) {
                // Group 1 is set for a quoted match and holds the text without the quotes, so "a
                // b" gives one token a b and "" gives an empty token.
                if (m.group(1) != null) {
                    tokens.add(m.group(1));
                } else {
                    tokens.add(m.group(2));
                }
            }
            // A blank line yields no tokens and just shows the prompt again.
            if(tokens.size()>0){
                String s=tokens.remove(0);
                if(s.equals("help")){
                    printHelp();
                    continue;
                }
                if(s.equals("get")){
                    // The script's output is echoed line by line; its error stream is closed
                    // unread.
                    Process p=Runtime.getRuntime().exec(new String[]{"/run/netman/extra/bin/getAllExcludePassword.sh"});
                    BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while((line=br.readLine())!=null){
                        System.out.println(line);
                    }
                    br.close();
                    p.getErrorStream().close();
                    p.getOutputStream().close();
                    p.waitFor();
                    continue;
                }
                if(s.equals("set")){
                    int count=tokens.size();
                    // Exactly two arguments are required; quote a value that contains spaces.
                    // Arguments reach the script as separate array elements, not through a shell.
                    if(count==2){
                        String variable=tokens.remove(0);
                        String value=tokens.remove(0);
                        runAndWait(new String[]{"/run/netman/extra/bin/setConfig.sh",variable,value});
                        continue;
                    } else {
                        System.out.println("set: wrong paramenters");
                        continue;
                    }
                }
                if(s.equals("delete")){
                    int count=tokens.size();
                    if(count==1){
                        String variable=tokens.remove(0);
                        // Deleting reuses the set script, passing only the name.
                        runAndWait(new String[]{"/run/netman/extra/bin/setConfig.sh",variable});
                        continue;
                    } else {
                        System.out.println("delete: wrong paramenters");
                        continue;
                    }
                }
                if(s.equals("sendtrap")){
                    try {
                        // A missing token, an empty quoted option or a non-number throws here and
                        // lands in the catch below. The code is parsed before the option is
                        // checked, so sendtrap x 5 reports a bad subcommand while sendtrap + 30
                        // reports a bad TRAPCODE.
                        char opt=tokens.remove(0).charAt(0);
                        int code=Integer.parseInt(tokens.remove(0));
                        if(code<1 || code>24 ){
                            System.out.println("sendtrap: bad TRAPCODE, only 1 to 24 is allowed");
                            continue;
                        }
                        switch(opt){
                            case '+':
                                // The same code is passed as both of the first two arguments.
                                SNMPv3.sendAlarmAdded(code, code, 0);
                                break;
                            case '-':
                                SNMPv3.sendAlarmRemoved(code, code, 0);
                                break;
                            default:
                                System.out.println("sendtrap: bad subcommand");
                                break;
                        }
                    } catch(Exception e){
                        System.out.println("sendtrap: wrong parameter");
                    }
                    continue;
                }
                if(s.equals("testemail")){
                    TestEmail.main(null);
                    continue;
                }
                if(s.equals("reboot")){
                    TINIOS.reboot();
                    // Clearing running ends the loop so the console is closed after the reboot
                    // request.
                    running=false;
                    continue;
                }
                if(s.equals("clearlog")){
                    runAndWait(new String[]{"/run/netman/extra/bin/clearLog.sh"});
                    continue;
                }
                if(s.equals("erasefram")){
                    // Started without waiting or reading output, so the prompt returns at once.
                    Runtime.getRuntime().exec(new String[]{"sudo","/run/netman/extra/bin/eraseFRAM.sh"});
                    continue;
                }
                if(s.equals("resetoem")){
                    // The single-string exec is split on spaces into touch and the path; this
                    // command is not listed by printHelp.
                    Runtime.getRuntime().exec("touch /home/admin/resetoem");
                    System.out.println("Please reboot to make changes effective.");
                    continue;
                }
                if(s.equals("exit")){
                    running=false;
                    continue;
                }
                System.out.println("Unrecognized command.");
            }
        }
        console.close();
    }

    private static void printHelp() {
        System.out.println("Available commands:");
        System.out.println("help                  prints this help");
        System.out.println("get                   shows all values");
        System.out.println("set <VAR> <VALUE>     set VAR to VALUE");
        System.out.println("delete <VAR>          removes VAR");
        System.out.println("sendtrap + <TRAPCODE> send a test SNMP trap (alarm added)");
        System.out.println("sendtrap - <TRAPCODE> send a test SNMP trap (alarm removed)");
        System.out.println("testemail             send a test email");
        System.out.println("reboot                reboot the Netman");
        System.out.println("erasefram             erase the FRAM module");
        System.out.println("clearlog              clear data log and event log");
        System.out.println("exit                  closes the connection\r\n");
    }

    /**
     * Stderr is merged into stdout and stdin is closed so the child sees end of input. All output
     * is read and discarded, keeping the child from stalling on a full pipe, before waiting for it
     * to exit; callers therefore show none of it.
     */
    private static void runAndWait(String[] command) throws IOException, InterruptedException {
        Process p=new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getOutputStream().close();
        InputStream in=p.getInputStream();
        try {
            while(in.read()!=-1){
            }
        } finally {
            in.close();
        }
        p.waitFor();
    }
    /**
     * Cache of configuration lookups, null results included; nothing removes entries, so for the
     * life of the process a later set does not change what get returns for a name already read.
     */
    static HashMap<String,String> mappa=new HashMap<String,String>();

    public static byte[] getNotNull(String var){
        String result=get(var);
        // getBytes uses the platform default charset; a missing value gives an empty array, not
        // null.
        if(result!=null)return result.getBytes();
        else return new byte[0];
    }

    public static String get(String var) {
        if (!mappa.containsKey(var)) {
            InputStream input = null;
            try {
                Process proc=Runtime.getRuntime().exec(new String[]{"/run/netman/extra/bin/getConfig.sh",var});
                BufferedReader br=new BufferedReader(
                        new InputStreamReader(
                        proc.getInputStream()
                        ));
                // Only the first output line is used; empty output gives null, which is cached
                // like any value.
                String value=br.readLine();
                br.close();
                proc.getErrorStream().close();
                proc.getOutputStream().close();
                proc.waitFor();
                // The value must be cached before the log line below, because that line calls get
                // again and would otherwise restart the lookup without end.
                mappa.put(var,value);
                Logger.getLogger(Expertsh.class.getName()).config(var + "/" + get(var));
            } catch (Exception ex) {
                ex.printStackTrace();
                // Caching null on failure means the script is not retried for this name.
                mappa.put(var, null);
            }
        }
        return mappa.get(var);
    }

    public static int getInt(String var) throws IOException {
        try {
            // A null or non-numeric value, e.g. " 42" with a leading space, fails here and is
            // rethrown as IOException naming the variable and its value.
            return Integer.parseInt(get(var));
        } catch (Exception e) {
            throw new IOException("Error in loading database, Integer not parsable: " + var + "/" + get(var));
        }
    }

    public static boolean getBool(String var) {
        try {
            // Only the exact text true gives true; TRUE, null or anything else gives false without
            // reaching the catch.
            return "true".equals(get(var));
        } catch (Exception e) {
            Logger.getLogger(Expertsh.class.getName()).config(var + " set " + "to FALSE per default");
            return false;
        }
    }
}
