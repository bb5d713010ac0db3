/*
 * Runs as a foreground service that keeps the shared web socket in RecApplication alive by sending
 * a two-byte frame, then waiting mPingingInterval milliseconds before the next. onCreate makes the
 * Handler; onStartCommand posts the notification on its channel and starts the loop; onDestroy
 * removes the pending ping. mPinger reposts itself in a finally block, so the loop goes on whether
 * the socket is missing or closed or a send throws, until stopPingingTask removes it.
 */
package com.m2.wifirecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.m2.wifirecorder.Pages.HomeActivityWSS;

public class PingService extends Service {
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * Made in onCreate on the main thread, so later pings run on the main looper.
     */
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Sends a small keep-alive frame over the open web socket, then reschedules itself
    Runnable mPinger = new Runnable() {
        @Override
        public void run() {
            try {
                System.out.println(".......................Pinging");
                if(RecApplication.mWebSocket != null && RecApplication.mWebSocket.isOpen()) {
                    byte[] data = {0,0};
                    RecApplication.mWebSocket.send(data);
                }
            } catch (Exception e) {
                // A socket that closed after the check fails the send; the loop goes on.
                e.printStackTrace();
            } finally {
                // The interval is read anew on each run, so a change to mPingingInterval takes
                // effect from the next scheduling.
                mHandler.postDelayed(mPinger, RecApplication.mPingingInterval);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String input = intent.getStringExtra("inputExtra");
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, HomeActivityWSS.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Dictation Service")
                .setContentText(input)
                .setSmallIcon(R.drawable.recordicon)
                .setContentIntent(pendingIntent)
                .build();
        // Must follow channel creation; the notification id has to be nonzero.
        startForeground(1, notification);

        startPingingTask();
        // If the system kills the process, the service is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopPingingTask();
    }

    void startPingingTask() {
        // The first ping runs at once on the calling thread and later ones follow on mHandler.
        // A loop still pending from an earlier start is removed first, so only one runs.
        stopPingingTask();
        mPinger.run();
    }

    void stopPingingTask() {
        mHandler.removeCallbacks(mPinger);

    }

    private void createNotificationChannel() {
        // Channels exist only from Android O on; older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

}
