package com.galberio.esxi;

import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

public class ESXiCredential {
    final String url;
    final String urlSDK;
    final String username;
    final String password;

    ESXiCredential(String url, String username, String password) {
        this.url = url;
        this.urlSDK = "https://" + url + "/sdk";
        this.username = username;
        this.password = password;
    }

    /**
     * An exact, case-sensitive match against the stored host string.
     */
    public boolean isThis(String url) {
        return this.url.equals(url);
    }

    public void test() throws RemoteException, MalformedURLException {
        ServiceInstance si = new ServiceInstance(new URL(urlSDK), username, password, true);
        si.getServerConnection().logout();
    }

    public String getUrl() {
        return url;
    }
}
