#!/bin/sh
# Stand-in for the card's data producer (the program that drives a GMI JSON device, or reads the
# multimeter) read by SharedMemoryConsumer / SharedMCMultimetro. Every second it publishes the
# values of SOURCE (a flat JSON object; edit it while this runs to change the values) to TARGET,
# by write and rename so the daemon never reads half a file. Stop it and the daemon marks comm lost.
#   producer.sh SOURCE TARGET     e.g. producer.sh stubs/producer/device.json /tmp/device.json
#                                      producer.sh stubs/producer/multimetro.json /tmp/multimetro.json
SOURCE=$1
TARGET=$2
while true; do
	cp "$SOURCE" "$TARGET.tmp" && mv "$TARGET.tmp" "$TARGET"
	sleep 1
done
