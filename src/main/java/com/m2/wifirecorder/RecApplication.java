/*
 * Holds process-wide state in static fields: the shared web socket and ping interval read by
 * PingService, the logged-in user's data, the macro list, service URLs and key strings, and
 * integer codes for phone and device events. onCreate records the instance for getApplication and
 * makes the macro list empty, so both are null before the application is created.
 */
package com.m2.wifirecorder;

import android.app.Application;

import com.m2.wifirecorder.Entity.EnLoginData;
import com.m2.wifirecorder.Entity.EnMacroData;

import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;

public class RecApplication extends Application {
    public static final String PHONE_STATE = "android.intent.action.PHONE_STATE";
    public static final int SCREEN_OFF = 111111;
    public static final int SCREEN_ON = 88888;
    public static List<EnMacroData> macroList;
    public static final int CALL_OCCURED = 444444;
    public static final int CALL_ENDED = 5555555;
    public static final int BATTERY_LOW = 222222;
    public static final int DEVICE_SHUTDOWN = 7777777;
    public static final int OUTGOING_CALL_OCCURED = 6454654;

    public static boolean incall = false;
    /**
     * An instance field, unlike the static URLs, so callers reach it through getApplication(); it
     * starts as an empty string.
     */
    private String ServerUrl = "";
    public static String SERVER_URL = "https://service.example/etransVR/WebService/M2VRBarService.asmx";
    public static String NAMESPACE = "http://tempuri.org/";
    public static String DEST_URL = "destinationurl";
    public static String DEST_ID = "destinationID";
    public static EnLoginData loginData;
    public static String NV_URL = "nvoqurl";
    public static String NV_USER = "nvoquser";
    public static String NV_PWD = "nvoqpwd";

    public static String APP_URL = "appurl";
    public static String APP_USER = "appuser";
    public static String APP_PWD = "apppwd";

    public static WebSocketClient mWebSocket;
    /**
     * Milliseconds between pings; PingService reads it each time it reschedules.
     */
    public static int mPingingInterval = 3000;

    /**
     * Set in onCreate; getApplication returns null before that.
     */
    private static RecApplication _current;

    @Override
    public void onCreate() {
        super.onCreate();
        _current = this;
        macroList = new ArrayList<>();
    }

    public static RecApplication getApplication(){
        return _current;
    }

    public String getServerUrl() {
        return ServerUrl;
    }

    public void setServerUrl(final String rawServerUrl) {
        this.ServerUrl = rawServerUrl;
    }

}
