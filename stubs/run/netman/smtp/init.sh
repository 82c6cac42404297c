#!/bin/sh
# Stand-in for the card's /run/netman/smtp/init.sh (a host script, not part of the project):
# creates the mail spool /var/log/email that Emailer2 writes one directory per mail into.
mkdir -p /var/log/email
