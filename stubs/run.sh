#!/usr/bin/env bash
# Starts the program here, as root, after `mvn -B package`: `stubs/run.sh [ARGS]` lays out the stand-in appliance,
# starts the AWS stand-in on 127.0.0.1:8111 unless it is running (its lines go to /var/www/softnas/logs/stubs.log),
# and runs the laid-out jar with the stand-in commands first on PATH. PRODUCT_CODES, INSTANCE_ID and REGION describe
# the instance to the AWS stand-in at its start; ZPOOLS ("name:allocated_bytes ...") gives the pools.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
port=8111
"$stubs/appliance.sh"
cp "$stubs/../target/softnas-console-app.jar" /var/www/softnas/scripts/
if ! (exec 3<> /dev/tcp/127.0.0.1/$port) 2> /dev/null; then
	nohup java "$stubs/AwsStandIn.java" $port "${PRODUCT_CODES:-5hp0ljr9db9xa8wx9upinohf4}" \
		"${INSTANCE_ID:-i-0123456789abcdef0}" "${REGION:-us-east-1}" >> /var/www/softnas/logs/stubs.log 2>&1 &
	until (exec 3<> /dev/tcp/127.0.0.1/$port) 2> /dev/null; do kill -0 $! && sleep 0.2; done
fi
export PATH="$stubs/bin:$PATH" ZPOOLS="${ZPOOLS-}" AWS_EC2_METADATA_SERVICE_ENDPOINT=http://127.0.0.1:$port
export JAVA_TOOL_OPTIONS="-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$port -Dcom.amazonaws.sdk.disableCertChecking=true"
exec java -jar /var/www/softnas/scripts/softnas-console-app.jar "$@"
