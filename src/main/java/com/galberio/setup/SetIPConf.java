/*
 * Applies the unit's network settings: it either takes them from URL-encoded command-line
 * arguments and stores them through ConfigDBRequest, or rereads them from there, always keeping
 * them in the twenty slots 0 to 19 of Configuration.dataNetConf. After a line-break check on every
 * slot it writes /etc/hostname and /etc/hosts, then, after Setup.validIP accepts the address,
 * /etc/resolv.conf, /etc/network/netman-interfaces and /etc/sysctl.conf. The byte-array helpers
 * decide which IPv6 variant slot 7 names and whether flag slots hold "true". The config DB is
 * written before either check runs, so a run stopped by a check has already stored the new values.
 */
package com.galberio.setup;

import com.fenlavan.tininet.TININet;

import java.io.FileOutputStream;
import java.net.URLDecoder;

public class SetIPConf {

	/**
	 * Exact byte patterns for the IPv6 protocol in slot 7; they are compared with equalsByteArray,
	 * so case, spacing and length must match exactly.
	 */
	static byte[] statelessdhcpv6 = "Stateless DHCPv6".getBytes();
	static byte[] statefulldhcpv6 = "Stateful DHCPv6".getBytes();
	static byte[] sstatic = "Static".getBytes();

	/**
	 * Prefix test only: any array of four or more bytes that starts with "true" passes, so "true"
	 * and "trueX" give true, while "True" or "tru" give false.
	 */
	private static boolean equalsTrue(byte[] data) {
		return data.length > 3
				&& (data[0] == 't' && data[1] == 'r' && data[2] == 'u' && data[3] == 'e');
	}

	/**
	 * Prefix test on "Stateless" that excludes "Stateless DHCPv6"; arrays shorter than nine bytes
	 * give false.
	 */
	private static boolean equalsStateless(byte[] data) {
		return data.length > 8 && !equalsStatelessDHCPv6(data)
				&& (data[0] == 'S' && data[1] == 't' && data[2] == 'a'
						&& data[3] == 't' && data[4] == 'e' && data[5] == 'l'
						&& data[6] == 'e' && data[7] == 's' && data[8] == 's');
	}

	private static boolean equalsStatelessDHCPv6(byte[] data) {
		return equalsByteArray(data, statelessdhcpv6);
	}

	private static boolean equalsStatefullDHCPv6(byte[] data) {
		return equalsByteArray(data, statefulldhcpv6);
	}

