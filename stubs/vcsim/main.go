// Stand-in for the ESXi host or vCenter that the ESXi and Syneto clients talk to: the vSphere
// simulator of govmomi (Debian's golang-github-vmware-govmomi-dev), served over TLS on loopback.
// The ServiceContent fields newer than vijava 5.1 knows are left nil so that vijava can read it.
// Its VMs report VMware tools running, so that a guest shutdown is asked of them as of real ones.
// LogUserEvent, which the simulator lacks, is served as the PostEvent of a GeneralUserEvent.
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
	"net/url"
	"os"
	"os/signal"
	"reflect"
	"regexp"
	"strings"
	"syscall"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25"
	"github.com/vmware/govmomi/vim25/mo"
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
			body = postUserEvent(body)
			r.Body, r.ContentLength = io.NopCloser(bytes.NewReader(body)), int64(len(body))
		}
		sdk.ServeHTTP(w, r)
	})
	fmt.Println(s.URL)
	sig := make(chan os.Signal, 1)
	signal.Notify(sig, syscall.SIGINT, syscall.SIGTERM)
	<-sig
	s.Close()
}
