/*
 * Generates an nftables ruleset text file from configuration values read through ConfigDB and
 * writes it to a fixed path. When firewall_enable is true, it builds an INPUT chain whose policy
 * comes from firewall_inruledefault. That chain gets loopback handling, one or two lines per
 * enabled indexed incoming rule, and an established/related accept line. An OUTPUT chain accepts
 * everything. Otherwise it writes a ruleset with accept policies on both chains. At the end, the
 * writer is flushed and closed and ConfigDB.close is called.
 */
package com.galberio.setup;

import com.galberio.NetMan;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class GetFirewallRules {


    public static void main(String[] args) throws IOException {

        // The port settings are read up front because the upsmon, web http and web https protocol
        // choices splice them into rules.
        String locserver_http_port = ConfigDB.get("http_port");
        String locserver_https_port = ConfigDB.get("https_port");
        String locserver_udp_port = ConfigDB.get("udp_port");

        // FileWriter opened without the append flag truncates the file, so each run replaces the
        // earlier ruleset entirely.
        BufferedWriter writer = new BufferedWriter(new FileWriter("/home/ftproot/cfg/nftables.test.conf"));

        NetMan.logger.info("loaded!");

        boolean fwrule_firewall_enabled = ConfigDB.getBool("firewall_enable");
        if (fwrule_firewall_enabled) {
            writer.write("flush ruleset\n");
            writer.write("table ip filter {\n");
            writer.write("\tchain INPUT {\n");
            String fwrule_inruledefault = ConfigDB.get("firewall_inruledefault");
            writer.write("\t\ttype filter hook input priority filter; policy ");
            // Any value other than ACCEPT or REJECT, including an unrecognised one, falls through
            // to drop. A null setting would make this string switch throw NullPointerException.
            switch (fwrule_inruledefault) {
                case "ACCEPT":
                    writer.write("accept");
                    break;
                case "REJECT":
                    // nftables has no reject policy: the chain drops, and its last rule rejects
                    writer.write("drop");
                    break;
                case "DROP":
                default:
                    writer.write("drop");
                    break;
            }
            writer.write(";\n");
            // Loopback traffic is accepted first. The next line drops packets addressed to the
            // 127.x loopback range that arrive on any other interface.
            writer.write("iif lo accept\n");
            writer.write("iif != lo ip daddr 127.0.0.1/8 counter drop\n");
            // read rules into memory
            int size = ConfigDB.getSizeTable("firewall_config_rules_incoming");
            // Rule i reads its settings from keys ending in _i, for i from 0 up to the count that
            // getSizeTable reports for firewall_config_rules_incoming. All nine settings are read
            // before the enabled check.
            for (int i = 0; i < size; i++) {
                boolean fwrule_enabled = ConfigDB.getBool("firewall_config_rules_incoming_inruleenable_" + i);
                String fwrule_fromip = ConfigDB.get("firewall_config_rules_incoming_inrulefromip_" + i);
                String fwrule_fromipfilter = ConfigDB.get("firewall_config_rules_incoming_inrulefromipfilter_" + i);
                String fwrule_frommac = ConfigDB.get("firewall_config_rules_incoming_inrulefrommac_" + i);
                String fwrule_frommacfilter = ConfigDB.get("firewall_config_rules_incoming_inrulefrommacfilter_" + i);
                String fwrule_filterprotocol = ConfigDB.get("firewall_config_rules_incoming_inrulefilterprotocol_" + i);
                String fwrule_filterprotocolport = ConfigDB.get("firewall_config_rules_incoming_inrulefilterport_" + i);
                String fwrule_filterprotocolportnumber = ConfigDB.get("firewall_config_rules_incoming_inrulefilterportnumber_" + i);
                String fwrule_inruleaction = ConfigDB.get("firewall_config_rules_incoming_inruleaction_" + i);

                if (fwrule_enabled) {
                    // Each enabled rule becomes up to three lines that share the same indent and
                    // ending. Body3 is never filled, so at most two lines are written.
                    String ruleStringBegin = "\t\t";
                    String ruleStringBody1 = "";
                    String ruleStringBody2 = "";
                    String ruleStringBody3 = "";
                    String ruleStringEnd = "";


                    // From IP
                    if (fwrule_fromip.equals("fromipspecify"))
                        ruleStringBody1 += "ip saddr " + fwrule_fromipfilter + " ";
                    // From MAC
                    if (fwrule_frommac.equals("frommacspecify"))
                        ruleStringBody1 += "ether saddr " + fwrule_frommacfilter + " ";
                    // Protocol filter
                    if (fwrule_filterprotocol.equals("filterprotocoltcp")) {
                        // With filterportspecify, the port number text goes in verbatim after
                        // dport. Otherwise the line matches the whole protocol.
                        if (fwrule_filterprotocolport.equals("filterportspecify")) {
                            ruleStringBody1 += "tcp dport " + fwrule_filterprotocolportnumber + " ";
                        } else
                            ruleStringBody1 += "ip protocol tcp ";
                    } else if (fwrule_filterprotocol.equals("filterprotocoludp")) {
                        if (fwrule_filterprotocolport.equals("filterportspecify")) {
                            ruleStringBody1 += "udp dport " + fwrule_filterprotocolportnumber + " ";
                        } else
                            ruleStringBody1 += "ip protocol udp ";
                    }
                    else if (fwrule_filterprotocol.equals("filterprotocolping"))
                        ruleStringBody1 += "ip protocol icmp ";
                    else if (fwrule_filterprotocol.equals("filterprotocolbacnet"))
                        ruleStringBody1 += "udp dport 47808 ";
                    // FTP gets a second rule for its extra port range
                    else if (fwrule_filterprotocol.equals("filterprotocolftp")) {
                        // Body2 copies the source IP/MAC match before any port is appended, so
                        // both FTP lines carry the same source filters with different port ranges.
                        ruleStringBody2 = ruleStringBody1;
                        ruleStringBody1 += "tcp dport 20-21 ";
                        ruleStringBody2 += "tcp dport 11000-11063 ";
                    }
                    else if (fwrule_filterprotocol.equals("filterprotocolmodbus"))
                        ruleStringBody1 += "tcp dport 502 ";
                    else if (fwrule_filterprotocol.equals("filterprotocolsnmp"))
                        ruleStringBody1 += "udp dport 161 ";
                    else if (fwrule_filterprotocol.equals("filterprotocolssh"))
                        ruleStringBody1 += "tcp dport 22 ";
                    else if (fwrule_filterprotocol.equals("filterprotocolupsmon"))
                        ruleStringBody1 += "udp dport " + locserver_udp_port + " ";
                    else if (fwrule_filterprotocol.equals("filterprotocolwebhttp"))
                        ruleStringBody1 += "tcp dport " + locserver_http_port + " ";
                    else if (fwrule_filterprotocol.equals("filterprotocolwebhttps"))
                        ruleStringBody1 += "tcp dport " + locserver_https_port + " ";


                    // The counter is written starting at zero. This ending, with the verdict from
                    // inruleaction (unknown values become drop), is shared by every line of the
                    // rule.
                    ruleStringEnd += "counter packets 0 bytes 0 ";
                    switch (fwrule_inruleaction) {
                        case "actionaccept":
                            ruleStringEnd += "accept";
                            break;
                        case "actionreject":
                            ruleStringEnd += "reject";
                            break;
                        case "actiondrop":
                        default:
                            ruleStringEnd += "drop";
                            break;
                    }
                    // When no source or protocol filter was selected, Body1 stays empty and the
                    // enabled rule writes nothing, rather than an unconditional verdict.
                    if (!ruleStringBody1.equals(""))
                        writer.write(ruleStringBegin + ruleStringBody1 + ruleStringEnd + "\n");
                    if (!ruleStringBody2.equals(""))
                        writer.write(ruleStringBegin + ruleStringBody2 + ruleStringEnd + "\n");
                    if (!ruleStringBody3.equals(""))
                        writer.write(ruleStringBegin + ruleStringBody3 + ruleStringEnd + "\n");
                }
            }
            // This line comes after the per-rule lines, so the configured rules are matched before
            // replies to established connections are accepted.
            writer.write("\t\tct state established,related counter packets 0 bytes 0 accept\n");
            // Every earlier line ends in a verdict, so only unmatched packets reach this final
            // reject.
            if (fwrule_inruledefault.equals("REJECT"))
                writer.write("\t\treject\n");
            writer.write("\t}\n");
            writer.write("\tchain OUTPUT {\n");
            writer.write("\t\ttype filter hook output priority filter; policy accept;\n");
            writer.write("\t}\n");
            writer.write("}\n");
        } else {
            // firewall disabled: accept everything
            writer.write("flush ruleset\n");
            writer.write("table ip filter {\n");
            writer.write("\tchain INPUT {\n");
            writer.write("\t\ttype filter hook input priority filter; policy accept;\n");
            writer.write("\t\tct state established,related counter packets 0 bytes 0 accept\n");
            writer.write("\t}\n");
            writer.write("\tchain OUTPUT {\n");
            writer.write("\t\ttype filter hook output priority filter; policy accept;\n");
            writer.write("\t}\n");
            writer.write("}\n");
        }

        // ConfigDB is closed last, after every setting has been read.
        writer.flush();
        writer.close();
        ConfigDB.close();

    }
}
