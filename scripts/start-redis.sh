#!/usr/bin/env bash
# Starts Redis for the tests and the example: standalone on 127.0.0.1:6379, a cluster on 127.0.0.1:7000-7002.
set -e
command -v redis-server >/dev/null || { apt-get update -qq && apt-get install -y -qq redis-server >/dev/null; }
dir=/tmp/iskra-redis
for port in 6379 7000 7001 7002; do
    redis-cli -p $port ping >/dev/null 2>&1 && continue
    rm -rf $dir/$port && mkdir -p $dir/$port
    cluster=(); [ $port = 6379 ] || cluster=(--cluster-enabled yes)
    redis-server --bind 127.0.0.1 --port $port --dir $dir/$port --save '' --daemonize yes "${cluster[@]}"
    until redis-cli -p $port ping >/dev/null 2>&1; do sleep 0.2; done
done
if ! redis-cli -p 7000 cluster info | grep -q cluster_state:ok; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes >/dev/null
    until redis-cli -p 7000 cluster info | grep -q cluster_state:ok; do sleep 0.5; done
fi
echo "redis: 6379 and cluster 7000-7002 up"
