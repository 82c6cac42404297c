#!/bin/sh
# Stand-in for the card's backupLogs.sh, which NetMan runs just before it shuts the UPS down:
# it keeps a copy of the daemon's logs from the volatile /var/log in /home/ftproot/logbackup.
mkdir -p /home/ftproot/logbackup
cp -p /var/log/*.log /var/log/*.txt /home/ftproot/logbackup/ 2>/dev/null
date > /home/ftproot/logbackup/last-backup
exit 0
