/*
 * Reports the network identity of one interface, chosen once from configuration. IP addresses come
 * from NetworkInterface and are cached in static fields after the first lookup that finds them.
 * Ethernet address bytes are parsed from the first line of ifconfig output.
 */
package com.fenlavan.tininet;

import com.galberio.setup.ConfigDB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TININet {
    /**
     * Once set, by this class or directly since it is public, the name is kept for the rest of the
     * process.
     */
    public static String networkInterface = null;
    /**
     * Both the IPv4 and IPv6 lookups fill both fields, so one call can also satisfy the other
     * getter.
     */
    private static String ipaddressV4, ipaddressV6;
    private static byte[] ipaddressByteV6, ipaddressByteV4;

    public static String getNetworkInterface(){
        if(networkInterface == null)
            networkInterface = ConfigDB.getBool("wifi_enable") ?
                "wlan0" : "eth0";
        
        return networkInterface;
    }

    public static byte[] getEthernetAddress() {
        try {
            // Only the first output line is read. It is split on ':', four tokens are dropped, and
            // the next three are parsed as hex. For a line like "eth0 Link encap:Ethernet HWaddr
            // 00:11:22:33:44:55" this yields 0x33, 0x44 and 0x55. Too few tokens or no output lead
            // to the null return.
            Process p = Runtime.getRuntime().exec("/sbin/ifconfig " + TININet.getNetworkInterface());
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            try {
                line = br.readLine();
            } finally {
                // Runs even if readLine throws, so the reader is closed and the process destroyed
                // either way.
                br.close();
                p.destroy();
            }
            StringTokenizer st = new StringTokenizer(line, ":");
            st.nextToken();
            st.nextToken();
            st.nextToken();
            st.nextToken();
            return new byte[]{(byte) Integer.parseInt(st.nextToken(), 16),
                        (byte) Integer.parseInt(st.nextToken(), 16), (byte) Integer.parseInt(st.nextToken().trim(), 16)
                    };
        } catch (Exception ex) {
            Logger.getLogger(TININet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static String getIPAddressV6() {
        if (ipaddressV6 == null) {
            try {
                // The last IPv4 address and the last non-IPv4 address seen win. If the interface
                // does not exist, getByName gives null and the NullPointerException reaches the
                // caller, since only SocketException is caught.
                for (InetAddress a : Collections.list(NetworkInterface.getByName(getNetworkInterface()).getInetAddresses())) {
                    if (a instanceof Inet4Address) ipaddressV4 = a.getHostAddress(); else ipaddressV6 = a.getHostAddress();
                }
            } catch (SocketException ex) {
                Logger.getLogger(TININet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ipaddressV6;
    }

    public static String getIPAddressV4() {
        // The cache is set only when an address is found, so a null result repeats the lookup on
        // the next call.
        if (ipaddressV4 == null) {
            try {
                // with IPv6 off (SetIPConf) the interface holds its IPv4 address alone
                for (InetAddress a : Collections.list(NetworkInterface.getByName(getNetworkInterface()).getInetAddresses())) {
                    if (a instanceof Inet4Address) ipaddressV4 = a.getHostAddress(); else ipaddressV6 = a.getHostAddress();
                }
            } catch (SocketException ex) {
                Logger.getLogger(TININet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ipaddressV4;
    }

    public static String getIPAddress() {
        return getIPAddressV4();
    }

    public static boolean hasNoIPAddress() {
        try {
            // Treats both a missing IPv4 address and an unchecked failure, such as a missing
            // interface, as having no address.
            return getIPAddressV4() == null;
        } catch (RuntimeException ex) {
            return true;
        }
    }

    public static byte[] getIPAddressByteV4() {
        if (ipaddressByteV4 == null) {
            try {
                // Keeps the raw address bytes in network order, four for IPv4, in a cache separate
                // from the string form.
                for (InetAddress a : Collections.list(NetworkInterface.getByName(getNetworkInterface()).getInetAddresses())) {
                    if (a instanceof Inet4Address) ipaddressByteV4 = a.getAddress(); else ipaddressByteV6 = a.getAddress();
                }
            } catch (SocketException ex) {
                Logger.getLogger(TININet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ipaddressByteV4;
    }

    public static void getSubnetMask(byte subnet[]) {
    }

    public static void getGatewayIP(byte gateway[]) {
    }

    public static String getHostname() {
        return "";
    }

    public static String getPrimaryDNS() {
        return "";
    }

    public static String getSecondaryDNS() {
        return "";
    }
}
