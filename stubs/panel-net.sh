#!/usr/bin/env bash
# Test network, not app code: makes the panel's own test host, network namespace "garage-panel" at
# 10.211.0.2 behind a veth pair (this machine's end 10.211.0.1), so the ip setting points at a host of
# this machine and no fixed address of the code is called. Run as root; a second run changes nothing.
ip netns list | grep -q '^garage-panel' && exit 0
ip netns add garage-panel
ip link add gp0 type veth peer name gp1
ip link set gp1 netns garage-panel
ip addr add 10.211.0.1/30 dev gp0
ip link set gp0 up
ip netns exec garage-panel ip addr add 10.211.0.2/30 dev gp1
ip netns exec garage-panel ip link set gp1 up
ip netns exec garage-panel ip link set lo up
