#!/bin/bash
# Stands in for the scale device, which can't be had here: writes a scale's lines to one end of
# a pty pair, e.g. made by
#   socat -d -d pty,raw,echo=0,link=/tmp/ttyScale pty,raw,echo=0,link=/tmp/ttyScaleSim
# with the program's scale port on /tmp/ttyScale and this script on /tmp/ttyScaleSim. The serial
# library lists only usual device names: start java with -Dgnu.io.rxtx.SerialPorts=/tmp/ttyScale.
#
# Usage: scale-sim.sh DEVICE [push|poll] [LINE...]
#        scale-sim.sh DEVICE dialog6 [ITEM...]
#   push (default): writes all LINEs at once, each ended by \r\n, then exits.
#   poll: answers every readout command read from DEVICE with the next LINE (cycling), until killed.
#   dialog6: plays a Dialog 06 scale (see ScaleDialog6) until killed, one ITEM per weighing
#     (cycling): a weight in grams, or E<code> (e.g. E20) for the error status <code>.
# A LINE may hold escapes such as \r\n for answers of several lines. Default LINE: "wt:   0.128 kg",
# default ITEM: 128.
export LC_ALL=C
dev=${1:?usage: scale-sim.sh DEVICE [push|poll|dialog6] [LINE...]}
mode=${2:-push}
shift 2 2>/dev/null || shift $#
[ $# -gt 0 ] || { [ "$mode" = dialog6 ] && set -- 128 || set -- "wt:   0.128 kg"; }
exec 3<>"$dev"

if [ "$mode" = poll ] || [ "$mode" = dialog6 ]; then
    i=0
    lines=("$@")
    # Read through cat: bash's read on a tty changes its modes and loses bytes such as ^C.
    exec 4< <(exec cat <&3)
    trap 'kill $! 2>/dev/null' EXIT
    trap exit INT TERM
fi
if [ "$mode" = poll ]; then
    while IFS= read -r -d '' -n 1 -u 4 _; do
        # The rest of a command of several bytes arrives at once; swallow it.
        while IFS= read -r -d '' -n 1 -t 0.1 -u 4 _; do :; done
        printf '%b\r\n' "${lines[i]}" >&3
        i=$(( (i + 1) % ${#lines[@]} ))
    done
elif [ "$mode" = dialog6 ]; then
    # Gathers the till's bytes up to the end of a command (EOT STX ... ETX, or EOT ENQ).
    while IFS= read -r -d '' -n 1 -u 4 c; do
        cmd+=$c
        case $cmd in
            *$'\x0201\e'*$'\e\x03') # unit price: ACK, or NAK for an error status
                price=${cmd#*01$'\e'} price=${price%%$'\e'*} item=${lines[i]}
                i=$(( (i + 1) % ${#lines[@]} ))
                [[ $item = E* ]] && printf '\x15' >&3 || printf '\x06' >&3 ;;
            *$'\x05') # weight, unit price, total price; NAK for an error status
                [[ $item = E* ]] && printf '\x15' >&3 ||
                    printf '\x0202\e00\e%05d\e%s\e%06d\x03' "$item" "$price" \
                        $(( (item * 10#$price + 500) / 1000 )) >&3 ;;
            *$'\x0208\x03') printf '\x0209\e%s\x03' "${item#E}" >&3 ;; # error status
            *) continue ;;
        esac
        cmd=
    done
else
    for line in "$@"; do
        printf '%b\r\n' "$line"
    done >&3
fi
