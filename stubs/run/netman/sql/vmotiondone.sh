#!/bin/sh
# Stand-in for the card's vmotiondone.sh: drops the newest recorded action (it has been undone).
F=/home/ftproot/cfg/vmotion.txt
[ -f $F ] && sed -i '$d' $F
exit 0
