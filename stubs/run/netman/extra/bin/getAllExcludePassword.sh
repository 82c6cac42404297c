#!/bin/sh
# Stand-in for the card's getAllExcludePassword.sh: prints every setting of config.db as
# name=value, leaving out those whose name holds "password".
sqlite3 /home/ftproot/cfg/config.db ".timeout 5000" "SELECT cfg || '=' || valore FROM cfg WHERE cfg NOT LIKE '%password%' ORDER BY cfg"
