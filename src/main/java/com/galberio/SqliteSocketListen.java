/*
 * Runs a listener thread that accepts TCP connections on one port and answers a single text
 * request per connection, but only from the IPv4 loopback address. Characters are collected until
 * the marker "EXECUTE;" appears. The buffer is then split into lines, and each line's prefix
 * chooses a configuration lookup or update through ConfigDB, an SSH test, or an ESXi or Syneto run
 * or credential check. All handlers write one shared result string, and the later writer wins.
 * That string goes back as a minimal HTTP 200 response, and the connection is closed before the
 * next accept.
 */
package com.galberio;

import com.galberio.esxi.ESXiCredential;
import com.galberio.esxi.ESXiManager;
import com.galberio.esxi.SynetoManager;
import com.galberio.setup.ConfigDB;
import com.galberio.sshclient.SshClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;

/**
 T HIS THREAD OPENS A SQLITE LINE OVER ETHERNET X APPLICATION PROGRAMS
 */
public class SqliteSocketListen extends Thread {


    /**
     * Default port, always replaced by the constructor's argument before run() binds the server
     * socket.
     */
    int tcpPortNumber = 1234;

    /**
     * Constructor.
     *
     * @param Port TCP Port
     */
    public SqliteSocketListen(int Port) {
        this.tcpPortNumber = Port;
        NetMan.logger.info("**** STARTING SQLITESOCKETLIS");
    }

