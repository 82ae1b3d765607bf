#!/bin/sh
# Stand-in: on the scale device this switches the device off; here it only says so.
echo "Would switch the device off."
