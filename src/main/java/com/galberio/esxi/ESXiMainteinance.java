/*
 * Connects to the ESXi server named in the configuration and logs a user event. It then asks every
 * virtual machine in the inventory to suspend, and after that asks every host to enter maintenance
 * mode. The logout sits in a finally block, so the connection is closed even when a step throws.
 */
package com.galberio.esxi;

import com.galberio.setup.ConfigDB;
import com.vmware.vim25.mo.EventManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * Put an ESXi host server in mainteinance mode. It suspend all guest VMs 
 * and finally put the host in mainteinance mode.
 */
public class ESXiMainteinance {
    
    /**
     * Five minutes in seconds, 300, passed as the timeout to enterMaintenanceMode.
     */
    public static final int MAX_TIME_SHUTDOWN_GUEST = 60 * 5;
    
    public static void mainteinanceESXi() throws Exception {
        String url = ConfigDB.get("esxi_url");
        String username = ConfigDB.get("esxi_user");
        String password = ConfigDB.get("esxi_password");
        
        // The configured URL is used as given, unlike ESXiCredentials, which builds an https
        // endpoint ending in /sdk.
        ServiceInstance si = new ServiceInstance(new URL(url), username, password, true);
        
        Folder rootFolder = si.getRootFolder();
        EventManager eventManager = si.getEventManager();
        
        try {
            eventManager.logUserEvent(rootFolder, "Netman 204 will put all hosts in mainteinance mode");
            
            // Guests are handled before hosts, so every suspend request is issued before any host
            // is asked to enter maintenance.
            suspendGuests(eventManager, rootFolder);
            
            mainteinanceHost(eventManager, rootFolder);
        } finally {
            si.getServerConnection().logout();
        }
    }

    private static void mainteinanceHost(EventManager eventManager, Folder rootFolder) throws RemoteException {
        ManagedEntity hosts[] =  new InventoryNavigator(rootFolder).searchManagedEntities("HostSystem");
        
        for (ManagedEntity h : hosts) {
            HostSystem hs = (HostSystem) h;
            
            eventManager.logUserEvent(hs, "HOST in mainteinance: " + h.getName());
            System.out.println("HOST in mainteinance: " + hs);
            
            // The loop does not wait on the result before moving on to the next host.
            hs.enterMaintenanceMode(MAX_TIME_SHUTDOWN_GUEST, true);
        }
    }
    
    private static ManagedEntity[] suspendGuests(EventManager eventManager, Folder rootFolder) throws RemoteException {
        ManagedEntity all[] =  new InventoryNavigator(rootFolder).searchManagedEntities("VirtualMachine");
        
        for (ManagedEntity m : all) {
            VirtualMachine vm = (VirtualMachine) m;
            vm.getConfig();
            vm.getCapability();
            
            System.out.println("Suspending " + vm.getName());  
            
            eventManager.logUserEvent(vm, "Netman 204 is suspending " + vm.getName());
            try {
                // The suspend task is started but not awaited; a failure to start it is printed
                // and the loop goes on to the next machine.
                vm.suspendVM_Task();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return all;
    }
    
}
