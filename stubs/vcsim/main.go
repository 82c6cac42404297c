// Stand-in for the ESXi host or vCenter that the ESXi and Syneto clients talk to: the vSphere
// simulator of govmomi (Debian's golang-github-vmware-govmomi-dev), served over TLS on loopback.
// The ServiceContent fields newer than vijava 5.1 knows are left nil so that vijava can read it.
// Its VMs report VMware tools running, so that a guest shutdown is asked of them as of real ones.
//
// Build: GOPATH=/usr/share/gocode GO111MODULE=off go build -o /usr/local/bin/vcsim-standin .
// Run:   vcsim-standin [-l 127.0.0.1:8989] [-u user:pass] [-esx]   (prints the SDK URL)
package main

import (
	"crypto/tls"
	"flag"
	"fmt"
	"net/url"
	"os"
	"os/signal"
	"reflect"
	"strings"
	"syscall"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25"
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
	fmt.Println(s.URL)
	sig := make(chan os.Signal, 1)
	signal.Notify(sig, syscall.SIGINT, syscall.SIGTERM)
	<-sig
	s.Close()
}
