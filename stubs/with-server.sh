#!/usr/bin/env bash
# Runs CMD with the stand-in server (stubs/server/StandInServer.java) listening on port 8765.
# Usage: bash stubs/with-server.sh CMD [ARGS...]
# If the port already answers, CMD just runs against that server; otherwise the server is started with
# ROOT=target/standin-www (log in target/standin-server.log), and stopped again when CMD ends.
cd "$(dirname "$0")/.." || exit 1
PORT=8765

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

if port_open; then
  "$@"
  exit $?
fi

mkdir -p target/standin-www
java stubs/server/StandInServer.java "$PORT" target/standin-www > target/standin-server.log 2>&1 &
SERVER_PID=$!
trap 'kill "$SERVER_PID" 2>/dev/null; wait "$SERVER_PID" 2>/dev/null' EXIT

for _ in $(seq 1 60); do
  port_open && break
  if ! kill -0 "$SERVER_PID" 2>/dev/null; then
    echo "stand-in server failed to start, see target/standin-server.log" >&2
    exit 1
  fi
  sleep 0.5
done
if ! port_open; then
  echo "stand-in server did not answer on port $PORT within 30 s" >&2
  exit 1
fi

"$@"
exit $?
