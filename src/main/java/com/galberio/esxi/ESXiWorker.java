/*
 * Shuts down, powers on, migrates and reconfigures VMware VMs, hosts and clusters through the
 * vim25 managed-object API, and can order a UPS to shut down. Most entry points try each
 * credential in array order: they open a ServiceInstance, search the inventory from the root
 * folder for the named entity, hand it to a private worker, and usually stop at the first match,
 * logging the session out in finally. When forReal is false, an action only logs and posts a
 * dry-run user event, and each log line carries the DRY_RUN or REAL_RUN marker. Static fields
 * carry state between calls: vcsaHost and vcsaHostIp let a cluster shutdown take the appliance's
 * host down last, and task keeps a started power-on task alive across repeated poweronVM calls.
 * When restore is set, actions are also recorded by running an external shell script.
 */
package com.galberio.esxi;

import com.galberio.NetMan;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.GPSER;
import com.galberio.nsio.SENTR;
import com.vmware.vim25.AutoStartPowerInfo;
import com.vmware.vim25.ClusterConfigSpec;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.HostAutoStartManagerConfig;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.ManagedByInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.EventManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Every member is static, so all callers share the vcsaHost, vcsaHostIp and task fields rather
 * than holding per-call copies.
 */
public class ESXiWorker {

    static final Logger logger = LoggerFactory.getLogger(ESXiWorker.class);
    /**
     * Each log line in this class is tagged with one of these two markers, so dry-run output can
     * be told apart from real actions. They are public and not final.
     */
    public static Marker DRY_RUN = MarkerFactory.getMarker("DRY RUN");
    public static Marker REAL_RUN = MarkerFactory.getMarker("REAL MODE");

    /**
     * In seconds. Within this class it is used only as the timeout for entering and leaving
     * maintenance mode and for powering a host up from standby, not as a guest shutdown wait.
     */
    public static final int MAX_TIME_SHUTDOWN_GUEST = 300; //5 minutes
    /**
     * Host running the VM named "VMware vCenter Server Appliance". The private shutdownCluster
     * sets it, waitForShutdown then allows one running VM, and the public shutdownCluster shuts
     * this host last. Both overloads reset it to null.
     */
    static HostSystem vcsaHost = null;
    /**
     * Holds vcsaHost.getName(), which is passed as the source name of a new ESXiRule so
     * shutdownHost can find that host again in a fresh session.
     */
    static String vcsaHostIp = null;
    /**
     * Power-on task started by poweronVMGo. While it is non-null, poweronVM calls only poll it and
     * leave its session open, and the task is shared by calls for any VM.
     */
    static Task task;
    
    /*
     * Shutdown of a VM
     */
    public static void shutdownVM(final ESXiCredential[] credentials,ESXiRule rule,boolean forReal)  {

        // Returns after the first credential whose inventory contains a VM named rule.source,
        // whatever the shutdown outcome. A credential that fails with a remote or URL error is
        // logged, and the next one is tried.
        logger.info(forReal?REAL_RUN:DRY_RUN,"Starting VMWare ESXi worker, {}",forReal?"REAL MODE":"DRY-RUN MODE");
        logger.info(forReal?REAL_RUN:DRY_RUN,"Preparing to connect to ESXi");
        for (ESXiCredential cr : credentials) {
            logger.info(forReal?REAL_RUN:DRY_RUN,"Connecting to host {} with username {}", cr.url,cr.username);
            ServiceInstance si = null;
            try {
                // The connection uses cr.urlSDK, while the log lines show cr.url.
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                final Folder rootFolder = si.getRootFolder();
                final EventManager eventManager = si.getEventManager();

                // The name search returns the first match or null, and null means this credential
                // cannot see the VM, so the loop moves on.
                final VirtualMachine vm = (VirtualMachine) new InventoryNavigator(rootFolder).searchManagedEntity("VirtualMachine", rule.source);

                if (vm != null) {
                    shutdownVMGo(vm,eventManager,rule.restore,forReal);
                    // The return still runs the finally block, so the session is logged out before
                    // the method exits.
                    return;
                }
                logger.info(forReal?REAL_RUN:DRY_RUN,"Not found the VM {}", rule.source);
            } catch (RemoteException | MalformedURLException ex) {
                // These errors are reported through ESXiManager.logger, not this class's logger.
                ESXiManager.logger.warn("bad credentials?", ex);
                ex.printStackTrace();
            } catch (IOException ex) {
                ESXiManager.logger.error(null, ex);
            } finally {
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }
        }
    }

    public static void shutdownHost(final ESXiCredential[] credentials,ESXiRule rule,boolean forReal) throws InterruptedException {

        // The host is shut down in three steps: its auto-start power-off, a wait of up to about
        // 120 seconds for VMs to stop, then the host shutdown task. The method returns after the
        // first credential where the host is found.
        logger.info(forReal?REAL_RUN:DRY_RUN,"Starting VMWare ESXi worker, {}",forReal?"REAL MODE":"DRY-RUN MODE");
        logger.info(forReal?REAL_RUN:DRY_RUN,"Preparing to connect to ESXi");
        for (ESXiCredential cr : credentials) {
            ServiceInstance si = null;
            try {
                logger.info(forReal?REAL_RUN:DRY_RUN,"Connecting to host {} with username {}", cr.url,cr.username);
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                final Folder rootFolder = si.getRootFolder();
                final EventManager eventManager = si.getEventManager();

                // When the credential itself matches the source, the first HostSystem in this
                // session's inventory is used instead of a search by name.
                if (cr.isThis(rule.source)) {
                    ManagedEntity[] hostSystems = new InventoryNavigator(rootFolder)
                            .searchManagedEntities("HostSystem");
                    HostSystem hostSystem = (HostSystem) hostSystems[0];
                    logger.info(forReal?REAL_RUN:DRY_RUN,"Performing auto power off for {}",hostSystem.getName());
                    if (forReal) {
                        // This asks the host to power off its VMs according to its auto-start
                        // configuration. In dry-run mode the step is skipped, and waitForShutdown
                        // makes a single pass.
                        hostSystem.getHostAutoStartManager().autoStartPowerOff();
                    }
                    // The wait sits between the auto-start power-off and the host shutdown, so the
                    // host task is issued only after the VMs stop or the twelve checks run out.
                    waitForShutdown(hostSystem, forReal);
                    shutdownHostGo(hostSystem, eventManager, forReal);
                    return;
                }
                // Otherwise the host is looked up by name in this credential's inventory.
                HostSystem hostSystem = (HostSystem) new InventoryNavigator(rootFolder)
                        .searchManagedEntity("HostSystem", rule.source);

                if (hostSystem != null) {
                    logger.info(forReal?REAL_RUN:DRY_RUN,"Performing auto power off for {}",hostSystem.getName());
                    if (forReal) {
                        hostSystem.getHostAutoStartManager().autoStartPowerOff();
                    }
                    waitForShutdown(hostSystem, forReal);
                    shutdownHostGo(hostSystem, eventManager, forReal);
                    return;
                }
                logger.info(forReal?REAL_RUN:DRY_RUN,"Not found the host {}", rule.source);
            } catch (RemoteException | MalformedURLException ex) {
                ESXiManager.logger.warn("bad credentials?", ex);
                ex.printStackTrace();
            } catch (Exception ex) {
                ESXiManager.logger.error(null, ex);
            } finally {
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }
        }
    }

