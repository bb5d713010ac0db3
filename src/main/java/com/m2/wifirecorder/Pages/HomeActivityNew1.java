/*
 * Runs a streaming dictation session against a remote REST service and shows the server replies as
 * text. Pressing record starts one worker thread that registers a destination, opens a dictation
 * with a key-pressed event, and then captures 16 kHz mono PCM audio, doubling its gain and drawing
 * it on a waveform and level meter. Each captured block goes into a shared synchronized queue, and
 * a separate uploader thread posts the blocks in batches; once stop is flagged and the queue is
 * empty, it sends an audio-complete event. The volatile flags isNewDictation, stopRecording and
 * isPaused coordinate the UI thread, the capture thread and the uploader, and dropRecording resets
 * all of them after any failed request. Pausing, phone calls and the macro picker send
 * key-released events, while macros are fetched and applied through a separate web service
 * wrapper.
 */
package com.m2.wifirecorder.Pages;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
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
import android.telephony.TelephonyManager;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.m2.wifirecorder.Entity.EnLoginData;
import com.m2.wifirecorder.Entity.EnMacroData;
import com.m2.wifirecorder.R;
import com.m2.wifirecorder.RecApplication;
import com.m2.wifirecorder.Server.WebServiceCall;
import com.m2.wifirecorder.Tools.InterruptBroadcastReceiver;
import com.m2.wifirecorder.Tools.Levelmeter;
import com.m2.wifirecorder.Tools.Utility;
import com.m2.wifirecorder.Tools.WaveformView;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity is its own click, list-item and interrupt listener, so every button, the macro list
 * and phone-call broadcasts are routed to methods of this class.
 */
public class HomeActivityNew1 extends AppCompatActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        InterruptBroadcastReceiver.InterruptListner  {

