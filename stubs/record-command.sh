#!/bin/sh
# Stand-in for commands of the instance and the NAS appliance (init, shutdown, reboot, service in bin/, and the
# appliance's start-nasservices.sh and stop-nasservices.sh): records the command line it was given in the
# appliance's log and changes nothing on this machine.
echo "$(date '+%F %T') $(basename "$0") $*" >> /var/www/softnas/logs/stubs.log
