#!/bin/sh
# Stand-in for Weblogic's WLST launcher (no Weblogic server can be had), installed by the
# stand-in Weblogic host (stubs.weblogic.WeblogicHost). It runs nothing: it records each call,
# its arguments and the script given with -i, in wlst-calls.log beside it.
log="$(dirname "$0")/wlst-calls.log"
{
    echo "=== $(date '+%Y-%m-%d %H:%M:%S') wlst.sh $*"
    while [ $# -gt 0 ]; do
        if [ "$1" = "-i" ] && [ -f "$2" ]; then
            cat "$2"
        fi
        shift
    done
} >> "$log"
