#!/bin/sh
# Stand-in for the card's shutdownNutanix.sh (run by NutanixManager): runs the script that
# NutanixScriptBuilder wrote, /home/ftproot/cfg/nutanixShutdown.sh, against each CVM of the
# settings table_nutanix_credentials_{host,username,password}_N.
DB=/home/ftproot/cfg/config.db
get() { sqlite3 -cmd ".parameter set @k '$1'" $DB "SELECT valore FROM cfg WHERE cfg=@k"; }
i=0
while host=$(get table_nutanix_credentials_host_$i); [ -n "$host" ]; do
	/home/ftproot/cfg/${1:-nutanixShutdown.sh} "$(get table_nutanix_credentials_username_$i)" \
		"$(get table_nutanix_credentials_password_$i)" "$host"
	i=$((i+1))
done
