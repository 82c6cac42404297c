/*
 * Stores configuration as name/value text rows in table cfg of a database file, through one shared
 * DBManager that init creates and opens on the first get, set, delete or getSizeTable call. Typed
 * readers such as getInt, getBool and getNotNull all go through get and convert its string, while
 * the Table and Request methods pass caller-written SQL straight to the manager.
 */
package com.galberio.setup;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigDB {
	static final Logger logger = LoggerFactory.getLogger(ConfigDB.class);
    static final String fileName = "/home/ftproot/cfg/config.db";    // Path del database
    /**
     * Created once by init and then shared by every static method; null until the first call that
     * runs init.
     */
    private static DBManager configDBManager = null;

    private static void init() {
        if (configDBManager == null) {
            configDBManager = new DBManager(fileName);
            configDBManager.OpenDB();
        }
    }

    // Doubles single quotes so the text can be placed inside an SQL string literal
    private static String escapeQuotes(String text) {
        if (text == null) return null;
        return text.replace("'", "''");
    }

    public static String get(String cfgName) {
        init();
		// Quotes are doubled, so the name it's is sent as 'it''s'; a missing row yields whatever
		// SelectStringValue gives, such as DBManager.VALUE_NOT_FOUND.
		return configDBManager.SelectStringValue("SELECT valore FROM cfg WHERE cfg = '" + escapeQuotes(cfgName) + "'");
    }

    public static void set(String cfgName, String newValue) {
        init();
        // A null or empty value removes the row rather than storing an empty string.
        if (newValue == null || newValue.length() == 0) {
            delete(cfgName);
        }
        else {
            // The current value picks the statement: VALUE_NOT_FOUND inserts, a different value
            // updates, an equal value writes nothing, so set("port","21") when port already holds
            // 21 runs no SQL.
            String presentValue = get(cfgName);
            if (presentValue.equals(DBManager.VALUE_NOT_FOUND))
                configDBManager.ExecuteCommand("INSERT INTO cfg (cfg, valore) values('" + escapeQuotes(cfgName) + "', '" + escapeQuotes(newValue) + "')");
            else if (!presentValue.equals(newValue))
                configDBManager.ExecuteCommand("UPDATE cfg SET valore='" + escapeQuotes(newValue) + "' WHERE cfg='" + escapeQuotes(cfgName) + "'");
        }
    }

    public static void delete(String cfgName) {
        init();
        configDBManager.ExecuteCommand("DELETE FROM cfg WHERE cfg = '" + escapeQuotes(cfgName) + "'");
    }

    public static String selectWithResultTable(String cmdSelect) {
        return configDBManager.Select(cmdSelect);
    }

    /**
     * @param:  name
     *         an empty name counts all rows of table cfg,
     *         otherwise only the rows whose cfg starts with name are counted
     * @return: the number of matching rows
     */
    public static int getSizeTable(String name) {
        init();
        // Otherwise LIKE matches by prefix: name ftp counts ftp, ftpPort and ftpUser; % and _
        // inside name still act as wildcards.
        if(name.equals(""))     return configDBManager.SelectIntValue("SELECT COUNT(*) FROM cfg");
        else                    return configDBManager.SelectIntValue("SELECT COUNT(*) FROM cfg WHERE cfg LIKE '" + escapeQuotes(name) + "%'");
    }

    public static byte[] getNotNull(String cfgName) {
        String value = get(cfgName);
        // getBytes uses the platform default charset; a null value gives an empty array instead of
        // null.
        if (value != null)  return value.getBytes();
        else                return new byte[0];
    }

    //getting integer value from database
    public static int getIntWithDefault(String cfgName, int defaultValue) {
        // Any failure, such as a missing row or non-numeric text, returns defaultValue.
        try         {   return Integer.parseInt(get(cfgName));   }
        catch(Exception e)     {   return defaultValue;   }
    }

    //getting integer value from database
    public static int getInt(String cfgName) throws IOException {
        try         {   return Integer.parseInt(get(cfgName));  }
        catch(Exception e)     {   throw new IOException("Error in loading database, Integer not parsable: " + cfgName + "/" + get(cfgName));  }
    }

    public static boolean getBool(String cfgName) {
        // Only the exact lowercase text true gives true; TRUE, 1 or a missing row give false.
        try                 {   return "true".equals(ConfigDB.get(cfgName));  }
        catch (Exception e) {   logger.error("{} set to FALSE per default", cfgName);
            return false;
        }
    }

    public static String TableRequest(String cmdSelect) {
        return configDBManager.Select(cmdSelect);
    }

    public static String TableRequestJson(String cmdSelect) {
        return configDBManager.SelectJson(cmdSelect);
    }

    public static String RequestJsonWithSecrets() {return configDBManager.SelectCsvWithSecrets();}

    public static String TableRequestCsv(String cmdSelect, String campoEtichetta, String campoValore) {
        return configDBManager.SelectCsv(cmdSelect, campoEtichetta, campoValore);
    }

    public static String SingleDataRequest(String cmdSelect) {
        return configDBManager.SelectStringValue(cmdSelect);
    }

    public static String Command(String cmdSelect) { return configDBManager.ExecuteCommand(cmdSelect); }

    public static void close() {
    	configDBManager.CloseDB();
    }


}
