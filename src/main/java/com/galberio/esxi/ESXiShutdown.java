/*
 * Shuts down a set of ESXi hosts read from configuration and then, if enabled, commands the UPS to
 * power off. shutdownESXi loads up to ten host entries into the static credentials queue, then
 * polls a copy of it and logs into each host through the vSphere API. If a cluster name is
 * configured, it sets DRS to partially automated, puts each cluster host into maintenance mode,
 * shuts guests down in order of their auto-start stop delay and powers off the hosts, leaving the
 * host running the VCSA-named VM until last. Without a cluster name, it powers off every host
 * found in that session's inventory. The forReal flag gates each state-changing call in this path,
 * so with false only console lines and user events are produced.
 */
package com.galberio.esxi;

import com.galberio.setup.ConfigDB;
import com.galberio.NetMan;
import com.galberio.nsio.GPSER;
import com.galberio.nsio.SENTR;
import com.vmware.vim25.AutoStartPowerInfo;
import com.vmware.vim25.ClusterConfigSpec;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.HostAutoStartManagerConfig;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.EventManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.PriorityQueue;

public class ESXiShutdown
{
    /**
     * Used in seconds, as the maintenance-mode timeout and as the round count of
     * waitForGuestShutdowns, where each round sleeps one second; that gives a wait of about five
     * minutes.
     */
    public static final int MAX_TIME_SHUTDOWN_GUEST = 300;
    
    /**
     * Static, so entries added by shutdownESXi stay for the life of the class and each call
     * appends more. No comparator is given, so polling order comes from ESXiCredentials' natural
     * ordering.
     */
    static PriorityQueue<ESXiCredentials> credentials = new PriorityQueue<ESXiCredentials>();
    
    public ESXiShutdown()
    {
    }

