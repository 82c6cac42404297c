#!/bin/sh
# Stand-in for the card's showip.sh: one line with this machine's first IP address.
echo "IP address: $(hostname -I 2>/dev/null | cut -d' ' -f1)"
