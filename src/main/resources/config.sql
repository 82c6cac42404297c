-- Schema of the settings store /home/ftproot/cfg/config.db: one row per setting.
CREATE TABLE IF NOT EXISTS cfg (cfg TEXT PRIMARY KEY, valore TEXT);
