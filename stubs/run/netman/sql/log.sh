#!/bin/sh
# Stand-in for the card's /run/netman/sql/log.sh (a host script, not part of the project): stores
# the hourly data record VirtualUps wrote into /var/log/dbrecord as one line of
# /var/log/datalog.txt (time of storing, then the record).
{ date '+%Y-%m-%d %H:%M:%S'; tr -d '\n' < /var/log/dbrecord; echo; } | paste -sd ' ' >> /var/log/datalog.txt
