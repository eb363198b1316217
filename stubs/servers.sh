#!/usr/bin/env bash
# Starts (or stops) the local servers the app talks to, all on 127.0.0.1:
#   prosody   XMPP for service 0 (localhost) and service 1 (fb.localhost), port 5222
#   chronyd   NTP on port 123, serving this machine's clock (-x: never sets it)
#   UploadServer.java, the upload/media service stand-in, port 8089
# Usage: bash stubs/servers.sh start|stop. Each start begins from a fresh target/servers folder
# with the test accounts alice, bob and carol (password "secret") on both hosts.
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
run="$top/target/servers"

stop() {
	for pidfile in "$run"/*.pid; do
		[ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null || true
	done
	rm -f "$run"/*.pid
}

wait_port() {
	for _ in $(seq 1 100); do
		(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
		sleep 0.1
	done
	echo "servers: nothing listens on port $1" >&2
	return 1
}

case "${1:-start}" in
stop)
	stop
	exit 0
	;;
esac

missing=""
for pkg in aapt android-framework-res prosody chrony; do
	dpkg -s "$pkg" >/dev/null 2>&1 || missing="$missing $pkg"
done
if [ -n "$missing" ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

[ -d "$run" ] && stop
rm -rf "$run"
mkdir -p "$run/prosody" "$run/certs"
sed -e "s|@RUN@|$run|g" -e "s|@STUBS@|$top/stubs/prosody|g" "$top/stubs/prosody/prosody.cfg.lua" > "$run/prosody.cfg.lua"
for host in localhost fb.localhost; do
	for user in alice bob carol; do
		prosodyctl --config "$run/prosody.cfg.lua" register "$user" "$host" secret
	done
done
prosody --config "$run/prosody.cfg.lua" -D

cat > "$run/chrony.conf" <<CONF
local stratum 8
bindaddress 127.0.0.1
allow 127.0.0.1
port 123
cmdport 0
pidfile $run/chronyd.pid
driftfile $run/chrony.drift
CONF
chronyd -x -f "$run/chrony.conf"

nohup java "$top/stubs/upload/UploadServer.java" 8089 "$run/media" upload uploadedfile > "$run/upload.log" 2>&1 &
echo $! > "$run/upload.pid"

wait_port 5222
wait_port 8089