    /**
     * Runs the whole sequence on the calling thread, blocking through every sleep. Remote and
     * interrupt errors propagate to the caller; only the integer configuration reads have local
     * fallbacks.
     */
    public static void shutdownESXi(boolean forReal) throws Exception
    {
        System.out.println(new java.util.Date() + "\tStarting VMWare ESXi shutdown");

        // Read all hosts configuration (up to 10)
        for (int i = 1; i < 11; i++)
        {
            System.out.println(new java.util.Date() + "\tReading host configuration " + i);

            // Index i selects the numbered keys. A null or empty URL skips that slot, so slots
            // need not be contiguous: configuring only slots 1 and 3 yields two entries.
            String url = ConfigDB.get("esxi_url_"+i);
            if(url==null || url.length()==0)
            {
                ESXiClient.logger.info("Credentials {} not present", i);
            }
            else
            {
                String username = ConfigDB.get("esxi_user_"+i);
                String password = ConfigDB.get("esxi_password_"+i);
                int priority = i;
                int delay = 1; // by default, 1 sec
                try
                {
                    // If reading the priority throws, the slot number is used instead, so slot 4
                    // gets priority 4.
                    priority = ConfigDB.getInt("esxi_priority_"+i);
                }
                catch (Exception e)
                {
                    priority = i;
                }
                try
                {
                    // The delay is in seconds and is waited after this host is handled; if reading
                    // it throws, 1 second is kept.
                    delay = ConfigDB.getInt("esxi_delay_"+i);
                }
                catch (Exception e)
                {
                    delay = 1;
                }
                credentials.add(new ESXiCredentials(url, username, password, priority, delay));
            }
        }

        // Polling a copy leaves the static queue intact, and the PriorityQueue copy constructor
        // keeps the same ordering.
        PriorityQueue<ESXiCredentials> i = new PriorityQueue<ESXiCredentials>(ESXiShutdown.credentials);
        while (!i.isEmpty())
        {
            // After this entry's branch finishes, the loop sleeps cr.delay seconds when that value
            // is positive; for example, 5 gives a 5000 ms sleep before the next entry.
            ESXiCredentials cr = i.poll();
            System.out.println(new java.util.Date() + "\tConnecting to host " + cr.url + " with username "	+ cr.username);

            // Connect to this host
            ServiceInstance si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
            Folder rootFolder = si.getRootFolder();
            EventManager eventManager = si.getEventManager();
            si.getClusterProfileManager();

            // Check if there is a cluster, then shutdown it
            String clusterName = ConfigDB.get("esxi_cluster_name");
            boolean foundCluster = false;
            if (clusterName != null && clusterName.length() > 1)
            {
                System.out.println(new java.util.Date() + "\tStarting cluster shutdown for '" + clusterName + "'");
                HostSystem vcsaHost = null;
                ArrayList<SortableVM> vms = new ArrayList<SortableVM>();
                // Clusters are matched by exact name, and each match is processed in full inside
                // this loop.
                ManagedEntity[] clusterEntities = new InventoryNavigator(rootFolder).searchManagedEntities("ClusterComputeResource"); 
                for (ManagedEntity m : clusterEntities)
                {
                    if(m.getName().equals(clusterName))
                    {
                        System.out.println(new java.util.Date() + "\tFound cluster to shutdown: "+clusterName);
                        foundCluster = true;

                        // Set the DRS Automation Level to Partially automated
                        ClusterComputeResource ccr = (ClusterComputeResource)m;
                        // The DRS settings are sent back as read, with only the default VM
                        // behaviour changed.
                        ClusterDrsConfigInfo Drscfg = ccr.getConfiguration().getDrsConfig();
                        Drscfg.setDefaultVmBehavior(DrsBehavior.partiallyAutomated);
                        ClusterConfigSpec  ccs = new ClusterConfigSpec();
                        ccs.setDrsConfig(Drscfg);
                        System.out.println(new java.util.Date() + "\tReconfiguring DRS Automation Level to Partially automated...");
                        if(forReal)
                        {
                            eventManager.logUserEvent(m, "Netman 204 has reconfigured cluster "+m.getName());
                            // Per the vSphere API, the true argument applies the spec as an
                            // incremental modification rather than replacing the whole cluster
                            // configuration.
                            ccr.reconfigureCluster_Task(ccs,true);
                        }
                        else
                        {
                            eventManager.logUserEvent(m, "Netman 204 has reconfigured in dry-run mode cluster "+m.getName());
                        }

                        // Now put all host(s) in maintenance and read power on/off info for all VMs
                        HostAutoStartManagerConfig cfg;
                        // Each host is read and put into maintenance in one pass, so vms holds
                        // entries from every host before any guest shutdown is requested.
                        for(HostSystem host : ccr.getHosts())
                        {
                            // Only VMs with an entry in powerInfo are added to vms; other VMs on
                            // the host get no guest shutdown request in the ordered loop.
                            cfg = host.getHostAutoStartManager().getConfig();
                            if(cfg.powerInfo!=null)
                            for(AutoStartPowerInfo pinfo : cfg.powerInfo)
                            {
                                int vmVal = pinfo.getStopDelay();
                                // -1 means the host default stop delay applies
                                if(vmVal==-1) vmVal = cfg.defaults.stopDelay;
                                ManagedObjectReference ref = pinfo.getKey();
                                vms.add(new SortableVM(vmVal,ref));
                                System.out.println("cfg: "+pinfo.getStopAction()+"/"+vmVal);
                            }
                            // Let's put host in maintenance mode
                            System.out.println(new java.util.Date() + "\tPutting  "+host.getName()+" into mainteinance mode");
                            if(forReal)
                            {
                                System.out.println(new java.util.Date() + "\tNetman 204 moves host "+host.getName()+" in Maintenance mode");
                                eventManager.logUserEvent(host, "Netman 204 moves host "+host.getName()+" in Maintenance mode");
                                // The first argument is the MAX_TIME_SHUTDOWN_GUEST timeout in
                                // seconds; the true flag is the vSphere evacuatePoweredOffVms
                                // argument.
                                host.enterMaintenanceMode(MAX_TIME_SHUTDOWN_GUEST, true);
                            }
                            else
                            {
                                System.out.println(new java.util.Date() + "\tNetman 204 moves in dry-run mode, host "+host.getName()+" in Maintenance mode");
                                eventManager.logUserEvent(host, "Netman 204 moves in dry-run mode, host "+host.getName()+" in Maintenance mode");
                            }
                            // Let's check if any VM is left allocated to this host
                            System.out.println(new java.util.Date() + "\tChecking host "+host.getName());
                            // Only reports VMs still powered on while registered on this host;
                            // nothing is powered off here, since shutdowns happen in the ordered
                            // loop below.
                            for(VirtualMachine vm : host.getVms())
                            {
                                if(vm.getRuntime().getPowerState()==VirtualMachinePowerState.poweredOn)
                                {
                                    if(vm.getName().equals("VMware vCenter Server Appliance"))
                                    {
                                        System.out.println(new java.util.Date() + "\tSkipping because running the VCSA...");
                                    }
                                    else
                                    {
                                        System.out.println(new java.util.Date() + "\tVM "+vm.getName()+" is still powered on! Too bad, will power off anyway...");                                    }
                                }
                            }
                        }
                        
                        // Now sort the vms in order to shut down on time...
                        Collections.sort(vms);
                        int seconds = 0;
                        Iterator<SortableVM> iv = vms.iterator();
                        while(iv.hasNext())
                        {
                            SortableVM vm = iv.next();
                            // Wraps the stored reference in this session, so the name, guest and
                            // runtime state are read live at this point.
                            VirtualMachine v = new VirtualMachine(si.getServerConnection(), vm.reference);
                            System.out.println(vm.timer+" "+v.getName());
                            // Timers are offsets from the start of this loop, so each wait is the
                            // gap since the previous VM: 30, 60, 120 gives waits of 30, 30 and 60
                            // seconds, and equal timers give a zero wait.
                            int sleep = (vm.timer-seconds);
                            System.out.println(new java.util.Date() + " Waiting " + sleep + " seconds...");
                            Thread.sleep(1000 * sleep);
                            // Updated before the VCSA check, so the VCSA's delay still counts
                            // toward the waits of later VMs.
                            seconds = vm.timer;
                            // If the VM is the VCSA, let's keep it alive until last, then shutdow its host
                            if(v.getName().equals("VMware vCenter Server Appliance"))
                            {
                                // The host is taken from the VM's runtime summary at this moment,
                                // after maintenance mode was requested. If several VMs match the
                                // name, the last one's host is kept.
                                vcsaHost = new HostSystem(si.getServerConnection(), v.getSummary().getRuntime().getHost());
                                System.out.print(", and is the VCSA, will shutdown last its host, "+vcsaHost.getName());
                            }
                            else
                            {
                                // Shut down the guest only if VMware Tools are running
                                if(v.getGuest().getToolsStatus().equals(VirtualMachineToolsStatus.toolsOk))
                                {
                                    System.out.println("Shutting down " + v.getName());
                                    if(forReal)
                                    {
                                        System.out.println(new java.util.Date() + "\tNetman 204 is shutting down active VM "+v.getName());
                                        eventManager.logUserEvent(v, "Netman 204 is shutting down active VM "+v.getName());
                                        // Per the vSphere API, shutdownGuest only asks the guest
                                        // OS to shut down and returns without waiting, so the loop
                                        // goes straight to the next wait.
                                        v.shutdownGuest();
                                    }
                                    else
                                    {
                                        System.out.println(new java.util.Date() + "\tNetman 204 is shutting down in dry-run mode active VM "+v.getName());
                                        eventManager.logUserEvent(v, "Netman 204 is shutting down in dry-run mode active VM "+v.getName());
                                    }
                                }
                                else
                                {
                                    // A VM whose tools status is not toolsOk gets no guest request
                                    // here and keeps running until its host is shut down below.
                                    System.out.println("Unable to shutdown "+v.getName()+" because "+v.getGuest().getToolsStatus());
                                }
                            }
                        }
                        
                        // Now wait for all VMs being off all host and shut down the host
                        System.out.println(new java.util.Date() + "\tShutdown all remaining VMs...");
                        // A fixed 30-second pause follows the last guest request, with no
                        // power-state check, before any host power-off is issued.
                        Thread.sleep(30 * 1000);
                        for(HostSystem host : ccr.getHosts())
                        {
                            // Hosts are compared by name with the remembered VCSA host, so that
                            // host is skipped here and handled after the loop.
                            if(vcsaHost!=null && host.getName().equals(vcsaHost.getName()))
                            {
                                System.out.println(new java.util.Date() + "\tVCSA Host will be shutdown last");
                            }
                            else
                            {
                                System.out.println(new java.util.Date() + "\t"+host.getName()+" shut down now.");
                                if(forReal)
                                {
                                    System.out.println(new java.util.Date() + "\tNetman 204 is shutting down host "+host.getName());
                                    eventManager.logUserEvent(host, "Netman 204 is shutting down host "+host.getName());
                                    // Per the vSphere API, true is the force flag, so the host
                                    // powers off even if it is not in maintenance mode; hosts are
                                    // commanded in getHosts() order.
                                    host.shutdownHost_Task(true);
                                }
                                else
                                {
                                    System.out.println(new java.util.Date() + "\tNetman 204 is shutting down in dry-run mode, host "+host.getName());
                                    eventManager.logUserEvent(host, "Netman 204 is shutting down in dry-run mode, host "+host.getName());
                                }
                            }
                        }
                        
                        // Shutdown VCSA host
                        if(vcsaHost!=null)
                        {
                        System.out.println(new java.util.Date() + "\t Shutting down VCSA host "+vcsaHost.getName());
                        if(forReal)
                        {
                            System.out.println(new java.util.Date() + "\tNetman 204 is shutting down host "+vcsaHost.getName());
                            eventManager.logUserEvent(vcsaHost, "Netman 204 is shutting down host "+vcsaHost.getName());
                            vcsaHost.shutdownHost_Task(true);
                        }
                        else
                        {
                            System.out.println(new java.util.Date() + "\tNetman 204 is shutting down in dry-run mode, host "+vcsaHost.getName());
                            eventManager.logUserEvent(vcsaHost, "Netman 204 is shutting down in dry-run mode, host "+vcsaHost.getName());
                       }
                        }
                    }
                }
                // A cluster name that matches nothing ends the process with status -1, so the
                // logout, any later host entry and the UPS step do not run.
                if(!foundCluster)
                {
                    System.out.println(new java.util.Date() + "\tCluster "+clusterName+" not found on the system! Aborting.");
                    System.exit(-1);
                }
                si.getServerConnection().logout();
            }
            else
            {
                // The message prints the cluster name as read, which here is null, empty or one
                // character.
                System.out.println(new java.util.Date() + "\tStarting ESXi host shutdown for *" + clusterName + "*");

                // shut down host
                shutdownHost(eventManager, rootFolder, forReal);

                System.out.println(new java.util.Date() + "\tLogout from host");
                si.getServerConnection().logout();
            }

            // wait the configured delay before the next host
            if(cr.delay>0)
                Thread.sleep(cr.delay * 1000);
        }
        
        // All hosts are off, now let's shutdown the UPS
        System.out.println(new java.util.Date() + "\tAll Hosts are off, now Netman 204 will shut down the UPS");
        
        // -1 is the value shutdownUPS treats as no UPS shutdown; it stays when the enable flag is
        // false or when reading the time throws.
        int shutdownUPS = -1;
        // Read when to shutdown the UPS (by default, off)
        if(ConfigDB.getBool("esxi_ups_shutdown_enable"))
        {
            try
            {
                shutdownUPS = ConfigDB.getInt("esxi_ups_shutdown");
            }
            catch (Exception e) 
            {
                shutdownUPS = -1;
            }
        }

        // shutdown ups
        shutdownUPS(shutdownUPS, forReal);
        System.out.println(new java.util.Date() + "\tEnd of VMWare ESXi shutdown");
    }