    /**
     * 16000 Hz matches the "pcm-16khz" audio format named in the key-pressed and audio-complete
     * requests, so the capture rate and the declared format must change together.
     */
    private static int SAMPLERATE = 16000;
    private AudioRecord audiorecord;
    MediaRecorder recorder;
    AudioTrack track;
    Boolean isRecording = false,hasPermission=false;
    /**
     * True means no session is active. Setting it to false keeps both the capture loop and the
     * upload loop running. It is volatile because those loops read it on worker threads while the
     * UI thread, the uploader and dropRecording write it.
     */
    volatile Boolean isNewDictation=true;
    byte[] buffer;
    TextView txtStatus;
    ImageButton btnStartRec, btnPrevRec, btnNextRec, btnMacro,btnStop,btnSend;
    int previousVolume;
    AudioManager am;
    WaveformView graphVisualizer;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    boolean isok=false;
    /**
     * Once set by the stop button, the capture loop stops reading and the uploader finishes the
     * session as soon as the queue is drained.
     */
    volatile boolean stopRecording = false;
    /**
     * Each queued audio block has exactly this many bytes, four times the platform minimum. The
     * uploader sizes its batch array as minBufSize times the block count, so blocks of any other
     * size would not fit.
     */
    int minBufSize =  AudioRecord.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT)*4;
    private String baseurl = "", desturl = "", username = "", password = "";
    /**
     * This forms the first path segment of every event URL. It starts out non-empty and is
     * replaced only by getTenantKey when a matching link is found.
     */
    String tenantKey = "nvoq";
    OkHttpClient client;
    /**
     * respLog collects the reply text of each session step and is copied into edtOut after each
     * step.
     */
    String factDictId = "", basicAuth = "",respLog;
    private String RESPONSE = "";
    /**
     * While true, the capture loop keeps spinning but neither reads the microphone nor queues
     * blocks. The record button, the macro flow and call broadcasts toggle it.
     */
    volatile boolean isPaused = false;


    List<String> macros; EditText edtOut;

    Dialog listDialog; EnMacroData selectedMacro;

    String destinationId;
    private InterruptBroadcastReceiver mInterruptHandler;
    public Intent baseIntent;

    /**
     * Setup runs in order. It registers the interrupt receiver, seeds and loads connection
     * settings, builds the auth header once, raises the music volume, wires the buttons and
     * finally requests permissions. Because the auth header is built here, credential changes take
     * effect only when the activity is created again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homenew);
        mInterruptHandler = new InterruptBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The receiver listens for shutdown, screen on and off, outgoing calls and phone state
        // changes, and hands them to gotInterruptBroadcast through InterruptBroadcastReceiver.
        baseIntent = registerReceiver(mInterruptHandler, intentFilter);
        // Fixed settings, saved only where nothing is saved yet.
        Utility.saveDefaultAppData(this, RecApplication.NV_URL, "https://test.nvoq.com/SCDictation/rest");
        Utility.saveDefaultAppData(this, RecApplication.DEST_URL, "");
        Utility.saveDefaultAppData(this, RecApplication.NV_USER, "demo_user");
        Utility.saveDefaultAppData(this, RecApplication.NV_PWD, "YOUR_PASSWORD");
        // A fixed doctor id is set here; LoadMacroList and SendMacro send it as the doctorId
        // parameter.
        RecApplication.loginData=new EnLoginData();
        RecApplication.loginData.setDoctorId("5903");
        baseurl = Utility.loadAppData(this, RecApplication.NV_URL);
        desturl = Utility.loadAppData(this, RecApplication.DEST_URL);
        username = Utility.loadAppData(this, RecApplication.NV_USER);
        password = Utility.loadAppData(this, RecApplication.NV_PWD);
        // NO_WRAP keeps the Base64 text on one line, as a header value needs. For example, user
        // "a" and password "b" give "Basic YTpi".
        basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The current music volume is saved so that onDestroy can restore it after it is forced to
        // 10 here.
        previousVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        txtStatus = findViewById(R.id.txtStatus);
        edtOut=findViewById(R.id.txtOut);
        btnStartRec = findViewById(R.id.btnRecord);
        btnPrevRec = findViewById(R.id.btnPrev);
        btnNextRec = findViewById(R.id.btnNext);
        btnMacro = findViewById(R.id.btnMacro);
        btnStop = findViewById(R.id.btnStop);
        btnSend = findViewById(R.id.btnSend);
        btnStartRec.setOnClickListener(this);
        btnPrevRec.setOnClickListener(this);
        btnNextRec.setOnClickListener(this);
        btnMacro.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        mLevelmeter =  findViewById(R.id.seekBar_levelmeter);
        graphVisualizer = findViewById(R.id.graphVisualizer);
        checkPermission();
    }

    /**
     * Dispatches the button taps. The record button does nothing until every requested permission
     * is granted; previous and next have no action.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnRecord: {
                if (hasPermission) {
                    edtOut.setText("");
                    isRecording = true;
                    // The first press starts a session. Later presses only toggle pause, and
                    // pausing also sends a key-released event. Resuming just clears isPaused, so
                    // capture continues under the same dictation id.
                    if (isNewDictation) {
                        btnStartRec.setEnabled(false);
                        txtStatus.setText("Initializing Dictation...");
                        mLevelmeter.setVisibility(View.INVISIBLE);
                        graphVisualizer.setVisibility(View.INVISIBLE);
                        btnStop.setVisibility(View.INVISIBLE);
                        // The flags are reset before the thread starts, because the capture and
                        // upload loops run only while isNewDictation is false.
                        isNewDictation=false;
                        stopRecording = false;
                        isPaused = false;
                        btnStartRec.setImageResource(R.drawable.recordiconred);
                        // This one thread carries the whole startup chain: registration, then
                        // key-pressed, then recordAudioData. The capture loop blocks it until the
                        // session ends.
                        registerDictationEventTask rTask = new registerDictationEventTask();
                        rTask.start();
                    } else {
                        isPaused = !isPaused;
                        if (isPaused) {
                            txtStatus.setText("Paused");
                            btnStartRec.setImageResource(R.drawable.pauseactiveicon);
                            releaseDictationTask();
                        } else {
                            txtStatus.setText("Recording");
                            btnStartRec.setImageResource(R.drawable.recordiconred);
                        }
                    }
                }
                break;
            }
            case R.id.btnPrev: {
                break;
            }
            case R.id.btnNext: {
                break;
            }
            // Opening the picker sends key-released and pauses capture. Macros are fetched from
            // the server only while the cached list is empty; otherwise the cache is shown at
            // once.
            case R.id.btnMacro: {
                releaseDictationTask();
                txtStatus.setText("");

                isPaused = true;
                if(RecApplication.macroList.size()==0)
                {
                    LoadMacroTask();
                }
                else
                {
                    showdialog();
                }
                break;
            }
            // Stopping does not end the session directly. It stops reads, and the uploader sends
            // audio-complete after the last queued block has gone out. The recorder is released on
            // the UI thread while the capture loop may still be looping.
            case R.id.btnStop: {
                isRecording = false;
                txtStatus.setText("Sending Data...");
                mLevelmeter.setVisibility(View.INVISIBLE);
                graphVisualizer.setVisibility(View.INVISIBLE);
                stopRecording=true;
                btnStartRec.setEnabled(false);
                btnStop.setEnabled(false);
                btnStop.setImageResource(R.drawable.stopiconred);
                btnStartRec.setImageResource(R.drawable.recordicon);
                if(audiorecord!=null)
                {
                    audiorecord.release();
                }
                break;
            }
            // Offers the accumulated reply log through the system chooser. A device with no
            // matching app gets a toast instead of a crash.
            case R.id.btnSend: {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"recipient@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Dictation Log");
                emailIntent.putExtra(Intent.EXTRA_TEXT, edtOut.getText().toString());
                emailIntent.setType("message/rfc822");
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send email using..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "No email clients installed.", Toast.LENGTH_SHORT).show();
                }

                break;
            }
        }
    }


    /**
     * Runs the blocking network and capture chain off the UI thread at urgent-audio priority, and
     * logs any exception that escapes it.
     */
    public class registerDictationEventTask extends Thread {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                registerDictationEvent();
            } catch (Exception ex) {
                Log.d("Exception", ex.toString());
            }
        }
    }

    /**
     * Builds numbered labels in macroList order, so "1. A", "2. B" for two macros, and the clicked
     * list position can then be used as a macroList index. Cancelling the dialog, including the
     * cancel that follows a confirmed macro, resumes capture.
     */
    private void showdialog()
    {
        macros=new ArrayList<>();
        int i=0;
        for (EnMacroData data:RecApplication.macroList)
        {
            i++;
            macros.add(i+". "+data.getMacroName());

        }

        listDialog =new Dialog(this,R.style.Dialog);
        TextView textView = listDialog.findViewById(android.R.id.title);
        textView.setTextColor(getColor(R.color.red));
        listDialog.setTitle("Select Macro");
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.macrolist, null,false);
        listDialog.setContentView(view);
        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isPaused = false;
                if(isRecording)
                {
                    txtStatus.setText("Recording");
                }
            }
        });
        ListView list=listDialog.findViewById(R.id.listview);
        list.setOnItemClickListener(this);
        // Each label is one row, and row clicks go to onItemClick on this activity.
        list.setAdapter(new ArrayAdapter(this, R.layout.macrolistitem,macros));
        listDialog.show();
    }

    /**
     * Asks for confirmation before applying. "Yes" applies the macro and cancels the list dialog.
     * "No" closes only the confirmation, so the list stays open and capture stays paused.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivityNew1.this);
        builder.setMessage("Do you want to use this macro?");
        builder.setPositiveButton(
                "Yes ",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.out.println("OK CLICKED");
                        // position is the clicked list position, which is used directly as an
                        // index into RecApplication.macroList.
                        applyMacro(position);
                        // Cancelling rather than dismissing fires the OnCancelListener, which
                        // clears isPaused.
                        listDialog.cancel();
                    }
                });



        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });



        AlertDialog alert = builder.create();

        alert.setTitle("Confirmation");
        alert.show();
    }

    /**
     * The macro is stored in a field because SendMacro, running on another thread, reads its id
     * from there.
     */
    private void applyMacro(int index)
    {
        selectedMacro=RecApplication.macroList.get(index);
        SendMacroTask();
    }

    /**
     * Shows a progress dialog and then runs the blocking request on a new thread; getTenantKey
     * hides the dialog when it finishes.
     */
    public void getTenantKeyTask()
    {
        Utility.showProgress(HomeActivityNew1.this,"Please Wait...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                getTenantKey();
            }
        }).start();
    }

    private void getTenantKey()
    {
        Response response;

        try {
            response = callServer("/nvoq/factory/dictations", "POST", "application/x-www-form-urlencoded", "profile=" + username + "&streaming=true", null);

            String bodyresp = response.body().string();

            int respcode = response.code();
            if (respcode == 201) {
                Elements links = Jsoup.parse(bodyresp).select("a");
                for (Element link : links) {
                    if (link.attr("href").contains("https://test.nvoq.com")) {
                        Log.d("TAG", " myHTMLResponseCallback :  " + link.attr("href"));

                        String[] arr = link.attr("href").split("/");
                        tenantKey = arr[5];
                        factDictId = arr[7];

                        Log.d("AUDIDFROMURL", "AUDIDFROMURL .....................  " + factDictId);
                        break;
                    }
                }
            }

            // Both branches hide the progress dialog; only an empty key adds a retry message.
            if (tenantKey.length()==0) {

                Utility.hideProgress();
                showMessage("Please try again!");
            } else {
                Utility.hideProgress();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs on the dictation thread. A fixed destination id is saved and read back, then registered
     * for dictation and matching. A 200 reply continues straight into startDictationEvent on this
     * same thread. Other replies have already made callServer call dropRecording.
     */
    private void registerDictationEvent()
    {
        Response response;
        try
        {
            Utility.saveAppData(this, RecApplication.DEST_ID, "YOUR_DESTINATION_ID");
            destinationId = Utility.loadAppData(this, RecApplication.DEST_ID);
            response = callServer("/" + tenantKey + "/events/registration", "POST", "application/x-www-form-urlencoded", "destinationId=" + destinationId + "&displayName=" + destinationId + "&destinationType=dictationAndMatching", null);
            int respcode = response.code();
            // The log is replaced here, not appended to, so each session starts with a fresh log.
            respLog="\nDestination Registration\n"+response.body().string();
            // Views may only be touched on the main thread, so this text update is posted to its
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    edtOut.setText(respLog);
                }
            });

            if (respcode == 200) {
                // isok lets releaseDictationTask and startRecordAudioTask act; dropRecording
                // clears it.
                isok=true;
                startDictationEvent();
            } else {
                showMessage("Please try again!");
            }

        }
        catch (Exception ex) {
            showMessage("Please try again!");
            ex.printStackTrace();
            dropRecording();
        }
    }

    /**
     * Sends key-pressed to open the dictation. On 201, the Location header and the reply are
     * logged. The first <id> element in the reply becomes audDictID, which every later event path
     * needs, and the first <value> element becomes audUrl. Capture then begins on this same
     * thread.
     */
    private void startDictationEvent()
    {
        Response response;
        try
        {
            response = callServer("/"+tenantKey+"/events/dictation/key-pressed", "POST", "application/x-www-form-urlencoded", "destinationId="+destinationId+"&audio-format=pcm-16khz", null);
            String bodyresp = response.body().string();
            Log.d("TAG", bodyresp);
            int respcode = response.code();
            if (respcode == 201) {
                locationHeader = response.header("location");
                respLog+="LOCATION HEADER: "+locationHeader;
                respLog+="\n\nKey Pressed\n"+bodyresp;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        edtOut.setText(respLog);
                    }
                });
                Document document = Jsoup.parse(bodyresp);
                // Jsoup parses the reply leniently, so the id is read from the first matching tag
                // wherever it appears.
                audDictID = document.select("id").first().text();
                audUrl = document.select("value").first().text();
                Log.d("TAG", "https://test.nvoq.com" + audUrl);
                recordAudioData();
            } else {
                showMessage("Please try again!");
                btnStartRec.setEnabled(true);
                Log.d("TAG","Error....."+respcode);
            }
        }
        catch (Exception ex) {
            showMessage("Please try again!");
            ex.printStackTrace();
            dropRecording();
        }
    }

    String audUrl = "";
    String audDictID = "";
    String locationHeader = "";
    int counter=0, sndcounter=0;
    /**
     * The capture thread adds blocks at the tail and the uploader removes them from the head. The
     * synchronized wrapper makes each single add or remove atomic.
     */
    List<byte[]> buffarray = Collections.synchronizedList(new ArrayList<byte[]>());
    boolean bufferEmpty=true;
    /**
     * Ensures only one uploader thread per session. It is cleared after audio-complete is sent or
     * when the session is dropped.
     */
    boolean isSendingStarted=false;
    /**
     * Sends key-released for the current dictation, appends the reply to the log and updates
     * audUrl from the reply's first <value> element. Failures are only printed.
     */
    private void releaseDictationEvent()
    {
        Response response;
        try
        {
            response = callServer("/"+tenantKey+"/events/"+audDictID+"/dictation/key-released", "POST", "application/x-www-form-urlencoded", "", null);
            String bodyresp = response.body().string();
            respLog+="\n\nKey Released\n"+bodyresp;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    edtOut.setText(respLog);
                }
            });
            Log.d("TAG", bodyresp);
            Document document = Jsoup.parse(bodyresp);
            audUrl= document.select("value").first().text();
            Log.d("TAG","https://test.nvoq.com"+audUrl);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Runs the release on a new thread, and only after registration succeeded, because the call
     * blocks on the network.
     */
    public void releaseDictationTask()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isok)
                releaseDictationEvent();
            }
        }).start();
    }

    /**
     * The consumer loop runs while the session is active. An empty queue with stop flagged ends
     * the session: audio-complete is sent on another thread and isNewDictation is set, which ends
     * this loop and the capture loop. An empty queue without stop just loops again.
     */
    public class sendAudioTask extends Thread {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try
            {
                while (!isNewDictation) {

                    if (buffarray.isEmpty()) {
                        bufferEmpty = true;
                        if (stopRecording && !isNewDictation) {
                            stopRecordAudioTask();
                            // Set after the complete event is launched, so the next record press
                            // starts a fresh session.
                            isNewDictation = true;
                            counter = 0;
                            sndcounter=0;
                        }
                        continue;
                    }
                    // send at most 50 queued blocks per request
                    int cnt=buffarray.size();
                    if(cnt>50)
                    {
                        cnt=50;
                    }
                    // Blocks are packed oldest first into one request body. With 120 queued,
                    // successive passes send 50, 50 and then 20 blocks, each batch minBufSize
                    // times cnt bytes long.
                    ByteBuffer fullBuf = ByteBuffer.wrap(new byte[minBufSize*cnt]);
                    for(int i=0;i<cnt;i++) {
                        fullBuf.put(buffarray.remove(0));
                    }
                    Log.d("tAG", "REMOVING &SENDING BYTE BLOCK....." + sndcounter);
                    sndcounter += cnt;
                    // The reply is not checked here. A failed response makes callServer itself
                    // call dropRecording; its body is closed.
                    callServer("/" + tenantKey + "/events/" + audDictID + "/dictation/audio", "POST", "application/octet-stream", "", fullBuf.array()).close();

                }
            }catch (Exception e)
            {
                Log.d("Exception", e.toString());
                // Only the message is kept, in the ex field.
                ex = e.getMessage();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }



    /**
     * Producer side of the queue. The array is queued by reference, which works because
     * recordAudioData allocates a fresh buffer on every pass. The first block of a session starts
     * the uploader thread.
     */
    private void sendAudioBytes(byte[] arr,int cntr) {
        try {

            buffarray.add(arr);
            bufferEmpty=false;
            if (!isSendingStarted)
            {
                isSendingStarted=true;
                sendAudioTask sendTask = new sendAudioTask();
                sendTask.start();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * msg is read later by the runnable that showMessage posts, so a second call made before that
     * runnable runs changes the text shown.
     */
    String ex,msg;


    /**
     * Sends one blocking request to baseurl plus endUrl with Basic auth and 120-second timeouts,
     * using a new client each time. It must run off the main thread, since Android rejects network
     * calls there. A text body is used unless binaryData is given; binary uploads add an
     * accept-encoding header. Any non-2xx reply triggers dropRecording but is still returned,
     * while an IOException drops the session and returns null.
     */
    private Response callServer(String endUrl, String Method, String contentType, String reqData, byte[] binaryData) {
        Response response;
        try {
            String reqUrl = baseurl + endUrl;
            Log.d("TAG", reqUrl);
            client = new OkHttpClient().newBuilder().connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build();

            MediaType mediaType = MediaType.parse(contentType);
            RequestBody body;
            Request request;
            if (binaryData == null) {
                body = RequestBody.create(mediaType, reqData);
                request = new Request.Builder().url(reqUrl).method(Method, body)
                        .addHeader("Content-Type", contentType).addHeader("Authorization", basicAuth)
                        .build();
            }
            else {
                body = RequestBody.create(mediaType, binaryData);
                request = new Request.Builder().url(reqUrl).method(Method, body)
                        .addHeader("Content-Type", contentType).addHeader("accept-encoding", "gzip").addHeader("Authorization", basicAuth)
                        .build();
            }

            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                System.out.println(response.toString());
                System.out.println(response.body().toString());
            } else {
                System.out.println("Error................................."+response.code()+response.message());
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

    /**
     * Resets the whole session on the main thread after a failure: it releases the recorder, hides
     * the meters, clears every flag and counter and re-enables the buttons. Setting isNewDictation
     * to true ends both worker loops.
     */
    private void dropRecording() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (audiorecord != null) {
                    audiorecord.release();
                }
                mLevelmeter.setVisibility(View.INVISIBLE);
                graphVisualizer.setVisibility(View.INVISIBLE);
                btnStop.setVisibility(View.INVISIBLE);
                counter = 0;
                sndcounter = 0;
                isSendingStarted = false;
                isok = false;
                stopRecording = false;
                isRecording = false;
                isNewDictation = true;
                // Blocks not sent are dropped with the dictation.
                buffarray.clear();
                txtStatus.setText("");
                btnStop.setImageResource(R.drawable.stopicon);
                btnStartRec.setImageResource(R.drawable.recordicon);
                btnStartRec.setEnabled(true);
                btnStop.setEnabled(true);
                Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_LONG).show();
            }
        });
    }

    public Levelmeter mLevelmeter;


    private int cAmplitude = 0;
    /**
     * Runs on the dictation thread and blocks it until isNewDictation becomes true. Each pass
     * allocates a new block. When stopped, it loops without reading until the uploader ends the
     * session. When paused, read stays 0, so a zeroed block reaches the visualizer and the meter
     * shows 0.
     */
    public void recordAudioData()
    {
            // The voice-communication source is used, and its buffer size equals the block size,
            // so one read can fill a whole block.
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
                    int read = 0;
                    buffer = new byte[minBufSize];
                    if (!stopRecording) {
                        if (!isPaused)
                            read = audiorecord.read(buffer, 0, buffer.length);

                        if (read > 0) {
                            // Samples are 16-bit little-endian pairs, so read/2 is the number of
                            // samples actually filled.
                            for (int i = 0; i < read / 2; i++) {
                                // Each 16-bit sample is doubled and clipped to its range. For
                                // example, 5000 becomes 10000 and 20000 becomes 32767.
                                int sample = Math.max(Short.MIN_VALUE, Math.min(getShort(buffer[i * 2], buffer[i * 2 + 1]) * 2, Short.MAX_VALUE)); //clipping
                                // The result is written back little-endian: low byte first, then
                                // the high byte from shifting by 8.
                                buffer[i * 2] = (byte) sample;
                                buffer[i * 2 + 1] = (byte) (sample >> 8);
                            }
                        }
                        graphVisualizer.updateAudioData(buffer);
                        //level meter.
                        for (int i = 0; i < read / 2; i++) {
                            short curSample = getShort(buffer[i * 2], buffer[i * 2 + 1]);
                            if (curSample > cAmplitude) { // Check amplitude
                                cAmplitude = curSample;
                            }
                        }
                        mLevelmeter.setProgress(cAmplitude);
                        cAmplitude = 0;
                        try {
                            // Only unpaused blocks are queued, and counter numbers them for the
                            // logs.
                            if (!isPaused) {
                                sendAudioBytes(buffer, counter);
                                Log.d("tAG", "Sending data....." + counter + "....." + buffer[0] + ", " + buffer[1] + ", " + buffer[2] + "...");
                                counter++;
                            }
                        } catch (Exception e) {
                            Log.d("Exception", e.toString());
                        }
                    }
                }
            }

    }

    /**
     * Joins two little-endian bytes. The low byte is masked so its sign does not spread. Low 0x10
     * with high 0x27 gives 0x2710, which is 10000; low 0xF0 with high 0 gives 240 rather than -16.
     */
    private short getShort(byte lowByte, byte highByte) {
        return (short) ((lowByte & 0xff) | (highByte << 8));
    }

    /**
     * Starts capture on a new thread, but only when the destination registration succeeded.
     */
    public void startRecordAudioTask()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(isok)
                recordAudioData();
            }
        }).start();
    }

    /**
     * Sends audio-complete off the uploader thread, then allows a new uploader to start for the
     * next session.
     */
    public void stopRecordAudioTask()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendAudioDoneStatus();
                isSendingStarted=false;
            }
        }).start();

    }

    /**
     * Tells the server that all audio has been sent, appends the reply to the log and returns the
     * buttons to the idle state on the main thread.
     */
    private void sendAudioDoneStatus()
    {
        Response response;
        try
        {
            response = callServer("/"+tenantKey+"/events/"+audDictID+"/dictation/audio-complete", "POST", "application/x-www-form-urlencoded", "destinationId="+destinationId+"&audio-format=pcm-16khz", null);
            String bodyresp = response.body().string();
            respLog+="\n\nAudio Complete\n"+bodyresp;
            Log.d("TAG", respLog);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    btnStop.setEnabled(true);
                    btnStop.setImageResource(R.drawable.stopicon);
                    btnStop.setVisibility(View.INVISIBLE);
                    btnStartRec.setEnabled(true);
                    txtStatus.setText("Dictation completed");
                    edtOut.setText(respLog);
                }
            });

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Set while a phone call has paused the dictation and cleared when the call ends.
     */
    boolean callactive = false;
    /**
     * Incoming and outgoing calls pause an active session and send key-released. A call ending
     * resumes capture only if a session is still recording. Other codes fall through this switch
     * unhandled.
     */
    @Override
    public void gotInterruptBroadcast(int code) {
        switch (code) {
            case RecApplication.CALL_OCCURED:
                System.out.println("INCOMING CALL OCCURED .....");

                if(isRecording)
                {
                    txtStatus.setText("Paused");
                    btnStartRec.setImageResource(R.drawable.recordicon);
                    isPaused=true;
                    callactive=true;
                    releaseDictationTask();
                }

                break;

            case RecApplication.OUTGOING_CALL_OCCURED:
                System.out.println("OUTGOING CALL OCCURED .....");
                if(isRecording)
                {
                    txtStatus.setText("Paused");
                    btnStartRec.setImageResource(R.drawable.recordicon);
                    isPaused=true;
                    callactive=true;
                    releaseDictationTask();
                }

                break;

            case RecApplication.CALL_ENDED:
                System.out.println("CALL ENDED .....");

                if(isRecording)
                {
                    txtStatus.setText("Recording");
                    btnStartRec.setImageResource(R.drawable.recordiconred);
                    isPaused=false;
                    callactive=false;
                }

                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Log.v("TAG", "Home Button Pressed");
        super.onUserLeaveHint();
    }

    @Override
    public void onResume(){
        super.onResume();
    }



    /**
     * The receiver may already be gone, so any exception from unregistering is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            unregisterReceiver(mInterruptHandler);
        }catch(Exception e){

        }

        // This restores the music volume that was saved in onCreate, and ends the loops of a
        // running dictation.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume,
                0);
        isNewDictation = true;
        // Releases the recorder so that the microphone is freed once the activity is destroyed.
        if (audiorecord != null) {
            audiorecord.release();
        }

    }


    /**
     * Both menu items use an action view with an inner button; the taps are wired to that button,
     * not to the menu item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem settings = menu.findItem(R.id.settings);
        if (settings != null) {
            View settingsView = settings.getActionView();
            ImageButton settingsBtn = settingsView.findViewById(R.id.button);
            settingsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingScreen();
                }
            });
        }
        MenuItem sign = menu.findItem(R.id.signout);
        if (sign != null) {
            View signView = sign.getActionView();
            ImageButton signBtn = signView.findViewById(R.id.button);
            signBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signOut();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void showSettingScreen()
    {
        // show settings
        Intent i = new Intent(this,SettingsActivity.class);
        startActivity(i);

    }

    /**
     * Clears the stored service and app URLs and credentials, then replaces this screen with the
     * sign-in screen.
     */
    private void signOut()
    {
        // clear the data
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


    /**
     * Requests phone state, storage, audio recording and audio setting permissions in one step.
     * hasPermission becomes true only when all five are granted; otherwise the record button stays
     * inert. A rationale request simply continues without explanation, and onSameThread delivers
     * the callbacks on the calling thread.
     */
    void checkPermission()
    {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            hasPermission=true;
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .onSameThread()
                .check();
    }

    /**
     * Shows a progress dialog and fetches the macro list on a new thread, because the web service
     * call blocks.
     */
    public void LoadMacroTask()
    {
        Utility.showProgress(HomeActivityNew1.this,"Please Wait...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoadMacroList();
            }
        }).start();
    }

    /**
     * Fetches the macros for the fixed doctor id, hides the progress dialog and parses the JSON
     * reply with Gson into the shared macro cache, replacing it. The list dialog is then shown on
     * the main thread. Failures resume capture and show a retry message.
     */
    private void LoadMacroList()
    {
        try
        {
            LinkedHashMap<String, Object> params = new LinkedHashMap<>();

            params.put("doctorId",RecApplication.loginData.getDoctorId());

            WebServiceCall wcs = null;
            try {
                wcs = new WebServiceCall(HomeActivityNew1.this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            RESPONSE = wcs.getServiceResponse("GetDoctorMacroListForMobilePhone", params);
            Utility.hideProgress();
            if (RESPONSE != null) {
                // A reply is treated as a macro list only if it contains "MacroId". Any other
                // reply leaves the cache as it is, resumes capture and asks to try again.
                if (RESPONSE.contains("MacroId")) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<EnMacroData>>() {}.getType();
                    RecApplication.macroList = gson.fromJson(RESPONSE,type);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showdialog();
                        }
                    });

                }
                else {
                    isPaused = false;
                    showMessage("Please try again!");
                }
            } else {
                isPaused = false;
                showMessage("Please try again!");
            }
        }
        catch (Exception ex)
        {
            isPaused = false;
            showMessage("Please try again!");
            ex.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog and applies selectedMacro on a new thread.
     */
    public void SendMacroTask()
    {
        Utility.showProgress(HomeActivityNew1.this,"Please Wait...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMacro();
            }
        }).start();
    }

    /**
     * Saves the chosen macro for the doctor, with an empty audio id. Capture resumes whatever the
     * outcome, and success is judged only by the reply containing "true".
     */
    private void SendMacro() {
        try {
            LinkedHashMap<String, Object> params = new LinkedHashMap<>();
            params.put("doctorId",RecApplication.loginData.getDoctorId());
            params.put("macroId",selectedMacro.getMacroId());
            params.put("audioId","");

            WebServiceCall wcs = null;
            try {
                wcs = new WebServiceCall(HomeActivityNew1.this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            RESPONSE = wcs.getServiceResponse("SaveSelectedMacroInfo", params);
            Utility.hideProgress();
            isPaused = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(isRecording)
                    {
                        txtStatus.setText("Recording");
                    }
                }
            });
            if (RESPONSE != null) {
                if (RESPONSE.contains("true")) {

                    showMessage("Macro applied");

                }
                else
                {
                    showMessage("Please try again!");
                }
            } else {

                showMessage("Please try again!");
            }

        } catch (Exception ex) {
            Utility.hideProgress();
            isPaused = false;
            showMessage("Please try again!");
            ex.printStackTrace();
        }

    }

    /**
     * The text passes through the msg field to the posted runnable, so that this method can be
     * called from any thread.
     */
    private  void showMessage(String msg)
    {
        this.msg=msg;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),HomeActivityNew1.this.msg,Toast.LENGTH_LONG).show();
            }
        });

    }

}
