#!/usr/bin/env bash
# Runs the web application in Tomcat 9 on 127.0.0.1.
#   bin/webui.sh start   builds the war, fetches Tomcat 9 from Maven Central (once), makes the HTTPS
#                        keystore (once), deploys the war as /webui and starts Tomcat
#   bin/webui.sh stop    stops Tomcat
# Settings (environment): WEBUI_TOMCAT (Tomcat's folder, default target/tomcat), HTTP_PORT (8080),
# HTTPS_PORT (8443), SHUTDOWN_PORT (8005), KEYSTORE_PASS (changeit).
# The web UI's home folder, with its settings file webtop.xml, is $WEBUI_TOMCAT/webui.
set -euo pipefail
cd "$(dirname "$0")/.."
TOMCAT_VERSION=9.0.98
BASE=${WEBUI_TOMCAT:-$PWD/target/tomcat}
HTTP_PORT=${HTTP_PORT:-8080}
HTTPS_PORT=${HTTPS_PORT:-8443}
SHUTDOWN_PORT=${SHUTDOWN_PORT:-8005}
KEYSTORE_PASS=${KEYSTORE_PASS:-changeit}
export CATALINA_HOME=$BASE CATALINA_BASE=$BASE CATALINA_PID=$BASE/tomcat.pid

start() {
	mvn -q package -DskipTests
	if [ ! -x "$BASE/bin/catalina.sh" ]; then
		local unpacked
		unpacked=$(mktemp -d)
		mvn -q dependency:unpack -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:tar.gz -DoutputDirectory="$unpacked"
		mkdir -p "$(dirname "$BASE")"
		rm -rf "$BASE"
		mv "$unpacked/apache-tomcat-$TOMCAT_VERSION" "$BASE"
		rm -rf "$BASE/webapps/"* "$unpacked"
	fi
	if [ ! -f "$BASE/conf/webui.p12" ]; then
		keytool -genkeypair -alias tomcat -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
			-storetype PKCS12 -keystore "$BASE/conf/webui.p12" -storepass "$KEYSTORE_PASS" -keypass "$KEYSTORE_PASS"
	fi
	cat > "$BASE/conf/server.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<Server port="$SHUTDOWN_PORT" address="127.0.0.1" shutdown="SHUTDOWN">
  <Listener className="org.apache.catalina.startup.VersionLoggerListener"/>
  <Service name="Catalina">
    <Connector port="$HTTP_PORT" address="127.0.0.1" protocol="HTTP/1.1" connectionTimeout="20000" redirectPort="$HTTPS_PORT"/>
    <Connector port="$HTTPS_PORT" address="127.0.0.1" protocol="org.apache.coyote.http11.Http11NioProtocol"
               SSLEnabled="true" scheme="https" secure="true" maxThreads="150"
               keystoreFile="conf/webui.p12" keystorePass="$KEYSTORE_PASS" keystoreType="PKCS12"/>
    <Engine name="Catalina" defaultHost="localhost">
      <Host name="localhost" appBase="webapps" unpackWARs="true" autoDeploy="true"/>
    </Engine>
  </Service>
</Server>
XML
	echo 'CATALINA_OPTS="$CATALINA_OPTS -Dwebui.hostname=localhost"' > "$BASE/bin/setenv.sh"
	cp target/webui.war "$BASE/webapps/webui.war"
	"$BASE/bin/catalina.sh" start
	for _ in $(seq 60); do
		if curl -fso /dev/null "http://127.0.0.1:$HTTP_PORT/webui/signedout.jsp"; then
			echo "Web UI at http://127.0.0.1:$HTTP_PORT/webui and https://localhost:$HTTPS_PORT/webui"
			return 0
		fi
		sleep 1
	done
	echo "Tomcat did not answer; see $BASE/logs/catalina.out" >&2
	return 1
}

case "${1:-}" in
	start) start ;;
	stop) "$BASE/bin/catalina.sh" stop 10 -force ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
