/*
 * Streams microphone dictation to a REST service and lets the user attach a macro to the current
 * dictation through a separate web service. The first record tap starts a background thread that
 * creates a streaming dictation, reads the tenant and dictation identifiers from the links in the
 * returned HTML, selects 16 kHz PCM, and then stays in the capture loop. The capture loop appends
 * each buffer to a shared list, and a sender thread drains that list in batches to the audio
 * endpoint. A second tap sets stopRecording; once the list is empty the sender posts the done
 * status and sets isNewDictation, which ends both loops. dropRecording resets the same session
 * flags whenever a server call fails.
 */
package com.m2.wifirecorder.Pages;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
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
import com.m2.wifirecorder.Tools.Levelmeter;
import com.m2.wifirecorder.Tools.Utility;
import com.m2.wifirecorder.Tools.WaveformView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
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

public class HomeActivity extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

    ImageButton btnStartRec,btnStopRec,btnPause;
    ImageButton btnPrevRec,btnNextRec,btnMacro;

    /**
     * Kept so the confirmation's Yes button can cancel it, which also runs its cancel listener and
     * clears isPaused.
     */
    Dialog listDialog;
    WaveformView graphVisualizer;
    /**
     * Names copied from RecApplication.macroList in the same order, so a list position is also an
     * index into macroList.
     */
    List<String> macros;
    public Levelmeter mLevelmeter;

    TextView txtStatus;
    String msg;
    private File file = null;
    /**
     * Becomes true only when Dexter reports all requested permissions granted; until then the
     * record button does nothing.
     */
    Boolean hasPermission  = false;

    /**
     * isNewDictation is true between sessions and is the loop condition of both the capture loop
     * and the sender thread. isRecording flips on every record tap and is cleared by
     * dropRecording.
     */
    Boolean isRecording = false,isNewDictation=true;

    /**
     * Must agree with the pcm-16khz format that setAudioFormat selects on the server.
     */
    private static int SAMPLERATE = 16000;
    private AudioRecord audiorecord;
    /**
     * Replaced by a new array on every capture pass, so each queued entry keeps its own data.
     */
    byte[] buffer;

    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Set once startDictation has found a tenant id; startRecordAudioTask only records when it is
     * true.
     */
    boolean isok=false;
    /**
     * Set by the second record tap; the capture loop then stops reading, and the sender finishes
     * the session once its queue is empty.
     */
    boolean stopRecording = false;
    AudioManager am;


    /**
     * Music-stream volume saved in onCreate and restored in onDestroy.
     */
    int previousVolume;

    /**
     * Four times the platform minimum for 16 kHz mono 16-bit input. Every capture buffer has this
     * length, and it is also the per-entry size of the sender's batch array. For example, a
     * minimum of 1280 would give 5120 bytes, or 2560 samples, which is 160 ms of audio.
     */
    int minBufSize = AudioRecord.getMinBufferSize(SAMPLERATE	, channelConfig, audioFormat)*4;

    OkHttpClient client;
    File targetFile;
    String ex;

    private String baseurl = "", desturl = "";
    private String username = "";
    private String password = "";

    /**
     * tenantId and dictationId are filled by startDictation and form the path prefix of every
     * later audio call; dictationId is also sent with a macro.
     */
    String tenantId ="";
    String dictationId = "";
    String basicAuth = "";

    PipedOutputStream ppout = new PipedOutputStream();
    PipedInputStream ppin = new PipedInputStream();
    boolean isPaused = false;
    /**
     * counter counts queued buffers and sndcounter counts sent ones; both appear only in logs and
     * are reset when a session ends.
     */
    int counter = 0;
    int sndcounter = 0;

    /**
     * FIFO between threads: the capture loop appends at the end and the sender removes from index
     * 0.
     */
    List<byte[]> buffarray = Collections.synchronizedList(new ArrayList<byte[]>());
    boolean bufferEmpty = true;
    /**
     * Ensures sendAudioBytes starts only one sender thread per session; stopRecordAudioTask and
     * dropRecording reset it.
     */
    boolean isSendingStarted = false;

    MediaRecorder recorder;
    AudioTrack track;
    /**
     * Peak sample of the current buffer, reset to 0 after each meter update.
     */
    private int cAmplitude = 0;

    private String RESPONSE = "";

    /**
     * Set on the main thread by applyMacro and read by the SendMacro worker thread.
     */
    EnMacroData selectedMacro;

    /**
     * Runs once per activity creation. It stores fixed connection and login settings and reads
     * them back, builds the auth header, raises the music volume, wires the buttons and asks for
     * permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        file = new File(Environment.getExternalStorageDirectory(), "recording.wav");
        setContentView(R.layout.activity_home);

        // These defaults are written only where nothing is saved yet, so a URL, user or password
        // saved earlier is the one loaded below.
        Utility.saveDefaultAppData(this, RecApplication.NV_URL,
                "https://test.nvoq.com/SCDictation/rest");
        Utility.saveDefaultAppData(this, RecApplication.DEST_URL,
                "");

        Utility.saveDefaultAppData(this, RecApplication.NV_USER,"demo_user");
        Utility.saveDefaultAppData(this, RecApplication.NV_PWD,"YOUR_PASSWORD");
        // Fixed doctor id that both macro calls send as doctorId.
        RecApplication.loginData = new EnLoginData();
        RecApplication.loginData.setDoctorId("18329");

        baseurl = Utility.loadAppData(this, RecApplication.NV_URL);
        desturl = Utility.loadAppData(this, RecApplication.DEST_URL);
        username = Utility.loadAppData(this, RecApplication.NV_USER);
        password = Utility.loadAppData(this, RecApplication.NV_PWD);

        // NO_WRAP keeps Base64 from adding a line break, which would corrupt the header value. The
        // header is built once, so later credential changes need a new activity.
        basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);

        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The original level is kept so onDestroy can put it back after the forced value below.
        previousVolume=am.getStreamVolume(AudioManager.STREAM_MUSIC);

        am.setStreamVolume(AudioManager.STREAM_MUSIC,
                10, 0);

        txtStatus = findViewById(R.id.txtStatus);
        btnStartRec = findViewById(R.id.btnRecord);
        btnStopRec = findViewById(R.id.btnStop);
        btnPrevRec = findViewById(R.id.btnPrev);
        btnNextRec = findViewById(R.id.btnNext);
        btnMacro = findViewById(R.id.btnMacro);
        btnPause = findViewById(R.id.btnPause);

        btnStartRec.setOnClickListener(this);
        btnStopRec.setOnClickListener(this);
        btnPrevRec.setOnClickListener(this);
        btnNextRec.setOnClickListener(this);
        btnMacro.setOnClickListener(this);
        btnPause.setOnClickListener(this);

        mLevelmeter = findViewById(R.id.seekBar_levelmeter);
        graphVisualizer = findViewById(R.id.graphVisualizer);

        // Dexter answers through a listener, so hasPermission may still be false right after this
        // returns.
        checkPermission();
    }

    /**
     * The record button is a toggle driven by isNewDictation: the first tap starts a session and
     * the second stops it. The other buttons pause capture, open macros, or only log.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnRecord:

                if(hasPermission){

                    if(isNewDictation) {
                        // The button stays disabled until recordAudioData re-enables it on the
                        // main thread once the microphone runs, so a second tap cannot arrive
                        // during setup.
                        btnStartRec.setEnabled(false);
                        txtStatus.setText("Initializing Dictation...");
                        mLevelmeter.setVisibility(View.INVISIBLE);
                        graphVisualizer.setVisibility(View.INVISIBLE);
                        btnPause.setVisibility(View.INVISIBLE);

                        if (track != null) track.release();
                        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);


                        // Cleared before the thread starts because both worker loops run only
                        // while it is false.
                        isNewDictation = false;
                        stopRecording = false;
                        btnStartRec.setImageResource(R.drawable.recordiconred);
                        // Network calls run off the main thread, since Android rejects network
                        // access on it.
                        new StartDictationTask().start();
                    }
                    else{
                        txtStatus.setText("Sending Data...");
                        mLevelmeter.setVisibility(View.INVISIBLE);
                        graphVisualizer.setVisibility(View.INVISIBLE);
                        btnPause.setVisibility(View.INVISIBLE);
                        // The capture loop stops reading from here on. The sender still flushes
                        // every queued buffer before it posts the done status.
                        stopRecording = true;
                        btnStartRec.setImageResource(R.drawable.recordicon);

                        if (null != audiorecord) {
                            audiorecord.release();
                        }

                    }
                    isRecording = !isRecording;
                }
                break;
            case R.id.btnMacro:
                txtStatus.setText("");
                // Opening macros pauses capture: the loop stops reading and queues empty entries.
                // The list is fetched only while the cached RecApplication.macroList is empty.
                isPaused = true;
                if(RecApplication.macroList.size()==0){
                    LoadMacroTask();
                }
                else{
                    showdialog();
                }

                break;
            case R.id.btnNext:
                Log.d("OOO","Next");
                break;
            case R.id.btnPause:
                // Only flips the flag the capture loop checks, so no audio is read while it is
                // true.
                isPaused = !isPaused;
                if(isPaused){
                    txtStatus.setText("Paused");
                    btnPause.setImageResource(R.drawable.pauseactive);
                }
                else{
                    txtStatus.setText("Recording");
                    btnPause.setImageResource(R.drawable.pause);
                }
                Log.d("OOO","Pause");
                break;
            case R.id.btnPrev	:
                Log.d("OOO","Prev");
                break;
        }
    }

    /**
     * Builds a list dialog from the cached macros and routes item taps to onItemClick.
     */
    private void showdialog() {

        macros = new ArrayList<String>();
        for(EnMacroData macroData : RecApplication.macroList) {
            macros.add(macroData.getMacroName());
        }

        listDialog = new Dialog(this);
        listDialog.setTitle("Select Macro");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.macrolist, null, false);
        listDialog.setContentView(v);
        listDialog.setCancelable(true);
        // Cancelling with back or an outside tap resumes capture. applyMacro's Yes path also ends
        // here through listDialog.cancel().
        listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isPaused = false;
                if(isRecording){
                    txtStatus.setText("Recording");
                }
            }
        });


        ListView listview = listDialog.findViewById(R.id.listview);
        listview.setOnItemClickListener(this);
        // Backed by macros, so the tapped position matches the index into
        // RecApplication.macroList.
        listview.setAdapter(new ArrayAdapter(this, R.layout.macrolistitem, macros));
        listDialog.show();


    }

    /**
     * Asks for confirmation before applying a macro. Yes applies the macro at that position and
     * closes the list; No dismisses only the prompt and leaves the list open.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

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


    /**
     * Records the choice, then sends it on a worker thread.
     */
    private void applyMacro(int pos){
        selectedMacro = RecApplication.macroList.get(pos);
        SendMacroTask();
    }


    /**
     * Runs on the StartDictationTask thread. It creates a streaming dictation for the user's
     * profile and takes the identifiers from the first link whose href contains the service host.
     */
    private void startDictation(){
        try{
            Response res = callServer("/nvoq/factory/dictations","POST","application/x-www-form-urlencoded","profile="+username + "&streaming=true",null);
            String result = res.body().string();

            Document document = Jsoup.parse(result);
            Elements links = document.select("a");
            for(Element link : links) {
                String href = link.attr("href");
                if(href.contains("https://test.nvoq.com")) {
                    Log.d("TAG", " myHTMLResponseCallback :  " + link.attr("href"));
                     String[] array = href.split("/");
                    tenantId = array[5];
                    dictationId = array[7];

                    break;
                }
            }

            // Setup goes on only when a tenant id was found.
            if(tenantId.length()>0){
                isok = true;
                setAudioFormat();
            }
            else{
                dropRecording();
            }

        }
        catch (Exception ex){
            // Any exception, including one from a null response, resets the session and shows a
            // retry toast.
            dropRecording();
            ex.printStackTrace();
        }
    }


    /**
     * Selects 16 kHz PCM for the dictation and then enters recordAudioData on this same thread.
     * That thread stays the capture thread until the session ends.
     */
    private void setAudioFormat(){
        try {

            Response res = callServer("/" + tenantId + "/dictations/" + dictationId + "/audio/format/pcm-16khz", "PUT", "application/x-www-form-urlencoded", "",null);
            String result = res.body().string();
            Log.d("TAG", result);
            recordAudioData();
        }
        catch (Exception ex){
            dropRecording();
            ex.printStackTrace();
        }
    }


    /**
     * Queues one captured buffer and starts the sender lazily on the first buffer of a session.
     */
    private void sendAudioBytes(byte[] buffer,int count){

        try {
            buffarray.add(buffer);
            bufferEmpty = false;
            if(!isSendingStarted){
                isSendingStarted = true;
                new sendAudioTask().start();
            }
        }
       catch (Exception ex){
           ex.printStackTrace();
       }

    }

    /**
     * Tells the server no more audio follows, then reports completion on the main thread.
     */
    private void sendAudioDoneStatus(){
        try {
            callServer("/" + tenantId + "/dictations/" + dictationId + "/audio/done", "POST", "application/x-www-form-urlencoded", "value=true",null).close();
            final Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    txtStatus.setText("Dictation completed");
                }
           });
        }
        catch (Exception ex){
            dropRecording();
            ex.printStackTrace();
        }
    }
    /**
     * Sends one blocking request to baseurl + uri, so uri must begin with "/". It uses a new
     * client with 120-second connect, write and read timeouts each time. The body comes from
     * fileBytes when that is non-null and from data otherwise.
     */
    private Response callServer(String uri, String type, String contenttype, String data, byte[] fileBytes) {
        try{
            client = new OkHttpClient().newBuilder().connectTimeout(120,TimeUnit.SECONDS)
                    .writeTimeout(120,TimeUnit.SECONDS).readTimeout(120,TimeUnit.SECONDS).build();
            MediaType mediatype = MediaType.parse(contenttype);
            RequestBody body;

            if (fileBytes == null) {
                body = RequestBody.create(mediatype,data);

            } else {
                body = RequestBody.create(mediatype,fileBytes);
            }

            Request request = new Request.Builder()
                    .url(baseurl + uri)
                    .method(type, body)
                    .addHeader("Content-Type", contenttype)
                    .addHeader("Authorization",basicAuth)
                    .build();
            Response response = client.newCall(request).execute();
            // An unsuccessful response is still returned, but only after dropRecording has been
            // scheduled. An IOException instead leads to a null return.
            if (response.isSuccessful()){
                System.out.println(response.toString());
                System.out.println(response.body().toString());
            }
            else{
                System.out.println("Error................................." + response.code()+""+response.message());
                dropRecording();
            }

             return response;
        }
        catch(IOException io){
            io.printStackTrace();
        }

        return null;
    }


    /**
     * Posted to the main looper so that view changes and flag resets happen on the UI thread.
     * Setting isNewDictation to true also ends both worker loops, and the next record tap starts a
     * new dictation.
     */
    private void dropRecording(){

        final Handler hr = new Handler(Looper.getMainLooper());
        hr.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (audiorecord != null) {
                    audiorecord.release();
                }

                mLevelmeter.setVisibility(View.INVISIBLE);
                graphVisualizer.setVisibility(View.INVISIBLE);
                btnPause.setVisibility(View.INVISIBLE);

                counter = 0;
                sndcounter = 0;
                isSendingStarted = false;
                isok=false;
                stopRecording = false;
                isRecording = false;
                isNewDictation = true;
                // Blocks not sent are dropped with the dictation.
                buffarray.clear();
                txtStatus.setText("");
                btnStartRec.setImageResource(R.drawable.recordicon);
                btnStartRec.setEnabled(true);

                Toast.makeText(getApplicationContext(),"Please try again!",Toast.LENGTH_LONG).show();
            }
        });
    }




    /**
     * Starts capture on a new thread, but only after startDictation has set isok.
     */
    public void startRecordAudioTask(){
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                if(isok) {
                    recordAudioData();
                }

            }
        });
        th.start();
    }

    /**
     * Posts the done status on its own thread, so the sender loop can set isNewDictation at once.
     * isSendingStarted is reset only after that call returns.
     */
    public void stopRecordAudioTask(){
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                sendAudioDoneStatus();
                isSendingStarted = false;
            }
        });
        th.start();

    }



    /**
     * Opens the microphone with the VOICE_COMMUNICATION source and the same rate and format as the
     * dictation. It then loops until the session ends, reading, metering and queuing buffers.
     */
    public void recordAudioData(){
        audiorecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLERATE, channelConfig, audioFormat, minBufSize);

        if(null != audiorecord) {

            // Recording starts on this worker thread; the UI change below is posted to the main
            // looper.
            audiorecord.startRecording();
            final Handler hr = new Handler(Looper.getMainLooper());
            hr.post(new Runnable()
            {
                @Override
                public void run()
                {
                    txtStatus.setText("Recording");
                    mLevelmeter.setVisibility(View.VISIBLE);
                    graphVisualizer.setVisibility(View.VISIBLE);
                    btnStartRec.setEnabled(true);
                    btnPause.setVisibility(View.VISIBLE);
                }
            });

            // Keeps looping after stopRecording is set, but does no reads then. The loop ends only
            // when the sender or dropRecording sets isNewDictation.
            while (!isNewDictation) {

                int bytesRead = 0;

                // A fresh array is needed because the sender thread reads queued arrays later;
                // reusing one array would overwrite audio that has not been sent yet.
                buffer = new byte[minBufSize];

                if(!stopRecording) {

                    if(!isPaused) {
                        // read returns the number of bytes filled. The count stays 0 while paused,
                        // so the loops below do no work.
                        bytesRead = audiorecord.read(buffer, 0,buffer.length );
                    }

                    if (bytesRead > 0) {
                        // Increase amplitude (gain) of the recorded audio data, sample by sample
                        for (int i = 0; i < bytesRead / 2; i++) {

                            int sample = Math.max(Short.MIN_VALUE, Math.min(getShort(buffer[i * 2], buffer[i * 2 + 1]) * 2, Short.MAX_VALUE));
                            buffer[i * 2] = (byte) sample;
                            buffer[i * 2 + 1] = (byte) (sample >> 8);
                        }
                    }

                    graphVisualizer.updateAudioData(buffer);

                    // Each sample takes two bytes, so 5120 bytes read gives 2560 samples to scan
                    // for the peak.
                    for (int i = 0; i < (bytesRead / 2); i++) {

                        short curSample = getShort(buffer[i * 2], buffer[i * 2 + 1]);
                        if (curSample > cAmplitude) { // Check amplitude
                            cAmplitude = curSample;
                        }


                    }

                    mLevelmeter.setProgress(cAmplitude);
                    cAmplitude = 0;

                    try {
                        if (!isPaused)
                        {
                            // While paused, an empty array is queued instead, once per buffer's
                            // length of time. In a batch it adds no bytes, and only the bytes
                            // added are sent.
                            sendAudioBytes(buffer,counter);
                            Log.d("tAG","Sending data....." +(counter) +"....." +buffer[0]+ ", "+ buffer[1]+ ", "+buffer[2]+"...");
                            counter++;
                        }
                        else
                        {
                            sendAudioBytes(new byte[0],-1);
                            Thread.sleep(minBufSize / 32);
                        }
                    }
                    catch (Exception ex) {
                        Log.d("Exception", ex.toString());
                    }
                }

            }

        }
    }



    private void updateDecibelLevel() {
        double sumOfSquares = 0;
        double average;
        for (final byte b : buffer) {
            double y = b / 32768.0;
            sumOfSquares += y * y;
        }
        average = sumOfSquares / buffer.length;

        double decibelLevel = Math.log10(Math.sqrt(average));

    }


    @Override
    public void onResume(){
        super.onResume();
    }
    /**
     * Puts back the volume saved in onCreate and releases the microphone when the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        am.setStreamVolume(AudioManager.STREAM_MUSIC,previousVolume,0);
        // Ends the capture and sender loops of a dictation still running.
        isNewDictation = true;
        if(null != audiorecord) {
            audiorecord.release();
        }
    }


    /**
     * Wires buttons inside the menu items' action views, because those views handle taps rather
     * than onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem settingsActionItem = menu.findItem(R.id.settings);
        if (settingsActionItem != null) {

            ImageButton setting = settingsActionItem .getActionView().findViewById( R.id.button);
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingScreen();
                }
            });
        }
        MenuItem aboutActionItem = menu.findItem(R.id.about);

        if (aboutActionItem != null) {

            ImageButton about = aboutActionItem .getActionView().findViewById( R.id.aboutbutton);
            about.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAboutScreen();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void  showSettingScreen(){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void showAboutScreen(){
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Asks for the storage, record and audio-settings permissions. onSameThread delivers the
     * result on the calling thread. When a rationale is due, the request simply continues without
     * explanation.
     */
    void checkPermission() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS)
                .withListener(new MultiplePermissionsListener() {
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
                }).
                onSameThread().check();
    }

    /**
     * Shows the progress indicator from the calling thread, then fetches macros on a worker
     * thread.
     */
    public void LoadMacroTask() {
        Utility.showProgress(this, "Please Wait...");
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                LoadMacroList();
            }
        });
        th.start();
    }
    /**
     * Asks the macro service for this doctor's macros. A response counts as a macro list only if
     * it contains "MacroId"; Gson then replaces the cached list, and the picker opens on the main
     * thread. Any other outcome shows a retry toast.
     */
    private void LoadMacroList(){
        try {

            LinkedHashMap<String, Object> request = new LinkedHashMap<>();
            request.put("doctorId", RecApplication.loginData.getDoctorId());

            WebServiceCall panacheWebService = null;
            try {
                panacheWebService = new WebServiceCall(this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            RESPONSE = panacheWebService.getServiceResponse("GetDoctorMacroListForMobilePhone", request);
            Utility.hideProgress();

            if (RESPONSE != null){

                if (RESPONSE.contains("MacroId")) {

                    Gson gson = new Gson();
                    final Type typeOfmacroData = new TypeToken<List<EnMacroData>>(){}.getType();
                    RecApplication.macroList = gson.fromJson(RESPONSE, typeOfmacroData);
                    final Handler hr = new Handler(Looper.getMainLooper());
                    hr.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showdialog();
                        }
                    });
                }
                else{
                    isPaused = false;
                    showMessage("Please try again!");
                }
            } else {
                isPaused = false;
                showMessage("Please try again!");
            }
        }
        catch (Exception ex){
            Utility.hideProgress();
            isPaused = false;
            showMessage("Please try again!");
            ex.printStackTrace();
        }
    }


    /**
     * Shows progress, then saves the chosen macro on a worker thread.
     */
    public void SendMacroTask() {
        Utility.showProgress(this, "Please Wait...");
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
              SendMacro();
            }
        });
        th.start();
    }
    /**
     * Links the selected macro to the current dictationId on the macro service. Capture resumes
     * whatever the outcome. Success is judged only by the response containing "true".
     */
    private void SendMacro(){
        try {

            LinkedHashMap<String, Object> request = new LinkedHashMap<>();
            request.put("doctorId", RecApplication.loginData.getDoctorId());
            request.put("macroId", selectedMacro.getMacroId());
            request.put("audioId", dictationId);

            WebServiceCall panacheWebService = null;
            try {
                panacheWebService = new WebServiceCall(this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            RESPONSE = panacheWebService.getServiceResponse("SaveSelectedMacroInfo", request);
            Utility.hideProgress();
            isPaused = false;

            final Handler hr = new Handler(Looper.getMainLooper());
            hr.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(isRecording){
                        txtStatus.setText("Recording");
                    }
                }
            });

            if (RESPONSE != null) {

                if (RESPONSE.contains("true")) {
                    showMessage("Macro applied");
                } else {
                    showMessage("Please try again!");
                }
            }
            else{
                showMessage("Please try again!");
            }

        }
        catch (Exception ex){
            Utility.hideProgress();
            isPaused = false;
            showMessage("Please try again!");
            ex.printStackTrace();
        }
    }

    /**
     * The text goes through a field that the posted runnable reads later, because the runnable
     * runs on the main thread after this method returns.
     */
    private void showMessage(String msg){
        this.msg = msg;
        final Handler hr = new Handler(Looper.getMainLooper());
        hr.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(),HomeActivity.this.msg,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the text resource under url with basic auth. Lines are joined without separators, and
     * any failure returns null.
     */
    private String getText(String url) {

        url += "/text";
        try {
            HttpURLConnection httpconn = (HttpURLConnection) new URL(url).openConnection();
            httpconn.setDoOutput(true);
            httpconn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
            httpconn.setRequestMethod("GET");

            BufferedReader reader = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
            StringBuffer response = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } catch (Exception ex) {
            System.out.println(ex.toString());
            return null;
        }

    }

    private short getShort(byte lowByte, byte highByte) {
        return (short) ((lowByte & 0xff) | (highByte << 8));
    }




    /**
     * Drains the shared queue while a session is active and posts each batch to the dictation's
     * audio endpoint. When the queue is empty after a stop request, it ends the session.
     */
    public class sendAudioTask extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                while (!isNewDictation) {

                    if (!buffarray.isEmpty()) {

                        // At most 50 entries go into one request. For example, 120 queued entries
                        // are sent as 50, 50 and 20, each with only the bytes its entries hold.
                        int size = buffarray.size();
                        if (size > 50) size = 50;
                        ByteBuffer buff = ByteBuffer.wrap(new byte[minBufSize * size]);
                        for (int n = 0; n < size; n++)
                        {
                            // Removing from index 0 keeps the audio in capture order.
                            buff.put(buffarray.remove(0));
                        }
                        Log.d("tAG","REMOVING &SENDING BYTE BLOCK....." +(sndcounter));
                        sndcounter += size;
                        callServer("/" + tenantId + "/dictations/" + dictationId + "/audio", "POST", "application/octet-stream", "", Arrays.copyOf(buff.array(), buff.position())).close();
                    } else {
                        bufferEmpty = true;
                        // The stop is handled only after the queue is empty, so all captured audio
                        // is sent before the done status. Setting isNewDictation ends this loop
                        // and the capture loop.
                        if (stopRecording && !isNewDictation) {
                            stopRecordAudioTask();
                            isNewDictation = true;
                            counter = 0;
                            sndcounter = 0;
                        }
                    }

                }
            } catch (Exception e) {
                // Any failure, including a null response from a network error, ends the sender
                // and the session; the message is kept in ex.
                Log.d("Exception", e.toString());
                ex = e.getMessage();
                dropRecording();
                final Handler hr = new Handler(Looper.getMainLooper());
                hr.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    }
                });
            }
        }
    }



    /**
     * Runs startDictation off the main thread. Through setAudioFormat and recordAudioData, this
     * thread also becomes the capture thread for the session.
     */
    public class StartDictationTask extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {

                startDictation();
            }
            catch (Exception ex)
            {
                Log.d("Exception",ex.toString());
            }
        }

    }


}
