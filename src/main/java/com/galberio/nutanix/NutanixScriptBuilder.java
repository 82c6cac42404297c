/*
 * Generates three expect scripts from the Nutanix rules in ConfigDB: a shutdown script, a dry-run
 * script that only echoes the planned steps, and a restore script. main reads each rule's keys,
 * then passes the same array to each builder. Every script logs into a CVM over ssh, taking argv
 * 0, 1 and 2 as user, password and host. It then sends Tcl brace-quoted shell commands, so $ and
 * backticks reach the remote shell unchanged, and waits for the prompt after each one. The
 * shutdownall step records the VMs it stopped in /home/nutanix/tmp/netmanDB/vm.log, which the
 * restore script reads to restart them and then deletes.
 */
package com.galberio.nutanix;

import com.galberio.esxi.ESXiRule;
import com.galberio.setup.ConfigDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NutanixScriptBuilder {
    static final Logger logger = LoggerFactory.getLogger(NutanixScriptBuilder.class);

    /**
     * A ConfigDB IOException while reading rules stops before any script is written, while errors
     * inside each builder are logged for that script only.
     */
    public static void main(String[] args) {
        try {
            int size = ConfigDB.getSizeTable("table_nutanix_rules_action");
            ESXiRule[] rules = new ESXiRule[size];
            for (int i = 0; i < size; i++) {
                String action = ConfigDB.get("table_nutanix_rules_action_" + i);
                String when = ConfigDB.get("table_nutanix_rules_when_" + i);
                int whenmin = ConfigDB.getInt("table_nutanix_rules_whenmin_" + i);
                String source = ConfigDB.get("table_nutanix_rules_source_" + i);
                int delay = 1;
                String target = ConfigDB.get("table_nutanix_rules_target_" + i);
                boolean restore = ConfigDB.getBool("table_nutanix_rules_restore_" + i);
                String targetNetman = ConfigDB.get("table_nutanix_rules_targetnetman_" + i);
                // A missing or invalid delay falls back to 1, which becomes the expect sleep in
                // seconds after the rule's step.
                try {
                    delay = ConfigDB.getInt("table_nutanix_rules_delay_" + i);
                } catch (Exception e) {
                    delay = 1;
                }
                rules[i] = new ESXiRule(action, when, whenmin, delay, source, target, restore, targetNetman);
                logger.info("Added rule {} {} {} {} {} {} {} {} {}", action, when, whenmin, delay, source, target, restore, targetNetman);
            }

            buildScript(rules);
            buildDryRunScript(rules);
            buildRestoreScript(rules);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Rules run in array order, each followed by its own sleep. The script then waits for guests
     * to stop, forces off what is still on, stops the cluster service and shuts down the CVM. The
     * whole text is built in memory and written at once, and the file is made executable only
     * after the write succeeds.
     */
    public static void buildScript(ESXiRule[] rules) {
        StringBuffer sb = new StringBuffer();
        try {
            File f = new File("/home/ftproot/cfg/nutanixShutdown.sh");
            FileOutputStream fout = new FileOutputStream(f);
            // set timeout 3600 lets each expect wait up to an hour for its pattern before going
            // on.
            sb
                    .append("#!/usr/bin/expect").append("\n")
                    .append("").append("\n")
                    .append("#Usage nutanixShutdown.sh <CVM user> <CVM password> <CVM>").append("\n")
                    .append("").append("\n")
                    .append("set timeout 3600").append("\n")
                    .append("").append("\n")
                    .append("spawn ssh -o \"StrictHostKeyChecking accept-new\" [lindex $argv 0]@[lindex $argv 2]").append("\n")
                    .append("expect \"password: \"").append("\n")
                    .append("send \"[lindex $argv 1]\\n\"").append("\n")
                    .append("expect \"$ \"").append("\n");
            for (ESXiRule r : rules) {
                switch (r.action) {
                    case "shutdownvm":
                        shutdownVM(r.source, r.delay, sb);
                        break;

                    case "shutdownall":
                        // Passes the whole rule array so the generated loop can skip every VM that
                        // has its own shutdownvm rule.
                        shutdownAllVM(rules, r.delay, sb);
                        break;
                }
            }
            // Placed after all rule steps, so the force-off below reaches only guests that did not
            // stop during the wait.
            waitAllVMToShutdown(sb);
            // Forces off each token of 35 or more characters still listed as powered on; shorter
            // tokens in the listing are skipped.
            sb
                    .append("send { for i in `acli vm.list power_state=on` ;").append("\n")
                    .append("do").append("\n")
                    .append("   STRLENGTH=$(echo -n $i | wc -m);").append("\n")
                    .append("   if [ $STRLENGTH -ge 35 ];").append("\n")
                    .append("      then acli vm.force_off \"$i\";").append("\n")
                    .append("   fi").append("\n")
                    .append("done").append("\n")
                    .append("}").append("\n")
                    .append("expect \"$ \"").append("\n");
            shutdownCluster(sb);
            shutdownCVM(sb);
            sb.append("send \"exit\\n\"").append("\n");

            fout.write(sb.toString().getBytes());
            fout.flush();
            fout.close();

            f.setExecutable(true);
        } catch (Exception ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Mirrors buildScript without changing anything on the cluster: each step is sent as an echo,
     * followed by one line per host in table_nutanix_credentials_host. The final echo ok and
     * expect ok make the script wait until the remote shell has handled every line, then it exits
     * with status 200.
     */
    public static void buildDryRunScript(ESXiRule[] rules) {
        StringBuffer sb = new StringBuffer();
        try {
            File f = new File("/home/ftproot/cfg/nutanixDryRun.sh");
            FileOutputStream fout = new FileOutputStream(f);
            sb
                    .append("#!/usr/bin/expect").append("\n")
                    .append("").append("\n")
                    .append("#Usage nutanixDryRun.sh <CVM user> <CVM password> <CVM>").append("\n")
                    .append("").append("\n")
                    .append("set timeout 3600").append("\n")
                    .append("").append("\n")
                    .append("spawn ssh -o \"StrictHostKeyChecking accept-new\" [lindex $argv 0]@[lindex $argv 2]").append("\n")
                    .append("expect \"password: \"").append("\n")
                    .append("send \"[lindex $argv 1]\\n\"").append("\n")
                    .append("expect \"$ \"").append("\n");

            for (ESXiRule r : rules) {
                switch (r.action) {
                    case "shutdownvm":
                        // Names go through shellQuote because they sit inside a Tcl brace block
                        // and are then read by the remote shell.
                        sb.append("send {echo Dry-run shutdown ").append(shellQuote(r.source)).append("\n}\n")
                                .append("send {echo Wait ").append(r.delay).append(" seconds\n}\n");
                        break;

                    case "shutdownall":
                        sb.append("send {echo Dry-run shutdown all non critical VMs\n}\n");
                        sb.append("send {echo Wait ").append(r.delay).append(" seconds\n}\n");
                        break;

                    default:
                        // other cases not supported
                }
            }
            sb.append("send {echo Shutdown cluster service\n}\n")
                    .append("send {echo Shutdown CVM\n}\n");
            int size = ConfigDB.getSizeTable("table_nutanix_credentials_host");
            for (int i = 0; i < size; i++) {
                String host = ConfigDB.get("table_nutanix_credentials_host_" + i);
                sb.append("send {echo Shutdown host ").append(shellQuote(host)).append("\n}\n");
            }

            sb.append("send {echo ok\n}\n");
            sb.append("expect \"ok\"\n");
            sb.append("exit 200\n");

            fout.write(sb.toString().getBytes());
            fout.flush();
            fout.close();

            f.setExecutable(true);
        } catch (Exception ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Starts the cluster first and waits for Success!, then replays the rules in reverse order, so
     * VMs stopped last come back first. A shutdownvm rule is restored with a fixed one-second
     * sleep instead of the rule's delay.
     */
    public static void buildRestoreScript(ESXiRule[] rules) {
        StringBuffer sb = new StringBuffer();
        try {
            File f = new File("/home/ftproot/cfg/nutanixRestore.sh");
            FileOutputStream fout = new FileOutputStream(f);

            sb
                    .append("#!/usr/bin/expect").append("\n")
                    .append("").append("\n")
                    .append("#Usage nutanixRestore.sh <CVM user> <CVM password> <CVM>").append("\n")
                    .append("").append("\n")
                    .append("set timeout 3600").append("\n")
                    .append("").append("\n")
                    .append("spawn ssh -o \"StrictHostKeyChecking accept-new\" [lindex $argv 0]@[lindex $argv 2]").append("\n")
                    .append("expect \"password: \"").append("\n")
                    .append("send \"[lindex $argv 1]\\n\"").append("\n")
                    .append("expect \"$ \"").append("\n");

            sb.append("send \"cluster start\\n\"").append("\n")
                    .append("expect \"Success!\"").append("\n");

            // Restore in reverse order of shutdown
            ArrayDeque<ESXiRule> rulesRestore = new ArrayDeque<>();
            // Calling addFirst on each rule gives reverse order; for example, rules A, B, C
            // iterate as C, B, A.
            for (ESXiRule r : rules)
                rulesRestore.addFirst(r);

            for (ESXiRule r : rulesRestore) {
                switch (r.action) {
                    case "shutdownvm":
                        restoreVM(r.source, 1, sb);
                        break;

                    case "shutdownall":
                        // Order does not matter here, since the array is used only to collect the
                        // names to exclude.
                        restoreAllVM(rulesRestore.toArray(), sb);
                        break;

                    default:
                        // other cases not supported
                }
            }
            sb
                    .append("send { rm /home/nutanix/tmp/netmanDB/*").append("\n").append("}").append("\n");

            // The echoed marker makes expect wait until every earlier command has finished before
            // exit is sent.
            sb.append("send { echo finito").append("\n").append("}").append("\n")
                    .append("expect \"finito\"").append("\n")
                    .append("expect \" $\"").append("\n")
                    .append("send \"exit\\n\"").append("\n");

            fout.write(sb.toString().getBytes());
            fout.flush();
            fout.close();

            f.setExecutable(true);
        } catch (Exception ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Emits a graceful guest shutdown for one VM, waits for the prompt, then pauses delay seconds
     * before the next rule.
     */
    static void shutdownVM(String vm, int delay, StringBuffer sb) {
        sb
                .append("send { acli vm.guest_shutdown ").append(shellQuote(vm)).append("\n}\n")
                .append("expect \"$ \"").append("\n");
        sb.append("sleep ").append(delay).append(" ").append("\n");
    }

    static void restoreVM(String vm, int delay, StringBuffer sb) {
        sb
                .append("send { acli vm.on ").append(shellQuote(vm)).append("\n}\n")
                .append("expect \"$ \"").append("\n");
        sb.append("sleep ").append(delay).append(" ").append("\n");
    }

    /**
     * Restarts only VMs recorded in vm.log that are not named in a shutdownvm rule, since those
     * come back through their own restoreVM step. The name check pads both the list and the
     * candidate with spaces so only whole names match: with vms ('web' 'db'), db is skipped but
     * dbx is not.
     */
    static void restoreAllVM(Object[] rules, StringBuffer sb) {
        sb
                .append("send { ").append("declare -a vms=(");
        for (Object o : rules) {
            ESXiRule r = (ESXiRule) o;
            if (r.action.equals("shutdownvm"))
                sb.append(shellQuote(r.source)).append(" ");
        }
        sb.append(" ) ; ");

        sb
                .append("for i in `cat /home/nutanix/tmp/netmanDB/vm.log` ;").append("\n")
                .append("do").append("\n")
                .append("   STRLENGTH=$(echo -n $i | wc -m);").append("\n")
                .append("   if [[ ! \" ${vms[@]} \" =~ \" ${i} \" ]]; then").append("\n")
                .append("      if [ $STRLENGTH -ge 35 ];").append("\n")
                .append("         then acli vm.on \"$i\";").append("\n")
                .append("      fi").append("\n")
                .append("   fi").append("\n")
                .append("done").append("\n")
                .append("}").append("\n")
                .append("expect \"$ \"").append("\n");
    }

    /**
     * Gracefully stops each powered-on token of 35 or more characters that no shutdownvm rule
     * names, and appends its name to vm.log, creating the directory first so the append has
     * somewhere to write.
     */
    static void shutdownAllVM(ESXiRule[] rules, int delay, StringBuffer sb) {
        sb
                .append("send { ").append("declare -a vms=(");
        for (ESXiRule r : rules)
            if (r.action.equals("shutdownvm"))
                sb.append(shellQuote(r.source)).append(" ");
        sb.append(" ) ;").append("\n");
        sb.append("mkdir /home/nutanix/tmp/netmanDB").append("\n");
        sb
                .append("for i in `acli vm.list power_state=on` ;").append("\n")
                .append("do").append("\n")
                .append("   STRLENGTH=$(echo -n $i | wc -m);").append("\n")
                .append("   if [[ ! \" ${vms[@]} \" =~ \" ${i} \" ]]; then").append("\n")
                .append("      if [ $STRLENGTH -ge 35 ];").append("\n")
                .append("         then").append("\n")
                .append("         acli vm.guest_shutdown \"$i\"").append("\n")
                .append("         echo \"$i\" >> /home/nutanix/tmp/netmanDB/vm.log").append("\n")
                .append("      fi").append("\n")
                .append("   fi").append("\n")
                .append("done").append("\n")
                .append("}").append("\n")
                .append("expect \"$ \"").append("\n");
        // One sleep covers the whole batch, not each VM.
        sb.append("sleep ").append(delay).append(" ").append("\n");
    }

    static void shutdownHost(int idx, StringBuffer sb) {
        try {
            sb
                    .append("spawn ssh -o \"StrictHostKeyChecking accept-new\" [lindex $argv ").append(idx).append("]@[lindex $argv ").append(idx + 2).append("]").append("\n")
                    .append("expect \"password: \"").append("\n")
                    .append("send \"[lindex $argv ").append(idx + 1).append("]\\n\"").append("\n")
                    .append("expect \"# \"").append("\n")
                    .append("send \"shutdown -h now\\n\"").append("\n")
                    .append("send \"exit\\n\"").append("\n");
        } catch (Exception e) {
            logger.error(null, e);
        }
    }

    /**
     * Piping y supplies the answer cluster stop asks for, so the command runs without waiting on
     * input; expect then waits for Success!.
     */
    static void shutdownCluster(StringBuffer sb) {
        sb
                .append("send \"echo y | cluster stop\\n\"").append("\n")
                .append("expect \"Success!\"").append("\n");
    }

    static void shutdownCVM(StringBuffer sb) {
        sb
                .append("send \"cvm_shutdown -P now\\n\"").append("\n")
                .append("expect \"sudo shutdown -P now\"").append("\n");
    }

    /**
     * Wraps the value in single quotes for the remote shell. A quote becomes '\'' (close, escaped
     * quote, reopen), so a'b gives 'a'\''b'. Braces, backslash, control characters and DEL become
     * $'\xHH' segments, so no literal brace can unbalance the surrounding Tcl send {...} block;
     * for example, {x gives ''$'\x7b''x'. A null value becomes the text null.
     */
    private static String shellQuote(String s) {
        StringBuilder q = new StringBuilder("'");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '\'')
                q.append("'\\''");
            else if (c == '{' || c == '}' || c == '\\' || c < 0x20 || c == 0x7f)
                q.append("'$'\\x").append(String.format("%02x", (int) c)).append("''");
            else
                q.append(c);
        }
        return q.append("'").toString();
    }

    private static void waitAllVMToShutdown(StringBuffer sb) {
        // Polls once a second, printing a dot and the counter, until the powered-on listing is
        // shorter than 20 characters or the counter reaches 120, which bounds the wait to about
        // two minutes.
        sb
                .append("send { set timer 1 ; while true ;").append("\n")
                .append("do").append("\n")
                .append("   ((timer+=1))").append("\n")
                .append("   echo -n \".\"$timer").append("\n")
                .append("   sleep 1s").append("\n")
                .append("   STRLIST=`acli vm.list power_state=on`").append("\n")
                .append("   [[ ${#STRLIST} -lt 20  ]] && break").append("\n")
                .append("   [[ timer -ge 120 ]] && break").append("\n")
                .append("done").append("\n")
                .append("}").append("\n")
                .append("expect \"$ \"").append("\n");
    }
}
