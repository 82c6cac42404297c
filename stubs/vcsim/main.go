// Stand-in for the ESXi host or vCenter that the ESXi and Syneto clients talk to: the vSphere
// simulator of govmomi (Debian's golang-github-vmware-govmomi-dev), served over TLS on loopback.
// The ServiceContent fields newer than vijava 5.1 knows are left nil so that vijava can read it.
// Its VMs report VMware tools running, so that a guest shutdown is asked of them as of real ones.
// LogUserEvent, which the simulator lacks, is served as the PostEvent of a GeneralUserEvent.
// MigrateVM_Task, ShutdownHost_Task, ReconfigureCluster_Task and each host's HostAutoStartManager
// (config, AutoStartPowerOff), which it lacks too, are served here with their effect on the inventory:
// the VM moves to the host, the host powers off (and its VMs), the cluster's DRS/HA config changes.
// Its clusters have DRS fully automated and HA enabled, as vijava reads both.
// A ManagedObjectReference property value is sent with its type attribute first, as vijava takes the
// first attribute named "type" (the simulator puts xsi:type first).
// Data fields and types vijava does not know (vijava-fields.txt, made from its jar by VijavaFields.java)
// are left out of every object, as vijava fails on a whole answer that holds one of them.
//
// Build: J=~/.m2/repository/com/vmware/vijava/5.1/vijava-5.1.jar
//
//	java -cp $J VijavaFields.java $J > vijava-fields.txt
//	GOPATH=/usr/share/gocode GO111MODULE=off go build -o /usr/local/bin/vcsim-standin .
//
// Run:   vcsim-standin [-l 127.0.0.1:8989] [-u user:pass] [-esx]   (prints the SDK URL)
package main

