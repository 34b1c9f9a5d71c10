#!/usr/bin/env bash
# Builds eac and runs its tests inside a private network namespace, where the broadcast address that
# NLog.start and Connection.Builder use is a test one (10.203.0.255) and nothing leaves the machine.
set -u
cd "$(dirname "$0")"
# Online: compile and fetch the test runner
mvn -B -q test -Dtest=NONE -Dsurefire.failIfNoSpecifiedTests=false || exit $?
# Offline, in the namespace
exec unshare -n bash -c '
    ip link set lo up &&
    ip link add veth0 type veth peer name veth1 &&
    ip addr add 10.203.0.1/24 brd + dev veth0 &&
    ip link set veth0 up && ip link set veth1 up &&
    mvn -o -B test "$@"' bash "$@"
