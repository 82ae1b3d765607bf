#!/bin/sh
# Stand-in: on the scale device this restarts the scale server; here it only says so.
echo "Would restart the scale server."