    public static void shutdownCluster(final ESXiCredential[] credentials, final ESXiRule rule,boolean forReal) throws InterruptedException {
        
        // Runs the ordered cluster shutdown for the cluster named rule.source, then shuts down the
        // host that ran the vCenter appliance, if one was found. Only the first credential that
        // can see the cluster is used.
        logger.info(forReal?REAL_RUN:DRY_RUN,"Starting VMWare ESXi worker, {}",forReal?"REAL MODE":"DRY-RUN MODE");
        logger.info(forReal?REAL_RUN:DRY_RUN,"Preparing to connect to ESXi");
        for (ESXiCredential cr : credentials) {
            ServiceInstance si = null;
            try {
                logger.info(forReal?REAL_RUN:DRY_RUN,"Connecting to host {} with username {}", cr.url,cr.username);
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                final Folder rootFolder = si.getRootFolder();
                final EventManager eventManager = si.getEventManager();

                final ClusterComputeResource m = (ClusterComputeResource) new InventoryNavigator(rootFolder).searchManagedEntity("ClusterComputeResource", rule.source);

                if (m != null) {

                    // The private overload reconfigures the cluster, stops its VMs, shuts down
                    // every host except the appliance's, and fills vcsaHost and vcsaHostIp for the
                    // lines below.
                    shutdownCluster(si,m,rule.restore,eventManager,forReal);

                    logger.info(forReal?REAL_RUN:DRY_RUN,"VCVSA is {}",(vcsaHost == null) ? "not present":vcsaHost);
                    logger.info(forReal?REAL_RUN:DRY_RUN,"VCVSA host ip {}",(vcsaHostIp == null) ? "not present":vcsaHostIp);
                    if (vcsaHost != null) {
                        // The appliance host is shut down through a fresh shutdownHost pass over
                        // all credentials. The rule's only meaningful value is vcsaHostIp as its
                        // source. vcsaHost is still set at this point, so that pass's
                        // waitForShutdown accepts one running VM.
                        shutdownHost(credentials, new ESXiRule("", "", 0, 0,vcsaHostIp , "",forReal,""),forReal);
                    }
                    return;
                }

                logger.info(forReal?REAL_RUN:DRY_RUN,"Cluster {} not found on the system.", rule.source);
            } catch (NullPointerException |  RemoteException |  MalformedURLException ex) {
                ESXiManager.logger.warn("bad credentials?", ex);
                ex.printStackTrace();
            } catch (IOException ex) {
                ESXiManager.logger.error(null, ex);
            } finally {
                // Clearing the fields here keeps a later shutdownHost or waitForShutdown from
                // still allowing one running VM for an appliance of a finished run.
                vcsaHost = null;
                vcsaHostIp = null;
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }
        }
    }

    //TODO  test this

