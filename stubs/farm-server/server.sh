#!/usr/bin/env bash
# Stand-in for the farm server: starts or stops farm_server.py in a network namespace of the
# project's own. The app binds UDP port 51110 on all of this machine's addresses, so the server
# can't share them; it gets the namespace end of a veth pair instead.
#   server.sh start   starts it (a second start is harmless) and prints the address the app uses
#   server.sh stop    ends it and removes the namespace
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
namespace=portablescanner-farm
host_address=10.251.110.1
farm_address=10.251.110.2
# Nothing listens here: a request to it gets no answer (the tests' error path).
silent_address=10.251.110.3
pid_file=/tmp/$namespace.pid

running() {
    [ -f "$pid_file" ] && kill -0 "$(cat "$pid_file")" 2>/dev/null
}

case "${1:-}" in
start)
    if ! ip netns list | grep -qw "$namespace"; then
        ip netns add "$namespace"
        ip link add psfarm0 type veth peer name psfarm1
        ip link set psfarm1 netns "$namespace"
        ip addr add "$host_address/29" dev psfarm0
        ip link set psfarm0 up
        ip netns exec "$namespace" ip addr add "$farm_address/29" dev psfarm1
        ip netns exec "$namespace" ip addr add "$silent_address/29" dev psfarm1
        ip netns exec "$namespace" ip link set psfarm1 up
        ip netns exec "$namespace" ip link set lo up
    fi
    if ! running; then
        ip netns exec "$namespace" python3 "$here/farm_server.py" "$here/farm.json" "$farm_address" \
            > "/tmp/$namespace.log" 2>&1 &
        echo $! > "$pid_file"
    fi
    # Waits until the server answers a GET_GROUPS request (command 7, sequence 1).
    python3 - "$farm_address" <<'PYTHON'
import socket, sys, time
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.settimeout(0.2)
for _ in range(50):
    sock.sendto(b"\x07\x01", (sys.argv[1], 51110))
    try:
        if sock.recv(4096)[:2] == b"\x07\x01":
            sys.exit(0)
    except OSError:
        time.sleep(0.1)
sys.exit("the farm server stand-in does not answer")
PYTHON
    echo "$farm_address"
    ;;
stop)
    if running; then kill "$(cat "$pid_file")"; fi
    rm -f "$pid_file"
    if ip netns list | grep -qw "$namespace"; then ip netns del "$namespace"; fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
