#!/bin/sh
# Stand-in for the card's /run/netman/smtp/countLastWeekEvents.sh (a host script, not part of the
# project): its exit status is the number of events of the last 7 days (at most 255), counted by
# countLastDayEvents.sh beside it.
exec "$(dirname "$0")/countLastDayEvents.sh" 604800
