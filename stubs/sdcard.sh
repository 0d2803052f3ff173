#!/bin/sh
# Stand-in for the device's removable SD card: runs COMMAND... (as root) in a private mount
# namespace with a tmpfs mounted at /storage/extSdCard as the card and, as Android lays out such a
# card, an empty read-only tmpfs at /storage/extSdCard/.android_secure, so that /proc/mounts lists
# a mount point under /storage/extSdCard/. Nothing stays mounted after the command ends.
# Usage: sh stubs/sdcard.sh COMMAND...
exec unshare -m --propagation private sh -c '
	mkdir -p /storage/extSdCard &&
	mount -t tmpfs sdcard /storage/extSdCard &&
	mkdir /storage/extSdCard/.android_secure &&
	mount -t tmpfs -o ro android_secure /storage/extSdCard/.android_secure &&
	exec "$@"' sdcard "$@"
