#!/bin/bash
# The start (README): links the machine's ping where the app's network check runs it, then starts the app.
[ -e /system/bin/ping ] || { mkdir -p /system/bin && ln -sf "$(command -v ping)" /system/bin/ping; }
exec java "$@"
