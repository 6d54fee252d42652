#!/usr/bin/env bash
# Starts the Redis servers that the tests and the example use, on loopback only:
# a standalone server on 6390, a Sentinel on 26390 watching it as master "mymaster",
# and a cluster of three masters on 7001-7003. Installs Debian's Redis when missing.
# Safe to run again: what already answers is left as it is.
set -e
DIR=${REDIS_DIR:-/tmp/ipu-cache-redis}
if ! command -v redis-server >/dev/null || ! command -v redis-sentinel >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server redis-sentinel redis-tools >/dev/null
fi
mkdir -p "$DIR"

up() { [ "$(redis-cli -h 127.0.0.1 -p "$1" ping 2>/dev/null)" = PONG ]; }

start() { # port, extra redis-server arguments
    local port=$1; shift
    up "$port" && return
    mkdir -p "$DIR/$port" && rm -f "$DIR/$port"/*
    redis-server --bind 127.0.0.1 --port "$port" --dir "$DIR/$port" --daemonize yes \
        --logfile "$DIR/$port/redis.log" --save '' --appendonly no "$@"
    for _ in $(seq 50); do up "$port" && return; sleep 0.1; done
    echo "redis on $port did not start" >&2; exit 1
}

start 6390
if ! up 26390; then
    mkdir -p "$DIR/26390"
    printf 'bind 127.0.0.1\nport 26390\ndir %s\nsentinel monitor mymaster 127.0.0.1 6390 1\n' "$DIR/26390" > "$DIR/26390/sentinel.conf"
    redis-sentinel "$DIR/26390/sentinel.conf" --daemonize yes --logfile "$DIR/26390/sentinel.log"
fi
for port in 7001 7002 7003; do
    start "$port" --cluster-enabled yes --cluster-config-file nodes.conf
done
if ! redis-cli -p 7001 cluster info | grep -q cluster_known_nodes:3; then
    redis-cli --cluster create 127.0.0.1:7001 127.0.0.1:7002 127.0.0.1:7003 --cluster-replicas 0 --cluster-yes >/dev/null
fi
for _ in $(seq 100); do
    if redis-cli -p 7001 cluster info | grep -q cluster_state:ok \
        && [ "$(redis-cli -p 26390 sentinel get-master-addr-by-name mymaster 2>/dev/null | tail -1)" = 6390 ]; then
        echo "redis: standalone 6390, sentinel 26390, cluster 7001-7003 ready"
        exit 0
    fi
    sleep 0.2
done
echo "redis cluster or sentinel not ready" >&2; exit 1
