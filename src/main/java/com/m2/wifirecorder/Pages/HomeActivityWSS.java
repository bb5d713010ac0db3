/*
 * Records microphone audio, streams it over a WebSocket to a dictation service, and shows the text
 * that comes back; each stable piece of text is also posted to a web service under a per-dictation
 * id. The first Record press opens the socket on a new thread. onOpen sends a STARTDICTATION
 * request, and a message containing STARTDICTATION starts a capture thread that reads 16-bit mono
 * PCM at 16 kHz, doubles each sample, meters it and sends it until stopRecording is set. Stable
 * text is queued in DictStack and drained by a single sender thread. Stop sends AUDIODONE after a
 * delay, and onClose or onError reset the screen and flags. Pausing, phone calls and the macro
 * dialog all act through isPaused and RecApplication.incall, and these plain fields are written
 * from the UI, socket and worker threads.
 */
package com.m2.wifirecorder.Pages;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.m2.wifirecorder.Entity.EnMacroData;
import com.m2.wifirecorder.Entity.EnTranscriptData;
import com.m2.wifirecorder.PingService;
import com.m2.wifirecorder.R;
import com.m2.wifirecorder.RecApplication;
import com.m2.wifirecorder.Server.WebServiceCall;
import com.m2.wifirecorder.Tools.InterruptBroadcastReceiver;
import com.m2.wifirecorder.Tools.Levelmeter;
import com.m2.wifirecorder.Tools.Utility;
import com.m2.wifirecorder.Tools.WaveformView;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.OkHttpClient;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

//WebSocket Version
public class HomeActivityWSS extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, InterruptBroadcastReceiver.InterruptListner {
    ImageButton btnStartRec, btnMacro, btnStop;
    /**
     * The capture thread in startRecordAudio writes to this meter with the peak sample of each
     * buffer.
     */
    public Levelmeter mLevelmeter;
    private InterruptBroadcastReceiver mInterruptHandler;
    /**
     * Holds what registerReceiver returned: the current sticky broadcast matching the filter, or
     * null if there is none.
     */
    public Intent baseIntent;
    WaveformView graphVisualizer;
    AudioManager am;
    TextView txtStatus;
    EditText txtOut;
    boolean callactive;
    /**
     * hasPermission becomes true only when every requested permission is granted. A true
     * isNewDictation makes the next Record press open a new session; a false one makes that press
     * toggle pause.
     */
    Boolean isRecording = false, hasPermission = false, isNewDictation = true;
    WebServiceCall webService;
    Handler mHandler;
    /**
     * Rebuilt at the start of each web-service call in SendDictationText, LoadMacroList and
     * SendMacro, which run on separate worker threads.
     */
    LinkedHashMap<String, Object> paramMap;
    EnMacroData selectedMacro;
    Dialog listDialog;
    StringBuilder sb;
    List<String> macros;
    /**
     * msg is read by the posted toast runnable when it runs. out holds the latest stable text or
     * the fetched transcript.
     */
    String msg, out;
    /**
     * The music volume that was set before onCreate changed it; onDestroy restores it.
     */
    int previousVolume;
    OkHttpClient client;
    Gson gson = new Gson();
    /**
     * Must match the sampleRate sent in the STARTDICTATION request, because the audio is sent
     * without any header.
     */
    private static int SAMPLERATE = 16000;
    private AudioRecord audiorecord;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Set true when a STARTDICTATION message arrives and false on Stop or on a dropped session.
     * The capture loop reads audio only while it is true.
     */
    boolean isReadyToRecord = false;
    /**
     * The capture loop in startRecordAudio runs until this is true. Only a new-dictation Record
     * press clears it.
     */
    boolean stopRecording = false;
    /**
     * Computed once, at field initialisation, for 16 kHz mono 16-bit audio. It is used both as the
     * AudioRecord buffer size and as the size of each read array, so one read yields at most
     * minBufSize / 2 samples.
     */
    int minBufSize = AudioRecord.getMinBufferSize(SAMPLERATE, channelConfig, audioFormat);
    MediaRecorder recorder;
    AudioTrack track;
    private String baseurl = "", desturl = "", username = "", password = "";
    /**
     * dictationId is the press time in milliseconds written as a decimal string. It is sent with
     * every text and macro and forms part of the transcript URL. basicAuth is the Authorization
     * header used only by getOutputText.
     */
    String tenantKey = "", dictationId = "", basicAuth = "";
    /**
     * The last web-service reply. Every call overwrites it, whichever thread made the call.
     */
    private String RESPONSE = "";
    /**
     * While true, the capture loop still reads audio but discards it instead of sending it, and
     * starts the pinger once.
     */
    boolean isPaused = false;
    /**
     * Endpoint that initDictation connects to for each new dictation.
     */
    URI uri = URI.create("wss://test.nvoq.com/wsapi/v2/dictation/topics/general_medicine");

