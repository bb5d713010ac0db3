/*
 * Turns system broadcasts (screen on or off, shutdown, outgoing call, phone ringing or idle) into
 * integer codes from RecApplication and passes them to a listener, which is the receiving Context
 * cast to InterruptListner. Two static flags are shared by every receiver instance and debounce
 * the phone-state broadcasts. The Context handed to onReceive must implement InterruptListner, or
 * the cast throws ClassCastException.
 */
package com.m2.wifirecorder.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.m2.wifirecorder.RecApplication;

public class InterruptBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so the state lasts across receiver instances; the first RINGING sets
     * OnceCalledCallOccured and the first IDLE sets OnceCalledCallEnded, each clearing the other.
     */
    public static boolean OnceCalledCallEnded, OnceCalledCallOccured;
    InterruptListner mInterruptListner;
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // The listener is bound on a fresh receiver, and re-bound only while no call is being
        // tracked
        if (mInterruptListner == null || (!OnceCalledCallEnded && !OnceCalledCallOccured)) {
            mInterruptListner = (InterruptListner) context;
        }

        // The four action checks run before the phone-state extra is read, so an intent with one
        // of these actions never reaches the RINGING or IDLE branches.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            mInterruptListner.gotInterruptBroadcast(RecApplication.SCREEN_ON);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            mInterruptListner.gotInterruptBroadcast(RecApplication.SCREEN_OFF);

        } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            mInterruptListner.gotInterruptBroadcast(RecApplication.DEVICE_SHUTDOWN);
        } else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            mInterruptListner.gotInterruptBroadcast(RecApplication.OUTGOING_CALL_OCCURED);

        } else if ("RINGING".equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            if (!OnceCalledCallOccured) {
                System.out.println("callback call occured main one");
                OnceCalledCallOccured = true;
                OnceCalledCallEnded = false;
                System.out.println(context + "    hello try broadcast " + intent + "   sdighsdog   " + mInterruptListner);
                mInterruptListner.gotInterruptBroadcast(RecApplication.CALL_OCCURED);
            } else {
                // A repeated RINGING sends nothing and clears the flag, so RINGING, RINGING,
                // RINGING gives a callback, then none, then another.
                OnceCalledCallOccured = false;
            }
        } else if ("IDLE".equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            if (!OnceCalledCallEnded) {
                OnceCalledCallEnded = true;
                // Clearing the ringing flag lets the next RINGING report a new call after this one
                // ends.
                OnceCalledCallOccured = false;
                mInterruptListner.gotInterruptBroadcast(RecApplication.CALL_ENDED);
            } else {
                OnceCalledCallEnded = false;
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            System.out.println("destroyed broadcast");
        }
    }


    /**
     * Implemented by the Context that receives the broadcast; code is one of the RecApplication
     * constants.
     */
    public interface InterruptListner {
        public void gotInterruptBroadcast(int code);
    }
}