    /**
     * Puts every host in maintenance mode.
     * @param eventManager
     * @param rootFolder
     * @throws RemoteException
     */
    private static void mainteinanceHost(EventManager eventManager,
            Folder rootFolder) throws RemoteException
    {
        // Searches every HostSystem under the root folder. This method takes no forReal flag, so
        // it issues each maintenance request on every call.
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities("HostSystem");

        for (ManagedEntity host : hosts)
        {
            HostSystem hostSystem = (HostSystem) host;
            eventManager.logUserEvent(hostSystem, "HOST in mainteinance: " + host.getName());
            System.out.println("HOST in mainteinance: " +hostSystem);

            hostSystem.enterMaintenanceMode(MAX_TIME_SHUTDOWN_GUEST, true);
        }
    }

    /**
     * Takes every host out of maintenance mode.
     * 
     * @param eventManager
     * @param rootFolder
     * @throws RemoteException
     */
    private static void exitMainteinanceHost(EventManager eventManager,
            Folder rootFolder) throws RemoteException
    {
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities("HostSystem");

        for (ManagedEntity host : hosts)
        {
            HostSystem hostSystem = (HostSystem) host;
            eventManager.logUserEvent(hostSystem, "exit HOST from mainteinance: " + host.getName());
            System.out.println("exit HOST from mainteinance: " +hostSystem);
            // Uses the same MAX_TIME_SHUTDOWN_GUEST timeout as entering maintenance, with hosts
            // handled in inventory search order.
            hostSystem.exitMaintenanceMode(MAX_TIME_SHUTDOWN_GUEST);
        }
    }
    
