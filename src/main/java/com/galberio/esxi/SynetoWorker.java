/*
 * Drives vSphere hosts, clusters and virtual machines through the vim25 managed-object API:
 * shutdown, power-on, maintenance mode, migration and cluster DRS/DAS settings, plus shutdownUPS,
 * which sends a timed shutdown command through NetMan.p. Each public action walks the credential
 * array in order and opens one ServiceInstance session per entry. It searches that inventory by
 * name, hands the found object to a private helper, and logs the session out in a finally block.
 * Most actions return at the first credential where the target is found. The forReal flag splits
 * every action into a real run and a dry run that only logs and records user events. Cluster
 * shutdown shares the static vcsaHost and vcsaHostIp fields with waitForShutdown and shutdownHost,
 * and poweronVM keeps a static Task between calls, so these paths depend on calls not overlapping.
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

/**
 * Syneto worker
 */
public class SynetoWorker {

    /**
     * Every log call below passes ESXiWorker.REAL_RUN or ESXiWorker.DRY_RUN as its slf4j marker,
     * chosen by forReal, so real and dry-run output can be routed apart.
     */
    static final Logger logger = LoggerFactory.getLogger(SynetoWorker.class);
    /**
     * Used as the timeout argument for entering and leaving maintenance mode and for
     * powerUpHostFromStandBy; no guest shutdown here waits on it.
     */
    public static final int MAX_TIME_SHUTDOWN_GUEST = 300;

    /**
     * Shutdown a guest VM
     * @param credentials
     * @param rule
     * @param forReal
     */
    public static void shutdownVM(ESXiCredential[] credentials, ESXiRule rule, boolean forReal) {
        // The credentials are tried in order. The method returns right after the first one whose
        // inventory holds a VM named rule.source, so later credentials are not contacted. A
        // not-found or failed connection falls through to the next entry.
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting VMWare ESXi worker, {}", (forReal ? "REAL MODE" : "DRY-RUN MODE"));
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Preparing to connect to ESXi");

        for (ESXiCredential cr : credentials) {
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
            ServiceInstance si = null;
            try {
                // Each credential gets its own session, and the finally block logs it out whether
                // the search succeeded, failed or returned early.
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                Folder rootFolder = si.getRootFolder();

                EventManager eventManager = si.getEventManager();

                // searchManagedEntity matches by entity name and returns null when nothing
                // matches, which is what the else branch relies on.
                VirtualMachine vm = (VirtualMachine) new InventoryNavigator(
                        rootFolder).searchManagedEntity("VirtualMachine", rule.source);
                if (vm != null) {
                    shutdownVMGo(vm, eventManager, rule.restore, forReal);
                    return;
                } else {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Not found the VM {}", rule.source);
                }
            } catch (RemoteException | MalformedURLException ex) {
                // Connection or URL problems are logged, and the loop moves on to the next
                // credential instead of aborting.
                logger.warn("bad credentials?", ex);
                ex.printStackTrace();
            } catch (IOException ex) {
                logger.error(null, ex);
            } finally {
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }
        }
    }

    /**
     * Shutdown a host via (auto-shutdown guests)
     * @param credentials
     * @param rule
     * @param forReal
     * @throws InterruptedException
     */
    public static void shutdownHost(ESXiCredential[] credentials, ESXiRule rule, boolean forReal) throws InterruptedException {
        // When the source names the host behind this credential, that host is used directly.
        // Otherwise it is searched by name. In both cases the host's autostart power-off runs
        // first, then the method waits for its VMs and shuts the host down. It returns after the
        // first credential that reaches a host.
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting VMWare ESXi worker, {}", (forReal ? "REAL MODE" : "DRY-RUN MODE"));
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Preparing to connect to ESXi");

        for (ESXiCredential cr : credentials) {

                ServiceInstance si = null;
                try {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                    si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                    Folder rootFolder = si.getRootFolder();

                    EventManager eventManager = si.getEventManager();

                    // When the credential itself is the source, the first HostSystem the navigator
                    // returns is taken. If none is returned, the indexing fails and the generic
                    // catch logs it, and the next credential is tried.
                    if (cr.isThis(rule.source)) {

                        ManagedEntity[] hostSystems = new InventoryNavigator(rootFolder).searchManagedEntities("HostSystem");
                        HostSystem hostSystem = (HostSystem) hostSystems[0];

                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Performing auto power off for {}", hostSystem.getName());
                        if (forReal) {
                            // Only a real run asks the autostart manager to power VMs off; a dry
                            // run still goes through the wait and the logged host shutdown.
                            hostSystem.getHostAutoStartManager().autoStartPowerOff();
                        }

                        // The host is shut down only after waitForShutdown returns, either when
                        // few enough VMs are running or when its timer runs out.
                        waitForShutdown(hostSystem, forReal);

                        shutdownHostGo(hostSystem, eventManager, forReal);
                        return;

                    } else {
                        HostSystem hostSystem = (HostSystem) new InventoryNavigator(
                                rootFolder).searchManagedEntity("HostSystem", rule.source);
                        if (hostSystem != null) {

                            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Performing auto power off for {}", hostSystem.getName());
                            if (forReal) {
                                hostSystem.getHostAutoStartManager().autoStartPowerOff();
                            }
                            waitForShutdown(hostSystem, forReal);

                            shutdownHostGo(hostSystem, eventManager, forReal);
                            return;
                        } else {
                            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Not found the host {}", rule.source);
                        }
                    }
                } catch (RemoteException | MalformedURLException ex) {
                    logger.warn("bad credentials?", ex);
                    ex.printStackTrace();
                } catch (Exception ex) {
                    logger.error(null, ex);
                } finally {
                    if (si != null) {
                        si.getServerConnection().logout();
                    }
                }
        }
    }

