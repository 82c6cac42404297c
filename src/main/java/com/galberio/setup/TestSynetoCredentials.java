/*
 * Constructs a SynetoManager with false, then calls test() on each entry in
 * SynetoManager.credentials and prints its URL after a check entity, or a cross entity when test
 * throws MalformedURLException or RemoteException.
 */
package com.galberio.setup;

import com.galberio.esxi.ESXiCredential;
import com.galberio.esxi.SynetoManager;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

public class TestSynetoCredentials {
	public static void main(String[] args) {
		new SynetoManager(false);
		for(ESXiCredential cr:SynetoManager.credentials){
			try {
				cr.test();
				System.out.println("&check; "+cr.getUrl()+"\n");
			} catch (MalformedURLException | RemoteException e) {
				System.out.println("&cross; "+cr.getUrl()+"\n");
			}
		}
		System.exit(0);
	}

}
