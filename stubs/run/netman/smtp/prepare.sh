#!/bin/sh
# Stand-in for the card's /run/netman/smtp/prepare.sh (a host script, not part of the project):
# "prepare.sh <id>" makes the spool directory /var/log/email/<id>/attach of the mail being written.
mkdir -p "/var/log/email/$1/attach"
