#!/bin/sh
# Stand-in for the device's removable SD card: runs COMMAND... (as root) in a private mount
# namespace with a tmpfs mounted at /storage/extSdCard as the card. Nothing stays mounted after the
# command ends.
# Usage: sh stubs/sdcard.sh COMMAND...
exec unshare -m --propagation private sh -c '
	mkdir -p /storage/extSdCard &&
	mount -t tmpfs sdcard /storage/extSdCard &&
	exec "$@"' sdcard "$@"
