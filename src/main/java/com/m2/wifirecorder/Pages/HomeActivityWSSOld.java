/*
 * Runs a dictation screen. Once the permissions are granted, a record tap opens a WebSocket and
 * sends a start request. When the server echoes that request, a background thread streams raw 16
 * kHz mono 16-bit microphone blocks as binary frames. Text frames from the server are parsed, and
 * stable text is collected in sb, shown in edtOut and forwarded to the web service; stop sends an
 * audio-done message and closes the socket, and the close callback resets the screen. A second
 * path queues blocks in buffarray, POSTs them in batches over HTTP and then fetches the finished
 * text. The flags isRecording, isNewDictation, stopRecording, isok and isPaused are shared by the
 * UI thread, the socket callbacks and worker threads, and together decide which loop runs and when
 * it ends.
 */
package com.m2.wifirecorder.Pages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Acts as the click listener for every button and the output field, as the item listener for the
 * macro list, and as the target of the call and screen codes from the receiver registered in
 * onCreate.
 */
public class HomeActivityWSSOld extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, InterruptBroadcastReceiver.InterruptListner {
    TextView txtStatus;
    StringBuilder sb;
    EditText edtOut;
    WaveformView graphVisualizer;
    ImageButton btnStartRec, btnStopRec, btnPause, btnPrevRec, btnNextRec, btnMacro, btnStop;
    /**
     * These Boolean wrappers are unboxed wherever they are tested. When isNewDictation is true,
     * the next record tap starts a new session instead of toggling pause.
     */
    Boolean isRecording = false, hasPermission = false, isNewDictation = true;
    MediaRecorder recorder;
    AudioTrack track;
    AudioManager am;
    /**
     * Holds the media volume captured in onCreate, which onDestroy puts back.
     */
    int previousVolume;
    /**
     * Matches the sampleRate of 16000 sent in the start request. At 16-bit mono this is 32000
     * bytes of audio per second.
     */
    private static int SAMPLERATE = 16000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord audiorecord;
    byte[] buffer;
    /**
     * isok becomes true only when the server acknowledges the start request. stopRecording ends
     * the mic loop, and on the HTTP path it tells the sender to finish once the queue is drained.
     */
    boolean isok = false, stopRecording = false;
    /**
     * Computed once at construction and depends on the device. Every captured block and every
     * batch slot uses this size; for example, if it returns 1280, each block holds 640 samples,
     * which is 40 ms of audio.
     */
    int minBufSize = AudioRecord.getMinBufferSize(SAMPLERATE, channelConfig, audioFormat);
    //-----------------API----------------------
    LinkedHashMap<String, Object> paramMap;
    EnTranscriptData transcriptData;
    /**
     * out holds the latest stable fragment or the fetched transcript. tenantKey and dictationId
     * are spliced into every REST path, and dictationId is also sent as the macro's audioId.
     */
    String dictText, dictKind, out, tenantKey = "", dictationId = "";
    /** Transcript requests made since getOutputTextTask started. */
    int transcriptTries;
    private String baseurl = "", desturl = "", username = "", password = "";
    /**
     * msg carries the toast text from showMessage into its posted runnable.
     */
    String basicAuth = "", ex, msg;
    Gson gson;
    WebServiceCall webService;
    OkHttpClient client;
    List<String> macros;
    EnMacroData selectedMacro;
    /**
     * Kept in a field so the confirmation handler in onItemClick can cancel the list.
     */
    Dialog listDialog;
//-----------------API----------------------


    public Intent baseIntent;
    /**
     * Created on the UI thread in onCreate. mPinger reposts itself through this handler, so repeat
     * pings run on the main looper.
     */
    Handler mHandler;
    public Levelmeter mLevelmeter;
    private InterruptBroadcastReceiver mInterruptHandler;
    boolean callactive;

