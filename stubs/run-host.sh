#!/usr/bin/env bash
# Starts the plug-in in the DCloud host stand-in (stubs/host), reading one bridge call a line from
# standard input. The SIP server is kamailio with stubs/kamailio/kamailio.cfg on SIP_DOMAIN
# (default 127.0.0.1:5060), started here if nothing listens there yet; its log is target/kamailio.log.
set -euo pipefail
cd "$(dirname "$0")/.."
domain=${SIP_DOMAIN:-127.0.0.1:5060}
mkdir -p target
if ! (exec 3<>"/dev/tcp/${domain%:*}/${domain#*:}") 2>/dev/null; then
  kamailio -f "$PWD/stubs/kamailio/kamailio.cfg" -l "udp:$domain" -l "tcp:$domain" -P "$PWD/target/kamailio.pid" -Y "$PWD/target" \
    >>target/kamailio.log 2>&1
  sleep 1
fi
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/classes:target/test-classes:target/monitor/classes.jar:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore io.dcloud.host.HostRunner
