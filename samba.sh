#!/usr/bin/env bash
# Local SMB host for trying and testing the service: real Samba on 127.0.0.1:4445 with one share, c$,
# serving $SMB_DIR/c as the backed-up host's disk C. The user and password are those of
# src/main/java/fs/config/mainprorps.xml. Running it again leaves a running smbd as it is.
set -eu
D=${SMB_DIR:-/tmp/filescaner-smb}
if ! command -v smbd >/dev/null || ! command -v smbclient >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q samba smbclient
fi
mkdir -p "$D"/{private,lock,state,cache,pid,log,ncalrpc,c}
cat > "$D/smb.conf" <<CONF
[global]
  server role = standalone server
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 4445
  disable netbios = yes
  load printers = no
  private dir = $D/private
  lock directory = $D/lock
  state directory = $D/state
  cache directory = $D/cache
  pid directory = $D/pid
  ncalrpc dir = $D/ncalrpc
  log file = $D/log/smbd.log
[c\$]
  path = $D/c
  force user = root
  read only = yes
CONF
props=$(dirname "$0")/src/main/java/fs/config/mainprorps.xml
user=$(sed -n 's:.*<user>\(.*\)</user>.*:\1:p' "$props")
password=$(sed -n 's:.*<password>\(.*\)</password>.*:\1:p' "$props")
id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$D/smb.conf" -s -a "$user" >/dev/null
if [ -f "$D/pid/smbd.pid" ] && kill -0 "$(cat "$D/pid/smbd.pid")" 2>/dev/null; then exit 0; fi
smbd -D -s "$D/smb.conf"
for i in $(seq 50); do
  smbclient -s "$D/smb.conf" -p 4445 -U "$user%$password" '//127.0.0.1/c$' -c ls >/dev/null 2>&1 && exit 0
  sleep 0.2
done
echo "smbd did not answer on 127.0.0.1:4445, see $D/log" >&2; exit 1
