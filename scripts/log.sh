#!/bin/sh
# Stand-in: on the scale device this shows the scale server's log; here it only says so.
echo "Would show the scale server's log."