	private static boolean equalsStatic(byte[] data) {
		return equalsByteArray(data, sstatic);
	}
	/**
	 * A CR or LF inside a setting would split it across lines in the line-based files written by
	 * main, so main drops the whole configuration when this finds one; null counts as no line
	 * break.
	 */
	private static boolean containsLineBreak(byte[] data) {
		if (data == null)
			return false;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == '\n' || data[i] == '\r') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Byte-for-byte equality that returns false on a length mismatch without scanning; e.g.
	 * "Static" (6 bytes) against "Static " (7 bytes) is false.
	 */
	private static boolean equalsByteArray(byte[] data,byte[] chk){
		if(data.length == chk.length){
			for(int i=0;i<data.length;i++){
				if(data[i] != chk[i]){
					return false;
				}
			}
			return true;
		}
		else
			return false;
	}
	/**
	 * With args[0] "noreconf" everything is reread from the config DB; otherwise args[0] is the
	 * hostname, args[1] "true" selects DHCP, args[2] to args[6] are IPv4 address, mask, gateway
	 * and two DNS servers, and args[7] to args[20] fill slots 6 to 19, so that mode needs at least
	 * 21 arguments.
	 */
	public static void main(String[] args) throws Exception {
		// DHCP OR MANUAL
		
		if(args[0].equals("noreconf"))
		{
			// The DB is only read in this branch, never written, and arguments after args[0] are
			// ignored.
			System.out.println("Rereading configuration...");
			//reread values
			Configuration.dataNetConf[0] = ConfigDBRequest.get("net_hostname").getBytes();
			Configuration.dataNetConf[1] = ConfigDBRequest.get("net_address").getBytes();
			Configuration.dataNetConf[2] = ConfigDBRequest.get("net_mask").getBytes();
			Configuration.dataNetConf[3] = ConfigDBRequest.get("net_gateway").getBytes();
			Configuration.dataNetConf[4] = ConfigDBRequest.get("net_dns1").getBytes();
			Configuration.dataNetConf[5] = ConfigDBRequest.get("net_dns2").getBytes();
			Configuration.dataNetConf[6] = ConfigDBRequest.get("netv6_enabled").getBytes();
			Configuration.dataNetConf[7] = ConfigDBRequest.get("netv6_protocol").getBytes();
			Configuration.dataNetConf[8] = ConfigDBRequest.get("netv6_opt_privacyextension").getBytes();
			Configuration.dataNetConf[9] = ConfigDBRequest.get("netv6_opt_prefixdelegation").getBytes();
			Configuration.dataNetConf[10] = ConfigDBRequest.get("netv6_opt_acceptra").getBytes();
			Configuration.dataNetConf[11] = ConfigDBRequest.get("netv6_globalunique_address1_field").getBytes();
			Configuration.dataNetConf[12] = ConfigDBRequest.get("netv6_globalunique_prefixlength1_field").getBytes();
			Configuration.dataNetConf[13] = ConfigDBRequest.get("netv6_globalunique_address2_field").getBytes();       
			Configuration.dataNetConf[14] = ConfigDBRequest.get("netv6_globalunique_prefixlength2_field").getBytes();
			Configuration.dataNetConf[15] = ConfigDBRequest.get("netv6_globalunique_address3_field").getBytes();
			Configuration.dataNetConf[16] = ConfigDBRequest.get("netv6_globalunique_prefixlength3_field").getBytes();
			Configuration.dataNetConf[17] = ConfigDBRequest.get("netv6_gateway_field").getBytes();
			Configuration.dataNetConf[18] = ConfigDBRequest.get("netv6_dns1_field").getBytes();
			Configuration.dataNetConf[19] = ConfigDBRequest.get("netv6_dns2_field").getBytes();
		}
		else
		{
			// Each argument is URL-decoded as UTF-8, so "my+host" becomes "my host" and "%2F"
			// becomes "/".
			Configuration.dataNetConf[0] = URLDecoder.decode(args[0],"UTF-8").getBytes();

			if(args[1].equals("true"))
			{
				// The literal "DHCP" in slot 1 is what later comparisons use to choose DHCP
				// output; slots 2 to 5 are not set in this branch and keep whatever
				// Configuration.dataNetConf already held, which is then stored back below.
				Configuration.dataNetConf[1] = "DHCP".getBytes();
				ConfigDBRequest.set("net_dhcp_enabled", "true");
			}
			else
			{
				//read data
				Configuration.dataNetConf[0] = URLDecoder.decode(args[0],"UTF-8").getBytes();                           // Hostname
				ConfigDBRequest.set("net_dhcp_enabled", "false");
				Configuration.dataNetConf[1] = URLDecoder.decode(args[2],"UTF-8").getBytes();                           // IP
				Configuration.dataNetConf[2] = URLDecoder.decode(args[3],"UTF-8").getBytes();                           // Mask
				Configuration.dataNetConf[3] = URLDecoder.decode(args[4],"UTF-8").getBytes();                           // Gateway
				Configuration.dataNetConf[4] = URLDecoder.decode(args[5],"UTF-8").getBytes();                           // DNS
				Configuration.dataNetConf[5] = URLDecoder.decode(args[6],"UTF-8").getBytes(); 
			}
			// Runs for both the DHCP and the static branch, before any validation.
			ConfigDBRequest.set("net_hostname", new String(Configuration.dataNetConf[0]));
			ConfigDBRequest.set("net_address", new String(Configuration.dataNetConf[1]));
			ConfigDBRequest.set("net_mask", new String(Configuration.dataNetConf[2]));
			ConfigDBRequest.set("net_gateway", new String(Configuration.dataNetConf[3]));
			ConfigDBRequest.set("net_dns1", new String(Configuration.dataNetConf[4]));
			ConfigDBRequest.set("net_dns2", new String(Configuration.dataNetConf[5]));

			// IPv6 values are taken from the arguments in DHCP mode as well as static mode.
			Configuration.dataNetConf[6] = URLDecoder.decode(args[7],"UTF-8").getBytes();
			Configuration.dataNetConf[7] = URLDecoder.decode(args[8],"UTF-8").getBytes();
			Configuration.dataNetConf[8] = URLDecoder.decode(args[9],"UTF-8").getBytes();
			Configuration.dataNetConf[9] = URLDecoder.decode(args[10],"UTF-8").getBytes();
			Configuration.dataNetConf[10] = URLDecoder.decode(args[11],"UTF-8").getBytes();
			Configuration.dataNetConf[11] = URLDecoder.decode(args[12],"UTF-8").getBytes();
			Configuration.dataNetConf[12] = URLDecoder.decode(args[13],"UTF-8").getBytes();
			Configuration.dataNetConf[13] = URLDecoder.decode(args[14],"UTF-8").getBytes();
			Configuration.dataNetConf[14] = URLDecoder.decode(args[15],"UTF-8").getBytes();
			Configuration.dataNetConf[15] = URLDecoder.decode(args[16],"UTF-8").getBytes(); 
			Configuration.dataNetConf[16] = URLDecoder.decode(args[17],"UTF-8").getBytes(); 
			Configuration.dataNetConf[17] = URLDecoder.decode(args[18],"UTF-8").getBytes(); 
			Configuration.dataNetConf[18] = URLDecoder.decode(args[19],"UTF-8").getBytes(); 
			Configuration.dataNetConf[19] = URLDecoder.decode(args[20],"UTF-8").getBytes(); 
			ConfigDBRequest.set("netv6_enabled", new String(Configuration.dataNetConf[6]));
			ConfigDBRequest.set("netv6_protocol", new String(Configuration.dataNetConf[7]));
			ConfigDBRequest.set("netv6_opt_privacyextension", new String(Configuration.dataNetConf[8]));
			ConfigDBRequest.set("netv6_opt_prefixdelegation", new String(Configuration.dataNetConf[9]));
			ConfigDBRequest.set("netv6_opt_acceptra", new String(Configuration.dataNetConf[10]));
			ConfigDBRequest.set("netv6_globalunique_address1_field", new String(Configuration.dataNetConf[11]));
			ConfigDBRequest.set("netv6_globalunique_prefixlength1_field", new String(Configuration.dataNetConf[12]));
			ConfigDBRequest.set("netv6_globalunique_address2_field", new String(Configuration.dataNetConf[13]));       
			ConfigDBRequest.set("netv6_globalunique_prefixlength2_field", new String(Configuration.dataNetConf[14]));
			ConfigDBRequest.set("netv6_globalunique_address3_field", new String(Configuration.dataNetConf[15]));
			ConfigDBRequest.set("netv6_globalunique_prefixlength3_field", new String(Configuration.dataNetConf[16]));
			ConfigDBRequest.set("netv6_gateway_field", new String(Configuration.dataNetConf[17]));
			ConfigDBRequest.set("netv6_dns1_field", new String(Configuration.dataNetConf[18]));
			ConfigDBRequest.set("netv6_dns2_field", new String(Configuration.dataNetConf[19]));
		}

		// Runs before any file is opened, so a rejected value leaves all five files as they were.
		for (int i = 0; i < Configuration.dataNetConf.length; i++) {
			if (containsLineBreak(Configuration.dataNetConf[i])) {
				System.err.println("Invalid network setting, discarding configuration");
				return;
			}
		}

		String hostname = new String(Configuration.dataNetConf[0]);


		// An empty hostname falls back to "netman63" followed by the strings
		// Setup.toMacAddressString gives for the first three bytes of the Ethernet address.
		if(hostname.length() == 0)
		{
			byte[] temp = TININet.getEthernetAddress();
			hostname = "netman63"+ Setup.toMacAddressString(temp[0]) +
					Setup.toMacAddressString(temp[1]) +
					Setup.toMacAddressString(temp[2]);
		}

		// These two files are written before the IP check, so an address rejected below still
		// leaves hostname and hosts updated.
		FileOutputStream fout = new FileOutputStream("/etc/hostname");
		fout.write(hostname.getBytes());
		fout.write('\n');
		fout.close();

		fout = new FileOutputStream("/etc/hosts");
		fout.write(("127.0.0.1\t"+ hostname +"\tlocalhost.localdomain\tlocalhost\n").getBytes());
		fout.close();

		String ip = new String(Configuration.dataNetConf[1]);
		if(!Setup.validIP(ip))
		{
			System.err.println("Invalid IP, discarding configuration");
			return;
		}
		// fout is shared by the IPv4 and IPv6 DNS blocks so both write into one resolv.conf; it
		// stays null, leaving the file untouched, when IPv4 uses DHCP and IPv6 is not Static.
		fout = null;
		if(!ip.equalsIgnoreCase("DHCP")){
			fout = new FileOutputStream("/etc/resolv.conf");
			// Empty DNS slots are skipped, so no bare "nameserver" line is written.
			if (Configuration.dataNetConf[4].length > 0) {
				fout.write("nameserver ".getBytes());
				fout.write(Configuration.dataNetConf[4]);
				fout.write('\n');
			}
			if (Configuration.dataNetConf[5].length > 0) {
				fout.write("nameserver ".getBytes());
				fout.write(Configuration.dataNetConf[5]);
				fout.write('\n');
			}
		}
		// Only Static IPv6 adds its own DNS servers; with IPv4 on DHCP this creates a resolv.conf
		// holding just the IPv6 nameservers.
		if(equalsTrue(Configuration.dataNetConf[6])
				&& equalsStatic(Configuration.dataNetConf[7])){
			if(fout == null){
				fout = new FileOutputStream("/etc/resolv.conf");
			}
			if (Configuration.dataNetConf[18].length > 0) {
				fout.write("nameserver ".getBytes());
				fout.write(Configuration.dataNetConf[18]);
				fout.write('\n');
			}
			if (Configuration.dataNetConf[19].length > 0) {
				fout.write("nameserver ".getBytes());
				fout.write(Configuration.dataNetConf[19]);
				fout.write('\n');
			}
		}
		if(fout != null){
			fout.close();
		}

		// Rewritten from scratch on each run: loopback first, then the eth0 IPv4 stanza, then at
		// most one IPv6 variant.
		fout = new FileOutputStream("/etc/network/netman-interfaces");

		System.err.println("Configuring wired network.");

		fout.write("auto lo eth0\niface lo inet loopback\n".getBytes());

		// The comparison ignores case, so a DB value such as "dhcp" read in noreconf mode also
		// selects DHCP.
		if(ip.equalsIgnoreCase("DHCP"))
			fout.write("iface eth0 inet dhcp\n".getBytes());
		else
		{
			fout.write("iface eth0 inet static\n".getBytes());
			fout.write(("address "+ ip).getBytes());
			fout.write('\n');
			fout.write("netmask ".getBytes());
			fout.write(Configuration.dataNetConf[2]);
			fout.write('\n');
			// Address and netmask are always written in static mode, even when empty; only the
			// gateway line is optional.
			if (Configuration.dataNetConf[3].length > 0) {
				fout.write("gateway ".getBytes());
				fout.write(Configuration.dataNetConf[3]);
				fout.write('\n');
			}
		}

		// The four protocol tests exclude each other, because equalsStateless rejects "Stateless
		// DHCPv6" and the rest need exact matches, so at most one branch writes; an unmatched
		// protocol writes no IPv6 stanza.
		if(equalsTrue(Configuration.dataNetConf[6])){
			//ipv6
			if(equalsStateless(Configuration.dataNetConf[7])){
				fout.write("iface eth0 inet6 auto\n".getBytes());

				// Slot 8 is the privacy-extension flag.
				if(equalsTrue(Configuration.dataNetConf[8])){
					// temporary addressess
					fout.write("    privext 2\n".getBytes());
				}
			}
			if(equalsStatelessDHCPv6(Configuration.dataNetConf[7])){
				//DHCPv6
				fout.write("iface eth0 inet6 auto\n".getBytes());
				// The prefix request is always written for stateless DHCPv6, while the stateful
				// branch below adds it only when slot 9 holds "true".
				fout.write("    dhcp 1\n".getBytes());
				fout.write("    request_prefix 1\n".getBytes());

				if(equalsTrue(Configuration.dataNetConf[8])){
					// temporary addressess
					fout.write("    privext 2\n".getBytes());
				}
			}
			if(equalsStatefullDHCPv6(Configuration.dataNetConf[7])){
				fout.write("allow-hotplug eth0\n".getBytes());
				fout.write("iface eth0 inet6 dhcp\n".getBytes());
				if(equalsTrue(Configuration.dataNetConf[9])){
					//request prefix
					fout.write("    request_prefix 1\n".getBytes());
				}
			}
			// Each of the three addresses is written only when both its address and prefix length
			// are non-empty, each in its own static stanza; e.g. "2001:db8::10" with "64" gives
			// "address 2001:db8::10/64". Only the first stanza can carry the gateway.
			if(equalsStatic(Configuration.dataNetConf[7])){
				//Static
				if (Configuration.dataNetConf[11].length > 0
						&& Configuration.dataNetConf[12].length > 0) {
					// write address1 and gateway
					fout.write("iface eth0 inet6 static\n".getBytes());
					fout.write(("    address " + new String(Configuration.dataNetConf[11]) + "/" + new String(
							Configuration.dataNetConf[12]) + "\n").getBytes());
					if (Configuration.dataNetConf[17].length > 0) {
						fout.write(("    gateway " + new String(Configuration.dataNetConf[17]) + "\n").getBytes());
					}
				}
				if (Configuration.dataNetConf[13].length > 0
						&& Configuration.dataNetConf[14].length > 0) {
					// write address2
					fout.write("iface eth0 inet6 static\n".getBytes());
					fout.write(("    address " + new String(Configuration.dataNetConf[13]) + "/" + new String(
							Configuration.dataNetConf[14]) + "\n").getBytes());
				}
				if (Configuration.dataNetConf[15].length > 0
						&& Configuration.dataNetConf[16].length > 0) {
					// write address3
					fout.write("iface eth0 inet6 static\n".getBytes());
					fout.write(("    address " + new String(Configuration.dataNetConf[15]) + "/" + new String(
							Configuration.dataNetConf[16]) + "\n").getBytes());
				}
			}
		}
		fout.close();

		// Overwritten whole: IPv6 off writes three disable_ipv6 = 1 lines, while IPv6 on with an
		// unmatched protocol leaves the file empty.
		fout = new FileOutputStream("/etc/sysctl.conf");
		if(equalsTrue(Configuration.dataNetConf[6])){
			//ipv6
			if(equalsStateless(Configuration.dataNetConf[7])){
				// Both stateless variants write the same lines: IPv6 enabled, plus autoconf and
				// router advertisements on eth0.
				fout.write("net.ipv6.conf.all.disable_ipv6 = 0\n".getBytes());
				fout.write("net.ipv6.conf.default.disable_ipv6 = 0\n".getBytes());
				fout.write("net.ipv6.conf.lo.disable_ipv6 = 0\n".getBytes());
				fout.write("\n".getBytes());
				fout.write("net.ipv6.conf.eth0.autoconf=1\n".getBytes());
				fout.write("net.ipv6.conf.eth0.accept_ra=1\n".getBytes());
				if(equalsTrue(Configuration.dataNetConf[8])){
					// temporary addressess
					fout.write("\n".getBytes());
					fout.write("net.ipv6.conf.eth0.use_tempaddr=2\n".getBytes());
				}
			}
			if(equalsStatelessDHCPv6(Configuration.dataNetConf[7])){
				//DHCPv6
				fout.write("net.ipv6.conf.all.disable_ipv6 = 0\n".getBytes());
				fout.write("net.ipv6.conf.default.disable_ipv6 = 0\n".getBytes());
				fout.write("net.ipv6.conf.lo.disable_ipv6 = 0\n".getBytes());
				fout.write("\n".getBytes());
				fout.write("net.ipv6.conf.eth0.autoconf=1\n".getBytes());
				fout.write("net.ipv6.conf.eth0.accept_ra=1\n".getBytes());
				if(equalsTrue(Configuration.dataNetConf[8])){
					// temporary addressess
					fout.write("\n".getBytes());
					fout.write("net.ipv6.conf.eth0.use_tempaddr=2\n".getBytes());
				}
			}
			// Stateful DHCPv6 and Static only re-enable IPv6 and set nothing for eth0 autoconf or
			// accept_ra.
			if(equalsStatefullDHCPv6(Configuration.dataNetConf[7])){
				fout.write("net.ipv6.conf.all.disable_ipv6 = 0\n".getBytes());
				fout.write("net.ipv6.conf.default.disable_ipv6 = 0\n".getBytes());
				fout.write("net.ipv6.conf.lo.disable_ipv6 = 0\n".getBytes());
			}
			if(equalsStatic(Configuration.dataNetConf[7])){
				//Static
				fout.write("net.ipv6.conf.all.disable_ipv6 = 0\n".getBytes());
				fout.write("net.ipv6.conf.default.disable_ipv6 = 0\n".getBytes());
				fout.write("net.ipv6.conf.lo.disable_ipv6 = 0\n".getBytes());
			}
		}
		else{
			// disable ipv6
			fout.write("net.ipv6.conf.all.disable_ipv6 = 1\n".getBytes());
			fout.write("net.ipv6.conf.default.disable_ipv6 = 1\n".getBytes());
			fout.write("net.ipv6.conf.lo.disable_ipv6 = 1\n".getBytes());
		}
		fout.close();
	}
}