    /**
     * This method is to migrate the running VM to another host, given directly or picked at random from the given cluster.
     * This is implemented using the vMotion.
     */
    public static void vmotion(final ESXiCredential[] credentials, final ESXiRule rule, boolean forReal) {
        // rule.source names the VM. rule.target names a host, or a cluster when no host has that
        // name. The migration task is only started, never awaited, and the method returns after
        // the first credential that gets as far as vmotionSet.
        logger.info(forReal ? REAL_RUN : DRY_RUN, "Starting VMWare ESXi worker, {}", forReal ? "REAL MODE" : "DRY-RUN MODE");
        logger.info(forReal ? REAL_RUN : DRY_RUN, "Preparing to connect to ESXi");
        for (ESXiCredential cr : credentials) {
            ServiceInstance si = null;
            try {
                logger.info(forReal ? REAL_RUN : DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                final Folder rootFolder = si.getRootFolder();
                final EventManager eventManager = si.getEventManager();
                final VirtualMachine vm = (VirtualMachine) new InventoryNavigator(rootFolder).searchManagedEntity("VirtualMachine", rule.source);
                // The target is tried first as a host name. Only when that search returns null is
                // it treated as a cluster name.
                HostSystem host = (HostSystem) new InventoryNavigator(rootFolder).searchManagedEntity("HostSystem", rule.target);
                if (host == null) {
                    final ClusterComputeResource m = (ClusterComputeResource) new InventoryNavigator(rootFolder).searchManagedEntity("ClusterComputeResource", rule.target);
                    HostSystem[] hosts = m.getHosts();
                    // A random host is picked from the cluster. For example, with three hosts
                    // nextInt(3) gives an index from 0 to 2 with equal chance.
                    host = hosts[new Random().nextInt(hosts.length)];
                }
                // If the VM or the cluster was not found, the null reference raises a
                // NullPointerException. The first catch handles it, and the loop tries the next
                // credential.
                vmotionSet(vm, host, eventManager, si, forReal);
                return;
            } catch (NullPointerException | RemoteException | MalformedURLException ex) {
                ESXiManager.logger.warn("bad credentials?", ex);
                ex.printStackTrace();
            } catch (Exception e) {
                ESXiManager.logger.warn("VMotion failed", e);
                e.printStackTrace();
            } finally {
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }


        }
    }

    //TODO  test this

    /**
     * Puts the given esxi host in maintenance mode, evacuating its VMs to the other hosts.
     */
    public static void maintenance(final ESXiCredential[] credentials, final ESXiRule rule, boolean forReal) {
        // There is no return after success, so the host is put into maintenance mode through every
        // credential whose inventory contains it.
        logger.info(forReal ? REAL_RUN : DRY_RUN, "Starting VMWare ESXi worker, {}", forReal ? "REAL MODE" : "DRY-RUN MODE");
        logger.info(forReal ? REAL_RUN : DRY_RUN, "Preparing to connect to ESXi");
        for (ESXiCredential cr : credentials) {
            ServiceInstance si = null;
            try {
                logger.info(forReal ? REAL_RUN : DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                final Folder rootFolder = si.getRootFolder();
                final EventManager eventManager = si.getEventManager();
                HostSystem host = (HostSystem) new InventoryNavigator(rootFolder).searchManagedEntity("HostSystem", rule.source);
                if (host != null) {
                    if (forReal) {
                        logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 moves host {} in Maintenance mode", host.getName());
                        eventManager.logUserEvent(host, "Netman 204 moves host " + host.getName() + " in Maintenance mode");
                        // The timeout is MAX_TIME_SHUTDOWN_GUEST seconds, and the true flag also
                        // asks for powered-off VMs to be evacuated.
                        host.enterMaintenanceMode(MAX_TIME_SHUTDOWN_GUEST, true);
                        if (rule.restore) {
                            // The script gets "MAINTENANCE <host name>" as a single argument.
                            // Runtime.exec starts the process without waiting for it to finish.
                            Runtime.getRuntime().exec(new String[]{"/run/netman/sql/vmotionlog.sh", "MAINTENANCE " + host.getName()});
                        }
                    } else {
                        logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 moves in dry-run mode, host {} in Maintenance mode", host.getName());
                        eventManager.logUserEvent(host, "Netman 204 moves in dry-run mode, host " + host.getName() + " in Maintenance mode");
                    }

                } else {
                    logger.info(forReal ? REAL_RUN : DRY_RUN, "Not found the Host {}", rule.source);
                }
            } catch (Exception ex) {
                ESXiManager.logger.warn("bad credentials?", ex);
                ex.printStackTrace();
            } finally {
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }

        }
    }


    public static boolean poweronVM(final ESXiCredential[] credentials,String source,boolean forReal) {

        // Returns true only when the VM is already on, or in dry-run mode when it is off;
        // otherwise returns false. It is meant to be called repeatedly. Trace for a VM that is
        // off: the first call starts a task and returns false, calls during the task return false,
        // the first call after the task ends clears it and returns false, and the next call finds
        // the VM on and returns true.
        logger.info(forReal?REAL_RUN:DRY_RUN,"Starting VMWare ESXi worker, {}",forReal?"REAL MODE":"DRY-RUN MODE");
        logger.info(forReal?REAL_RUN:DRY_RUN,"Preparing to connect to ESXi");
        for (ESXiCredential cr : credentials) {
            logger.info(forReal?REAL_RUN:DRY_RUN,"Connecting to host {} with username {}", cr.url,cr.username);
            ServiceInstance si = null;
            try {
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                final Folder rootFolder = si.getRootFolder();
                final EventManager eventManager = si.getEventManager();

                final VirtualMachine vm = (VirtualMachine) new InventoryNavigator(rootFolder).searchManagedEntity("VirtualMachine", source);

                if (vm != null) {
                    // The result of poweronVMGo is returned as is, so the loop ends at the first
                    // credential that can see the VM.
                    return poweronVMGo(vm,eventManager,forReal);
                }
                logger.info(forReal?REAL_RUN:DRY_RUN,"Not found the VM {}", source);
            } catch (RemoteException | MalformedURLException ex) {
                ESXiManager.logger.warn("bad credentials?", ex);
                ex.printStackTrace();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } finally {
                // a power-on task still running is followed through its own session, by the next call
                if (si != null && (task == null || task.getServerConnection() != si.getServerConnection())) {
                    si.getServerConnection().logout();
                }
            }
        }
        return false;
    }

    /**
     * Unlike the shutdown entry points, only remote and URL errors are caught. Any other exception
     * propagates after the session is logged out.
     */
    public static void poweronHost(ESXiCredential[] credentials, ESXiRule rule, boolean forReal) throws InterruptedException {

        logger.info(forReal?REAL_RUN:DRY_RUN,"Starting VMWare ESXi worker, {}",forReal?"REAL MODE":"DRY-RUN MODE");
        logger.info(forReal?REAL_RUN:DRY_RUN,"Preparing to connect to ESXi");
        for (ESXiCredential cr : credentials) {
            ServiceInstance si = null;
            try {
                logger.info(forReal?REAL_RUN:DRY_RUN,"Connecting to host {} with username {}", cr.url,cr.username);
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                final Folder rootFolder = si.getRootFolder();
                final EventManager eventManager = si.getEventManager();

                HostSystem hostSystem = (HostSystem) new InventoryNavigator(rootFolder)
                        .searchManagedEntity("HostSystem", rule.source);

                if (hostSystem != null) {
                    // The method returns right after the power-up call, and the result of that
                    // call is not checked.
                    poweronHostGo(hostSystem, eventManager,forReal);
                    return;
                }

                logger.info(forReal?REAL_RUN:DRY_RUN,"Not found the host {}", rule.source);
            } catch (RemoteException | MalformedURLException ex) {
                ESXiManager.logger.warn("bad credentials?",ex);
                ex.printStackTrace();
            } finally {
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }
        }
    }

    public static boolean configureCluster(final ESXiCredential[] credentials,String cluster,boolean drs, boolean das,boolean forReal) {

        // Returns true once a reconfiguration is issued, or logged in dry-run mode. Returns false
        // when fewer than two hosts are on, when the cluster is not found, or when any exception
        // is caught, so the caller can try again later.
        logger.info(forReal?REAL_RUN:DRY_RUN,"Starting VMWare ESXi worker, {}",forReal?"REAL MODE":"DRY-RUN MODE");
        logger.info(forReal?REAL_RUN:DRY_RUN,"Preparing to connect to ESXi");
        for (ESXiCredential cr : credentials) {

            ServiceInstance si = null;
            try {
                logger.info(forReal?REAL_RUN:DRY_RUN,"Connecting to host {} with username {}", cr.url,cr.username);
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                final Folder rootFolder = si.getRootFolder();
                final EventManager eventManager = si.getEventManager();
                final ClusterComputeResource ccr = (ClusterComputeResource) new InventoryNavigator(rootFolder).
                        searchManagedEntity("ClusterComputeResource", cluster);
                if (ccr != null) {


                    // Only hosts whose power state is poweredOn are counted. For example, three
                    // hosts with one in standby give 2, so the method goes ahead, while one host
                    // gives 1 and the method returns false.
                    int nrHostsOnline = 0;
                    for (ManagedEntity h : new InventoryNavigator(ccr).searchManagedEntities("HostSystem")) {
                        if (((HostSystem) h).getRuntime().getPowerState() == HostSystemPowerState.poweredOn) {
                            nrHostsOnline++;
                        }
                    }
                    if (nrHostsOnline < 2) {
                        logger.info(forReal?REAL_RUN:DRY_RUN,"Too few hosts online to configure the cluster, waiting...");
                        return false;
                    }

                    // The current DRS settings are always put into the spec and changed only when
                    // drs is set. DAS settings go into the spec only when das is set.
                    ClusterDrsConfigInfo Drscfg = ccr.getConfiguration().getDrsConfig();
                    if (drs){
                        Drscfg.setDefaultVmBehavior(DrsBehavior.fullyAutomated);
                    }

                    ClusterConfigSpec ccs = new ClusterConfigSpec();
                    ccs.setDrsConfig(Drscfg);

                    ClusterDasConfigInfo Dascfg = ccr.getConfiguration().getDasConfig();
                    if (das){
                        Dascfg.setEnabled(true);
                        ccs.setDasConfig(Dascfg);

                    }
                    logger.info(forReal?REAL_RUN:DRY_RUN,"Reconfiguring DRS Automation Level to Partially automated...");
                    if (forReal) {
                        eventManager.logUserEvent(ccr, "Netman 204 has reconfigured cluster "+ccr.getName() );
                        // With the modify flag true, the spec is merged into the existing cluster
                        // configuration. The task is not awaited before true is returned.
                        ccr.reconfigureCluster_Task(ccs, true);
                    } else {
                        eventManager.logUserEvent(ccr, "Netman 204 has reconfigured in dry-run mode cluster " + ccr.getName());
                    }
                    return true;
                }

                logger.info(forReal?REAL_RUN:DRY_RUN,"Cluster {} not found on the system.", cluster);
            } catch (Exception ex) {
                ESXiManager.logger.warn("bad credentials?", ex);
                ex.printStackTrace();
            } finally {
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }
        }
        return false;
    }

    public static void poweronCluster(final ESXiCredential[] credentials, final ESXiRule rule, boolean forReal) throws InterruptedException {

        // Only reconfigures the cluster named rule.source back to fully automated DRS with DAS
        // enabled. Hosts and VMs are not powered on here.
        logger.info(forReal?REAL_RUN:DRY_RUN,"Starting VMWare ESXi worker, {}",forReal?"REAL MODE":"DRY-RUN MODE");
        logger.info(forReal?REAL_RUN:DRY_RUN,"Preparing to connect to ESXi");
        for (ESXiCredential cr : credentials) {
            
            ServiceInstance si = null;
            try {
                logger.info(forReal?REAL_RUN:DRY_RUN,"Connecting to host {} with username {}", cr.url,cr.username);
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                final Folder rootFolder = si.getRootFolder();
                final EventManager eventManager = si.getEventManager();
                final ClusterComputeResource m = (ClusterComputeResource) new InventoryNavigator(rootFolder).searchManagedEntity("ClusterComputeResource", rule.source);

                // Exceptions other than the three caught below propagate after the session is
                // logged out.
                if (m != null) {
                    poweronCluster(m,eventManager,forReal);
                    return;
                }
                
                logger.info(forReal?REAL_RUN:DRY_RUN,"Cluster {} not found on the system.", rule.source);
            } catch (NullPointerException | RemoteException | MalformedURLException ex) {
                ESXiManager.logger.warn("bad credentials?", ex);
                ex.printStackTrace();
            } finally {
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }
        }
    }


    //TODO  test this

    /**
     * This method is to take the ESXi host out of Maintenance mode
     */
    public static boolean maintenanceExit(final ESXiCredential[] credentials, String source, boolean forReal) {

        // In real mode, returns false when the host is not responding, and returns true when the
        // host has left maintenance mode or was not in it. A dry run only logs and posts the
        // event, then moves to the next credential, so it always ends returning false.
        logger.info(forReal ? REAL_RUN : DRY_RUN, "Starting VMWare ESXi worker, {}", forReal ? "REAL MODE" : "DRY-RUN MODE");
        logger.info(forReal ? REAL_RUN : DRY_RUN, "Preparing to connect to ESXi");
        for (ESXiCredential cr : credentials) {
            ServiceInstance si = null;
            try {
                logger.info(forReal ? REAL_RUN : DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                final Folder rootFolder = si.getRootFolder();
                final EventManager eventManager = si.getEventManager();
                HostSystem host = (HostSystem) new InventoryNavigator(rootFolder).searchManagedEntity("HostSystem", source);
                if (host == null) {
                    logger.info(forReal ? REAL_RUN : DRY_RUN, "Not found the Host {}", source);
                    // A credential that cannot see the host is skipped, and the finally block
                    // still logs its session out.
                    continue;
                }
                if (forReal) {
                    logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 removes host {} from Maintenance mode", host.getName());
                    // The user event is posted before the connection check, so it appears even
                    // when the method then returns false for a host that is not responding.
                    eventManager.logUserEvent(host, "Netman 204 removes host " + host.getName() + " from Maintenance mode");
                    if (host.getRuntime().getConnectionState() == HostSystemConnectionState.notResponding) {
                        return false;
                    }
                    if (host.getRuntime().isInMaintenanceMode()) {
                        // The exit uses the same timeout of MAX_TIME_SHUTDOWN_GUEST seconds.
                        host.exitMaintenanceMode(MAX_TIME_SHUTDOWN_GUEST);
                        return true;
                    } else {
                        return true;
                    }
                } else {
                    logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 removes in dry-run mode, host {} from Maintenance mode", host.getName());
                    eventManager.logUserEvent(host, "Netman 204 removes in dry-run mode, host " + host.getName() + " from Maintenance mode");
                }
            } catch (Exception ex) {
                ESXiManager.logger.warn("bad credentials?", ex);
                ex.printStackTrace();
            } finally {
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }
        }
        return false;
    }


    private static void vmotionSet(VirtualMachine vm, HostSystem host, EventManager eventManager, ServiceInstance si,boolean forReal) throws RemoteException {

        // A host's parent is its compute resource, a cluster or a standalone host. That resource's
        // root pool becomes the destination pool of the migration.
        ComputeResource cr = (ComputeResource) host.getParent();
        if (forReal) {
            logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 VMotion {} to {}", vm.getName(), host.getName());
            eventManager.logUserEvent(vm, "Netman 204 VMotion " + vm.getName() + " to " + host.getName());
            // The migration runs at high priority with no power-state requirement. The returned
            // task is not kept, so the method returns as soon as the task is started.
            vm.migrateVM_Task(cr.getResourcePool(), host, VirtualMachineMovePriority.highPriority, null);
        } else {
            logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 dry-run test VMotion {} to {}", vm.getName(), host.getName());
            eventManager.logUserEvent(vm, "Netman 204 dry-run test VMotion " + vm.getName() + " to " + host.getName());
        }
    }
    /**
     * Acts only on a VM that is powered on, choosing the method from the VMware Tools status. With
     * Tools OK or outdated it shuts down the guest. With Tools not installed or not running it
     * powers off the VM. Any other status gets no action.
     */
    private static void shutdownVMGo(VirtualMachine vm, EventManager eventManager, boolean restore,boolean forReal) throws RemoteException, IOException {
        String vmName = vm.getName();
        if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn) {
            try {
                // A null Tools status makes the switch throw a NullPointerException, and the catch
                // below turns that into a power-off.
                switch (vm.getGuest().getToolsStatus()) {
                    case toolsOk:
                        boolean isRealVM = true;
                        // A VM whose managedBy names the com.vmware.vim.eam extension with type
                        // cluster-agent, and that has an extraConfig entry HDCS.agent set to true,
                        // is left running. For such a VM no user event is posted, though the
                        // shutdown log line is still written.
                        ManagedByInfo mbi = vm.getConfig().managedBy;
                        if (mbi != null && mbi.extensionKey.equals("com.vmware.vim.eam") && mbi.type.equals("cluster-agent")) {
                            for (OptionValue o : vm.getConfig().extraConfig) {
                                if (o.key.equals("HDCS.agent") && o.value.equals("true")) {
                                    logger.info("Skipping VM");
                                    isRealVM = false;
                                }
                            }
                        }
                        if (forReal) {
                            logger.info(forReal ? REAL_RUN : DRY_RUN, "VMtools OK, shutting down VM {}", vmName);
                            if (isRealVM) {
                                eventManager.logUserEvent(vm, "Netman 204 vm shutdown " + vmName);
                                // shutdownGuest only asks the guest OS to shut down and does not
                                // wait for it. waitForShutdown is what later polls for the result.
                                vm.shutdownGuest();
                                if (restore) {
                                    Runtime.getRuntime().exec(new String[]{"/run/netman/sql/vmotionlog.sh", "SHUTDOWN " + vmName});
                                }
                            }
                        } else {
                            logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 dry-run test VM shutdown {}", vmName);
                            if (isRealVM) {
                                eventManager.logUserEvent(vm, "Netman 204 dry-run test vm shutdown " + vmName);
                            }
                        }
                        break;
                    // With outdated Tools, the guest is shut down without the cluster-agent check
                    // applied in the toolsOk case.
                    case toolsOld:
                        logger.info(forReal ? REAL_RUN : DRY_RUN, "VMtools outdated, shutting down anyway VM {}", vmName);
                        if (forReal) {
                            logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 vm shutdown {}", vmName);
                            eventManager.logUserEvent(vm, "Netman 204 vm shutdown " + vmName);
                            vm.shutdownGuest();
                            if (restore) {
                                Runtime.getRuntime().exec(new String[]{"/run/netman/sql/vmotionlog.sh", "SHUTDOWN " + vmName});
                            }
                        } else {
                            logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 dry-run test vm shutdown {}", vmName);
                            eventManager.logUserEvent(vm, "Netman 204 dry-run test vm shutdown " + vmName);
                        }
                        break;
                    case toolsNotInstalled:
                        logger.error(forReal ? REAL_RUN : DRY_RUN, "VMtools not installed, attempt to power off VM {}", vmName);
                        if (forReal) vm.powerOffVM_Task();
                        break;
                    case toolsNotRunning:
                        logger.error(forReal ? REAL_RUN : DRY_RUN, "VMtools not running, attempt to power off VM {}", vmName);
                        if (forReal) vm.powerOffVM_Task();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure while choosing or sending the shutdown, including a failure starting
                // the restore script, falls back to a hard power-off in real mode.
                logger.error(forReal ? REAL_RUN : DRY_RUN, "Failed ordinary shutdown, attempting poweroff for {}", vmName);
                if (forReal) vm.powerOffVM_Task();
            }
        } else {
            logger.info(forReal ? REAL_RUN : DRY_RUN, "Skipping powered off VM {}", vmName);
        }
    }

    private static boolean poweronVMGo(VirtualMachine vm, EventManager eventManager,boolean forReal) throws RemoteException, InterruptedException {
        // While a task is pending, no new power-on is issued and the call returns false. A task
        // that succeeded or failed has its session logged out and is cleared, but this call still
        // returns false. A running or queued task is left alone.
        if (task != null) {
            switch (task.getTaskInfo().state) {
                case error:
                case success:
                    // This is the session that poweronVM left open when the task was created.
                    task.getServerConnection().logout();
                    task = null;
                    break;
                // running, queued
                default:
                    break;
            }
            return false;
        }

        if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff) {
            if (forReal) {
                logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 vm power on {}", vm.getName());
                eventManager.logUserEvent(vm, "Netman 204 vm power on " + vm.getName());
                // The task is kept in the static field, and false is returned because the VM is
                // not on yet. The next calls poll the task through the branch above.
                task = vm.powerOnVM_Task(null);
                logger.info(forReal ? REAL_RUN : DRY_RUN, "STATE OF POWER ON {}", task.getTaskInfo().state);
                return false;
            } else {
                logger.info(forReal ? REAL_RUN : DRY_RUN, "Netman 204 dry-run test vm power on {}", vm.getName());
                eventManager.logUserEvent(vm, "Netman 204 dry-run test vm power on " + vm.getName());
            }
            // In dry-run mode a powered-off VM is reported as done, so the caller stops repeating.
            return true;
        } else {
            logger.info(forReal ? REAL_RUN : DRY_RUN, "Skipping powered on VM {}", vm.getName());
            return true;
        }
    }

    /**
     * Polls the VMs under the given host or cluster every 10 seconds, for at most 12 checks, which
     * is about 120 seconds. It stops once the number of powered-on VMs, not counting cluster-agent
     * VMs, is at most the allowed number. In dry-run mode it makes exactly one pass.
     */
    private static void waitForShutdown(ManagedEntity host, boolean forReal) throws InterruptedException, RemoteException {
        int maxWait = 12; //checks, 10 seconds apart
        boolean vmRunning = true;
        while (vmRunning) {
            int numVM = 0;
            // A new inventory search is made on each pass, so VMs that have powered off since the
            // last check are no longer counted.
            for (ManagedEntity vms : new InventoryNavigator(host).searchManagedEntities("VirtualMachine")) {
                VirtualMachine vm = (VirtualMachine) vms;
                switch (vm.getRuntime().getPowerState()) {
                    case poweredOn:
                        logger.info(forReal ? REAL_RUN : DRY_RUN, "{} is powered on {}", vm.getName(), numVM);

                        ManagedByInfo mbi = vm.getConfig().managedBy;
                        if (mbi != null && mbi.extensionKey.equals("com.vmware.vim.eam") && mbi.type.equals("cluster-agent")) {
                            for (OptionValue o : vm.getConfig().extraConfig) {
                                if (o.key.equals("HDCS.agent") && o.value.equals("true")) {
                                    logger.info("Skipping VM");
                                    // Each matching extraConfig entry lowers the count by one
                                    // before the numVM++ below. For example, an agent VM with one
                                    // HDCS.agent=true entry adds -1 + 1 = 0.
                                    numVM--;
                                }
                            }
                        }

                        numVM++;
                        break;
                    default:
                        break;
                }

            }
            // The remaining time is logged before the decrement. The first pass shows 120 seconds.
            logger.info(forReal ? REAL_RUN : DRY_RUN, "VM running on folder: {} remaining seconds: {}", numVM, maxWait * 10);
            if (forReal) {
                // The sleep comes before the exit check, so a real run always waits at least 10
                // seconds, even when no VM is running.
                Thread.sleep(10000);
            } else {
                logger.info( "Skipping shutdown timer");
                // Setting the counter to 1 makes the decrement below bring it to 0, which ends the
                // loop on the exit check.
                maxWait = 1; //ends the loop after this pass
            }
            maxWait--;
            
            //is there a vcsa then?
            int acceptableVM = (vcsaHost == null) ? 0 : 1;
            
            if (numVM <= acceptableVM || maxWait == 0) {
                logger.info(forReal ? REAL_RUN : DRY_RUN, "VM shut down or timer expired.");
                vmRunning = false;
            }
        }
    }

    /**
     * Runs the cluster shutdown in order. It raises the ESXI_SHUTDOWN alarm, lowers DRS and
     * disables DAS, and shuts down VMs that have a stop delay in the order of those delays. It
     * then shuts down the remaining VMs, waits, shuts down every host except the appliance's, and
     * finally shuts down the appliance VM.
     */
    private static void shutdownCluster(final ServiceInstance si, ManagedEntity me, boolean restore, final EventManager eventManager, boolean forReal) throws RemoteException, InterruptedException, IOException {
        // The fields are reset so that an appliance from an earlier run is not taken as present in
        // this one.
        vcsaHost = null;
        vcsaHostIp = null;
        VirtualMachine vcsa = null;
        logger.info(forReal ? REAL_RUN : DRY_RUN, "Starting cluster shutdown for '{}'", me.getName());
        NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.ESXI_SHUTDOWN, true);
        ArrayList<SortableVM> vms = new ArrayList<>();
        ArrayList<VirtualMachine> extraVMs = new ArrayList<>();

        final ClusterComputeResource ccr = (ClusterComputeResource) me;

        // These flags record the settings before they are lowered. For example, fully automated
        // DRS with DAS enabled gives the script argument "CLUSTERCFG11 <cluster>", while any other
        // DRS level with DAS off gives "CLUSTERCFG00 <cluster>".
        char drsFullyautomated = '0';
        char dasEnabled = '0';

        //fully automated DRS is lowered to partially automated
        ClusterDrsConfigInfo Drscfg = ccr.getConfiguration().getDrsConfig();
        // Only fullyAutomated is lowered, but the DRS settings always go into the spec, so other
        // levels are sent back unchanged.
        switch (Drscfg.getDefaultVmBehavior()) {
            case fullyAutomated:
                drsFullyautomated = '1';
                Drscfg.setDefaultVmBehavior(DrsBehavior.partiallyAutomated);
                break;
            default:
                break;
        }

        ClusterConfigSpec ccs = new ClusterConfigSpec();
        ccs.setDrsConfig(Drscfg);

        ClusterDasConfigInfo Dascfg = ccr.getConfiguration().getDasConfig();
        // DAS settings go into the spec only when DAS is enabled; disabling it is what the change
        // does.
        if (Dascfg.enabled) {
            dasEnabled = '1';
            Dascfg.setEnabled(false);
            ccs.setDasConfig(Dascfg);
        }
        logger.info(forReal ? REAL_RUN : DRY_RUN, "Reconfiguring DRS Automation Level to Partially automated...");
        if (forReal) {
            if (restore) {
                Runtime.getRuntime().exec(new String[]{"/run/netman/sql/vmotionlog.sh", "CLUSTERCFG" + drsFullyautomated + dasEnabled + " " + me.getName()});
            }
            eventManager.logUserEvent(me, "Netman 204 has reconfigured cluster " + me.getName());
            // The reconfiguration task is not awaited, so the VM shutdowns below start at once.
            ccr.reconfigureCluster_Task(ccs, true);
        } else {
            eventManager.logUserEvent(me, "Netman 204 has reconfigured in dry-run mode cluster " + me.getName());
        }
        //all VMs of the cluster, shut down after the ordered ones
        for (ManagedEntity ma : new InventoryNavigator(ccr).
                searchManagedEntities("VirtualMachine")) {
            VirtualMachine vm = (VirtualMachine) ma;
            extraVMs.add(vm);
        }

        //reading VMs with their configured shutdown delay
        for (HostSystem host : ccr.getHosts()) {
            HostAutoStartManagerConfig cfg = host.getHostAutoStartManager().getConfig();

            if (cfg.powerInfo != null) {
                for (AutoStartPowerInfo pinfo : cfg.powerInfo) {
                    int vmVal = pinfo.getStopDelay();
                    // A stop delay of -1 takes the host's default. For example, with a default of
                    // 120, such a VM gets the timer 120.
                    if (vmVal == -1) {
                        vmVal = cfg.defaults.stopDelay;
                    }
                    ManagedObjectReference ref = pinfo.getKey();
                    vms.add(new SortableVM(vmVal, ref));
                    // This proxy is built only to get the VM's name for the log.
                    VirtualMachine v = new VirtualMachine(si.getServerConnection(), ref);

                    logger.info(forReal ? REAL_RUN : DRY_RUN, "Reading from ESXi configuration: {} {}/{}", v.getName(), pinfo.getStopAction(), vmVal);
                }
            }
        }
        // The list is sorted by SortableVM's natural order. Each wait below is the difference
        // between consecutive timers. For example, timers in order 30, 60 and 60 give waits of 30,
        // 30 and 0 seconds.
        Collections.sort(vms);
        int seconds = 0;
        for (Iterator<SortableVM> iv = vms.iterator(); iv.hasNext();) {
            SortableVM vm = iv.next();
            VirtualMachine v = new VirtualMachine(si.getServerConnection(), vm.reference);
            logger.info(forReal ? REAL_RUN : DRY_RUN, "{} {}", vm.timer, v.getName());
            int sleep = vm.timer - seconds;
            logger.info(forReal ? REAL_RUN : DRY_RUN, "Waiting {} seconds...", sleep);
            if (forReal) {
                // The wait comes before each VM's own shutdown, so a VM with timer T is shut down
                // roughly T seconds after the loop starts, plus the time the calls take.
                Thread.sleep(sleep * 1000);
            }
            seconds = vm.timer;
            // The appliance is recognised only by this exact display name. Its VM is kept running
            // and its host recorded, so that host is shut down last.
            if (v.getName().equals("VMware vCenter Server Appliance")) {
                vcsa = v;
                vcsaHost = new HostSystem(si.getServerConnection(), v.getSummary().getRuntime().getHost());
                vcsaHostIp = vcsaHost.getName();
                logger.info(forReal ? REAL_RUN : DRY_RUN, "Skipping the VCSA and shutting down last its host, {}", vcsaHost.getName());
            } else {
                shutdownVMGo(v, eventManager, restore, forReal);
            }
        }
        //power off the other VMs
        logger.info(forReal ? REAL_RUN : DRY_RUN, "Shutting down off-list VM guests...");
        for (VirtualMachine vmX : extraVMs) {
            // VMs already handled by the ordered loop are skipped here.
            if (isOrdered(vms, vmX)) {
                continue;
            }
            if (vmX.getName().equals("VMware vCenter Server Appliance")) {
                vcsa = vmX;
                vcsaHost = new HostSystem(si.getServerConnection(), vmX.getSummary().getRuntime().getHost());
                vcsaHostIp = vcsaHost.getName();
                logger.info(forReal ? REAL_RUN : DRY_RUN, "Skipping the VCSA and shutting down last its host, {}", vcsaHost.getName());
            } else {
                shutdownVMGo(vmX, eventManager, restore, forReal);
            }
        }

        // The wait runs on the whole cluster. With the appliance found, one running VM is
        // accepted.
        waitForShutdown(me, forReal);

        // shut down the hosts, leaving the VCSA host for last
        for (ManagedEntity ma : new InventoryNavigator(ccr).searchManagedEntities("HostSystem")) {
            // Hosts are compared by name with the appliance's host, which keeps running so the
            // appliance can still be reached.
            if ((vcsaHost != null) && (ma.getName().equals(vcsaHost.getName()))) {
                logger.info(forReal ? REAL_RUN : DRY_RUN, "VCSA Host will be shutdown last");
            } else {
                shutdownHostGo((HostSystem) ma, eventManager,forReal);
            }
        }
        // The appliance VM is shut down only after the other hosts' shutdown tasks have been
        // issued. The public shutdownCluster then shuts down its host.
        if (vcsa != null) {
            shutdownVMGo(vcsa, eventManager, restore, forReal);
        }
    }

    /**
     * Matches by the value of the managed object reference, checking the list one entry at a time.
     * It returns false when vms is empty.
     */
    static boolean isOrdered(ArrayList<SortableVM> vms, VirtualMachine vm) {
        for (SortableVM s : vms) {
            if (s.reference.getVal().equals(vm.getMOR().getVal())) {
                return true;
            }
        }
        return false;
    }

    private static void poweronCluster(ManagedEntity me, EventManager eventManager, boolean forReal) throws RemoteException, InterruptedException {
        // Sets DRS to fully automated and enables DAS without any condition, whatever the settings
        // were before the shutdown. No host or VM is powered on here.
        logger.info(forReal ? REAL_RUN : DRY_RUN, "Starting cluster power on for '{}'", me.getName());
        NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.ESXI_SHUTDOWN, true);

        final ClusterComputeResource ccr = (ClusterComputeResource) me;

        ClusterDrsConfigInfo Drscfg = ccr.getConfiguration().getDrsConfig();

        Drscfg.setDefaultVmBehavior(DrsBehavior.fullyAutomated);


        ClusterConfigSpec ccs = new ClusterConfigSpec();
        ccs.setDrsConfig(Drscfg);


        ClusterDasConfigInfo Dascfg = ccr.getConfiguration().getDasConfig();
        Dascfg.setEnabled(true);
        ccs.setDasConfig(Dascfg);

        logger.info(forReal ? REAL_RUN : DRY_RUN, "Reconfiguring DRS Automation Level to Fully automated...");
        if (forReal) {
            eventManager.logUserEvent(me, "Netman 204 has reconfigured cluster " + me.getName());
            // With the modify flag true, the spec is merged into the existing configuration. The
            // task is not awaited.
            ccr.reconfigureCluster_Task(ccs, true);
        } else {
            eventManager.logUserEvent(me, "Netman 204 has reconfigured in dry-run mode cluster " + me.getName());
        }
    }


