#!/bin/bash
# Stands in for the member card tag readers, which can't be had here: plays a reader on one end
# of a pty pair, e.g. made by
#   socat pty,raw,echo=0,link=/tmp/ttyTag pty,raw,echo=0,link=/tmp/ttyTagSim
# with the till's tagReaderPort on /tmp/ttyTag and this script on /tmp/ttyTagSim. The serial
# library lists only usual device names: start java with -Dgnu.io.rxtx.SerialPorts=/tmp/ttyTag.
#
# Usage: tag-sim.sh DEVICE pcr CARD
#          the ASCII reader (ReadTag, payment.membercardreader=PCR…): sends STX, the card's
#          characters, CR LF (card "12" is 02 31 32 0D 0A), then exits.
#        tag-sim.sh DEVICE mifare UID
#          the Mifare reader (ReadMFTag, payment.membercardreader=MF…): sends "card inserted",
#          answers ANTICOLLISION with the UID (hex, e.g. DEADBEEF) and any other command with an
#          error; prints "HALT received" and exits when HALT comes. Frames: SOH, address 00,
#          code, length, data, CRC-16 (0xA001 reflected, start FFFF, over address to data, high
#          byte first). Each answer comes after 0.1 s, as from a reader.
export LC_ALL=C
usage="usage: tag-sim.sh DEVICE pcr CARD | tag-sim.sh DEVICE mifare UID"
dev=${1:?$usage}
mode=${2:?$usage}
card=${3:?$usage}
exec 3<>"$dev"

if [ "$mode" = pcr ]; then
    printf '\002%s\r\n' "$card" >&3
    exit 0
fi
[ "$mode" = mifare ] || { echo "$usage" >&2; exit 2; }

# the bytes (hex) as they are
send() {
    printf "$(printf '\\x%s' "$@")" >&3
}

# prints the CRC of the bytes (hex) as two hex bytes, high first
crc16() {
    local crc=$((0xFFFF)) b i
    for b in "$@"; do
        crc=$(( crc ^ 0x$b ))
        for i in 1 2 3 4 5 6 7 8; do
            if (( crc & 1 )); then crc=$(( (crc >> 1) ^ 0xA001 )); else crc=$(( crc >> 1 )); fi
        done
    done
    printf '%02X %02X' $(( crc >> 8 )) $(( crc & 0xFF ))
}

# frame CODE [DATA...] (hex bytes)
frame() {
    local body="00 $1 $(printf '%02X' $(( $# - 1 ))) ${*:2}"
    send 01 $body $(crc16 $body)
}

# reads one byte into $b (hex)
readbyte() {
    local c
    IFS= read -r -d '' -n 1 -u 4 c || exit 1
    if [ -z "$c" ]; then b=00; else b=$(printf '%02X' "'$c"); fi
}

# Read through cat: bash's read on a tty changes its modes and loses bytes.
exec 4< <(exec cat <&3)
trap 'kill $! 2>/dev/null' EXIT

uid=$(echo "$card" | sed 's/../& /g')
frame 12 49                       # CRD: card inserted
while true; do
    readbyte
    [ "$b" = 01 ] || continue     # SOH
    readbyte                      # address
    readbyte; cmd=$b
    readbyte; len=$((16#$b))
    for ((i = 0; i < len + 2; i++)); do readbyte; done   # data, CRC
    sleep 0.1
    case $cmd in
        21) frame 06 $uid ;;      # ANTICOLLISION: ACK with the UID
        2A) frame 06              # HALT: ACK
            echo "HALT received"
            exit 0 ;;
        *)  frame 15 1F ;;        # NAK: no card
    esac
done
