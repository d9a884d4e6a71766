#!/bin/sh
# Made by the build (008_client/src/tomcat/bin/setenv.sh). The health check reports over HTTPS
# to the monitoring server stand-in (stubs.monitor.MonitorServer, see README): trust the
# stand-in's self-signed certificate (conf/monitor.p12, which the stand-in makes when started
# as README says, or MONITOR_TRUSTSTORE).
MONITOR_TRUSTSTORE="${MONITOR_TRUSTSTORE:-$CATALINA_BASE/conf/monitor.p12}"
CATALINA_OPTS="$CATALINA_OPTS -Djavax.net.ssl.trustStore=$MONITOR_TRUSTSTORE -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
