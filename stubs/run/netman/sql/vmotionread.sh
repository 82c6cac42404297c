#!/bin/sh
# Stand-in for the card's vmotionread.sh: prints the recorded actions, oldest first.
cat /home/ftproot/cfg/vmotion.txt 2>/dev/null
exit 0
