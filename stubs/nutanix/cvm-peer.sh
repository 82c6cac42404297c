#!/bin/sh
# Sets up the stand-in Nutanix CVM on this machine's sshd (127.0.0.1:22): user nutanix, password
# nutanix, bash, with acli, cluster and cvm_shutdown in ~/bin, three running VMs in ~/vms and an
# empty ~/commands.log.
D=$(dirname "$0")
H=/home/nutanix
id nutanix >/dev/null 2>&1 || useradd -m -s /bin/bash nutanix
echo nutanix:nutanix | chpasswd
mkdir -p $H/bin $H/tmp
rm -rf $H/tmp/netmanDB
cp "$D/acli" "$D/cluster" "$D/cvm_shutdown" $H/bin/
chmod +x $H/bin/*
printf '%s\n' "web 2f1c6a3e-0b8d-4c59-9e4a-7d1f2b3c4d5e on" "db 7a9e0c2d-4f3b-4e1a-8c6d-5b2a1f0e9d8c on" \
	"app c3d4e5f6-a7b8-4c9d-8e0f-1a2b3c4d5e6f on" > $H/vms
: > $H/commands.log
chown -R nutanix:nutanix $H
