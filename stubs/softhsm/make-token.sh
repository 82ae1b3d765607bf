#!/bin/bash
# Stands in for the signature card or HSM of Austrian receipt signing (fiscal.at.jws_module=PKCS11),
# which can't be had here: makes a SoftHSM2 token (Debian packages softhsm2, opensc) labelled
# "drareria" holding an EC P-256 key with a self-signed certificate, both labelled "rksv", and
# writes the SunPKCS11 configuration for it.
#
# Usage: make-token.sh DIR [PIN]
#   DIR gets pkcs11.cfg and cert.der; the settings to use are printed. PIN defaults to 1234.
#   The token is made where SoftHSM2's configuration (SOFTHSM2_CONF, else
#   /etc/softhsm/softhsm2.conf) keeps its tokens; a token "drareria" there is replaced. A program
#   using the token must see the same SOFTHSM2_CONF.
set -euo pipefail
dir=${1:?usage: make-token.sh DIR [PIN]}
pin=${2:-1234}
lib=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)

softhsm2-util --delete-token --token drareria >/dev/null 2>&1 || true
slot=$(softhsm2-util --init-token --free --label drareria --pin "$pin" --so-pin "$pin$pin" \
    | sed -n 's/.*reassigned to slot \([0-9]*\).*/\1/p')

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
openssl genpkey -algorithm EC -pkeyopt ec_paramgen_curve:P-256 -out "$tmp/key.pem" 2>/dev/null
openssl req -x509 -new -key "$tmp/key.pem" -sha256 -days 3650 -subj "/CN=drareria SoftHSM2 rksv" \
    -outform DER -out "$dir/cert.der"
softhsm2-util --import "$tmp/key.pem" --token drareria --label rksv --id 01 --pin "$pin" >/dev/null
pkcs11-tool --module "$lib" --token-label drareria --login --pin "$pin" \
    --write-object "$dir/cert.der" --type cert --id 01 --label rksv >/dev/null

printf 'name = SoftHSM2\nlibrary = %s\nslot = %s\n' "$lib" "$slot" > "$dir/pkcs11.cfg"

echo "fiscal.at.jws_module=PKCS11"
echo "fiscal.at.pkcs11.cfgfile=$dir/pkcs11.cfg"
echo "fiscal.at.pkcs11.key=rksv"
echo "fiscal.at.pkcs11.pin=$pin"
