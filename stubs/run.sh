#!/usr/bin/env bash
# Runs a command beside the stand-in for the game's server (stubs/server.py; the real server is not
# part of this repository). Makes a self-signed localhost certificate and a JVM trust store in a temp
# dir, starts the stand-in on 127.0.0.1:${NOEMON_PORT:-443}, exports NOEMON_SERVER,
# NOEMON_TRUSTSTORE and NOEMON_TRUSTSTORE_PASSWORD, runs the command, then stops the server.
#   stubs/run.sh CMD ARGS...        (NOEMON_PORT=8443 for a second copy; NOEMON_VERSION=x.y.z)
set -u
if [ $# -eq 0 ]; then echo "usage: $0 CMD ARGS..." >&2; exit 2; fi
here=$(cd "$(dirname "$0")" && pwd)
port=${NOEMON_PORT:-443}
tmp=$(mktemp -d)
log=$tmp/server.log
server_pid=
status=1

finish() {
  if [ -n "$server_pid" ]; then kill "$server_pid" 2>/dev/null; wait "$server_pid" 2>/dev/null; fi
  if [ "$status" -ne 0 ] && [ -s "$log" ]; then
    echo "--- stand-in server log (last lines) ---" >&2
    tail -n 40 "$log" >&2
  fi
  rm -rf "$tmp"
  exit "$status"
}
trap finish EXIT
trap 'exit' INT TERM

openssl req -x509 -newkey rsa:2048 -nodes -subj /CN=localhost \
  -addext subjectAltName=DNS:localhost,IP:127.0.0.1 -days 2 \
  -keyout "$tmp/key.pem" -out "$tmp/cert.pem" >"$tmp/setup.log" 2>&1 || { cat "$tmp/setup.log" >&2; exit; }
keytool -importcert -noprompt -storetype PKCS12 -alias noemon -file "$tmp/cert.pem" \
  -keystore "$tmp/truststore.p12" -storepass changeit >"$tmp/setup.log" 2>&1 || { cat "$tmp/setup.log" >&2; exit; }

args=(--port "$port" --cert "$tmp/cert.pem" --key "$tmp/key.pem")
if [ -n "${NOEMON_VERSION:-}" ]; then args+=(--version "$NOEMON_VERSION"); fi
python3 "$here/server.py" "${args[@]}" >>"$log" 2>&1 &
server_pid=$!

ready=
for _ in $(seq 1 150); do
  kill -0 "$server_pid" 2>/dev/null || break
  # The start line comes after the port is bound, so the answer is from this server, not another.
  if grep -q "^stand-in server on" "$log" && curl -sk -o /dev/null "https://127.0.0.1:$port/"; then
    ready=1; break
  fi
  sleep 0.1
done
if [ -z "$ready" ]; then echo "stand-in server did not start on port $port" >&2; exit; fi

if [ "$port" = 443 ]; then NOEMON_SERVER=https://localhost; else NOEMON_SERVER=https://localhost:$port; fi
export NOEMON_SERVER NOEMON_TRUSTSTORE=$tmp/truststore.p12 NOEMON_TRUSTSTORE_PASSWORD=changeit

"$@"
status=$?
exit "$status"