    /**
     * Created lazily on the UI thread in the Stop handler, so it is bound to the main looper and
     * mRecordStop runs there.
     */
    Handler mRecordStopHandler;

    // Tells the server that no more audio will follow
    Runnable mRecordStop = new Runnable() {
        @Override
        public void run() {
            try {
                // A bare JSON request with no params; the server is expected to finish the session
                // and close the socket, which lands in onClose.
                String data = "{\"apiVersion\": \"1.1\",\"method\": \"AUDIODONE\"}";
                Log.d("audiodone", data);
                // If the socket has already closed, nothing is sent and there is no retry.
                if (RecApplication.mWebSocket != null && RecApplication.mWebSocket.isOpen()) {
                    RecApplication.mWebSocket.send(data);
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    };


    /**
     * Sets up the web-service client and the interrupt receiver, stores the URLs, builds the auth
     * header, raises the music volume, binds the views, requests permissions and creates the text
     * queue. Record presses are ignored until the permission callback succeeds.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homewss);

        try {
            // If SERVER_URL is not a valid URI, webService stays null. Each later call then throws
            // inside its own try block and is reported as a failure.
            webService = new WebServiceCall(this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        mInterruptHandler = new InterruptBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(RecApplication.PHONE_STATE);
        // The receiver stays registered for the life of the activity; onDestroy unregisters it.
        baseIntent = registerReceiver(mInterruptHandler, filter);

        baseurl = "https://test.nvoq.com/SCDictation/rest";
        desturl = "";
        Utility.saveAppData(this, RecApplication.NV_URL, baseurl);
        baseurl = Utility.loadAppData(this, RecApplication.NV_URL);
        Utility.saveAppData(this, RecApplication.DEST_URL, desturl);
        desturl = Utility.loadAppData(this, RecApplication.DEST_URL);
        username = Utility.loadAppData(this, RecApplication.NV_USER);
        password = Utility.loadAppData(this, RecApplication.NV_PWD);
        final String userCredentials = username + ":" + password;
        // The header value is "Basic " followed by Base64 of "user:password" with NO_WRAP, so no
        // line break ends up inside it. For example, "a:b" encodes to "YTpi".
        basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);

        am =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        this.previousVolume = am.getStreamVolume(
                AudioManager.STREAM_MUSIC);

        // Sets the music stream to index 10 with no flags, so no volume UI appears; what index 10
        // means depends on the device's range.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);

        txtStatus = findViewById(R.id.txtStatus);
        txtOut = findViewById(R.id.txtOut);
        btnStartRec = findViewById(R.id.btnRecord);
        btnMacro =
                findViewById(R.id.btnMacro);
        btnStop = findViewById(R.id.btnStop);
        btnStartRec.setOnClickListener(this);
        btnMacro.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        txtOut.setOnClickListener(this);
        mLevelmeter = findViewById(R.id.seekBar_levelmeter);
        graphVisualizer = findViewById(R.id.graphVisualizer);
        sb = new StringBuilder();


        checkPermission();

        if (mHandler == null) {
            mHandler = new Handler();
        }
        // The list is synchronized because the socket thread appends to it while the sender thread
        // removes from it. Each call is atomic on its own, but a size check followed by a remove
        // is not.
        DictStack = Collections.synchronizedList(new ArrayList<String>());
    }

    /**
     * Handles the Record, Stop and Macro buttons. txtOut is registered too, but it matches no
     * case, so clicking it does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRecord:

                // Without every permission granted, a Record press is ignored and no message is
                // shown.
                if (hasPermission) {
                    isRecording = true;
                    if (isNewDictation) {
                        // A press at 1234567 ms since the epoch gives the id "1234567".
                        dictationId = Long.toString(System.currentTimeMillis());
                        txtOut.setText("");
                        sb = new StringBuilder();
                        out = "";
                        // Record stays disabled until a STARTDICTATION message re-enables it, or
                        // until onClose or dropRecording does.
                        btnStartRec.setEnabled(false);
                        txtStatus.setText("Initializing Dictation...");
                        mLevelmeter.setVisibility(View.INVISIBLE);
                        graphVisualizer.setVisibility(View.INVISIBLE);
                        btnStop.setVisibility(View.INVISIBLE);
                        isNewDictation = false;
                        stopRecording = false;
                        isPaused = false;
                        btnStartRec.setImageResource(R.drawable.recordiconred);
                        StartDictationTask startDictationTask = new StartDictationTask();
                        // Opening the socket runs on its own thread. Everything after that is
                        // driven by the socket callbacks.
                        startDictationTask.start();
                    } else {
                        // On a running dictation, Record acts as a pause toggle: audio is still
                        // read but is no longer sent.
                        isPaused = !isPaused;
                        if (isPaused) {
                            if (mHandler == null) {
                                mHandler = new Handler();
                            }
                            txtStatus.setText("Paused");
                            btnStartRec.setImageResource(R.drawable.pauseactiveicon);
                        } else {
                            // When resuming, incall is cleared and the pinger is stopped. That
                            // lets the capture loop start the pinger again on the next pause,
                            // because it starts it only while incall is false.
                            if (RecApplication.incall) {
                                RecApplication.incall = false;
                                stopPingingTask();
                            }
                            txtStatus.setText("Recording");
                            btnStartRec.setImageResource(R.drawable.recordiconred);
                        }
                    }
                    btnStop.setImageResource(R.drawable.stopicon);
                }
                break;
            case R.id.btnStop:
                // Capture stops at once, but the socket stays open so the server can still return
                // text. The final reset happens in onClose.
                isReadyToRecord = false;
                stopRecording = true;
                txtStatus.setText("Sending Data...");
                mLevelmeter.setVisibility(View.INVISIBLE);
                btnStartRec.setImageResource(R.drawable.recordicon);
                btnStop.setImageResource(R.drawable.stopiconred);

                if (mRecordStopHandler == null) {
                    mRecordStopHandler = new Handler();
                }

                // AUDIODONE is sent 6000 ms later, through mRecordStop on the main looper.
                stopRecordAudioTask();

                break;
            case R.id.btnMacro:
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                txtStatus.setText("");
                // Setting isPaused holds back the audio while the macro list is loaded or shown;
                // cancelling the dialog clears it.
                isPaused = true;
                // An empty cached list triggers a server request first; otherwise the cached list
                // is shown directly.
                if (RecApplication.macroList.size() == 0) {
                    LoadMacroTask();
                } else {
                    showMacroDialog();
                }
                break;
        }
    }

    /**
     * Creates the client and stores it in RecApplication.mWebSocket, so mRecordStop, the pinger
     * and the capture loop reach the same socket. The callbacks run on the client's own thread,
     * which is why every UI change is posted to the main looper.
     */
    private void initDictation() {
        try {
            RecApplication.mWebSocket = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.d("Connected: ", RecApplication.mWebSocket.getConnection().toString());
                    // The handshake has completed, so the STARTDICTATION request can be sent on
                    // the open socket.
                    startDictation();
                }

                @Override
                public void onMessage(final String message) {
                    Log.i("Received: ", message);
                    // The match is a substring test on the raw message, so any message containing
                    // STARTDICTATION starts a capture thread.
                    if (message.contains("STARTDICTATION")) {
                        // isReadyToRecord is set before the thread starts, so the check in
                        // startRecordAudioTask passes.
                        isReadyToRecord = true;
                        startRecordAudioTask();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                txtStatus.setText("Recording");
                                mLevelmeter.setVisibility(View.VISIBLE);
                                graphVisualizer.setVisibility(View.INVISIBLE);
                                btnStop.setVisibility(View.VISIBLE);
                                txtOut.setVisibility(View.VISIBLE);
                                txtOut.setText("");
                                btnStartRec.setEnabled(true);
                            }
                        });
                    }
                    // Only the data object is mapped to EnTranscriptData. Only kind STABLETEXT
                    // with non-empty text is used; HYPOTHESISTEXT and other kinds are ignored.
                    if (message.contains("substitutedText")) {
                        JsonObject jsObj = new JsonParser().parse(message).getAsJsonObject();
                        transcriptData =
                                gson.fromJson(jsObj.get("data").getAsJsonObject(), EnTranscriptData.class);
                        if (transcriptData.getText() != null && transcriptData.getKind() != null && (transcriptData.getKind().equals("STABLETEXT")) & transcriptData.getText().length() > 0) {
                            out = transcriptData.getText();
                            DictStack.add(out);
                            // The first stable text starts a single sender thread. sendingText
                            // then stays true until onClose, dropRecording or onDestroy clears it,
                            // so later texts are simply queued.
                            if(!sendingText) {
                                sendingText = true;
                                SendDictationTextTask();
                            }
                            // sb gathers the whole dictation, with each piece followed by one
                            // space.
                            sb.append(out + " ");
                            System.out.println("........TEXT:" + out);
                            System.out.println("........WHOLETEXT:" + sb.toString());
                        }
                    }
                    // A textDone message is only logged here; the session ends when the socket
                    // closes.
                    if (message.contains("\"textDone\":true")) {
                        try {
                            Log.d("TAG", "CLOSING>>>>" + message);
                        } catch (Exception e) {
                            System.out.println("exception: " + e.toString());
                        }
                    }
                }

                @Override
                public void onClose(int code, String message, boolean remote) {
                    Log.d("Closed", "Code = " + code + ", Reason: " + message);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            RecApplication.mWebSocket.close();
                            RecApplication.incall = false;
                            stopPingingTask();
                            btnStop.setImageResource(R.drawable.stopicon);
                            txtStatus.setText("");
                            isRecording = false;
                            stopRecording = true;
                            isNewDictation = true;
                            sendingText = false;
                            mLevelmeter.setVisibility(View.INVISIBLE);
                            graphVisualizer.setVisibility(View.INVISIBLE);
                            btnStop.setVisibility(View.INVISIBLE);
                            btnStartRec.setEnabled(true);
                            btnStop.setEnabled(true);
                            btnStartRec.setImageResource(R.drawable.recordicon);
                            if (audiorecord != null) {
                                audiorecord.release();
                            }
                        }
                    });

                }

                @Override
                public void onError(Exception e) {
                    Log.d("Error: ", e.toString());
                    dropRecording();
                }
            };
            // connect starts the client's own thread and returns without waiting for the
            // handshake.
            RecApplication.mWebSocket.connect();
        } catch (Exception e) {
            Log.d("Exception: ", e.toString());
        }
    }

    /**
     * Sends the session request. The username and password are written with gson.toJson, so quotes
     * and backslashes are escaped; for example, a"b becomes "a\"b". The request names wav at 16000
     * Hz and asks for both hypothesis and stable text.
     */
    private void startDictation() {
        try {
            String data = "{\n" +
                    "\"apiVersion\": \"1.1\"," +
                    "\"method\": \"STARTDICTATION\"," +
                    "\"params\": {" +
                    "\"id\": " + gson.toJson(username) + "," +
                    "\"authorization\": " + gson.toJson(password) + "," +
                    "\"externalId\": \"TestDictation\"," +
                    "\"audioFormat\": {" +
                    "\"encoding\": \"wav\"," +
                    "\"sampleRate\": 16000" +
                    "}," +
                    "\"snsContext\": {" +
                    "\"dictationContext\": \"\"," +
                    "\"selectionOffset\": 0," +
                    "\"selectionEndIndex\": 0" +
                    "}," +
                    "\"returnSubscriptions\": [" +
                    "\"HYPOTHESISTEXT\"," +
                    "\"STABLETEXT\"" +
                    "]" +
                    "}" +
                    "}";
            // If the socket closed between onOpen and this point, no request is sent and Record
            // stays disabled until onClose resets it.
            if (RecApplication.mWebSocket != null && RecApplication.mWebSocket.isOpen()) {
                RecApplication.mWebSocket.send(data);
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Returns the activity to idle on the UI thread, drops the text gathered so far and shows a
     * retry toast. onError and a failed transcript fetch both call it.
     */
    private void dropRecording() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (audiorecord != null) {
                    audiorecord.release();
                }
                mLevelmeter.setVisibility(View.INVISIBLE);
                graphVisualizer.setVisibility(View.INVISIBLE);
                btnStop.setVisibility(View.INVISIBLE);
                txtOut.setText("");
                sb = new StringBuilder();
                out = "";
                btnStartRec.setEnabled(true);
                btnStop.setEnabled(true);
                isReadyToRecord = false;
                // stopRecording is set here so this session's capture loop ends; the next Record
                // press clears it. isNewDictation is set true so that press opens a new socket.
                stopRecording = true;
                isRecording = false;
                isNewDictation = true;
                sendingText = false;
                txtStatus.setText("");
                btnStop.setImageResource(R.drawable.stopicon);
                btnStartRec.setImageResource(R.drawable.recordicon);
                Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the socket off the UI thread; the thread ends once connect returns.
     */
    public class StartDictationTask extends Thread {
        public void run() {
            // Set here, this priority applies to the new thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                initDictation();
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
        }
    }

    /**
     * The capture loop blocks until stopRecording is set, so it gets its own thread. If Stop was
     * pressed before the thread runs, the check fails and no recorder is created.
     */
    public void startRecordAudioTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isReadyToRecord) {
                    startRecordAudio();
                }
            }
        }).start();
    }

    /**
     * The new thread only posts to mRecordStopHandler, so mRecordStop itself runs on the main
     * looper 6000 ms after Stop.
     */
    public void stopRecordAudioTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mRecordStopHandler.postDelayed(mRecordStop, 6000);
            }
        }).start();
    }

    /**
     * Reads from the VOICE_COMMUNICATION source in chunks of minBufSize bytes. A fresh array is
     * allocated for each chunk. The recorder is released by onClose, dropRecording or onDestroy,
     * not here.
     */
    public void startRecordAudio() {
        int numBytes;
        audiorecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLERATE, channelConfig, audioFormat, minBufSize);
        audiorecord.startRecording();
        while (!stopRecording) {
            byte[] buffer = new byte[minBufSize];
            if (isReadyToRecord) {
                // read blocks until audio is available and returns a byte count or a negative
                // error code; only positive counts go on.
                numBytes = audiorecord.read(buffer, 0, buffer.length);
                if (numBytes > 0) {
                    try {
                        if (RecApplication.mWebSocket != null && RecApplication.mWebSocket.isOpen()) {
                            // While paused, the buffer is dropped. The first paused buffer read
                            // while incall is false starts the pinger, and the first ping is sent
                            // on this capture thread.
                            if (!isPaused) {
                                // With doubling and clipping, a sample of 20000 becomes 40000 and
                                // is clipped to 32767, while -100 becomes -200.
                                for (int i = 0; i < numBytes / 2; i++) {
                                    // Each 16-bit sample is doubled and clipped to its range
                                    // before the level is measured and the buffer is sent, so
                                    // both the meter and the server see the altered samples.
                                    int sample = Math.max(Short.MIN_VALUE, Math.min(getShort(buffer[i * 2], buffer[i * 2 + 1]) * 2, Short.MAX_VALUE));
                                    // The value is written back little-endian, low byte first; for
                                    // example, 400 is stored as 0x90, 0x01.
                                    buffer[i * 2] = (byte) sample;
                                    buffer[i * 2 + 1] = (byte) (sample >> 8);
                                }
                                // The peak starts at 0 and counts only values above it, so a
                                // buffer holding only negative samples gives a reading of 0.
                                short v;
                                for (int i = 0; i < numBytes / 2; i++) {
                                    v = getShort(buffer[i * 2], buffer[i * 2 + 1]);
                                    if (v > cAmplitude) {
                                        cAmplitude = v;
                                    }
                                }
                                // The meter receives a value from 0 to 32767, and the peak is
                                // reset for the next buffer.
                                mLevelmeter.setProgress(cAmplitude);
                                cAmplitude = 0;
                                RecApplication.mWebSocket.send(buffer);
                            } else if (!RecApplication.incall) {
                                // keep the connection alive while paused
                                RecApplication.incall = true;
                                startPingingTask();
                            }
                        }

                    } catch (Exception e) {
                        Log.d("websocketEXeption", e.toString());
                    }
                }
            }
        }
    }

    /**
     * Joins two little-endian bytes into one signed sample. The high byte keeps its sign when
     * shifted, so 0xFF, 0xFF gives -1.
     */
    private short getShort(byte lowByte, byte highByte) {
        // lowByte is masked to its 8 bits before the OR, so bytes 0x90, 0x01 give 0x0190 (400).
        return (short) ((lowByte & 0xff) | (highByte << 8));
    }

    /**
     * The peak of the current buffer in the capture loop.
     */
    private int cAmplitude = 0;

    EnTranscriptData transcriptData;

    /**
     * True while a sender thread is running or is allowed to keep waiting for more text.
     */
    boolean sendingText=false;
    /** Transcript requests made since getOutputTextTask started. */
    int transcriptTries;
    /**
     * Stable texts in arrival order; the sender thread removes them from the front.
     */
    List<String> DictStack;
    /**
     * Each queued text is removed from the front, sent to the web service synchronously, then
     * appended to txtOut on the main thread with a leading space. A failed send is not retried,
     * but the text is still shown.
     */
    public void SendDictationTextTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This thread polls without sleeping until sendingText is cleared by onClose or
                // dropRecording and the texts still queued are sent. The list is also appended
                // from the socket thread.
                while(sendingText || DictStack.size()>0){
                     if(DictStack.size()>0){
                         final String text = DictStack.remove(0);
                         SendDictationText(text);
                         Handler handler = new Handler(Looper.getMainLooper());
                         handler.post(new Runnable() {
                         @Override
                         public void run() {
                                txtOut.setText(txtOut.getText().toString()+ " " + text);
                            }
                         });
                     }
                }
            }
        }).start();
    }

    /**
     * Posts the user id, the text and dictationId. The reply is only printed, and every exception
     * is caught here so the sender thread keeps going.
     */
    private void SendDictationText(String text) {
        try {
            System.out.println("........SENDING>>>>>:" + text);
            paramMap = new LinkedHashMap<>();
            paramMap.put("userId", RecApplication.loginData.getDoctorId());
            paramMap.put("vrText", text);
            paramMap.put("did", dictationId);
            RESPONSE = webService.getServiceResponse("SaveVrTextFromNvoqTest", paramMap);
            if (RESPONSE != null) {
                System.out.println("........BCKSENDING>>>>>:" + RESPONSE);
                if (!RESPONSE.contains("SaveVrTextFromNvoqResult")) {
                    System.out.println(RESPONSE.toString());
                }
            } else System.out.println(RESPONSE);
        } catch (Exception ex) {
            System.out.println(RESPONSE);
            ex.printStackTrace();
        }
    }

    /**
     * Sends two zero bytes, which is one silent 16-bit sample. In finally, it reschedules itself
     * on mHandler every mPingingInterval, so the chain keeps running until stopPingingTask removes
     * the pending run.
     */
    Runnable mPinger = new Runnable() {
        @Override
        public void run() {
            try {
                System.out.println(".......................Pinging");
                if (RecApplication.mWebSocket != null && RecApplication.mWebSocket.isOpen()) {
                    byte[] buffer = {0, 0};
                    RecApplication.mWebSocket.send(buffer);
                }
            } catch (Exception e) {
                // A socket that closed after the check fails the send; the chain goes on.
                e.printStackTrace();
            } finally {
                mHandler.postDelayed(mPinger, RecApplication.mPingingInterval);
            }

        }
    };

    /**
     * Sends the first ping immediately on the caller's thread; later pings run through mHandler.
     */
    void startPingingTask() {
        mPinger.run();
    }

    /**
     * Removes only a pending run. Clearing incall alongside this lets the capture loop start the
     * chain again.
     */
    void stopPingingTask() {
        mHandler.removeCallbacks(mPinger);
    }

    /**
     * Starts PingService in the foreground during a call; the text extra describes the paused
     * state.
     */
    public void startService() {
        Intent serviceIntent = new Intent(this, PingService.class);
        serviceIntent.putExtra("inputExtra", "Dictation paused");

        ContextCompat.startForegroundService(this, serviceIntent);
    }

    public void stopService() {
        Intent serviceIntent = new Intent(this, PingService.class);
        stopService(serviceIntent);
    }

    @Override
    public void gotInterruptBroadcast(int code) {

        switch (code) {
            case RecApplication.CALL_OCCURED:
                System.out.println("INCOMING CALL OCCURED .....");
                if (isRecording) {
                    txtStatus.setText("Paused");
                    btnStartRec.setImageResource(R.drawable.recordicon);
                    isPaused = true;
                    callactive = true;
                }
                RecApplication.incall = true;
                startService();
                break;
            case RecApplication.CALL_ENDED:
                System.out.println("CALL ENDED .....");
                if (isRecording) {
                    txtStatus.setText("Recording");
                    btnStartRec.setImageResource(R.drawable.recordiconred);
                    isPaused = false;
                    callactive = false;
                }
                RecApplication.incall = false;
                stopService();
                break;
            case RecApplication.OUTGOING_CALL_OCCURED:
                System.out.println("OUTGOING CALL OCCURED .....");
                if (isRecording) {
                    txtStatus.setText("Paused");
                    btnStartRec.setImageResource(R.drawable.recordicon);
                    isPaused = true;
                    callactive = true;
                }
                RecApplication.incall = true;
                startService();
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Log.v("TAG", "Home Button Pressed");
        super.onUserLeaveHint();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // An exception here, for example from a receiver that is no longer registered, is
            // ignored so the rest of the cleanup still runs.
            unregisterReceiver(mInterruptHandler);
        } catch (Exception ex) {
        }


        // The music volume saved in onCreate is restored here, and a running dictation ends:
        // its capture and text loops, its pinger and its socket.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
        stopRecording = true;
        sendingText = false;
        stopPingingTask();
        if (RecApplication.mWebSocket != null) {
            RecApplication.mWebSocket.close();
        }
        if (audiorecord != null) {
            audiorecord.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem menuItem = menu.findItem(R.id.about);
        if (menuItem != null) {
            ImageButton aboutButton = menuItem.getActionView().findViewById(R.id.aboutbutton);
            aboutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAboutScreen();
                }
            });
        }

        menuItem = menu.findItem(R.id.settings);
        if (menuItem != null) {
            ImageButton buttonview = menuItem.getActionView().findViewById(R.id.button);
            buttonview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingScreen();
                }
            });
        }
        menuItem = menu.findItem(R.id.signout);
        if (menuItem != null) {
            ImageButton buttonview = menuItem.getActionView().findViewById(R.id.button);
            buttonview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signOut();
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void showAboutScreen() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    private void showSettingScreen() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Blanks the stored URLs and credentials, opens sign-in and finishes this activity, so its
     * onDestroy cleanup then runs.
     */
    private void signOut() {
        Utility.saveAppData(this, RecApplication.APP_URL, "");
        Utility.saveAppData(this, RecApplication.APP_USER, "");
        Utility.saveAppData(this, RecApplication.APP_PWD, "");
        Utility.saveAppData(this, RecApplication.NV_USER, "");
        Utility.saveAppData(this, RecApplication.NV_PWD, "");
        Utility.saveAppData(this, RecApplication.NV_URL, "");
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Asks for five permissions through Dexter. hasPermission is set only when all are granted;
     * any denial leaves it false with no message. The rationale callback simply continues the
     * request.
     */
    void checkPermission() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    hasPermission = true;
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).onSameThread().check();
    }

    /**
     * Shows a progress indicator and loads the macros on a worker thread. LoadMacroList hides the
     * indicator before it makes the request.
     */
    public void LoadMacroTask() {
        Utility.showProgress(this, "Please Wait...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoadMacroList();
            }
        }).start();
    }

    /**
     * Labels the entries from 1, for example "1. name", so list position p maps to macroList index
     * p.
     */
    private void showMacroDialog() {
        macros = new ArrayList<>();
        int index = 0;
        for (EnMacroData data :
                RecApplication.macroList) {
            index++;
            macros.add(String.valueOf(index) + ". " + data.getMacroName());
        }
        listDialog = new Dialog(this, R.style.Dialog);

        TextView textView = listDialog.findViewById(android.R.id.title);
        textView.setTextColor(getColor(R.color.red));
        listDialog.setTitle("Select Macro");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.macrolist, null, false);

        listDialog.setContentView(alertLayout);
        listDialog.setCancelable(true);
        // Cancelling resumes sending and stops the pinger. It also runs when a macro is applied,
        // because onItemClick then cancels the list.
        listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isPaused = false;
                if (RecApplication.incall) {
                    RecApplication.incall = false;
                    stopPingingTask();
                }
                if (isRecording) {
                    txtStatus.setText("Recording");
                }
            }
        });
        ListView listView = listDialog.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.macrolistitem, macros));
        listDialog.show();
    }


    /**
     * Asks for confirmation. Yes applies the macro at that position and cancels the list; No
     * closes only the confirmation, leaving the list open.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Do you want to use this macro?")
                .setPositiveButton("Yes ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        System.out.println("OK CLICKED");
                        applyMacro(position);
                        listDialog.cancel();
                    }
                });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setTitle("Confirmation");
        alert.show();


    }

    private void applyMacro(int position) {
        selectedMacro = RecApplication.macroList.get(position);
        SendMacroTask();
    }

    /**
     * Replaces RecApplication.macroList with the parsed reply. Once it is non-empty, later Macro
     * presses show the cached list without any request.
     */
    private void LoadMacroList() {
        try {
            Utility.hideProgress();
            paramMap = new LinkedHashMap<>();
            paramMap.put("doctorId", RecApplication.loginData.getDoctorId());
            RESPONSE = webService.getServiceResponse("GetDoctorMacroListForMobilePhone", paramMap);
            if (RESPONSE != null) {
                // A response without "MacroId" is treated as an empty list: no dialog is shown,
                // sending resumes and the user is asked to try again.
                if (RESPONSE.contains("MacroId")) {
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic type List<EnMacroData>
                    // for Gson.
                    Type listType = new TypeToken<List<EnMacroData>>() {
                    }.getType();
                    RecApplication.macroList = gson.fromJson(RESPONSE, listType);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog must be built on the UI thread, but this method runs on a
                            // worker thread.
                            showMacroDialog();
                        }
                    });
                } else {
                    isPaused = false;
                    showMessage("Please try again!");
                }
            } else {
                isPaused = false;
                showMessage("Please try again!");
            }
        } catch (Exception ex) {
            isPaused = false;
            showMessage("Please try again!");
            ex.printStackTrace();
        }
    }

    public void SendMacroTask() {
        Utility.showProgress(this, "Please Wait...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMacro();
            }
        }).start();
    }

    /**
     * Records the chosen macro against dictationId. Sending resumes before the reply is checked,
     * and a reply containing "true" anywhere counts as success.
     */
    private void SendMacro() {
        try {
            paramMap = new LinkedHashMap<>();
            paramMap.put("doctorId", RecApplication.loginData.getDoctorId());
            paramMap.put("macroId", selectedMacro.getMacroId());
            paramMap.put("audioId", dictationId);
            RESPONSE = webService.getServiceResponse("SaveSelectedMacroInfo", paramMap);
            Utility.hideProgress();
            isPaused = false;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRecording) {
                        txtStatus.setText("Recording");
                    }
                }
            });
            if (RESPONSE != null) {
                if (RESPONSE.contains("true")) {
                    showMessage("Macro applied");
                } else showMessage("Please try again!");
            } else showMessage("Please try again!");

        } catch (Exception ex) {
            Utility.hideProgress();
            isPaused = false;
            showMessage("Please try again!");
            ex.printStackTrace();
        }
    }

    /**
     * Stores the text in msg; the posted toast reads msg when it runs on the main thread.
     */
    private void showMessage(String message) {
        msg = message;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Resets the attempt count so a new fetch gets its full number of retries.
     */
    public void getOutputTextTask() {
        transcriptTries = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                getOutputText();
            }
        }).start();
    }

    /**
     * Fetches the transcript for dictationId with the basic-auth header. Each nested retry posts
     * its own screen update and then returns to its caller, which posts again with the same out.
     * For example, a 404 followed by a 200 shows the text twice, and ten failures show an empty
     * text box marked completed.
     */
    private void getOutputText() {
        String url = "https://test.nvoq.com/SCVmcServices/rest/transactions/" + dictationId + "/originalText";
        try {
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            System.out.println("............" + url);
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(url)
                    .method("GET", null)
                    .addHeader("Authorization", basicAuth)
                    .build();
            okhttp3.Response response = client.newCall(request).execute();
            System.out.println(response.toString());
            System.out.println(response.body().toString());
            System.out.println(response.message().toString());
            // A non-200 status retries a second later, at most ten times in all. An exception
            // ends the retries by dropping the recording.
            if (response.code() == 200) {
                // string() reads the whole body and closes it.
                out=response.body().string();
            } else {
                out ="";
                response.close();
                if (++transcriptTries < 10) {
                    Thread.sleep(1000);
                    getOutputText();
                }
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    txtOut.setText(out);
                    btnStop.setEnabled(true);
                    btnStop.setImageResource(R.drawable.stopicon);
                    btnStop.setVisibility(View.INVISIBLE);
                    btnStartRec.setEnabled(true);
                    txtStatus.setText("Dictation completed");
                }
            });
        } catch (Exception ex) {
            System.out.println(ex.toString());
            dropRecording();
        }
    }
}