    /**
     * Holds the last raw reply from any web service call. The dictation-text, macro-list and
     * macro-save workers all share it.
     */
    private String RESPONSE = "";
    /**
     * Polled by mic and recordAudioData. While it is true, no audio leaves the device, but the
     * socket stays open.
     */
    boolean isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homenew);
        try {
            // Builds the web service client from the app-wide server URL and namespace. If the URI
            // is malformed, webService stays null and later calls through it land in their catch
            // blocks.
            webService = new WebServiceCall(this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        mInterruptHandler = new InterruptBroadcastReceiver();
        // Listens for shutdown, screen on/off, outgoing-call and phone-state broadcasts.
        // registerReceiver returns the current sticky intent matching the filter, or null, and
        // that result is kept in baseIntent.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.addAction(RecApplication.PHONE_STATE);
        baseIntent = registerReceiver(mInterruptHandler, intentFilter);


        // NV_URL and DEST_URL get fixed values only where nothing is stored yet, so a stored value
        // is the one read back.
        Utility.saveDefaultAppData(this, RecApplication.NV_URL, "https://test.nvoq.com/SCDictation/rest");
        Utility.saveDefaultAppData(this, RecApplication.DEST_URL, "");

        baseurl = Utility.loadAppData(this, RecApplication.NV_URL);
        desturl = Utility.loadAppData(this, RecApplication.DEST_URL);
        username = Utility.loadAppData(this, RecApplication.NV_USER);
        password = Utility.loadAppData(this, RecApplication.NV_PWD);
        // Builds the header from the stored user and password; for example, user "a" and password
        // "b" give "Basic YTpi". callServer and getOutputText both send this header.
        basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);


        // Saves the media volume, then forces it to level 10 with no flags, so no volume UI is
        // shown.
        am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Get the current volume
        previousVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Set the volume of played media to 10
        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                10, 0);


        txtStatus = findViewById(R.id.txtStatus);
        edtOut = findViewById(R.id.txtOut);
        //
        btnStartRec = findViewById(R.id.btnRecord);
        // btnStopRec and btnStop both look up R.id.btnStop, so they refer to the same view, and
        // registering the listener twice leaves the same listener in place.
        btnStopRec = findViewById(R.id.btnStop);
        btnPause = findViewById(R.id.btnPause);
        btnPrevRec = findViewById(R.id.btnPrev);
        btnNextRec = findViewById(R.id.btnNext);
        btnMacro = findViewById(R.id.btnMacro);
        btnStop = findViewById(R.id.btnStop);

        btnStartRec.setOnClickListener(this);
        btnStopRec.setOnClickListener(this);
        btnPrevRec.setOnClickListener(this);
        btnNextRec.setOnClickListener(this);
        btnMacro.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        // Tapping the output field fetches the transcript on a worker thread.
        edtOut.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        //

        mLevelmeter = findViewById(R.id.seekBar_levelmeter);
        graphVisualizer = findViewById(R.id.graphVisualizer);

        sb = new StringBuilder();
        // The permission result arrives through the Dexter listener, and until every permission is
        // granted, record taps do nothing.
        checkPermission();

        // Made here on the UI thread, so a resume after a call can remove the pinger.
        if (mHandler == null) {
            mHandler = new Handler();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //RECORD BUTTON CLICK
            case R.id.btnRecord:
                if (hasPermission) {
                    isRecording = true;

                    // The first tap after a reset starts a session; later taps only toggle pause.
                    if (isNewDictation) {
                        edtOut.setText("");
                        // Clears the previous text and accumulator so that the new session's
                        // stable fragments start from empty.
                        sb = new StringBuilder();
                        out = "";
                        // Record stays disabled until onMessage sees the start acknowledgement, so
                        // the tap cannot be repeated while the socket is opening.
                        btnStartRec.setEnabled(false);
                        txtStatus.setText("Initializing Dictation...");
                        mLevelmeter.setVisibility(View.INVISIBLE);
                        graphVisualizer.setVisibility(View.INVISIBLE);
                        btnStop.setVisibility(View.INVISIBLE);
                        isNewDictation = false;
                        stopRecording = false;
                        isPaused = false;
                        // The press time in milliseconds names this dictation for its macros and
                        // its transcript.
                        dictationId = Long.toString(System.currentTimeMillis());

                        btnStartRec.setImageResource(R.drawable.recordiconred);
                        // Socket setup runs off the UI thread.
                        new StartDictationTask().start();

                    } else {
                        // Each tap flips the flag. From false, the first tap shows "Paused"; the
                        // next tap resumes and shows "Recording".
                        isPaused = !isPaused;
                        if (isPaused) {
                            if (mHandler == null) {
                                // Created here on the UI thread, so the pinger started later from
                                // the mic thread posts its repeats to the main looper.
                                mHandler = new Handler();
                            }
                            txtStatus.setText("Paused");
                            btnStartRec.setImageResource(R.drawable.pauseactiveicon);
                        } else {
                            // incall is set when mic starts the pinger during a pause, or by call
                            // broadcasts. Resuming clears it and removes the pending ping repost.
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
                // Ends the mic loop after its current block, and on the HTTP path lets the sender
                // finish.
                stopRecording = true;
                txtStatus.setText("Sending Data...");
                btnStop.setImageResource(R.drawable.stopiconred);
                try {


                    // AUDIODONE tells the server that no more audio follows. It is sent only while
                    // the socket is open.
                    String msg = "{\"apiVersion\": \"1.1\",\"method\": \"AUDIODONE\"}";
                    Log.d("audiodone", msg);
                    // The socket then closes when the final text arrives, so none of it is lost;
                    // it closes here only when AUDIODONE cannot be sent.
                    if (RecApplication.mWebSocket != null && RecApplication.mWebSocket.isOpen())
                        RecApplication.mWebSocket.send(msg);
                    else
                        RecApplication.mWebSocket.close();
                } catch (Exception e) {
                    System.out.println(e.toString());
                }

                // The close fires onClose, which resets the controls. Clearing isok stops the mic
                // loop from reading further blocks.
                isok = false;
                break;
            case R.id.btnPrev:
                Log.d("OOO", "Prev");
                break;
            case R.id.btnNext:
                Log.d("OOO", "Next");
                break;
            case R.id.btnMacro:
                txtStatus.setText("");
                // Opening the macro list pauses streaming. Cancelling the dialog, or finishing
                // SendMacro, clears the pause again.
                isPaused = true;
                // The macro list is cached app-wide after it first loads, so only the first tap
                // calls the web service.
                if (RecApplication.macroList.size() == 0) {
                    LoadMacroTask();
                } else {
                    showdialog();
                }
                break;
            case R.id.txtOut:
                getOutputTextTask();
                break;
            case R.id.btnPause:
                Toast.makeText(getApplicationContext(), "Pause", Toast.LENGTH_LONG).show();
                break;
        }
    }

    private void showdialog() {

        // Rebuilt from the cache each time and numbered from 1, for example "1. Name" and "2.
        // Other". List positions match macroList indexes, so a click position maps directly to the
        // entry.
        macros = new ArrayList<>();

        int k = 0;
        for (EnMacroData m : RecApplication.macroList) {
            k++;
            macros.add(k + ". " + m.getMacroName());
        }


        listDialog = new Dialog(this, R.style.Dialog);
        TextView titleTextView = listDialog.findViewById(android.R.id.title);
        titleTextView.setTextColor(getColor(R.color.red));
        listDialog.setTitle("Select Macro");

        LayoutInflater localInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogueView = localInflater.inflate(R.layout.macrolist, null, false);

        listDialog.setContentView(dialogueView);

        // The dialog can be cancelled by back or by the confirmation handler's cancel call. Either
        // way this listener unpauses and restores the status text.
        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isPaused = false;
                if (isRecording) {
                    txtStatus.setText("Recording");
                }
            }
        });

        ListView listview = listDialog.findViewById(R.id.listview);
        listview.setOnItemClickListener(this);
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this, R.layout.macrolistitem, macros);
        listview.setAdapter(adp);
        listDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Asks before applying. Yes applies the macro and cancels the list, which fires its cancel
        // listener and unpauses. No closes only the confirmation, leaving the list open and
        // dictation paused.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to use this macro?")
                .setPositiveButton("Yes ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.out.println("OK CLICKED");
                        applyMacro(position);
                        listDialog.cancel();
                    }
                });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setTitle("Confirmation");
        alert.show();
    }

    private void applyMacro(int position) {
        // The position indexes macroList directly. SendMacroTask then reads selectedMacro on its
        // worker thread.
        selectedMacro = RecApplication.macroList.get(position);
        SendMacroTask();
    }

    private void initDictation() {
        try {
            // onMessage reuses this gson to parse transcript data.
            gson = new Gson();

            // The WebSocketClient callbacks run on the library's own threads, so every view change
            // inside them is posted to the main looper.
            RecApplication.mWebSocket = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    Log.d("Connected: ", RecApplication.mWebSocket.getConnection().toString());
                    // The start request goes out only after the handshake completes.
                    startDictation();
                }

                @Override
                public void onMessage(String message) {
                    Log.i("Received: ", message);

                    // These are raw substring tests, so one message can match several branches.
                    // isok is set before the mic thread starts because startRecordAudioTask checks
                    // it.
                    if (message.contains("STARTDICTATION")) {
                        isok = true;
                        startRecordAudioTask();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                txtStatus.setText("Recording");
                                mLevelmeter.setVisibility(View.VISIBLE);
                                graphVisualizer.setVisibility(View.INVISIBLE);
                                btnStop.setVisibility(View.VISIBLE);
                                edtOut.setVisibility(View.VISIBLE);
                                btnStartRec.setEnabled(true);
                            }
                        });
                    }
                    if (message.contains("substitutedText")) {
                        JsonObject jsonObject = new JsonParser().parse(message).getAsJsonObject();
                        // Maps the message's data object onto EnTranscriptData.
                        transcriptData = gson.fromJson(jsonObject.get("data").getAsJsonObject(), EnTranscriptData.class);

                        // Only non-empty STABLETEXT fragments are appended, each followed by a
                        // space; for example "hello" then "world" gives "hello world ". Hypothesis
                        // text is parsed but never appended. Each stable fragment is forwarded to
                        // the web service on its own.
                        if (transcriptData.getText() != null && transcriptData.getKind() != null && transcriptData.getKind().equals("STABLETEXT") & transcriptData.getText().length() > 0) {
                            out = transcriptData.getText();
                            sb.append(out + " ");
                            System.out.println("........TEXT:" + out);
                            System.out.println("........WHOLETEXT:" + sb.toString());
                            SendDictationTextTask();

                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // edtOut is rewritten only when the trimmed texts differ ignoring
                                // case, which avoids resetting the field on every hypothesis
                                // message.
                                if (sb != null)
                                    if (sb.toString().trim().compareToIgnoreCase(edtOut.getText().toString().trim()) != 0)
                                        edtOut.setText(sb.toString());
                            }
                        });
                    }


                    // The server's final-text flag closes the socket here, which triggers the same
                    // onClose reset as the stop button.
                    if (message.contains("\"textDone\":true")) {
                        try {
                            RecApplication.mWebSocket.close();
                            RecApplication.incall = false;
                        } catch (Exception e) {
                            System.out.println("exception: " + e.toString());
                        }
                    }
                }

                @Override
                public void onClose(int code, String message, boolean remote) {
                    Log.d("Closed", "Code = " + code + ", Reason: " + message);
                    // stopRecording is cleared on the socket thread and then set on the UI thread,
                    // so the mic loop ends only once the posted reset runs.
                    stopRecording = false;
                    isNewDictation = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            RecApplication.incall = false;
                            stopPingingTask();
                            btnStop.setImageResource(R.drawable.stopicon);
                            txtStatus.setText("");
                            isRecording = false;
                            stopRecording = true;
                            isNewDictation = true;
                            mLevelmeter.setVisibility(View.INVISIBLE);
                            graphVisualizer.setVisibility(View.INVISIBLE);
                            btnStop.setVisibility(View.INVISIBLE);
                            edtOut.setVisibility(View.INVISIBLE);
                            edtOut.setText("");//clear
                            out = "";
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
                public void onError(Exception ex) {
                    Log.d("Error: ", ex.toString());
                    // Any socket error resets the screen through dropRecording.
                    dropRecording();
                }
            };
            RecApplication.mWebSocket.connect();
        } catch (Exception e) {
            Log.d("Exception: ", e.toString());
        }


    }

    /**
     * The endpoint is fixed by a field initializer, which runs at construction, so it is already
     * set when initDictation runs.
     */
    URI uri = URI.create("wss://test.nvoq.com/wsapi/v2/dictation/topics/general_medicine");

    private void startDictation() {
        try {
            String method = "STARTDICTATION";
            // Sends username as id and password as authorization, wav audio at 16000 Hz to match
            // SAMPLERATE, an empty dictation context, and subscriptions to both hypothesis and
            // stable text.
            String msg = "{\n" +
                    "\"apiVersion\": \"1.1\",\"method\": \"" + method + "\",\"params\": {\"id\": " + gson.toJson(username) + ",\"authorization\": " + gson.toJson(password) + ",\"externalId\": \"TestDictation\",\"audioFormat\": {\"encoding\": \"wav\",\"sampleRate\": 16000}," + "\"snsContext\": {\"dictationContext\": \"\",\"selectionOffset\": 0,\"selectionEndIndex\": 0}," +
                    "\"returnSubscriptions\": [\"HYPOTHESISTEXT\",\"STABLETEXT\"]}}";


            if (RecApplication.mWebSocket != null && RecApplication.mWebSocket.isOpen()) {
                RecApplication.mWebSocket.send(msg);
            }


        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private void sendAudioBytes(byte[] buf, int i) {
        try {
            // The captured block joins the queue. isSendingStarted ensures only one sender thread
            // drains it until stopRecordAudioTask clears the flag.
            buffarray.add(buf);
            bufferEmpty = false;
            if (!isSendingStarted) {
                isSendingStarted = true;
                sendAudioTask sendTask = new sendAudioTask();
                sendTask.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendAudioDoneStatus() {
        try {
            // POSTs the form body value=true to the audio/done path, then starts the transcript
            // fetch on another thread.
            callServer(baseurl + "/" + tenantKey + "/dictations/" + dictationId + "/audio/done", "POST", "application/x-www-form-urlencoded", "value=true", null);
            getOutputTextTask();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Blocks the calling thread, so every caller runs on a worker thread. Each call builds a new
     * client with 120 s connect, write and read timeouts. The body is the urlParams text when data
     * is null, and the raw bytes otherwise. A non-2xx reply drops the recording but is still
     * returned; an IOException drops it and returns null.
     */
    private Response callServer(String URL, String Method, String conttype, String urlParams, byte[] data) {

        try {
            client = new OkHttpClient().newBuilder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse(conttype);
            RequestBody body;
            if (data == null) {
                body = RequestBody.create(mediaType, urlParams);
            } else {
                body = RequestBody.create(mediaType, data);
            }
            Request request = new Request.Builder()
                    .url(URL)
                    .method(Method, body)
                    .addHeader("Content-Type", conttype)
                    .addHeader("Authorization", basicAuth)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                System.out.println(response.toString());
                System.out.println(response.body().toString());
            } else {
                System.out.println("Error................................." + response.code() + response.message());
                dropRecording();
            }
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Error.................................");
            dropRecording();
        }
        return null;
    }

    private void dropRecording() {

        // Runs on the UI thread because it touches views, while callers may be on socket or
        // network threads. It releases the recorder, resets every session flag and counter to the
        // state a fresh record tap expects (isNewDictation true), and shows a retry toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (audiorecord != null) {
                    audiorecord.release();
                }
                mLevelmeter.setVisibility(View.INVISIBLE);
                graphVisualizer.setVisibility(View.INVISIBLE);
                btnStop.setVisibility(View.INVISIBLE);
                edtOut.setVisibility(View.INVISIBLE);
                edtOut.setText("");
                sb = new StringBuilder();
                out = "";
                btnStartRec.setEnabled(true);
                btnStop.setEnabled(true);
                counter = 0;
                sndcounter = 0;
                isSendingStarted = false;
                isok = false;
                stopRecording = false;
                isRecording = false;
                isNewDictation = true;
                txtStatus.setText("");
                btnStop.setImageResource(R.drawable.stopicon);
                btnStartRec.setImageResource(R.drawable.recordicon);
                Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Wraps initDictation so that socket setup stays off the UI thread.
     */
    public class StartDictationTask extends Thread {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                initDictation();
            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
        }
    }

    /**
     * buffarray is the queue between the recordAudioData producer and the sendAudioTask consumer.
     * bufferEmpty records that the sender found the queue empty.
     */
    ArrayList<byte[]> buffarray = new ArrayList<>();
    boolean bufferEmpty = true;
    boolean isSendingStarted = false;

    public class sendAudioTask extends Thread {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // The loop lives until isNewDictation turns true, which happens either in this
                // loop after stop or in onClose or dropRecording.
                while (!isNewDictation) {
                    if (!buffarray.isEmpty()) {
                        // send at most 50 queued blocks per request
                        int size = buffarray.size();
                        // Caps each batch at 50 blocks; for example, 120 queued blocks go out as
                        // batches of 50, 50 and 20. The batch buffer is sized minBufSize times
                        // size, and blocks are copied in queue order.
                        if (size > 50)
                            size = 50;
                        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[minBufSize * size]);
                        for (int k = 0; k < size; k++) {
                            byteBuffer.put(buffarray.remove(0));
                        }
                        Log.d("tAG", "REMOVING &SENDING BYTE BLOCK....." + sndcounter);
                        sndcounter += size;
                        // Each batch is one octet-stream POST to the audio path, and sndcounter
                        // advances by the number of blocks sent.
                        callServer(baseurl + "/" + tenantKey + "/dictations/" + dictationId + "/audio", "POST",
                                "application/octet-stream", "", byteBuffer.array());
                    } else {
                        bufferEmpty = true;
                        // Once the queue is drained and stop was requested, audio-done runs on
                        // another thread, the loop ends through isNewDictation, and both counters
                        // reset.
                        if (stopRecording && !isNewDictation) {
                            stopRecordAudioTask();
                            isNewDictation = true;
                            counter = 0;
                            sndcounter = 0;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("Exception", e.toString());
                ex = e.getMessage();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }


    public void startRecordAudioTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts the capture loop only if isok is already true when this thread runs, that
                // is, after the start acknowledgement.
                if (isok)
                    mic();
            }
        }).start();
    }

    public void stopRecordAudioTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendAudioDoneStatus();
                // Cleared after audio-done so that the next session's first block starts a new
                // sender.
                isSendingStarted = false;
            }
        }).start();
    }

    /**
     * counter counts blocks queued by recordAudioData and sndcounter counts blocks sent. Both
     * appear in logs and are zeroed when a session ends.
     */
    int counter = 0, sndcounter = 0;


    public void mic() {

        // Captures from the voice-communication source at 16000 Hz, mono, 16-bit, with an internal
        // buffer of minBufSize bytes.
        audiorecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLERATE, channelConfig, audioFormat, minBufSize);
        audiorecord.startRecording();


        // Runs on its own thread until stopRecording and allocates a new block each pass. Reads
        // happen only while isok is true, and audio is sent only while the socket is open and not
        // paused.
        while (!stopRecording) {
            byte[] buf = new byte[minBufSize];

            if (isok) {
                int bytesRead = audiorecord.read(buf, 0, buf.length);
                if (bytesRead > 0) {
                    try {
                        if (RecApplication.mWebSocket != null && RecApplication.mWebSocket.isOpen()) {
                            if (!isPaused) {
                                for (int k = 0; k < bytesRead / 2; k++) {
                                    // Doubles each 16-bit sample, clipped to its range; for
                                    // example, 4000 becomes 8000 and 20000 becomes 32767.
                                    int sample = Math.max(Short.MIN_VALUE, Math.min(getShort(buf[k * 2], buf[k * 2 + 1]) * 2, Short.MAX_VALUE));
                                    buf[k * 2] = (byte) sample;
                                    buf[k * 2 + 1] = (byte) (sample >> 8);
                                }

                                // Scans the block's 16-bit samples for the peak, shows it on the
                                // level meter, then resets it so the next block starts from zero.
                                for (int i = 0; i < bytesRead / 2; i++) {
                                    short curSample = getShort(buf[i * 2], buf[(i * 2) + 1]);
                                    if (curSample > cAmplitude) {
                                        cAmplitude = curSample;
                                    }
                                }
                                mLevelmeter.setProgress(cAmplitude);
                                cAmplitude = 0;
                                RecApplication.mWebSocket.send(buf);
                            } else {
                                // While paused with the socket open, no audio frames go out, and
                                // the pinger starts once. The incall guard keeps later passes from
                                // starting more chains, and because call broadcasts also set
                                // incall, this branch starts no pinger during a call.
                                if (!RecApplication.incall) {
                                    RecApplication.incall = true;
                                    startPingingTask();
                                }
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
     * Runs mPinger at once on the calling thread, the mic thread, and mPinger then schedules its
     * repeats through mHandler.
     */
    void startPingingTask() {
        // Pings now and then every RecApplication.mPingingInterval milliseconds
        mPinger.run();
    }

    /**
     * Removes the pending repost so the ping chain ends.
     */
    void stopPingingTask() {
        mHandler.removeCallbacks(mPinger);
    }


    /**
     * Sends a two-byte zero binary frame only while the socket is open. The finally block reposts
     * after mPingingInterval whatever the send did, so the chain continues until stopPingingTask.
     */
    Runnable mPinger = new Runnable() {
        public void run() {
            try {
                System.out.println(".......................Pinging");
                if (RecApplication.mWebSocket != null && RecApplication.mWebSocket.isOpen()) {
                    byte[] byteArray = {0, 0};
                    RecApplication.mWebSocket.send(byteArray);
                }
            } catch (Exception e) {
                // A socket that closed after the check fails the send; the chain goes on.
                e.printStackTrace();
            } finally {
                // Schedule the next repeating task
                mHandler.postDelayed(mPinger, RecApplication.mPingingInterval);
            }
        }
    };


    /**
     * Capture loop for the HTTP path. It works like mic, but also feeds the waveform view and
     * queues blocks through sendAudioBytes. It runs until isNewDictation turns true.
     */
    public void recordAudioData() {
        audiorecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLERATE, channelConfig, audioFormat, minBufSize);
        if (audiorecord != null) {
            audiorecord.startRecording();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    txtStatus.setText("Recording");
                    mLevelmeter.setVisibility(View.VISIBLE);
                    graphVisualizer.setVisibility(View.VISIBLE);
                    btnStartRec.setEnabled(true);
                    btnStop.setVisibility(View.VISIBLE);
                }
            });

            while (!isNewDictation) {
                buffer = new byte[minBufSize];

                // After stop, capture is skipped, but the loop keeps spinning until the sender
                // sets isNewDictation.
                if (stopRecording) {
                    continue;
                }

                int bytesRead = 0;
                // While paused nothing is read and bytesRead stays 0, so the meter shows 0.
                if (!isPaused) {
                    bytesRead = audiorecord.read(buffer, 0, buffer.length);
                }
                if (bytesRead > 0) {
                    for (int j = 0; j < bytesRead / 2; ++j) {
                        int sample = Math.max(Short.MIN_VALUE, Math.min(getShort(buffer[j * 2], buffer[j * 2 + 1]) * 2, Short.MAX_VALUE));
                        buffer[j * 2] = (byte) sample;
                        buffer[j * 2 + 1] = (byte) (sample >> 8);
                    }
                }
                graphVisualizer.updateAudioData(buffer);

                for (int i = 0; i < bytesRead / 2; i++) {
                    short curSample = getShort(buffer[i * 2], buffer[(i * 2) + 1]);
                    if (curSample > cAmplitude) {
                        cAmplitude = curSample;
                    }
                }
                mLevelmeter.setProgress(cAmplitude);
                cAmplitude = 0;
                try {
                    if (!isPaused) {
                        sendAudioBytes(buffer, counter);
                        Log.d("tAG", "Sending data....." + counter + "....." + buffer[0] + ", " + buffer[1] + ", " + buffer[2] + "...");
                        counter++;
                    } else {
                        // Queues a zero-length block while paused. The sender's batch still
                        // reserves minBufSize bytes for it, which stay zero.
                        sendAudioBytes(new byte[0], -1);
                    }
                } catch (Exception e) {
                    Log.d("Exception", e.toString());
                }
            }
        }
    }


    /**
     * Starts PingService with the text "Dictation paused". ContextCompat uses
     * startForegroundService on API 26 and above and startService below.
     */
    public void startService() {
        Intent serviceIntent = new Intent(this, PingService.class);
        serviceIntent.putExtra("inputExtra", "Dictation paused");

        ContextCompat.startForegroundService(this, serviceIntent);
    }

    public void stopService() {
        Intent serviceIntent = new Intent(this, PingService.class);
        // Calls the Context.stopService(Intent) overload, not this no-argument method.
        stopService(serviceIntent);
    }

    @Override
    public void gotInterruptBroadcast(int code) {
        // Compares the codes passed in by InterruptBroadcastReceiver. Two branches pause and one
        // resumes, and these affect the screen only while recording; incall and the ping service
        // change in every case.
        switch (code) {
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
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is swallowed here.
        try {
            unregisterReceiver(mInterruptHandler);
        } catch (Exception e) {

        }

        // Restores the media volume captured in onCreate, and ends a running dictation: its
        // capture loop, its pinger and its socket.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
        stopRecording = true;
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem settingsItem = menu.findItem(R.id.settings);
        if (settingsItem != null) {
            // Both menu items use action views that hold an ImageButton with id button. Clicks on
            // that button, not menu selection, trigger the actions.
            ImageButton button = settingsItem.getActionView().findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSettingScreen();
                }
            });

        }

        MenuItem signoutItem = menu.findItem(R.id.signout);
        if (signoutItem != null) {
            final ImageButton signoutButton = signoutItem.getActionView().findViewById(R.id.button);
            signoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signOut();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }


    private void showSettingScreen() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    private void signOut() {
        // Clears the stored app and speech credentials and URL, opens sign-in, and finishes this
        // screen so that back does not return to it.
        Utility.saveAppData(this, RecApplication.APP_URL, "");
        Utility.saveAppData(this, RecApplication.APP_USER, "");
        Utility.saveAppData(this, RecApplication.APP_PWD, "");
        Utility.saveAppData(this, RecApplication.NV_USER, "");
        Utility.saveAppData(this, RecApplication.NV_PWD, "");
        Utility.saveAppData(this, RecApplication.NV_URL, "");

        Intent i = new Intent(this, SignInActivity.class);
        startActivity(i);
        finish();
    }

    void checkPermission() {
        // Requests five permissions. hasPermission becomes true only when all are granted. On a
        // rationale request, the request continues without explanation, and onSameThread delivers
        // the callbacks on the calling UI thread.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS
                ).withListener(new MultiplePermissionsListener() {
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
     * Uses a new thread for each stable fragment, which sends the fragment in out at the time of
     * this call.
     */
    public void SendDictationTextTask() {
        final String text = out;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendDictationText(text);
            }
        }).start();
    }


    public void SendDictationTextInOrderTask() {
        // AsyncTask.execute runs on the shared serial executor, so calls run one at a time in
        // submission order.
        final String text = out;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                SendDictationText(text);
            }
        });

    }


    /**
     * Sends the doctor id and the given text as vrText, with a map of its own. The reply is only
     * logged.
     */
    private void SendDictationText(String text) {
        {
            try {
                LinkedHashMap<String, Object> paramMap = new LinkedHashMap<>();
                paramMap.put("userId", RecApplication.loginData.getDoctorId());
                System.out.println("........DOCTORID:" + RecApplication.loginData.getDoctorId());
                paramMap.put("vrText", text);
                RESPONSE = webService.getServiceResponse("SaveVrTextFromNvoq", paramMap);

                if (RESPONSE != null) {
                    if (RESPONSE.contains("SaveVrTextFromNvoqResult")) {
                        System.out.println(RESPONSE.toString());
                    } else {
                        System.out.println(RESPONSE.toString());
                    }
                } else {
                    System.out.println(RESPONSE);
                }

            } catch (Exception e) {
                System.out.println(RESPONSE);
                e.printStackTrace();

            }
        }
    }


    public void LoadMacroTask() {
        // The progress indicator is shown on the UI thread, and LoadMacroList hides it once the
        // call returns.
        Utility.showProgress(this, "Please Wait...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoadMacroList();
            }
        }).start();
    }

    private void LoadMacroList() {
        try {
            paramMap = new LinkedHashMap<>();
            paramMap.put("doctorId", RecApplication.loginData.getDoctorId());
            RESPONSE = webService.getServiceResponse("GetDoctorMacroListForMobilePhone", paramMap);
            Utility.hideProgress();
            if (RESPONSE != null) {
                // The reply is parsed as a JSON list only when it contains "MacroId". The list is
                // then cached in RecApplication.macroList and the dialog is shown on the main
                // thread; any other reply resumes streaming and asks to try again.
                if (RESPONSE.contains("MacroId")) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<EnMacroData>>() {
                    }.getType();
                    RecApplication.macroList = gson.fromJson(RESPONSE, listType);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showdialog();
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
        } catch (Exception e) {
            Utility.hideProgress();
            isPaused = false;
            showMessage("Please try again!");
            e.printStackTrace();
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

    private void SendMacro() {
        try {
            paramMap = new LinkedHashMap<>();
            paramMap.put("doctorId", RecApplication.loginData.getDoctorId());
            // Sends the confirmed macro's id, with dictationId as the audioId.
            paramMap.put("macroId", selectedMacro.getMacroId());
            paramMap.put("audioId", dictationId);
            RESPONSE = webService.getServiceResponse("SaveSelectedMacroInfo", paramMap);
            Utility.hideProgress();
            // Unpauses after the call whatever its outcome, and restores the status text if still
            // recording.
            isPaused = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isRecording) {
                        txtStatus.setText("Recording");
                    }
                }
            });
            if (RESPONSE != null) {
                // Success is detected only by the substring "true" in the reply.
                if (RESPONSE.contains("true")) {
                    showMessage("Macro applied");
                } else {
                    showMessage("Please try again!");
                }
            } else {
                showMessage("Please try again!");
            }
        } catch (Exception e) {
            Utility.hideProgress();
            isPaused = false;
            showMessage("Please try again!");
            e.printStackTrace();
        }
    }

    private void showMessage(String s) {
        // Stored in a field because the posted runnable reads it later.
        msg = s;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    public void getOutputTextTask() {
        transcriptTries = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                getOutputText();
            }
        }).start();
    }

    private void getOutputText() {
        // Builds the transcript address from dictationId and fetches it with a GET carrying the
        // Basic header.
        String url = "https://test.nvoq.com/SCVmcServices/rest/transactions/" + dictationId + "/originalText";

        try {

            OkHttpClient okHttpClient = new OkHttpClient().newBuilder().build();

            System.out.println("............"+url);
            Request request = new Request.Builder().url(url).method("GET", null).addHeader("Authorization", basicAuth).build();
            Response response = okHttpClient.newCall(request).execute();

            System.out.println(response.toString());
            System.out.println(response.body().toString());
            System.out.println(response.message().toString());
            // Only a 200 reply counts. Anything else closes the reply and retries a second later
            // as a nested call on the same thread, at most ten times in all.
            if (response.code() == 200)
                out = response.body().string();
            else {
                // retry until the transcript is available
                out = "";
                response.close();
                if (++transcriptTries < 10) {
                    Thread.sleep(1000);
                    getOutputText();
                }
            }

            // Each completed call posts the final screen state: the text is shown, stop is hidden
            // and re-enabled, record is re-enabled, and the status reads completed.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    edtOut.setText(out);
                    btnStop.setEnabled(true);
                    btnStop.setImageResource(R.drawable.stopicon);
                    btnStop.setVisibility(View.INVISIBLE);
                    btnStartRec.setEnabled(true);
                    txtStatus.setText("Dictation completed");
                }
            });
        } catch (Exception e) {
            System.out.println(e.toString());
            // A network failure resets the screen through dropRecording.
            dropRecording();
        }
    }

    /**
     * Appends "/originalText" to the given URL and fetches it over HttpURLConnection with a Basic
     * header built the same way as basicAuth. The lines are joined with no separators, stored in
     * out and shown. On failure it drops the recording and returns null.
     */
    private String getOutputTextOverConnection(String dictationUrl) {
        String result = "";
        dictationUrl = dictationUrl + "/originalText";
        try {
            URL url = new URL(dictationUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            String userpassword = username + ":" + password;
            String encodedAuthorization = Base64.encodeToString((userpassword.getBytes()), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization",
                    "Basic " + encodedAuthorization);
            conn.setRequestMethod("GET");
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer response = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);

            }
            reader.close();
            result = response.toString();
            out = result;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    edtOut.setText(out);
                }
            });
        } catch (Exception e) {
            System.out.println(e.toString());
            dropRecording();
            return null;
        }
        return result;
    }

    // combines two little-endian bytes into a 16-bit sample
    private short getShort(byte lowByte, byte highByte) {
        // For example, lowByte 0x34 and highByte 0x12 give 0x1234, which is 4660. lowByte is
        // masked, so 0x90 and 0x01 give 0x0190.
        return (short) ((lowByte & 0xff) | (highByte << 8));
    }


    /**
     * Holds the peak sample of the current block for the level meter, and is reset to zero after
     * every block.
     */
    private int cAmplitude = 0;
}
