/*
 * Sends configuration reads, writes and deletes as plain-text POST bodies to a local HTTP service
 * and returns its reply. Each command starts with a tag (CFGGET=, CFGSET= or CFGCMD=) and ends
 * with ;EXECUTE;, and all three go through HTTPPostRequest.
 */
package com.galberio.setup;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class ConfigDBRequest {

    private static final String ip = "http://127.0.0.1:1234";


    // Doubles single quotes so the text can be placed inside an SQL string literal
    private static String escapeQuotes(String text) {
        if (text == null) return null;
        return text.replace("'", "''");
    }

    public static String get(String nome){
        return  HTTPPostRequest(ip, "CFGGET=select valore from cfg where cfg='"+ escapeQuotes(nome) +"';EXECUTE;");
    }

    public static String set(String key, String value) {
        return HTTPPostRequest(ip, "CFGSET=key='"+key+"',value='"+value+"';EXECUTE;");
    }
    public static String delete(String key) {
        return HTTPPostRequest(ip, "CFGCMD=DELETE FROM cfg WHERE cfg = '" + escapeQuotes(key) + "';EXECUTE;");
    }







    public static String HTTPPostRequest(String stringURL, String sqLiteCommand) {
        // Stays empty when the request fails before any reply is read, so an error and an empty
        // answer both return an empty string.
        String stringDataOut="";
        try{
            URL url = new URL(stringURL);

            // Send data
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the UTF-8 byte count, which is larger than the character count for
            // non-ASCII text.
            byte[] postBytes = sqLiteCommand.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Length", Integer.toString(postBytes.length));
            try (DataOutputStream dos= new DataOutputStream( conn.getOutputStream())) {
                dos.write( postBytes );
            }
            // Get the response
            String line;
            try (BufferedReader bf= new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = bf.readLine()) != null)
                {						/* Response from server */
                    // Reply lines are joined with no separator, so a two-line reply a and b comes
                    // back as ab.
                    stringDataOut = stringDataOut + line  ;

                }
            }

        } catch (Exception ex) {
            // Any exception is printed to standard error and the text gathered so far is returned.
            System.err.println(ex);
        }
        return stringDataOut;
    }




}