import (
	"bytes"
	"crypto/tls"
	_ "embed"
	"flag"
	"fmt"
	"io"
	"net/http"
	"net/http/httptest"
	"net/url"
	"os"
	"os/signal"
	"reflect"
	"regexp"
	"sort"
	"strconv"
	"strings"
	"syscall"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

// the ServiceContent fields of vijava 5.1
var known = "rootFolder propertyCollector viewManager about setting userDirectory sessionManager " +
	"authorizationManager serviceManager perfManager scheduledTaskManager alarmManager eventManager " +
	"taskManager extensionManager customizationSpecManager customFieldsManager accountManager " +
	"diagnosticManager licenseManager searchIndex fileManager virtualDiskManager virtualizationManager " +
	"snmpSystem vmProvisioningChecker vmCompatibilityChecker ovfManager ipPoolManager dvSwitchManager " +
	"hostProfileManager clusterProfileManager complianceManager localizationManager " +
	"storageResourceManager guestOperationsManager"

//go:embed vijava-fields.txt
var vijavaFields string

// the data types of vijava with their fields
var fields = map[string]map[string]bool{}

// strip zeroes, in v and below, each field of a data type that vijava's class of that type lacks,
// and drops from lists the values of types vijava lacks.
func strip(v reflect.Value) {
	switch v.Kind() {
	case reflect.Ptr, reflect.Interface:
		if v.IsNil() {
			return
		}
		e := v.Elem()
		if v.Kind() == reflect.Interface && e.Kind() == reflect.Struct && v.CanSet() {
			c := reflect.New(e.Type()).Elem()
			c.Set(e)
			strip(c)
			v.Set(c)
			return
		}
		strip(e)
	case reflect.Slice:
		if v.Type().Elem().Kind() == reflect.Interface && v.CanSet() {
			kept := reflect.MakeSlice(v.Type(), 0, v.Len())
			for i := 0; i < v.Len(); i++ {
				if !v.Index(i).IsNil() && vijavaHas(reflect.Indirect(v.Index(i).Elem()).Type()) {
					kept = reflect.Append(kept, v.Index(i))
				}
			}
			v.Set(kept)
		}
		for i := 0; i < v.Len(); i++ {
			strip(v.Index(i))
		}
	case reflect.Struct:
		t := v.Type()
		f := fields[t.Name()]
		for i := 0; i < t.NumField(); i++ {
			sf := t.Field(i)
			if !sf.IsExported() {
				continue
			}
			name := strings.Split(sf.Tag.Get("xml"), ",")[0]
			if f != nil && !sf.Anonymous && name != "" && !f[name] {
				v.Field(i).Set(reflect.Zero(sf.Type))
				continue
			}
			strip(v.Field(i))
		}
	}
}

// vijavaHas tells whether vijava has the data type t (types outside the vSphere data types are kept)
func vijavaHas(t reflect.Type) bool {
	return !strings.HasSuffix(t.PkgPath(), "vim25/types") || fields[t.Name()] != nil
}

type stripper struct{}

func (stripper) PutObject(o mo.Reference)                              { strip(reflect.ValueOf(o)) }
func (stripper) UpdateObject(o mo.Reference, _ []types.PropertyChange) { strip(reflect.ValueOf(o)) }
func (stripper) RemoveObject(types.ManagedObjectReference)             {}
func (stripper) Reference() types.ManagedObjectReference               { return types.ManagedObjectReference{} }

var logUserEvent = regexp.MustCompile(`(?s)<LogUserEvent[^>]*>\s*(<_this[^>]*>[^<]*</_this>).*?<msg>(.*?)</msg>\s*</LogUserEvent>`)

// postUserEvent turns a LogUserEvent request into the PostEvent of a GeneralUserEvent with its message
func postUserEvent(body []byte) []byte {
	return logUserEvent.ReplaceAll(body, []byte(`<PostEvent xmlns="urn:vim25">$1<eventToPost xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="GeneralUserEvent">`+
		`<key>0</key><chainId>0</chainId><createdTime>1970-01-01T00:00:00Z</createdTime><userName></userName>`+
		`<fullFormattedMessage>$2</fullFormattedMessage><message>$2</message></eventToPost></PostEvent>`))
}

// the methods served by ext: a request for one of them is sent to the ext of its entity
var extMethod = regexp.MustCompile(`<(MigrateVM_Task|ShutdownHost_Task|ReconfigureCluster_Task)([^>]*)>(\s*)<_this type="`)

// moRef swaps the attributes of a ManagedObjectReference value into the order vijava reads
var moRef = regexp.MustCompile(`(XMLSchema-instance:type="ManagedObjectReference") (type="[^"]*")`)

// ext serves the methods the simulator lacks for the entity of the same value (its type is "Ext" + the entity's)
type ext struct {
	mo.ExtensibleManagedObject
}

func (x *ext) entity() mo.Reference {
	return simulator.Map.Get(types.ManagedObjectReference{Type: strings.TrimPrefix(x.Self.Type, "Ext"), Value: x.Self.Value})
}

// MigrateVMTask moves the VM to the host (and the resource pool)
func (x *ext) MigrateVMTask(ctx *simulator.Context, req *types.MigrateVM_Task) soap.HasFault {
	vm := x.entity().(*simulator.VirtualMachine)
	task := simulator.CreateTask(vm, "migrateVm", func(*simulator.Task) (types.AnyType, types.BaseMethodFault) {
		if req.Host == nil {
			return nil, new(types.InvalidArgument)
		}
		from := simulator.Map.Get(*vm.Runtime.Host).(*simulator.HostSystem)
		to := simulator.Map.Get(*req.Host).(*simulator.HostSystem)
		simulator.Map.RemoveReference(from, &from.Vm, vm.Self)
		simulator.Map.AddReference(to, &to.Vm, vm.Self)
		changes := []types.PropertyChange{{Name: "runtime.host", Val: req.Host}, {Name: "summary.runtime.host", Val: req.Host}}
		if req.Pool != nil {
			old := simulator.Map.Get(*vm.ResourcePool).(*simulator.ResourcePool)
			pool := simulator.Map.Get(*req.Pool).(*simulator.ResourcePool)
			simulator.Map.RemoveReference(old, &old.Vm, vm.Self)
			simulator.Map.AddReference(pool, &pool.Vm, vm.Self)
			changes = append(changes, types.PropertyChange{Name: "resourcePool", Val: req.Pool})
		}
		ctx.WithLock(vm, func() { simulator.Map.Update(vm, changes) })
		return nil, nil
	})
	return &methods.MigrateVM_TaskBody{Res: &types.MigrateVM_TaskResponse{Returnval: task.Run()}}
}

// ShutdownHostTask powers the host off, and the VMs still running on it; without force only in maintenance mode
func (x *ext) ShutdownHostTask(ctx *simulator.Context, req *types.ShutdownHost_Task) soap.HasFault {
	h := x.entity().(*simulator.HostSystem)
	task := simulator.CreateTask(h, "shutdownHost", func(*simulator.Task) (types.AnyType, types.BaseMethodFault) {
		if !req.Force && !h.Runtime.InMaintenanceMode {
			return nil, new(types.InvalidState)
		}
		for _, ref := range h.Vm {
			vm := simulator.Map.Get(ref).(*simulator.VirtualMachine)
			if vm.Runtime.PowerState == types.VirtualMachinePowerStatePoweredOn {
				ctx.WithLock(vm, func() { vm.PowerOffVMTask(ctx, &types.PowerOffVM_Task{This: ref}) })
			}
		}
		ctx.WithLock(h, func() {
			h.Runtime.PowerState = types.HostSystemPowerStatePoweredOff
			h.Runtime.ConnectionState = types.HostSystemConnectionStateNotResponding
		})
		return nil, nil
	})
	return &methods.ShutdownHost_TaskBody{Res: &types.ShutdownHost_TaskResponse{Returnval: task.Run()}}
}

// ReconfigureClusterTask sets the cluster's DRS and HA config from the spec (with modify, only the fields it sets)
func (x *ext) ReconfigureClusterTask(ctx *simulator.Context, req *types.ReconfigureCluster_Task) soap.HasFault {
	c := x.entity().(*simulator.ClusterComputeResource)
	apply := func(dst, src interface{}) {
		d, s := reflect.ValueOf(dst).Elem(), reflect.ValueOf(src).Elem()
		for i := 0; i < s.NumField(); i++ {
			if !req.Modify || !s.Field(i).IsZero() {
				d.Field(i).Set(s.Field(i))
			}
		}
	}
	task := simulator.CreateTask(c, "reconfigureCluster", func(*simulator.Task) (types.AnyType, types.BaseMethodFault) {
		ctx.WithLock(c, func() {
			cfg := c.ConfigurationEx.(*types.ClusterConfigInfoEx)
			if req.Spec.DrsConfig != nil {
				apply(&cfg.DrsConfig, req.Spec.DrsConfig)
			}
			if req.Spec.DasConfig != nil {
				apply(&cfg.DasConfig, req.Spec.DasConfig)
			}
			c.Configuration.DrsConfig, c.Configuration.DasConfig = cfg.DrsConfig, cfg.DasConfig
		})
		return nil, nil
	})
	return &methods.ReconfigureCluster_TaskBody{Res: &types.ReconfigureCluster_TaskResponse{Returnval: task.Run()}}
}

// autoStart is a host's HostAutoStartManager: each VM of the host is in its config
type autoStart struct {
	mo.HostAutoStartManager
	host *simulator.HostSystem
}

// AutoStartPowerOff stops the host's VMs in the reverse of their start order, each with its stop action
func (m *autoStart) AutoStartPowerOff(ctx *simulator.Context, req *types.AutoStartPowerOff) soap.HasFault {
	info := append([]types.AutoStartPowerInfo(nil), m.Config.PowerInfo...)
	sort.SliceStable(info, func(i, j int) bool { return info[i].StartOrder > info[j].StartOrder })
	for _, p := range info {
		vm := simulator.Map.Get(p.Key).(*simulator.VirtualMachine)
		action := p.StopAction
		if action == "systemDefault" {
			action = m.Config.Defaults.StopAction
		}
		if vm.Runtime.PowerState != types.VirtualMachinePowerStatePoweredOn || *vm.Runtime.Host != m.host.Self {
			continue
		}
		ctx.WithLock(vm, func() {
			switch strings.ToLower(action) {
			case "guestshutdown":
				vm.ShutdownGuest(ctx, &types.ShutdownGuest{This: vm.Self})
			case "poweroff":
				vm.PowerOffVMTask(ctx, &types.PowerOffVM_Task{This: vm.Self})
			case "suspend":
				vm.SuspendVMTask(ctx, &types.SuspendVM_Task{This: vm.Self})
			}
		})
	}
	return &methods.AutoStartPowerOffBody{Res: new(types.AutoStartPowerOffResponse)}
}

func main() {
	listen := flag.String("l", "127.0.0.1:8989", "address to serve on")
	login := flag.String("u", "user:pass", "the one user:password accepted")
	esx := flag.Bool("esx", false, "a standalone ESX host instead of a vCenter")
	flag.Parse()

	m := simulator.VPX()
	if *esx {
		m = simulator.ESX()
	}
	if err := m.Create(); err != nil {
		panic(err)
	}
	for _, e := range simulator.Map.All("VirtualMachine") {
		vm := e.(*simulator.VirtualMachine)
		vm.Guest.ToolsStatus = types.VirtualMachineToolsStatusToolsOk
		vm.Guest.ToolsRunningStatus = string(types.VirtualMachineToolsRunningStatusGuestToolsRunning)
		vm.Summary.Guest.ToolsStatus = vm.Guest.ToolsStatus
	}
	for _, e := range simulator.Map.All("HostSystem") {
		h := e.(*simulator.HostSystem)
		m := &autoStart{host: h}
		m.Self = types.ManagedObjectReference{Type: "HostAutoStartManager", Value: "ha-autostart-mgr"}
		if !*esx {
			m.Self.Value += "-" + h.Self.Value
		}
		m.Config.Defaults = &types.AutoStartDefaults{Enabled: types.NewBool(true), StartDelay: 10, StopDelay: 10,
			WaitForHeartbeat: types.NewBool(false), StopAction: "guestShutdown"}
		for i, vm := range h.Vm {
			m.Config.PowerInfo = append(m.Config.PowerInfo, types.AutoStartPowerInfo{Key: vm, StartOrder: int32(i + 1), StartDelay: -1,
				WaitForHeartbeat: types.AutoStartWaitHeartbeatSettingSystemDefault, StartAction: "powerOn", StopDelay: -1, StopAction: "systemDefault"})
		}
		simulator.Map.Put(m)
		h.ConfigManager.AutoStartManager = &m.Self
	}
	for _, e := range simulator.Map.All("ClusterComputeResource") {
		c := e.(*simulator.ClusterComputeResource)
		cfg := c.ConfigurationEx.(*types.ClusterConfigInfoEx)
		cfg.DrsConfig.DefaultVmBehavior = types.DrsBehaviorFullyAutomated
		cfg.DasConfig.Enabled = types.NewBool(true)
		c.Configuration.DrsConfig, c.Configuration.DasConfig = cfg.DrsConfig, cfg.DasConfig
	}
	for _, kind := range []string{"VirtualMachine", "HostSystem", "ClusterComputeResource"} {
		for _, e := range simulator.Map.All(kind) {
			x := &ext{}
			x.Self = types.ManagedObjectReference{Type: "Ext" + kind, Value: e.Reference().Value}
			simulator.Map.Put(x)
		}
	}
	for _, line := range strings.Split(vijavaFields, "\n") {
		w := strings.Fields(line)
		if len(w) > 0 {
			fields[w[0]] = map[string]bool{}
			for _, n := range w[1:] {
				fields[w[0]][n] = true
			}
		}
	}
	for _, e := range simulator.Map.All("") {
		strip(reflect.ValueOf(e))
	}
	simulator.Map.AddHandler(stripper{})
	user := strings.SplitN(*login, ":", 2)
	m.Service.TLS = new(tls.Config)
	m.Service.Listen = &url.URL{Host: *listen, User: url.UserPassword(user[0], user[1])}

	content := reflect.ValueOf(&simulator.Map.Get(vim25.ServiceInstance).(*simulator.ServiceInstance).Content).Elem()
	for i := 0; i < content.NumField(); i++ {
		name := content.Type().Field(i).Name
		f := content.Field(i)
		if f.Kind() == reflect.Ptr && !strings.Contains(" "+strings.ToLower(known)+" ", " "+strings.ToLower(name)+" ") {
			f.Set(reflect.Zero(f.Type()))
		}
	}

	s := m.Service.NewServer()
	sdk := s.Config.Handler
	s.Config.Handler = http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		if r.Method == http.MethodPost {
			body, _ := io.ReadAll(r.Body)
			body = extMethod.ReplaceAll(postUserEvent(body), []byte(`<$1$2>$3<_this type="Ext`))
			r.Body, r.ContentLength = io.NopCloser(bytes.NewReader(body)), int64(len(body))
		}
		rec := httptest.NewRecorder()
		sdk.ServeHTTP(rec, r)
		for k, v := range rec.Header() {
			w.Header()[k] = v
		}
		body := moRef.ReplaceAll(rec.Body.Bytes(), []byte(`$2 $1`))
		w.Header().Set("Content-Length", strconv.Itoa(len(body)))
		w.WriteHeader(rec.Code)
		w.Write(body)
	})
	fmt.Println(s.URL)
	sig := make(chan os.Signal, 1)
	signal.Notify(sig, syscall.SIGINT, syscall.SIGTERM)
	<-sig
	s.Close()
}