    /**
     * Set by the private shutdownCluster when it meets the appliance VM, read by waitForShutdown
     * to tolerate one running VM, and used here to shut the appliance's host down last. The public
     * shutdownCluster clears both fields in its finally block.
     */
    static HostSystem vcsaHost = null;
    static String vcsaHostIp = null;

    /**
     * Finds the cluster named rule.source, shuts down its VMs and hosts through the private
     * overload, then shuts down the appliance's host through shutdownHost. It returns after the
     * first credential that finds the cluster.
     */
    public static void shutdownCluster(ESXiCredential[] credentials, ESXiRule rule, boolean forReal) throws InterruptedException {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting VMWare ESXi worker, {}", (forReal ? "REAL MODE" : "DRY-RUN MODE"));
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Preparing to connect to ESXi");

        for (ESXiCredential cr : credentials) {
                ServiceInstance si = null;
                try {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                    si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                    Folder rootFolder = si.getRootFolder();

                    EventManager eventManager = si.getEventManager();

                    ClusterComputeResource m = (ClusterComputeResource) new InventoryNavigator(
                            rootFolder).searchManagedEntity("ClusterComputeResource", rule.source);
                    if (m != null) {
                        // The private overload fills vcsaHost and vcsaHostIp, and the two log
                        // lines and the host shutdown below read them before the finally block
                        // clears them.
                        shutdownCluster(si, m, rule.restore, eventManager, forReal);
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "VCVSA is {}", (vcsaHost == null ? "not present" : vcsaHost));
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "VCVSA host ip {}", (vcsaHostIp == null ? "not present" : vcsaHostIp));

                        if (vcsaHost != null) {
                            // This call runs while vcsaHost is still set, so waitForShutdown
                            // inside shutdownHost accepts one running VM, the appliance itself, on
                            // that host. The rule carries only vcsaHostIp as its source, which
                            // shutdownHost matches either through isThis or by host name.
                            shutdownHost(credentials, new ESXiRule("", "", 0, 0, vcsaHostIp, "", forReal, ""), forReal);
                        }
                        return; // only one cluster, ever :)
                    } else {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Cluster {} not found on the system.", rule.source);
                    }

                } catch (NullPointerException | RemoteException | MalformedURLException ex) {
                    logger.warn("bad credentials?", ex);
                    ex.printStackTrace();
                } catch (IOException ex) {
                    logger.error(null, ex);
                } finally {
                    // Reset on every exit path so a later waitForShutdown call outside a cluster
                    // shutdown starts with zero tolerated VMs.
                    vcsaHost = null;
                    vcsaHostIp = null;
                    if (si != null) {
                        si.getServerConnection().logout();
                    }
                }
        }
    }

    /**
     * Migrates the VM named rule.source to the host named rule.target. If no host has that name,
     * the target is treated as a cluster and one of its hosts is picked at random. It returns
     * after the first credential that gets through the lookup and migration call.
     */
    public static void vmotion(ESXiCredential[] credentials, ESXiRule rule, boolean forReal) {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting VMWare ESXi worker, {}", (forReal ? "REAL MODE" : "DRY-RUN MODE"));
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Preparing to connect to ESXi");

        for (ESXiCredential cr : credentials) {
                ServiceInstance si = null;
                try {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                    si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                    Folder rootFolder = si.getRootFolder();

                    EventManager eventManager = si.getEventManager();

                    VirtualMachine vm = (VirtualMachine) new InventoryNavigator(
                            rootFolder).searchManagedEntity("VirtualMachine", rule.source);
                    
                    HostSystem host = (HostSystem) new InventoryNavigator(
                            rootFolder).searchManagedEntity("HostSystem", rule.target);

                    // If neither a host nor a cluster matches, m or vm is null and the resulting
                    // NullPointerException lands in the first catch.
                    if (host == null) {
                        // target is a cluster: pick a random host of it
                        ClusterComputeResource m = (ClusterComputeResource) new InventoryNavigator(
                                rootFolder).searchManagedEntity("ClusterComputeResource", rule.target);
                        HostSystem[] hosts = m.getHosts();
                        // nextInt(n) gives an index from 0 to n-1, so with three hosts each one
                        // has a one-in-three chance. An empty host array makes nextInt throw,
                        // which is caught below.
                        host = hosts[(new Random()).nextInt(hosts.length)];
                    }

                    // The migration task is only started, not awaited, so the return happens while
                    // the move may still be in progress.
                    vmotionSet(vm, host, eventManager, si, forReal);
                    return;
                } catch (NullPointerException | RemoteException | MalformedURLException ex) {
                    logger.warn("bad credentials?", ex);
                    ex.printStackTrace();
                } catch (Exception e) {
                    logger.warn("VMotion failed", e);
                    e.printStackTrace();
                } finally {
                    if (si != null) {
                        si.getServerConnection().logout();
                    }
                }
        }
    }

    /**
     * Unlike the other actions, this loop has no early return, so every credential that finds a
     * host named rule.source gets the request.
     */
    public static void maintenance(ESXiCredential[] credentials, ESXiRule rule, boolean forReal) {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting VMWare ESXi worker, {}", (forReal ? "REAL MODE" : "DRY-RUN MODE"));
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Preparing to connect to ESXi");

        for (ESXiCredential cr : credentials) {
                ServiceInstance si = null;
                try {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                    si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                    Folder rootFolder = si.getRootFolder();

                    EventManager eventManager = si.getEventManager();

                    HostSystem host = (HostSystem) new InventoryNavigator(
                            rootFolder).searchManagedEntity("HostSystem", rule.source);
                    if (host != null) {
                        if (forReal) {

                            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 moves host {} in Maintenance mode", host.getName());
                            eventManager.logUserEvent(host, "Netman 204 moves host " + host.getName() + " in Maintenance mode");

                            // The timeout comes from MAX_TIME_SHUTDOWN_GUEST.
                            host.enterMaintenanceMode(MAX_TIME_SHUTDOWN_GUEST, true);

                            if (rule.restore) {
                                // When restore is set, the script is called with the argument
                                // "MAINTENANCE <hostname>", for example "MAINTENANCE esx01", in
                                // the same form the shutdown path uses with "SHUTDOWN".
                                Runtime.getRuntime().exec(new String[]{"/run/netman/sql/vmotionlog.sh", "MAINTENANCE " + host.getName()});
                            }
                        } else {
                            // A dry run still writes a user event on the host, so vSphere shows
                            // what would have happened.
                            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 moves in dry-run mode, host {} in Maintenance mode", host.getName());
                            eventManager.logUserEvent(host, "Netman 204 moves in dry-run mode, host " + host.getName() + " in Maintenance mode");
                        }

                    } else {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Not found the Host {}", rule.source);
                    }

                } catch (Exception ex) {
                    logger.warn("bad credentials?", ex);
                    ex.printStackTrace();
                } finally {
                    if (si != null) {
                        si.getServerConnection().logout();
                    }
                }
        }
    }

    /**
     * Returns true only when the VM is found already powered on, or in a dry run when it is
     * powered off. Starting a power-on, or finishing one recorded in the static task, returns
     * false, so the caller has to call again until true comes back.
     */
    public static boolean poweronVM(ESXiCredential[] credentials, String source, boolean forReal) {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting VMWare ESXi worker, {}", (forReal ? "REAL MODE" : "DRY-RUN MODE"));
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Preparing to connect to ESXi");

        for (ESXiCredential cr : credentials) {
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
            ServiceInstance si = null;
            try {
                si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                Folder rootFolder = si.getRootFolder();

                EventManager eventManager = si.getEventManager();

                VirtualMachine vm = (VirtualMachine) new InventoryNavigator(
                        rootFolder).searchManagedEntity("VirtualMachine", source);
                if (vm != null) {
                    // The first credential that finds the VM decides the result; later credentials
                    // are not tried.
                    return poweronVMGo(vm, eventManager, forReal);
                } else {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Not found the VM {}", source);
                }

            } catch (RemoteException | MalformedURLException ex) {
                logger.warn("bad credentials?", ex);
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
        // Reached only when no credential found the VM or every attempt failed.
        return false;
    }

    /**
     * Brings the host named rule.source out of standby. It returns after the first credential that
     * finds the host, and only connection and URL errors are caught here.
     */
    public static void poweronHost(ESXiCredential[] credentials, ESXiRule rule, boolean forReal) throws InterruptedException {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting VMWare ESXi worker, {}", (forReal ? "REAL MODE" : "DRY-RUN MODE"));
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Preparing to connect to ESXi");

        for (ESXiCredential cr : credentials) {
                ServiceInstance si = null;
                try {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                    si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                    Folder rootFolder = si.getRootFolder();

                    EventManager eventManager = si.getEventManager();

                    HostSystem hostSystem = (HostSystem) new InventoryNavigator(
                            rootFolder).searchManagedEntity("HostSystem", rule.source);
                    if (hostSystem != null) {
                        poweronHostGo(hostSystem, eventManager, forReal);
                        return;
                    } else {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Not found the host {}", rule.source);
                    }

                } catch (RemoteException | MalformedURLException ex) {
                    logger.warn("bad credentials?", ex);
                    ex.printStackTrace();
                } finally {
                    if (si != null) {
                        si.getServerConnection().logout();
                    }
                }
        }
    }

    /**
     * Returns true once a reconfiguration has been submitted, or would have been in a dry run. It
     * returns false when the cluster has fewer than two powered-on hosts or cannot be found, so
     * the caller can retry later.
     */
    public static boolean configureCluster(ESXiCredential[] credentials, String cluster, boolean drs, boolean das, boolean forReal) {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting VMWare ESXi worker, {}", (forReal ? "REAL MODE" : "DRY-RUN MODE"));
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Preparing to connect to ESXi");

        for (ESXiCredential cr : credentials) {
                ServiceInstance si = null;
                try {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                    si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                    Folder rootFolder = si.getRootFolder();

                    EventManager eventManager = si.getEventManager();

                    ClusterComputeResource ccr = (ClusterComputeResource) new InventoryNavigator(
                            rootFolder).searchManagedEntity("ClusterComputeResource", cluster);
                    if (ccr != null) {
                        
                        // Check number of hosts
                        int nrHostsOnline = 0;
                        // Counts only hosts whose runtime power state is poweredOn; standby or
                        // powered-off hosts do not count toward the minimum.
                        for (ManagedEntity h : new InventoryNavigator(ccr).searchManagedEntities("HostSystem")) {
                            if (((HostSystem)h).getRuntime().getPowerState() == HostSystemPowerState.poweredOn)
                                nrHostsOnline++;
                        }
                            
                        // With one host up out of three, nrHostsOnline is 1, the check fails and
                        // false is returned before any change is sent.
                        if (nrHostsOnline < 2) {
                            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Too few hosts online to configure the cluster, waiting...");
                            return false;
                        }
                        
                        // The current DRS configuration is always put in the spec. Its default
                        // behaviour is changed to fullyAutomated only when drs is true; otherwise
                        // the existing setting is sent back unchanged.
                        ClusterDrsConfigInfo Drscfg = ccr.getConfiguration().getDrsConfig();
                        if (drs)
                            Drscfg.setDefaultVmBehavior(DrsBehavior.fullyAutomated);
                        ClusterConfigSpec ccs = new ClusterConfigSpec();
                        ccs.setDrsConfig(Drscfg);
                        ClusterDasConfigInfo Dascfg = ccr.getConfiguration().getDasConfig();
                        // DAS is added to the spec only when requested. With modify=true below, a
                        // spec without DAS leaves the cluster's current DAS settings in place.
                        if (das) {
                            Dascfg.setEnabled(true);  
                            ccs.setDasConfig(Dascfg);
                        }
                            
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Reconfiguring DRS Automation Level to Partially automated...");
                        eventManager.logUserEvent(ccr, "Netman 204 has reconfigured cluster " + ccr.getName());

                        if (forReal) {
                            // modify=true makes vSphere merge the supplied sections into the
                            // existing cluster configuration. The task is not awaited, so true
                            // means submitted, not applied.
                            ccr.reconfigureCluster_Task(ccs, true);
                        }
                        
                        return true;
                    } else {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Cluster {} not found on the system.", cluster);
                    }

                } catch (Exception ex) {
                    logger.warn("bad credentials?", ex);
                    ex.printStackTrace();
                } finally {
                    if (si != null) {
                        si.getServerConnection().logout();
                    }
                }
        }
        return false;
    }

    /**
     * Restores the cluster named rule.source to fully automated DRS with DAS on. It returns after
     * the first credential that finds the cluster.
     */
    public static void poweronCluster(ESXiCredential[] credentials, ESXiRule rule, boolean forReal) throws InterruptedException {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting VMWare ESXi worker, {}", (forReal ? "REAL MODE" : "DRY-RUN MODE"));
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Preparing to connect to ESXi");

        for (ESXiCredential cr : credentials) {
                ServiceInstance si = null;
                try {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                    si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                    Folder rootFolder = si.getRootFolder();

                    EventManager eventManager = si.getEventManager();

                    ClusterComputeResource m = (ClusterComputeResource) new InventoryNavigator(
                            rootFolder).searchManagedEntity("ClusterComputeResource", rule.source);
                    if (m != null) {
                        poweronCluster(m, eventManager, forReal);
                        return; // only one cluster, ever :)
                    } else {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Cluster {} not found on the system.", rule.source);
                    }

                } catch (NullPointerException | RemoteException | MalformedURLException ex) {
                    logger.warn("bad credentials?", ex);
                    ex.printStackTrace();
                } finally {
                    if (si != null) {
                        si.getServerConnection().logout();
                    }
                }
        }
    }

    /**
     * Returns true only in a real run where the host responds, whether or not it was in
     * maintenance mode. A dry run logs, tries every credential and ends with false.
     */
    public static boolean maintenanceExit(ESXiCredential[] credentials, String source, boolean forReal) {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting VMWare ESXi worker, {}", (forReal ? "REAL MODE" : "DRY-RUN MODE"));
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Preparing to connect to ESXi");

        for (ESXiCredential cr : credentials) {
                ServiceInstance si = null;
                try {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Connecting to host {} with username {}", cr.url, cr.username);
                    si = new ServiceInstance(new URL(cr.urlSDK), cr.username, cr.password, true);
                    Folder rootFolder = si.getRootFolder();

                    EventManager eventManager = si.getEventManager();

                    HostSystem host = (HostSystem) new InventoryNavigator(
                            rootFolder).searchManagedEntity("HostSystem", source);
                    // A null host, when no host has that name, makes getName throw. The generic
                    // catch logs that, and the next credential is tried.
                    if (forReal) {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 removes host {} from Maintenance mode", host.getName());
                        eventManager.logUserEvent(host, "Netman 204 removes host " + host.getName() + " from Maintenance mode");

                        // A notResponding host returns false right away, so the caller can treat
                        // it as not yet ready and retry.
                        if (host.getRuntime().getConnectionState() == HostSystemConnectionState.notResponding) {
                            return false;
                        }
                        // Exiting is requested only for a host that is in maintenance mode; one
                        // already out of it still counts as success.
                        if (host.getRuntime().isInMaintenanceMode()) {
                            host.exitMaintenanceMode(MAX_TIME_SHUTDOWN_GUEST);
                        }
                        return true;
                    } else {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 removes in dry-run mode, host {} from Maintenance mode", host.getName());
                        eventManager.logUserEvent(host, "Netman 204 removes in dry-run mode, host " + host.getName() + " from Maintenance mode");
                    }
                } catch (Exception ex) {
                    logger.warn("bad credentials?", ex);
                    ex.printStackTrace();
                } finally {
                    if (si != null) {
                        si.getServerConnection().logout();
                    }
                }
        }
        return false;
    }

    //
    // secondary functions, callables by the above functions
    // 
    private static void vmotionSet(VirtualMachine vm, HostSystem host, EventManager eventManager, ServiceInstance si, boolean forReal) throws RemoteException {

        // The host's parent is either a standalone compute resource or a cluster, and its root
        // resource pool becomes the destination pool for the migration.
        ComputeResource cr = (ComputeResource) host.getParent();

        if (forReal) {
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 VMotion {} to {}", vm.getName(), host.getName());
            eventManager.logUserEvent(vm, "Netman 204 VMotion " + vm.getName() + " to " + host.getName());

            // highPriority is passed as the move priority and no power-state filter is given. The
            // returned task is dropped, so completion is not checked.
            vm.migrateVM_Task(cr.getResourcePool(), host,
                    VirtualMachineMovePriority.highPriority, null);
        } else {
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 dry-run test VMotion {} to {}", vm.getName(), host.getName());
            eventManager.logUserEvent(vm, "Netman 204 dry-run test VMotion " + vm.getName() + " to " + host.getName());
        }

    }

    /**
     * Sends a guest OS shutdown to a powered-on VM, and how it proceeds depends on its tools
     * status. toolsOk checks for a cluster agent first, toolsOld proceeds with a warning, and
     * missing or stopped tools abort with an error. A tools status outside these four cases
     * matches no label and does nothing.
     */
    private static void shutdownVMGo(VirtualMachine vm, EventManager eventManager, boolean restore, boolean forReal) throws RemoteException, IOException {

        if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn) {
            switch (vm.getGuest().getToolsStatus()) {
                case toolsOk:
                    // ManagedByInfo.extensionKey=com.vmware.vim.eam
                    // ManagedByInfo.type=cluster-agent
                    boolean isRealVM = true;
                    // A VM managed by the com.vmware.vim.eam extension as a cluster-agent with
                    // extraConfig HDCS.agent=true is left running. All three conditions must hold,
                    // and any other VM is shut down.
                    ManagedByInfo mbi = vm.getConfig().managedBy;
                    if (mbi != null) {
                        if (mbi.extensionKey.equals("com.vmware.vim.eam")) {
                            if (mbi.type.equals("cluster-agent")) {
                                for (OptionValue o : vm.getConfig().extraConfig) {
                                    if (o.key.equals("HDCS.agent") && o.value.equals("true")) {
                                        logger.info("Skipping VM");
                                        isRealVM = false;
                                    }
                                }

                            }
                        }
                    }
                    if (forReal) {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 vm shutdown {}", vm.getName());
                        if (isRealVM) {
                            eventManager.logUserEvent(vm, "Netman 204 vm shutdown " + vm.getName());
                            vm.shutdownGuest();
                            // With restore set, the script records "SHUTDOWN <vmname>" after the
                            // shutdown request, for example "SHUTDOWN web01".
                            if (restore) {
                                // Restore VMs!
                                Runtime.getRuntime().exec(new String[]{"/run/netman/sql/vmotionlog.sh", "SHUTDOWN " + vm.getName()});
                            }
                        }
                    } else {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 dry-run test vm shutdown {}", vm.getName());

                        if (isRealVM) {
                            eventManager.logUserEvent(vm, "Netman 204 dry-run test vm shutdown " + vm.getName());
                        }
                    }
                    break;
                case toolsOld:
                    // This branch skips the agent check, so an agent VM with old tools would be
                    // shut down.
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Outdated VMware Tools for {} ! Will try anyway...", vm.getName());
                    if (forReal) {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 vm shutdown {}", vm.getName());
                        eventManager.logUserEvent(vm, "Netman 204 vm shutdown " + vm.getName());
                        vm.shutdownGuest();
                        if (restore) {
                            // Restore VMs!
                            Runtime.getRuntime().exec(new String[]{"/run/netman/sql/vmotionlog.sh", "SHUTDOWN " + vm.getName()});
                        }
                    } else {
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 dry-run test vm shutdown {}", vm.getName());

                        eventManager.logUserEvent(vm, "Netman 204 dry-run test vm shutdown " + vm.getName());
                    }
                    break;
                case toolsNotInstalled: // fall through
                case toolsNotRunning:
                    // not ok
                    logger.error(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "VM Tools not ok, shutdown VM aborted for {}", vm.getName());
                    break;
            }
        } else {
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Skipping powered off VM {}", vm.getName());
        }
    }

    /**
     * Holds the power-on task that poweronVMGo started, along with its session, across separate
     * poweronVM calls until a later call sees it finish.
     */
    static Task task;

    /**
     * Works in three steps over repeated calls. If the task is still set and has ended in error or
     * success, its session is logged out, the task is cleared and false is returned. While the
     * task is queued or running, false is returned with no change. Once the task is cleared, the
     * VM's power state is checked again.
     */
    private static boolean poweronVMGo(VirtualMachine vm, EventManager eventManager, boolean forReal) throws RemoteException, InterruptedException {

        if (task != null) {
            // Only error and success clear the task; queued and running leave it set, so the next
            // call checks again.
            switch (task.getTaskInfo().state) {
                case error:
                    task.getServerConnection().logout();
                    task = null;
                    break;
                case success:
                    task.getServerConnection().logout();
                    task = null;
                    break;
            }
            return false;
        }

        if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff) {
            if (forReal) {
                logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 vm power on {}", vm.getName());
                eventManager.logUserEvent(vm, "Netman 204 vm power on " + vm.getName());

                // The task is stored, not awaited. Its session stays open because the caller's
                // finally block skips logout when the task shares that connection.
                task = vm.powerOnVM_Task(null);
                logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "STATE OF POWER ON {}", task.getTaskInfo().state);

                return false;
            } else {
                logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 dry-run test vm power on {}", vm.getName());
                eventManager.logUserEvent(vm, "Netman 204 dry-run test vm power on " + vm.getName());
            }
            // A dry run cannot start the VM, so it reports success right away so the caller does
            // not keep polling.
            return true;
        } else {
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Skipping powered on VM {}", vm.getName());
            return true;
        }
    }

    /**
     * Polls every 10 seconds, counting powered-on VMs under the entity, until the count falls to
     * the tolerated number or 12 rounds pass. With maxWait=12 the longest real wait is 120
     * seconds. A dry run sets maxWait to 1, which drops to 0 after the first pass, so it always
     * makes a single pass.
     */
    private static void waitForShutdown(ManagedEntity host, boolean forReal) throws InterruptedException, RemoteException {
        // wait for the machines to shutdown
        int maxWait = 12;
        boolean vmRunning = true;
        while (vmRunning) {
            int numVM = 0;

            for (ManagedEntity vms : new InventoryNavigator(host).searchManagedEntities("VirtualMachine")) {
                VirtualMachine vm = (VirtualMachine) vms;
                // Only poweredOn VMs are counted. The empty default covers the other states, and
                // the case falls into it harmlessly.
                switch (vm.getRuntime().getPowerState()) {
                    case poweredOn:
                        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "{} is powered on {}", vm.getName(), numVM);
                        // paranoia: maybe a vendor protects this machine, thus will always be on, thus skip these
                        ManagedByInfo mbi = vm.getConfig().managedBy;
                        if (mbi != null) {
                            if (mbi.extensionKey.equals("com.vmware.vim.eam")) {
                                if (mbi.type.equals("cluster-agent")) {
                                    for (OptionValue o : vm.getConfig().extraConfig) {
                                        if (o.key.equals("HDCS.agent") && o.value.equals("true")) {
                                            logger.info("Skipping VM");
                                            // The decrement cancels the increment below, so a
                                            // tagged agent VM adds 0 to the count. For example,
                                            // two running VMs, one of them an agent, give numVM =
                                            // 1.
                                            numVM--;
                                        }
                                    }

                                }
                            }
                        }
                        numVM++;
                    default:
                }
            }
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "VM running on folder: {} remaining seconds: {}", numVM, maxWait * 10);
            if (forReal) {
                Thread.sleep(10000);
            } else {
                logger.info("Skipping shutdown timer");
                // Forcing maxWait to 1 makes the decrement below reach 0, which ends the loop
                // without sleeping.
                maxWait = 1;
            }
            // one 10 second step less
            maxWait--;

            // Once the appliance has been found, one running VM is tolerated, since the appliance
            // is shut down after everything else. Otherwise the wait ends only when no VM is
            // running or time runs out.
            int acceptableVM = vcsaHost == null ? 0 : 1;
            if (numVM <= acceptableVM || maxWait == 0) {
                // no more vms
                logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "VM shut down or timer expired.");
                vmRunning = false;
            }
        }
    }

    /**
     * The order matters. First DRS is lowered and DAS disabled. Then VMs with autostart entries
     * are shut down in sorted stop-delay order, followed by the remaining cluster VMs. After a
     * wait, every host except the appliance's is shut down, and the appliance VM goes last. The
     * appliance's host is left for the public caller.
     */
    private static void shutdownCluster(ServiceInstance si, ManagedEntity me, boolean restore, EventManager eventManager, boolean forReal) throws RemoteException, InterruptedException, IOException {

        vcsaHost = null;

        vcsaHostIp = null;

        VirtualMachine vcsa = null;

        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting cluster shutdown for '{}'", me.getName());

        // Called with the same event and flag as poweronCluster.
        NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.ESXI_SHUTDOWN, true);

        // get all VMs and send a shutdown command
        ArrayList<SortableVM> vms = new ArrayList<>();
        ArrayList<VirtualMachine> extraVMs = new ArrayList<>();;

        // pre-reconfigure cluster, disable DAS and set DRS to Partially automated
        ClusterComputeResource ccr = (ClusterComputeResource) me;

        // Each char is set to '1' only when the setting was on before this shutdown and is about
        // to be changed, so the script gets the previous state.
        char drsFullyautomated = '0';
        char dasEnabled = '0';
        ClusterDrsConfigInfo Drscfg = ccr.getConfiguration().getDrsConfig();
        // Only fullyAutomated is lowered to partiallyAutomated; manual or partially automated
        // clusters keep their behaviour.
        switch (Drscfg.getDefaultVmBehavior()) {
            case fullyAutomated:
                // log currently that it is fully automated
                drsFullyautomated = '1';
                Drscfg.setDefaultVmBehavior(DrsBehavior.partiallyAutomated);
                break;

        }
        ClusterConfigSpec ccs = new ClusterConfigSpec();
        ccs.setDrsConfig(Drscfg);

        ClusterDasConfigInfo Dascfg = ccr.getConfiguration().getDasConfig();
        // DAS goes into the spec only when it was enabled, so a cluster with DAS already off gets
        // no DAS change.
        if (Dascfg.enabled) {
            // get that it is enabled
            dasEnabled = '1';

            Dascfg.setEnabled(false);
            ccs.setDasConfig(Dascfg);
        }

        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Reconfiguring DRS Automation Level to Partially automated...");

        if (forReal) {
            
            // save to database what needed to happen later
            // log OLD config to database
            if (restore) {
                // The two chars are joined onto the string. A cluster "prod" that had fully
                // automated DRS and DAS off yields "CLUSTERCFG10 prod".
                Runtime.getRuntime().exec(new String[]{"/run/netman/sql/vmotionlog.sh", "CLUSTERCFG"+drsFullyautomated+dasEnabled+" "+me.getName()});
            }

            eventManager.logUserEvent(me, "Netman 204 has reconfigured cluster " + me.getName());

            ccr.reconfigureCluster_Task(ccs, true);
        } else {
            eventManager.logUserEvent(me, "Netman 204 has reconfigured in dry-run mode cluster " + me.getName());

        }

        // iterate to find VMs off-list
        for (ManagedEntity ma : new InventoryNavigator(ccr).searchManagedEntities("VirtualMachine")) {
            VirtualMachine vm = (VirtualMachine) ma;
            extraVMs.add(vm);
        }

        // Collects each host's autostart entries together with their stop delay, so VMs can be
        // stopped in that order across the whole cluster.
        for (HostSystem host : ccr.getHosts()) {

            HostAutoStartManagerConfig cfg = host.getHostAutoStartManager().getConfig();
            if (cfg.powerInfo != null) {
                for (AutoStartPowerInfo pinfo : cfg.powerInfo) {

                    int vmVal = pinfo.getStopDelay();
                    // A stop delay of -1 means the entry follows the host's default stop delay,
                    // which is used instead.
                    if (vmVal == -1) {
                        vmVal = cfg.defaults.stopDelay;
                    }

                    ManagedObjectReference ref = pinfo.getKey();
                    vms.add(new SortableVM(vmVal, ref));

                    VirtualMachine v = new VirtualMachine(si.getServerConnection(), ref);
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Reading from ESXi configuration: {} {}/{}", v.getName(), pinfo.getStopAction(), vmVal);

                }
            }
        }

        // The order comes from SortableVM's natural ordering.
        Collections.sort(vms);
        int seconds = 0;

        for (Iterator<SortableVM> iv = vms.iterator(); iv.hasNext();) {
            SortableVM vm = iv.next();
            VirtualMachine v = new VirtualMachine(si.getServerConnection(), vm.reference);
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "{} {}", vm.timer, v.getName());
            // Each sleep is the gap from the previous timer, not the full timer. With timers 30,
            // 30 and 120 in that order, the waits are 30, 0 and 90 seconds, 120 in total. A dry
            // run only logs the wait.
            int sleep = vm.timer - seconds;
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Waiting {} seconds...", sleep);
            if (forReal) {
                Thread.sleep(sleep * 1000);
            }

            seconds = vm.timer;
            // The appliance is recognised only by this exact VM name. Its host is recorded for the
            // final shutdown, and the VM itself is held back.
            if (v.getName().equals("VMware vCenter Server Appliance")) {
                vcsa = v;
                vcsaHost = new HostSystem(si.getServerConnection(), v.getSummary().getRuntime().getHost());
                vcsaHostIp = vcsaHost.getName();
                logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Skipping the VCSA and shutting down last its host, {}", vcsaHost.getName());
                continue;
            }

            shutdownVMGo(v, eventManager, restore, forReal);
        }

        // same for off-list vms
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Shutting down off-list vm guests...");

        for (VirtualMachine vmX : extraVMs) {
            if (vmX.getName().equals("VMware vCenter Server Appliance")) {
                vcsa = vmX;
                vcsaHost = new HostSystem(si.getServerConnection(), vmX.getSummary().getRuntime().getHost());
                vcsaHostIp = vcsaHost.getName();
                logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Skipping the VCSA and shutting down last its host, {}", vcsaHost.getName());
                continue;
            }

            // VMs already handled through the autostart list are not sent a second shutdown.
            if (ESXiWorker.isOrdered(vms, vmX)) {
                continue;
            }

            shutdownVMGo(vmX, eventManager, restore, forReal);
        }

        // Runs with vcsaHost possibly set, so one running VM, the appliance, still lets the wait
        // end early.
        waitForShutdown(me, forReal);

        // and now shutdown all hosts thay may left
        for (ManagedEntity ma : new InventoryNavigator(ccr).searchManagedEntities("HostSystem")) {
            // Hosts are matched by name against the appliance's host; every other host is shut
            // down without waiting on its task.
            if (vcsaHost != null) {
                if (ma.getName().equals(vcsaHost.getName())) {
                    logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "VCSA Host will be shutdown last");
                    continue;
                }
            }

            shutdownHostGo((HostSystem) ma, eventManager, forReal);
        }

        // The appliance VM gets its guest shutdown last, after the other hosts have been sent
        // their shutdown requests.
        if (vcsa != null) {
            shutdownVMGo(vcsa, eventManager, restore, forReal);
        }
    }

    /**
     * Unlike the shutdown path, this does not read back what was saved. It always sets DRS to
     * fullyAutomated and enables DAS, whatever the cluster had before.
     */
    private static void poweronCluster(ManagedEntity me, EventManager eventManager, boolean forReal) throws RemoteException, InterruptedException {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Starting cluster power on for '{}'", me.getName());

        NetMan.cs.manageAlarm(DefaultCommStatus.VUEvent.ESXI_SHUTDOWN, true);

        // overconfigure cluster, enable DAS and set DRS to Fully automated
        ClusterComputeResource ccr = (ClusterComputeResource) me;

        ClusterDrsConfigInfo Drscfg = ccr.getConfiguration().getDrsConfig();
        Drscfg.setDefaultVmBehavior(DrsBehavior.fullyAutomated);
        ClusterConfigSpec ccs = new ClusterConfigSpec();
        ccs.setDrsConfig(Drscfg);

        ClusterDasConfigInfo Dascfg = ccr.getConfiguration().getDasConfig();
        Dascfg.setEnabled(true);
        ccs.setDasConfig(Dascfg);

        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Reconfiguring DRS Automation Level to Fully automated...");

        if (forReal) {
            eventManager.logUserEvent(me, "Netman 204 has reconfigured cluster " + me.getName());
            ccr.reconfigureCluster_Task(ccs, true);
        } else {
            eventManager.logUserEvent(me, "Netman 204 has reconfigured in dry-run mode cluster " + me.getName());
        }
    }

    /**
     * In a real run this sends a host shutdown with force=true, so it does not wait for the host
     * to enter maintenance mode, and it does not wait on the returned task.
     */
    private static void shutdownHostGo(HostSystem hostSystem, EventManager eventManager, boolean forReal) throws RemoteException {
        // then shutdown host when all machines off
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "{} shut down now.", hostSystem.getName());

        if (forReal) {

            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 is shutting down host {}", hostSystem.getName());
            eventManager.logUserEvent(hostSystem, "Netman 204 is shutting down host " + hostSystem.getName());

            hostSystem.shutdownHost_Task(true);

        } else {
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 is shutting down in dry-run mode, host {}", hostSystem.getName());
            eventManager.logUserEvent(hostSystem, "Netman 204 is shutting down in dry-run mode, host " + hostSystem.getName());

        }
    }

    /**
     * In a real run this calls powerUpHostFromStandBy with MAX_TIME_SHUTDOWN_GUEST as its timeout;
     * a dry run only logs and writes a user event.
     */
    private static void poweronHostGo(HostSystem hostSystem, EventManager eventManager, boolean forReal) throws RemoteException {
        logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "{} power on now.", hostSystem.getName());

        if (forReal) {

            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 is powering on host {}", hostSystem.getName());
            eventManager.logUserEvent(hostSystem, "Netman 204 is powering on host " + hostSystem.getName());

            hostSystem.powerUpHostFromStandBy(MAX_TIME_SHUTDOWN_GUEST);
        } else {
            logger.info(forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN, "Netman 204 is powering on in dry-run mode, host {}", hostSystem.getName());
            eventManager.logUserEvent(hostSystem, "Netman 204 is powering on in dry-run mode, host " + hostSystem.getName());

        }
    }

    /**
     * Common shutdown function for ESXi targets
     */
    static void shutdownUPS(int time, boolean forReal) {
        // A time of -1 skips the shutdown command but still blocks for 60 seconds, after
        // publishing the expected end time in ESXiReturnFromMaintenance.tsShutdown.
        if (time == -1) {
            // UPS is not shut down
            logger.info((forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN), "NOT shutting down the UPS");

            try {
                int upsNotShutdownDelay = 60000;
                ESXiReturnFromMaintenance.tsShutdown = System.currentTimeMillis() + upsNotShutdownDelay;
                Thread.sleep(upsNotShutdownDelay);
            } catch (InterruptedException ex) {
                logger.error(null, ex);
            }
        } else {
            logger.info((forReal ? ESXiWorker.REAL_RUN : ESXiWorker.DRY_RUN), "Shutting down the UPS after {} seconds", time);

            try {
                // A dry run with any time other than -1 only logs; no command is sent and nothing
                // sleeps.
                if (forReal) {
                    // force backup up logs
                    try {
                        // waitFor blocks until the backup script finishes, so logs are written
                        // before the shutdown command goes out. A failure here is logged and does
                        // not stop the shutdown.
                        Runtime.getRuntime().exec("/run/netman/extra/script/backupLogs.sh").waitFor();
                    } catch (Exception ex) {
                        logger.error(null, ex);
                    }
                    
                    // The command is built and sent according to the runtime type of NetMan.p. If
                    // it is neither type, no command is sent, but the sleep and polling below
                    // still run.
                    if (NetMan.p instanceof GPSER) {
                        GPSER g = (GPSER) NetMan.p;
                        NetMan.eventlog.commandShutdownOutput(1);
                        g.asyncExecute(g.commandShutdown(time));
                    } else if (NetMan.p instanceof SENTR) {
                        SENTR s = (SENTR) NetMan.p;
                        NetMan.eventlog.commandShutdownOutput(1);
                        s.asyncExecute(SENTR.commandShutdown(time));
                    }

                    // time is in seconds and is multiplied in int arithmetic, so it must stay
                    // below about 2.1 million for the product to fit. For example, time=120
                    // publishes now plus 120000 ms and sleeps that long.
                    ESXiReturnFromMaintenance.tsShutdown = System.currentTimeMillis() + (time * 1000);
                    Thread.sleep(time * 1000);
                    // After the full delay, this polls once a second for as long as
                    // NetMan.u.OUTPUTPOWERED stays true, so the method returns only after that
                    // flag turns false.
                    while (NetMan.u.OUTPUTPOWERED == true) {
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
