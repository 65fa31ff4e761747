#!/bin/sh
# Stand-in for Windows' javaw: links bin/javaw to bin/java in the JDK that runs the manager
# (the downloader starts ${java.home}/bin/javaw). Usage: sh stubs/windows/link-javaw.sh [JAVA_HOME]
set -e
home=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
ln -sf "$home/bin/java" "$home/bin/javaw"
echo "linked $home/bin/javaw"