    /**
     * Finds every HostSystem under rootFolder. With forReal, it logs a user event and issues a
     * forced shutdown task for each; otherwise it writes only the dry-run event and console line.
     * An empty search result does nothing.
     */
    private static void shutdownHost(EventManager eventManager,
            Folder rootFolder, boolean forReal) throws RemoteException
    {
        ManagedEntity[] hosts = new InventoryNavigator(rootFolder).searchManagedEntities("HostSystem");

        for (ManagedEntity host : hosts)
        {
            HostSystem hostSystem = (HostSystem) host;
            if(forReal)
            {
                System.out.println(new java.util.Date() + "\tNetman 204 system shutdown on host "+hostSystem);
                eventManager.logUserEvent(hostSystem, "Netman 204 system shutdown on host " + host.getName());

                hostSystem.shutdownHost_Task(true);
            }
            else
            {
                System.out.println(new java.util.Date() + "\tNetman 204 dry-run test shutdown on host "+hostSystem);
                eventManager.logUserEvent(hostSystem, "Netman 204 dry-run test shutdown on host " + host.getName());
            }
        }
    }

    /**
     * Polls once per second for up to MAX_TIME_SHUTDOWN_GUEST rounds and returns early once no
     * entity reports poweredOn. Every element must be a VirtualMachine, as the cast requires, such
     * as the array returned by shutdownGuests. An empty array ends after the first one-second
     * sleep, and suspended VMs count as off because only poweredOn blocks.
     */
    private static void waitForGuestShutdowns(ManagedEntity[] managedEntities) throws InterruptedException
    {
        for (int i=0; i<MAX_TIME_SHUTDOWN_GUEST; i++)
        {
            System.out.println("Wait 1 sec. " + i + "/" + MAX_TIME_SHUTDOWN_GUEST);
            Thread.sleep(1000);

            boolean turnedOff = true;

            for (ManagedEntity m : managedEntities)
            {
                VirtualMachine vm = (VirtualMachine) m;

                VirtualMachineConfigInfo vminfo = vm.getConfig();

                System.out.println(vminfo.getGuestFullName() + " ..." );
                VirtualMachinePowerState vps = vm.getRuntime().powerState;

                System.out.println("... Status powerState " + vps);

                switch (vps)
                {
                    case poweredOn:
                        turnedOff = false;
                        break;

                    default:
                        break;
                }
            }

            if (turnedOff)
            {
                System.out.println("All VMs are off!");
                break;
            }
        }
    }