    @Override
    public void run() {
        try {
            // Binding happens inside run(), so a port already in use ends the thread through the
            // outer catch instead of failing in the constructor.
            ServerSocket serverSocket = new ServerSocket(tcpPortNumber);
            Socket socket = null;

            BufferedReader in = null;
            PrintWriter out = null;

            // The loop ends only when an IOException is caught after the server socket has been
            // closed.
            boolean KeepServerListening = true;
            while (KeepServerListening) {
                try {
                    // Connections are served one at a time, so a slow client holds up every other
                    // client until its request completes or it disconnects.
                    socket = serverSocket.accept();   // WAIT HERE UNTIL A ClienTCP RequestS A LinK TO US
                    String clientAddress = (socket.getInetAddress().toString());
                    // The address is compared by its exact text, so any other source, including
                    // the IPv6 loopback form, is refused and closed without a reply.
                    if (clientAddress.equals("/127.0.0.1")) {
                        // ASSOCIATE TO THE SOCKET AN INPUT AND AN OUTPUT STREAM
                        InputStreamReader isr = new InputStreamReader(socket.getInputStream());
                        in = new BufferedReader(isr);
                        OutputStreamWriter osw = new OutputStreamWriter(socket.getOutputStream());
                        BufferedWriter bw = new BufferedWriter(osw);
                        // Auto-flush only acts on println, so the write calls below are pushed out
                        // by close().
                        out = new PrintWriter(bw, true);

                        // TCP LiNGUAGE
                        boolean awaitingRequest = true;
                        // Accumulates every character received so far, so the marker test below
                        // also sees a marker split across several reads.
                        String SInData = ("");
                        // read until EXECUTE; or until the client closes (-1)
                        int c;
                        // A client that disconnects before sending the marker gets no response.
                        while (awaitingRequest && (c = in.read()) != -1) {
                            {
                                SInData += (char) c;
                                // The reply is sent as soon as the marker appears, so anything the
                                // client sends after it is never read.
                                if (SInData.contains("EXECUTE;")) {
                                    // Accepts both LF and CRLF line endings; with either, the
                                    // marker stays at the end of the last line.
                                    String[] inputLines = SInData.split("\\r?\\n");
                                    String sqliteTableRequest = "";
                                    String sqliteTableRequestJson = "";
                                    String sqlSizeTable = "";
                                    String sqliteTableRequestCsv = "";
                                    String sqliteSingleDataRequest = "";
                                    String sqliteSingleDataSet = "";
                                    String command = "";
                                    String sqliteResult = "";
                                    // Shared by the ESXi and Syneto tests, so a REAL line for one
                                    // makes any later test in the same request run for real as
                                    // well.
                                    boolean realrun = false;
                                    // Lines that match no prefix are ignored, and a request with
                                    // no recognised line still gets an empty 200 reply.
                                    for (String line : inputLines) {
                                        if (line.startsWith("CFGTABLE=")) {
                                            // Skips the prefix and drops eight characters from the
                                            // end, the length of "EXECUTE;", so the request is
                                            // expected to finish on the same line.
                                            sqliteTableRequest = line.substring(9, (line.length() - 8));
                                            System.out.println(sqliteTableRequest);
                                        } else if (line.startsWith("CFGFULLJSON")) {
                                            // Handled at once, unlike the table and single-value
                                            // requests, so any request processed after the loop
                                            // replaces this result.
                                            sqliteResult = ConfigDB.RequestJsonWithSecrets();
                                        } else if (line.startsWith("CFGTABLEJSON=")) {
                                            sqliteTableRequestJson = line.substring(13, (line.length() - 8));
                                            System.out.println(sqliteTableRequestJson);
                                        } else if (line.startsWith("SIZETABLE=")) {
                                            sqlSizeTable = line.substring(11, (line.length() - 10));
                                            System.out.println(sqlSizeTable);
                                        } else if (line.startsWith("CFGTABLECSV=")) {
                                            sqliteTableRequestCsv = line.substring(12, (line.length() - 8));
                                            System.out.println(sqliteTableRequestCsv);
                                        } else if (line.startsWith("CFGGET=")) {
                                            sqliteSingleDataRequest = line.substring(7, (line.length() - 8));
                                            System.out.println(sqliteSingleDataRequest);
                                        } else if (line.startsWith("CFGSET=")) {
                                            // The result changes only when the payload starts with
                                            // "key="; otherwise it keeps any earlier value or
                                            // stays empty.
                                            sqliteSingleDataSet = line.substring(7, (line.length() - 8));
                                            if (sqliteSingleDataSet.startsWith("key=")) {
                                                int idx = sqliteSingleDataSet.indexOf("',value=");
                                                // Both bounds keep the substring calls in range: idx
                                                // of at least 5 keeps the key start before its end,
                                                // and idx plus 9 is checked against the point two
                                                // characters before the end.
                                                boolean valid = idx >= 5 && idx + 9 <= sqliteSingleDataSet.length() - 2;
                                                // The key starts after "key='" (5 characters) and
                                                // runs up to the "',value=" separator, so
                                                // "key='k1',value=..." gives "k1".
                                                String key = valid ? sqliteSingleDataSet.substring(5, idx) : "";
                                                // The value starts 9 characters after the separator,
                                                // past "',value='", and stops two characters before
                                                // the end of the payload.
                                                String value = valid ? sqliteSingleDataSet.substring(idx + 9, sqliteSingleDataSet.length() - 2) : "";
                                                // Malformed input produces an empty key, so it
                                                // reports ERROR and nothing is stored.
                                                if (key.length() == 0) {
                                                    sqliteResult = "ERROR";
                                                } else {
                                                    ConfigDB.set(key, value);
                                                    sqliteResult = "OK";
                                                }
                                            }
                                        } else if (line.startsWith("CFGCMD=")) {
                                            command = line.substring(7, (line.length() - 8));
                                            System.out.println(command);
                                        } else if (line.startsWith("TEST=SSH")) {
                                            boolean testExecuted = SshClient.test();
                                            if (testExecuted) {
                                                sqliteResult = "OK";
                                            } else {
                                                sqliteResult = "ERROR";
                                            }
                                        } else if (line.startsWith("TEST=ESXI")) {
                                            // Without REAL anywhere in the line, realrun stays
                                            // false unless an earlier line in the same request set
                                            // it.
                                            if (line.contains("REAL")) {
                                                realrun = true;
                                            }
                                            try {
                                                // Any exception from the run is reported only as
                                                // ERROR; the details are discarded.
                                                ESXiManager.execute(realrun);
                                                sqliteResult = "OK";
                                            } catch (Exception e) {
                                                sqliteResult = "ERROR";
                                            }
                                        } else if (line.startsWith("TEST-CRED=ESXI")) {
                                            // Truncates and rewrites the file on each request, one
                                            // line per credential in list order, marked with an
                                            // HTML check or cross entity.
                                            FileOutputStream fout = new FileOutputStream("/var/log/testesxicredentials.txt");
                                            for (ESXiCredential cr : ESXiManager.credentials) {
                                                try {
                                                    cr.test();
                                                    // Only MalformedURLException and RemoteException
                                                    // count as a failed credential; any other
                                                    // IOException ends the request through the outer
                                                    // catch, and the client gets no reply.
                                                    fout.write(("&check; " + cr.getUrl() + "\n").getBytes());
                                                } catch (MalformedURLException | RemoteException ex) {
                                                    fout.write(("&cross; " + cr.getUrl() + "\n").getBytes());
                                                }
                                            }
                                            fout.flush();
                                            fout.close();
                                            fout = null;
                                        } else if (line.startsWith("TEST=SYNETO")) {
                                            if (line.contains("REAL")) {
                                                realrun = true;
                                            }
                                            try {
                                                SynetoManager.execute(realrun);
                                                sqliteResult = "OK";
                                            } catch (Exception e) {
                                                sqliteResult = "ERROR";
                                            }
                                        } else if (line.startsWith("TEST-CRED=SYNETO")) {
                                            // Same report as the ESXi credential check, but it
                                            // walks the Syneto credentials into a separate file.
                                            FileOutputStream fout = new FileOutputStream("/var/log/testsynetocredentials.txt");
                                            for (ESXiCredential cr : SynetoManager.credentials) {
                                                try {
                                                    cr.test();
                                                    fout.write(("&check; " + cr.getUrl() + "\n").getBytes());
                                                } catch (MalformedURLException | RemoteException ex) {
                                                    fout.write(("&cross; " + cr.getUrl() + "\n").getBytes());
                                                }
                                            }
                                            fout.flush();
                                            fout.close();
                                            fout = null;
                                        }
                                    }
                                    // These checks run in a fixed order after every line is
                                    // parsed, so when several are present the last non-empty one
                                    // wins, with CFGCMD having the final say.
                                    if (sqliteTableRequest.length() > 0) {
                                        sqliteResult = ConfigDB.TableRequest(sqliteTableRequest);
                                    }
                                    if (sqliteTableRequestJson.length() > 0) {
                                        sqliteResult = ConfigDB.TableRequestJson(sqliteTableRequestJson);
                                    }
                                    if (sqlSizeTable.length() > 0) {
                                        // Concatenated onto an empty string because the size
                                        // result is sent as text.
                                        sqliteResult = "" + ConfigDB.getSizeTable(sqlSizeTable);
                                    }
                                    if (sqliteTableRequestCsv.length() > 0) {
                                        sqliteResult = ConfigDB.TableRequestCsv(sqliteTableRequestCsv, "cfg", "valore");
                                    }
                                    if (sqliteSingleDataRequest.length() > 0) {
                                        sqliteResult = ConfigDB.SingleDataRequest(sqliteSingleDataRequest);
                                    }
                                    if (command.length() > 0) {
                                        sqliteResult = ConfigDB.Command(command);
                                    }
                                    // The reply is HTTP-shaped, so a plain HTTP client on the
                                    // loopback address can read the result as the body.
                                    out.write("HTTP/1.1 200 OK\r\n");
                                    out.write("Content-Type: text/html\r\n");
                                    // Counts bytes in the platform default charset, which matches
                                    // what the OutputStreamWriter writes because it uses the same
                                    // default.
                                    out.write("Content-Length: " + sqliteResult.getBytes().length + "\r\n");
                                    out.write("Connection: close\r\n");
                                    out.write("\r\n");
                                    out.write(sqliteResult);
                                    // Closing the writer flushes the buffered reply and also
                                    // closes the socket's streams.
                                    out.close();
                                    in.close();
                                    // Stops the read loop, so the connection is closed below and
                                    // the server returns to accept.
                                    awaitingRequest = false;
                                }
                            }
                        }
                    } else {
                        System.out.println("Connection refused from " + socket.getInetAddress().toString() + " [" + socket.toString() + "]");
                    }
                } catch (IOException e) {
                    System.err.println("ERROR: " + e.toString());
                    // An I/O error on one connection is logged and listening continues, unless the
                    // server socket itself has been closed.
                    KeepServerListening = !serverSocket.isClosed();
                }
                // Runs after every connection, including refused ones, so each accepted socket is
                // released before the next accept.
                socket.close();
            }
            serverSocket.close();
        } catch (Exception e) {
            System.err.println("ERROR: " + e.toString());
            e.printStackTrace();
        }
    }
}
