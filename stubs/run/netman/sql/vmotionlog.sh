#!/bin/sh
# Stand-in for the card's vmotionlog.sh: records one action of an ESXi/Syneto rule to undo when
# the line returns ("SHUTDOWN vm", "MAINTENANCE host", "CLUSTERCFGxy cluster"), one per line in
# /home/ftproot/cfg/vmotion.txt.
echo "$1" >> /home/ftproot/cfg/vmotion.txt
