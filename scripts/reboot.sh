#!/bin/sh
# Stand-in: on the scale device this restarts the device; here it only says so.
echo "Would restart the device."
