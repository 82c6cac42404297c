#!/bin/sh
# Stand-in for the card's eraseFRAM.sh: writes zeros over the FRAM (the I2C memory FRAMDriver
# uses) when this machine has one; otherwise it says so.
FRAM=/sys/bus/i2c/devices/0-0050/eeprom
if [ -w "$FRAM" ]; then
	dd if=/dev/zero of="$FRAM" bs=1 count=$(stat -c %s "$FRAM") 2>/dev/null
	echo "FRAM erased"
else
	echo "No FRAM on this machine"
fi
