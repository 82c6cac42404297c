/*
 * Wraps one SQLite database file behind a single JDBC connection and turns query results into
 * integers, strings, a fixed-width text table or JSON-like text. OpenDB must run before any query
 * method, because every query method checks the shared DBConnection field first and returns a
 * default (0, an empty string or an error word) when it is null. CloseDB releases the connection
 * and sets the field back to null. Each query creates its own Statement, picks a getter from each
 * column's declared type name in the result metadata, and closes the statement both on success and
 * in its catch block. Failures are printed or logged, never thrown.
 */
package com.galberio.setup;

import com.galberio.NetMan;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;


public class DBManager {

    /**
     * Path of the SQLite file, placed after the jdbc:sqlite: prefix by OpenDB. Changing it with
     * SetDBFilename only affects the next OpenDB call, not a connection that is already open.
     */
    private String DBFilename = null;
    /**
     * Returned by SelectStringValue when the query yields no row. It is public and not final, so
     * other code can reassign it.
     */
    public static String VALUE_NOT_FOUND = "";
    /**
     * The one shared connection. It is null before OpenDB, after a first open that failed, and
     * after CloseDB; every query method tests it before use.
     */
    private Connection DBConnection = null;

    public DBManager(String filename) {
        this.DBFilename = filename;
    }
    public String  GetDBFilename(){return this.DBFilename;}
    public void    SetDBFilename(String newDBFilename){this.DBFilename = newDBFilename;}
    /**
     * Closes a statement from inside a catch block without needing a nested try. A null argument
     * is ignored, and a failure to close is only printed to standard error.
     */
    private static void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                System.err.println( e.getClass().getName() + ": " + e.getMessage() );
            }
        }
    }
    private static String jsonEscape(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    // 0x20 is the first printable ASCII code, and JSON requires every control
                    // character below it to be escaped.
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * True only when the path exists and is not a directory. A missing path or a directory both
     * give false.
     */
    private boolean IsDBExists() {

        File f = new File(this.DBFilename);
        if (f.exists()) {
            if (f.isDirectory()) {
                return false;
            } else {
                return true;
            }
        } else {
            // File does not exist
            return false;
        }

    }
    /**
     * Opens the connection by loading the SQLite JDBC driver and asking DriverManager for a
     * jdbc:sqlite: URL built from DBFilename. A failure is printed and leaves DBConnection as it
     * was, which is null on a first open, so later queries take their no-connection branch.
     */
    public void OpenDB(){

        IsDBExists();
        String url = "jdbc:sqlite:" + this.DBFilename;
        try {

            // Loading the driver class by name registers it with DriverManager before
            // getConnection looks for a driver matching the URL.
            Class.forName("org.sqlite.JDBC");
            DBConnection = DriverManager.getConnection(url);

        } catch ( Exception e ) {
            System.out.println("   Exception: " +  e.getClass().getName() + ":" + e.getMessage() );
        }
        return;


    }
    /**
     * Closes the shared connection and forgets it. When no connection is open it does nothing, so
     * repeated calls are harmless. If close throws, the field keeps its old reference.
     */
    public void CloseDB(){
        if (DBConnection != null) {
            try {

                DBConnection.close();
                DBConnection = null;
            } catch (Exception e) {
                System.out.println("   Exception: " +  e.getClass().getName() + ":" + e.getMessage() );
            }
        }
    }
    /**
     * Runs a query and converts the first column of the first row to an int, choosing the getter
     * from the column's declared type name. INTEGER is read directly, TEXT or VARCHAR is parsed
     * with Integer.parseInt, and REAL is truncated toward zero (3.9 gives 3, -3.9 gives -3). Any
     * other type, no row, no connection or an exception all return 0, so a result of 0 does not by
     * itself show that a row was found.
     */
    public int SelectIntValue(String cmdSelect){

        Statement stmt = null;

        if (DBConnection != null) {
            try {

                stmt = DBConnection.createStatement();
                ResultSet rs = stmt.executeQuery( cmdSelect );

                ResultSetMetaData rsmd   = rs.getMetaData();
                if (rs.next()) {
                    // get the int value
                    String columnName = rsmd.getColumnName(1);
                    // Only column 1 is examined, and its name is then used to read the value back
                    // by label.
                    String columnType    = rsmd.getColumnTypeName(1);

                    int  intValue      = 0;
                    float floatValue   = 0f;
                    String stringValue = "";
                    switch (columnType) {
                        case "INTEGER":
                            intValue = rs.getInt(columnName);
                            break;
                        case "TEXT":
                        case "VARCHAR":
                            stringValue = rs.getString(columnName);
                            // A non-numeric string such as "abc" throws NumberFormatException
                            // here, and the catch turns it into a return of 0.
                            intValue = Integer.parseInt(stringValue);
                            break;
                        case "REAL":
                            floatValue = rs.getFloat(columnName);
                            intValue = (int) floatValue;
                            break;
                        default:
                            break;

                    }

                    rsmd = null;
                    // Closing here on success matters because the catch block only closes the
                    // statement when an exception is thrown.
                    rs.close();
                    rs = null;
                    stmt.close();
                    stmt = null;

                    return intValue;

                }else{

                    rsmd = null;
                    rs.close();
                    rs = null;
                    stmt.close();
                    stmt = null;
                    return 0;
                }

            } catch ( Exception e ) {
                NetMan.logger.error(null, e);
                closeStatement(stmt);
                return 0;
            }

        }else{

            return 0;
        }

    }
    /**
     * Does the same first-row, first-column lookup as SelectIntValue but returns text. INTEGER and
     * REAL values go through String.valueOf, so a REAL 2.5 becomes "2.5". TEXT or VARCHAR is
     * returned as read, and any other declared type yields an empty string. No row returns
     * VALUE_NOT_FOUND. No connection or an exception returns an empty literal.
     */
    public String SelectStringValue(String cmdSelect){

        Statement stmt = null;

        if (DBConnection != null) {
            try {

                stmt = DBConnection.createStatement();
                ResultSet rs = stmt.executeQuery( cmdSelect );

                ResultSetMetaData rsmd   = rs.getMetaData();
                if (rs.next()) {
                    String columnName = rsmd.getColumnName(1);
                    String columnType    = rsmd.getColumnTypeName(1);

                    int  intValue       = 0;
                    float floatValue   = 0f;
                    String stringValue = "";
                    String outValue     = "";
                    switch (columnType) {
                        case "INTEGER":
                            intValue = rs.getInt(columnName);
                            outValue = String.valueOf(intValue);
                            break;
                        case "TEXT":
                        case "VARCHAR":
                            stringValue = rs.getString(columnName);
                            outValue = stringValue;
                            break;
                        case "REAL":
                            floatValue = rs.getFloat(columnName);
                            outValue = String.valueOf(floatValue);
                            break;
                        default:
                            outValue = "";
                            break;

                    }

                    rsmd = null;
                    rs.close();
                    rs = null;
                    stmt.close();
                    stmt = null;
                    return outValue;

                }else{

                    rsmd = null;
                    rs.close();
                    rs = null;
                    stmt.close();
                    stmt = null;
                    return VALUE_NOT_FOUND;

                }

            } catch ( Exception e ) {
                NetMan.logger.error(null, e);
                closeStatement(stmt);
                return "";
            }

        }else{

            return "";
        }

    }
    /**
     * Runs a statement that returns no rows through executeUpdate and reports the outcome as a
     * word. It returns "OK" on success and "FAIL" when the statement throws, after printing the
     * exception. It returns "ERR NO DB" when no connection is open. The affected-row count is
     * discarded.
     */
    public String ExecuteCommand(String cmdSelect){
        Statement stmt = null;

        if (DBConnection != null) {
            try {
                stmt = DBConnection.createStatement();
                stmt.executeUpdate(cmdSelect);

                stmt.close();
                stmt = null;
                return "OK";
            }catch (Exception e) {
                System.out.println(e);
                closeStatement(stmt);
                return "FAIL";
            }

        }else{

            return "ERR NO DB";

        }

    }
    /**
     * Returns the largest LENGTH() of the column across the whole table. For the values "ab" and
     * "abcd" it gives 4. It gives 0 when there is no connection, when the query fails, or when the
     * table is empty, because MAX over no rows is NULL and getInt reads NULL as 0. Both names go
     * into the SQL text unquoted, so they must be plain identifiers. Select calls it to size each
     * output column.
     */
    public int GetColumnMaxContentLength(String columnName, String tableName){

        int maxLen = 0;

        Statement stmt = null;
        if (DBConnection != null) {
            try {
                stmt   = DBConnection.createStatement();
                ResultSet rs     = stmt.executeQuery( "SELECT MAX(LENGTH(" + columnName + ")) FROM " + tableName );
                // An aggregate without GROUP BY returns a single row, so one next() is enough.
                if (rs.next())
                    maxLen = rs.getInt(1);

                rs.close();
                stmt.close();
                rs    = null;
                stmt  = null;
            } catch ( Exception e ) {
                System.err.println( e.getClass().getName() + ": " + e.getMessage() );
                closeStatement(stmt);
            }

        }

        return maxLen;

    }
    /**
     * Renders a query result as a fixed-width text table. It writes a header row of column names,
     * a dash separator line, then one line per row; each cell is left-aligned, padded to its
     * column width and followed by a space. Lines end in CRLF and a blank line follows the table.
     * With no connection it returns an empty string. On an exception it returns whatever text was
     * built before the failure.
     */
    public String Select(String cmdSelect){
        String sTableOut = "";
        Statement stmt = null;

        if (DBConnection != null) {
            try {

                stmt = DBConnection.createStatement();
                ResultSet rs     = stmt.executeQuery( cmdSelect );

                ResultSetMetaData rsmd   = rs.getMetaData();
                int               columnCount = rsmd.getColumnCount();
                String            sepLine = "";

                // Indexed from 1 to columnCount to match JDBC column numbering, so slot 0 is
                // unused.
                int maxColumnSize[] = new int[columnCount+1];
                for(int i = 1; i <= columnCount; i++){
                    String columnName = rsmd.getColumnName(i);
                    String locTableName  = rsmd.getTableName(i);
                    // The width is the longest stored value for that column in its source table,
                    // raised to the length of the column name when that is larger. A column named
                    // id whose longest value is 5 characters gets width 5. A column named
                    // description whose values reach only 4 characters gets width 11. Each column
                    // costs one extra MAX(LENGTH()) query on the shared connection.
                    maxColumnSize[i] = GetColumnMaxContentLength(columnName, locTableName);
                    if(maxColumnSize[i] < columnName.length()){
                        maxColumnSize[i] = columnName.length();
                    }
                    // a run of '-' as wide as the column
                    String newString	= String.format("%0" + maxColumnSize[i] + "d", 0);
                    // Zero-padding a 0 to the width produces that many zeros: width 4 formats as
                    // 0000, which becomes ----.
                    newString = newString.replace("0", "-");
                    sepLine = sepLine + newString;
                    sepLine = sepLine + " ";
                }
                sepLine = sepLine + "\r\n";

                for(int i = 1; i <= columnCount; i++){
                    String columnName = rsmd.getColumnName(i);
                    // Header cells use the same %-Ns left-justified padding as data cells, so the
                    // columns line up.
                    sTableOut = sTableOut + String.format("%-" + maxColumnSize[i] + "s",columnName);
                    sTableOut = sTableOut + " ";
                }
                sTableOut = sTableOut + "\r\n";

                sTableOut = sTableOut + sepLine;

                while ( rs.next() ) {

                    for(int i = 1; i <= columnCount; i++){
                        String columnName = rsmd.getColumnName(i);
                        String columnType = rsmd.getColumnTypeName(i);

                        int intValue = 0;
                        float floatValue = 0f;
                        String stringValue = "";
                        String outValue = "";
                        // The type name is read again for every cell. Beyond the numeric and text
                        // cases, NULL prints the word NULL, BLOB bytes are decoded with the
                        // platform default charset, and an unknown type prints as ?<type>?.
                        switch (columnType) {
                            case "INTEGER":
                                intValue = rs.getInt(columnName);
                                outValue = String.valueOf(intValue);
                                break;
                            case "TEXT":
                            case "VARCHAR":
                                stringValue = rs.getString(columnName);
                                outValue = stringValue;
                                break;
                            case "REAL":
                                floatValue = rs.getFloat(columnName);
                                outValue = String.valueOf(floatValue);
                                break;
                            case "NULL":
                                outValue = "NULL";
                                break;
                            case "BLOB":
                                byte[] blobBytes = rs.getBytes(columnName);
                                outValue = new String(blobBytes);
                                break;
                            default:
                                outValue = "?<" + columnType + ">?";
                                break;

                        }

                        // Padding only adds spaces. A value longer than the computed width is
                        // printed in full and pushes the later cells on that line to the right.
                        sTableOut = sTableOut + String.format("%-" + maxColumnSize[i] + "s",outValue);
                        sTableOut = sTableOut + " ";
                    }

                    sTableOut = sTableOut + "\r\n";
                }
                sTableOut = sTableOut + "\r\n";
                rs.close();
                stmt.close();
                rs       = null;
                stmt     = null;
                rsmd     = null;
            } catch ( Exception e ) {
                  System.err.println( e.getClass().getName() + ": " + e.getMessage() );
                  closeStatement(stmt);
            }

        }

        return sTableOut;

    }
    /**
     * Returns text of the form { "response": "ok", "data": [ ... ] } with one object per row.
     * Every column name and value is written as an escaped JSON string, so numbers appear quoted:
     * an INTEGER 7 becomes "7". Rows are separated by a comma and CRLF. An empty result set gives
     * an empty data array. No connection, or a query that throws, gives an empty string.
     */
    public String SelectJson(String cmdSelect){
        String sTableOut = "";
        Statement stmt = null;

        if (DBConnection != null) {
            try {

                stmt = DBConnection.createStatement();
                ResultSet rs = stmt.executeQuery( cmdSelect );

                ResultSetMetaData rsmd   = rs.getMetaData();
                int               columnCount = rsmd.getColumnCount();



                sTableOut = sTableOut + "{ \"response\": \"ok\", \"data\": [\r\n";
                while ( rs.next() ) {
                    sTableOut = sTableOut + "{";
                    for(int i = 1; i <= columnCount; i++){
                        String columnName = rsmd.getColumnName(i);
                        String columnType = rsmd.getColumnTypeName(i);

                        int intValue = 0;
                        float floatValue = 0f;
                        String stringValue = "";
                        String outValue = "";
                        switch (columnType) {
                            case "INTEGER":
                                intValue = rs.getInt(columnName);
                                outValue = String.valueOf(intValue);
                                break;
                            case "TEXT":
                            case "VARCHAR":
                                stringValue = rs.getString(columnName);
                                outValue = stringValue;
                                break;
                            case "REAL":
                                floatValue = rs.getFloat(columnName);
                                outValue = String.valueOf(floatValue);
                                break;
                            case "NULL":
                                outValue = "NULL";
                                break;
                            case "BLOB":
                                byte[] blobBytes = rs.getBytes(columnName);
                                outValue = new String(blobBytes);
                                break;
                            default:
                                outValue = "?<" + columnType + ">?";
                                break;

                        }

                        // jsonEscape keeps quotes and control characters in names or values from
                        // breaking the surrounding string literals. A null value would appear as
                        // the quoted text null.
                        sTableOut = sTableOut + "\"" + jsonEscape(columnName) + "\"" + ": ";
                        sTableOut = sTableOut + "\"" + jsonEscape(outValue) + "\"";
                        // Commas go only between fields, never after the last column of a row.
                        if(i < columnCount)
                            sTableOut = sTableOut + ", ";
                    }

                    sTableOut = sTableOut + "},\r\n";
                }
                // drop the trailing comma after the last row
                if(sTableOut.endsWith(",\r\n")) {
                    // Removes the last three characters, the comma and CRLF, then puts the CRLF
                    // back, so a tail of },\r\n becomes }\r\n. When no row was written, the text
                    // ends in [\r\n and nothing is cut.
                    sTableOut = sTableOut.substring(0, sTableOut.length() - 3);
                    sTableOut = sTableOut + "\r\n";
                }
                sTableOut = sTableOut + "] }\r\n";
                rs.close();
                stmt.close();
                rs       = null;
                stmt     = null;
                rsmd     = null;
            } catch ( Exception e ) {
                System.err.println( e.getClass().getName() + ": " + e.getMessage() );
                closeStatement(stmt);
                // Partial output is dropped here, so an exception yields an empty string rather
                // than incomplete JSON.
                sTableOut = "";
                System.out.println(" err!!!!");
            }

        }

        return sTableOut;

    }
    /**
     * Builds one JSON-like object from the result. In each row, the value of the column named
     * campoEtichetta becomes a quoted key and the value of the column named campoValore becomes
     * its value, quoted unless it is exactly true or false. Rows (cfg='port', valore='80') and
     * (cfg='on', valore='true'), with those two names passed in, give {"port": "80", "on": true},
     * with each pair on its own CRLF-terminated line. Other columns are read but not written.
     */
    public String SelectCsv(String cmdSelect, String campoEtichetta, String campoValore){
        String sTableOut = "";
        Statement stmt = null;

        if (DBConnection != null) {
            try {

                stmt = DBConnection.createStatement();
                ResultSet rs = stmt.executeQuery( cmdSelect );

                ResultSetMetaData rsmd   = rs.getMetaData();
                int               columnCount = rsmd.getColumnCount();



                sTableOut = sTableOut + "{\r\n";
                while ( rs.next() ) {
                    for(int i = 1; i <= columnCount; i++){
                        String columnName = rsmd.getColumnName(i);
                        String columnType = rsmd.getColumnTypeName(i);

                        int intValue = 0;
                        float floatValue = 0f;
                        String stringValue = "";
                        String outValue = "";
                        // Every recognised type turns quoting on, so only an unknown type leaves
                        // its value unquoted. For the value column, the literal words true and
                        // false turn quoting off again below.
                        boolean bUseQuotes = false;
                        switch (columnType) {
                            case "INTEGER":
                                intValue = rs.getInt(columnName);
                                outValue = String.valueOf(intValue);
                                bUseQuotes = true;
                                break;
                            case "TEXT":
                            case "VARCHAR":
                                stringValue = rs.getString(columnName);
                                outValue = stringValue;
                                bUseQuotes = true;
                                break;
                            case "REAL":
                                floatValue = rs.getFloat(columnName);
                                outValue = String.valueOf(floatValue);
                                bUseQuotes = true;
                                break;
                            case "NULL":
                                outValue = "NULL";
                                bUseQuotes = true;
                                break;
                            case "BLOB":
                                byte[] blobBytes = rs.getBytes(columnName);
                                outValue = new String(blobBytes);
                                bUseQuotes = true;
                                break;
                            default:
                                outValue = "?<" + columnType + ">?";
                                break;

                        }

                        // label column becomes the key, value column the value
                        if (columnName.equals(campoEtichetta)){
                            sTableOut = sTableOut + "\"" + jsonEscape(outValue) + "\"" + ": ";
                        }
                        // Output follows column order, so the key comes out before the value only
                        // when the label column comes before the value column in the select list.
                        // Both names are matched case-sensitively.
                        if (columnName.equals(campoValore)) {
                            // The match is exact and case-sensitive, so TRUE, or an INTEGER 1
                            // turned into "1", stays a quoted string.
                            if ("false".equals(outValue) || "true".equals(outValue))
                                bUseQuotes = false;
                            if (bUseQuotes) {
                                sTableOut = sTableOut + "\"" + jsonEscape(outValue) + "\"";
                            } else {
                                sTableOut = sTableOut + outValue;
                            }
                        }
                    }

                    // Every row gets a comma and CRLF after it; only the last one is trimmed after
                    // the loop.
                    sTableOut = sTableOut + ",\r\n";
                }
                if(sTableOut.endsWith(",\r\n")) {
                    sTableOut = sTableOut.substring(0, sTableOut.length() - 3);
                    sTableOut = sTableOut + "\r\n";
                }
                sTableOut = sTableOut + "}\r\n";
                rs.close();
                stmt.close();
                rs       = null;
                stmt     = null;
                rsmd     = null;
            } catch ( Exception e ) {
                System.err.println( e.getClass().getName() + ": " + e.getMessage() );
                closeStatement(stmt);
                // As in SelectJson, an exception discards the partly built text and returns an
                // empty string.
                sTableOut = "";
                System.out.println(" err!!!!");
            }

        }

        return sTableOut;

    }
	/**
	 * Performs the same conversion as SelectCsv, but with a fixed query, select * from cfg. The
	 * label column is fixed to cfg and the value column to valore.
	 */
	public String SelectCsvWithSecrets(){
        String sTableOut = "";
        Statement stmt = null;

        if (DBConnection != null) {
            try {

                stmt = DBConnection.createStatement();
                ResultSet rs = stmt.executeQuery( "select * from cfg;" );

                ResultSetMetaData rsmd   = rs.getMetaData();
                rsmd.getColumnCount();



                sTableOut = sTableOut + "{\r\n";
                while ( rs.next() ) {
                    // The loop bound is fixed at 2, so cfg and valore must be the first two
                    // columns of the table for either of them to be written.
                    for(int i = 1; i <= 2; i++){
                        String columnName = rsmd.getColumnName(i);
                        String columnType = rsmd.getColumnTypeName(i);

                        int intValue = 0;
                        float floatValue = 0f;
                        String stringValue = "";
                        String outValue = "";
                        boolean bUseQuotes = false;
                        switch (columnType) {
                            case "INTEGER":
                                intValue = rs.getInt(columnName);
                                outValue = String.valueOf(intValue);
                                bUseQuotes = true;
                                break;
                            case "TEXT":
                            case "VARCHAR":
                                stringValue = rs.getString(columnName);
                                outValue = stringValue;
                                bUseQuotes = true;
                                break;
                            case "REAL":
                                floatValue = rs.getFloat(columnName);
                                outValue = String.valueOf(floatValue);
                                bUseQuotes = true;
                                break;
                            case "NULL":
                                outValue = "NULL";
                                bUseQuotes = true;
                                break;
                            case "BLOB":
                                byte[] blobBytes = rs.getBytes(columnName);
                                outValue = new String(blobBytes);
                                bUseQuotes = true;
                                break;
                            default:
                                outValue = "?<" + columnType + ">?";
                                break;

                        }

                        if (columnName.equals("cfg")){
                            sTableOut = sTableOut + "\"" + jsonEscape(outValue) + "\"" + ": ";
                        }
                        if (columnName.equals("valore")) {
                            if ("false".equals(outValue) || "true".equals(outValue))
                                bUseQuotes = false;
                            if (bUseQuotes) {
                                sTableOut = sTableOut + "\"" + jsonEscape(outValue) + "\"";
                            } else {
                                sTableOut = sTableOut + outValue;
                            }
                        }
                    }

                    sTableOut = sTableOut + ",\r\n";
                }
                if(sTableOut.endsWith(",\r\n")) {
                    sTableOut = sTableOut.substring(0, sTableOut.length() - 3);
                    sTableOut = sTableOut + "\r\n";
                }
                sTableOut = sTableOut + "}\r\n";
                rs.close();
                stmt.close();
                rs       = null;
                stmt     = null;
                rsmd     = null;
            } catch ( Exception e ) {
                System.err.println( e.getClass().getName() + ": " + e.getMessage() );
                closeStatement(stmt);
                sTableOut = "";
                System.out.println(" err!!!!");
            }

        }

        return sTableOut;

    }
	
}
