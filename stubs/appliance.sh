#!/usr/bin/env bash
# Stand-in NAS appliance: lays out, as root, the program's fixed paths under /var/www/softnas (config/, logs/,
# snserver/log-it.php, scripts/start-nasservices.sh and stop-nasservices.sh), and installs Debian's php-cli and bc
# (used by the zpool pipeline) when they are missing.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
nas=/var/www/softnas
mkdir -p $nas/config $nas/logs $nas/snserver $nas/scripts
cp "$stubs/log-it.php" $nas/snserver/
cp "$stubs/start-nasservices.sh" "$stubs/stop-nasservices.sh" $nas/scripts/
if [ ! -x /usr/bin/php ] || ! command -v bc > /dev/null; then
	apt-get update && apt-get install -y php-cli bc
fi
