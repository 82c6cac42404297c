#!/bin/sh
# Stand-in for the card's vmotionclear.sh: forgets every recorded action.
rm -f /home/ftproot/cfg/vmotion.txt
