package com.galberio.astarte;

import java.util.HashMap;

public class AstarteCommClient implements Runnable {
    public static boolean started = false;
    public static boolean commError = true;
    public static boolean registered = false;
    public static boolean commEnabled = false;
    static byte[] token = new byte[29];

    public static byte[] getAstarteToken() {
        return token;
    }

    @Override
    public void run() {

    }

    static HashMap<String, Boolean> latchAlarms = new HashMap<String, Boolean>();

    public static void publishDatalogTT(HashMap<String, Object> payload) {

    }

    public static void publishDatalogTM(HashMap<String, Object> payload) {

    }

    public static void publishDatalogMM(HashMap<String, Object> payload) {

    }

    public static void addAlarm(long timestamp, int id, boolean status) {

    }
}
