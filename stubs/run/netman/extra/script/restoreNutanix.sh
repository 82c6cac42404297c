#!/bin/sh
# Stand-in for the card's restoreNutanix.sh (run by NutanixManager when the line returns): runs
# /home/ftproot/cfg/nutanixRestore.sh, written by NutanixScriptBuilder, against each CVM.
exec "$(dirname "$0")/shutdownNutanix.sh" nutanixRestore.sh