    private static void shutdownHostGo(HostSystem hostSystem, EventManager eventManager,boolean forReal) throws RemoteException {

        logger.info(forReal?REAL_RUN:DRY_RUN,"{} shut down now.", hostSystem.getName());
        if (forReal) {
            logger.info(forReal?REAL_RUN:DRY_RUN,"Netman 204 is shutting down host {}", hostSystem.getName());
            eventManager.logUserEvent(hostSystem, "Netman 204 is shutting down host " + hostSystem.getName());
            // The force flag true lets the host shut down even when it is not in maintenance mode.
            // The task is not awaited.
            hostSystem.shutdownHost_Task(true);
        } else {
            logger.info(forReal?REAL_RUN:DRY_RUN,"Netman 204 is shutting down in dry-run mode, host {}", hostSystem.getName());
            eventManager.logUserEvent(hostSystem, "Netman 204 is shutting down in dry-run mode, host " + hostSystem.getName());
        }
    }

    private static void poweronHostGo(HostSystem hostSystem, EventManager eventManager, boolean forReal) throws RemoteException {

        logger.info(forReal?REAL_RUN:DRY_RUN,"{} power on now.", hostSystem.getName());
        if (forReal) {
            logger.info(forReal?REAL_RUN:DRY_RUN,"Netman 204 is powering on host {}", hostSystem.getName());
            eventManager.logUserEvent(hostSystem, "Netman 204 is powering on host " + hostSystem.getName());
            // This wakes a host from standby mode, waiting at most MAX_TIME_SHUTDOWN_GUEST
            // seconds.
            hostSystem.powerUpHostFromStandBy(MAX_TIME_SHUTDOWN_GUEST);
        } else {
            logger.info(forReal?REAL_RUN:DRY_RUN,"Netman 204 is powering on in dry-run mode, host {}", hostSystem.getName());
            eventManager.logUserEvent(hostSystem, "Netman 204 is powering on in dry-run mode, host " + hostSystem.getName());
        }

    }

