#!/bin/bash
# Stands in for the scale device, which can't be had here: writes a scale's lines to one end of
# a pty pair, e.g. made by
#   socat -d -d pty,raw,echo=0,link=/tmp/ttyScale pty,raw,echo=0,link=/tmp/ttyScaleSim
# with the program's scale port on /tmp/ttyScale and this script on /tmp/ttyScaleSim. The serial
# library lists only usual device names: start java with -Dgnu.io.rxtx.SerialPorts=/tmp/ttyScale.
#
# Usage: scale-sim.sh DEVICE [push|poll] [LINE...]
#   push (default): writes all LINEs at once, each ended by \r\n, then exits.
#   poll: answers every readout command read from DEVICE with the next LINE (cycling), until killed.
# A LINE may hold escapes such as \r\n for answers of several lines. Default LINE: "wt:   0.128 kg".
export LC_ALL=C
dev=${1:?usage: scale-sim.sh DEVICE [push|poll] [LINE...]}
mode=${2:-push}
shift 2 2>/dev/null || shift $#
[ $# -gt 0 ] || set -- "wt:   0.128 kg"
exec 3<>"$dev"

if [ "$mode" = poll ]; then
    i=0
    lines=("$@")
    # Read through cat: bash's read on a tty changes its modes and loses bytes such as ^C.
    exec 4< <(exec cat <&3)
    trap 'kill $! 2>/dev/null' EXIT
    trap exit INT TERM
    while IFS= read -r -d '' -n 1 -u 4 _; do
        # The rest of a command of several bytes arrives at once; swallow it.
        while IFS= read -r -d '' -n 1 -t 0.1 -u 4 _; do :; done
        printf '%b\r\n' "${lines[i]}" >&3
        i=$(( (i + 1) % ${#lines[@]} ))
    done
else
    for line in "$@"; do
        printf '%b\r\n' "$line"
    done >&3
fi