    /**
     * Requests a guest shutdown for each powered-on VM under rootFolder. It returns the whole
     * searched array, skipped VMs included, so the result can be passed to waitForGuestShutdowns;
     * it takes no dry-run flag.
     */
    private static ManagedEntity[] shutdownGuests(EventManager eventManager,
            Folder rootFolder) throws RemoteException
    {
        ManagedEntity[] managedEntities = new InventoryNavigator(rootFolder).searchManagedEntities("VirtualMachine");

        for (ManagedEntity m : managedEntities)
        {
            VirtualMachine vm = (VirtualMachine) m;

            vm.getConfig();

            vm.getCapability();

            System.out.println("Shutting down " + vm.getName());

            // Only poweredOn VMs get a request; suspended or powered-off VMs get a skip event
            // instead. A failure on one VM is logged and the loop continues with the next.
            if (vm.getRuntime().powerState == VirtualMachinePowerState.poweredOn)
            {
                try
                {
                    eventManager.logUserEvent(vm, "Netman 204 is shutting down " + vm.getName());
                    vm.shutdownGuest();
                }
                catch (Exception e)
                {
                    ESXiClient.logger.error(null, e);
                }
            }
            else
            {
                eventManager.logUserEvent(vm, "Netman 204 shutdown is skipping " + vm.getName()+" because not powered on");
            }
        }
        return managedEntities;
    }

    /**
     * time is the UPS shutdown delay in seconds, with -1 meaning no shutdown. With forReal false,
     * or when NetMan.p is neither a GPSER nor a SENTR, only the log lines are written; exceptions
     * from the command are logged and not rethrown.
     */
    private static void shutdownUPS(int time, boolean forReal)
    {
        if (time==-1)
        {
            System.out.println(new java.util.Date() + "\tNOT shutting down the UPS");
            ESXiClient.logger.info("NOT shutting down the UPS");
        }
        else
        {
            System.out.println(new java.util.Date() + "\tShutting down the UPS after " + time + " seconds");
            ESXiClient.logger.info("Shutting down the UPS after {} seconds", time);

            try
            {
                if(forReal)
                {
                    if (NetMan.p instanceof GPSER)
                    {
                        GPSER g = (GPSER) NetMan.p;
                        // The event log entry is written before the shutdown command built from
                        // time is handed to asyncExecute.
                        NetMan.eventlog.commandShutdownOutput(1);
                        g.asyncExecute(g.commandShutdown(time)); // time in seconds
                    }
                    else 
                    if (NetMan.p instanceof SENTR)
                    {
                        SENTR s = (SENTR) NetMan.p;
                        NetMan.eventlog.commandShutdownOutput(1);
                        // SENTR builds its command through a static method, whereas the GPSER
                        // branch calls commandShutdown on the instance.
                        s.asyncExecute(SENTR.commandShutdown(time));
                    }
                }
            }
            catch (Exception ex)
            {
                ESXiClient.logger.error(null, ex);
            }
        }
    }
}
