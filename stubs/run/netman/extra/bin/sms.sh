#!/bin/sh
# Stand-in for the card's /run/netman/extra/bin/sms.sh (sends an SMS through the GSM modem, a
# device): "sms.sh <carrier> <phone> <message>" records the message as one line of
# /var/log/sms.log: time, carrier, phone, message (its line breaks shown as " | ").
printf '%s\t%s\t%s\t%s\n' "$(date '+%Y-%m-%d %H:%M:%S')" "$1" "$2" "$(printf '%s' "$3" | sed ':a;N;$!ba;s/\n/ | /g')" >> /var/log/sms.log
