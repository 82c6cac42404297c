package com.galberio;

import com.galberio.setup.ConfigDB;

/**
 * Reads the secrets (table_*_password_N) kept in the settings store, table cfg.
 */
public class SecretVault {

    public static String read(String key) {
        return ConfigDB.get(key);
    }
}