    /**
     * A time of -1 means the UPS is not shut down, and the thread just sleeps one minute. Any
     * other value, in real mode, backs up logs, sends a shutdown command with that delay in
     * seconds, then blocks until the delay passes and NetMan.u.OUTPUTPOWERED turns false. A dry
     * run with a delay only logs and returns.
     */
    static void shutdownUPS(int time, boolean forReal) {

        if (time == -1) {
            logger.info(forReal?REAL_RUN:DRY_RUN,"NOT shutting down the UPS");
            try {
                int upsNotShutdownDelay = 60000;
                // tsShutdown is set to the moment the sleep ends, 60000 ms from now.
                ESXiReturnFromMaintenance.tsShutdown = System.currentTimeMillis() + upsNotShutdownDelay;
                Thread.sleep(upsNotShutdownDelay); // remain in sleep loop (1 min)
            } catch (InterruptedException ex) {
                logger.error(null, ex);
            }
        } else {
            logger.info(forReal?REAL_RUN:DRY_RUN,"Shutting down the UPS after {} seconds", time);
            try {
                if (forReal) {
                    // backup logs
                    try {
                        // waitFor blocks until the backup script ends. A failure is only logged,
                        // and the UPS shutdown goes ahead.
                        Runtime.getRuntime().exec("/run/netman/extra/script/backupLogs.sh").waitFor();
                    } catch (Exception ex) {
                        logger.error(null, ex);
                    }
                    // When NetMan.p is neither a GPSER nor a SENTR, no command is sent, but the
                    // timestamp and the sleeps below still happen.
                    if (NetMan.p instanceof GPSER) {
                        GPSER g = (GPSER) NetMan.p;
                        NetMan.eventlog.commandShutdownOutput(1);
                        g.asyncExecute(g.commandShutdown(time));
                    } else if (NetMan.p instanceof SENTR) {
                        SENTR s = (SENTR) NetMan.p;
                        NetMan.eventlog.commandShutdownOutput(1);
                        s.asyncExecute(SENTR.commandShutdown(time));
                    }
                    // The milliseconds are computed in int, so the time must stay below 2147484
                    // seconds to fit. For example, time 120 gives tsShutdown = now + 120000 ms and
                    // a 120-second sleep.
                    ESXiReturnFromMaintenance.tsShutdown = System.currentTimeMillis() + time * 1000;
                    Thread.sleep(time * 1000); // remain in sleep loop
                    // The loop polls once a second. An interrupt during a poll is logged, and
                    // polling goes on.
                    while (NetMan.u.OUTPUTPOWERED) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            logger.error(null, ex);
                        }

                    }
                }
            } catch (Exception ex) {
                logger.error(null, ex);
            }
        }
    }

}
