/*
 * Records 16 kHz mono 16-bit microphone audio and streams it over HTTP to a dictation web service,
 * driven by record, stop and macro buttons. A record press starts a worker thread that registers a
 * destination and sends a key-pressed event, then stays in the capture loop. That loop boosts each
 * block and queues it in a synchronized list, and a second thread drains the list in requests of
 * up to 50 blocks. The threads coordinate through shared flags: both loops run while
 * isNewDictation is false, isPaused skips reading and sending, and stopRecording lets the sender
 * empty the queue, post audio-complete and end the dictation. Pausing, a phone call or opening the
 * macro list sends a key-released event, and macros are loaded and saved through a separate web
 * service client.
 */
package com.m2.wifirecorder.Pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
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

public class HomeActivityNew extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, InterruptBroadcastReceiver.InterruptListner {
    /**
     * Capture rate in Hz; it matches the "pcm-16khz" audio format named in the key-pressed and
     * audio-complete requests.
     */
    private static int SAMPLERATE=16000;
    ImageButton btnStartRec,btnPrevRec,btnNextRec,btnStop ,btnMacro;
    private AudioRecord audiorecord;
    MediaRecorder recorder;
    byte[] buffer;
    OkHttpClient client;
    String destinationId;
    String ex;
    /**
     * isRecording is true from a record press until stop or dropRecording, and gates the call
     * handling and the "Recording" status text. hasPermission becomes true only when
     * checkPermission sees every requested permission granted; until then the record button does
     * nothing.
     */
    Boolean isRecording = false,hasPermission=false;
    /**
     * True means no dictation is running. The capture loop and the sender loop both run only while
     * it is false, so setting it true from any thread ends both of them.
     */
    Boolean isNewDictation = true;
    AudioTrack track;
    TextView txtStatus;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Set only after the registration request answers 200. The release task and
     * startRecordAudioTask act only when it is true, and dropRecording clears it.
     */
    boolean isok = false;
    /**
     * Set by the stop button. The capture loop then stops reading, and the sender sends what is
     * still queued before it finishes the dictation.
     */
    boolean stopRecording = false;
    /**
     * Four times the platform minimum for this format. Every capture block, and so every queued
     * array, has exactly this length. For example, a platform minimum of 1280 bytes gives 5120
     * bytes, which is 160 ms at 16000 samples of 2 bytes each per second.
     */
    int minBufSize = AudioRecord.getMinBufferSize(SAMPLERATE, channelConfig, audioFormat)*4;
    private String baseurl = "";
    private String desturl = "";
    private String username = "";
    private String password = "";
    /**
     * Path segment placed in front of every dictation endpoint; getTenantKey replaces it with a
     * value parsed from the server reply.
     */
    String tenantKey = "YOUR_TENANT_KEY";
    /**
     * Authorization header for every request of callServer, built once in onCreate from the stored
     * user name and password.
     */
    String basicAuth = "";
    private String RESPONSE = "";
    String msg;
    /**
     * While true the capture loop neither reads nor queues audio, but the dictation stays open on
     * the server.
     */
    boolean isPaused = false;
    /**
     * Dictation id from the key-pressed reply, used in the release, audio and audio-complete
     * paths. audUrl holds the reply's value element and is replaced by each key-released reply.
     */
    String audDictID = "";
    String audUrl = "";
    /**
     * counter counts blocks queued and sndcounter blocks sent; both appear only in logs and are
     * reset at the end of a dictation.
     */
    int counter = 0;
    int sndcounter = 0;
    /**
     * Filled by the capture thread at the tail and emptied by the sender thread from the head, so
     * blocks are sent in recording order.
     */
    List<byte[]> buffarray = Collections.synchronizedList(new ArrayList<byte[]>());
    boolean bufferEmpty = true;
    boolean isSendingStarted = false;
    AudioManager am;
    int previousVolume;
    List<String> macros;
    Dialog listDialog;
    EnMacroData selectedMacro;
    public Intent baseIntent;
    private InterruptBroadcastReceiver mInterruptHandler;
    boolean callactive;
    public Levelmeter mLevelmeter;
    WaveformView graphVisualizer;

    /**
     * Upper limit on how many queued blocks go into one audio request.
     */
    private static final int AUDIO_DATA_BUFFER = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homenew);
        mInterruptHandler = new InterruptBroadcastReceiver();
        //Broadcast receiever for interrupts(Call etc)
        IntentFilter mFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        mFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // registerReceiver returns the current sticky broadcast matching the filter, if there is
        // one; the receiver reports events back through gotInterruptBroadcast.
        baseIntent = registerReceiver(mInterruptHandler, mFilter);
        //Hard coded connection settings, saved only where nothing is saved yet
        Utility.saveDefaultAppData(this, RecApplication.NV_URL,"https://test.nvoq.com:443/SCDictation/rest");
        Utility.saveDefaultAppData(this, RecApplication.DEST_URL,"");
        Utility.saveDefaultAppData(this, RecApplication.NV_USER,"example_user");
        Utility.saveDefaultAppData(this, RecApplication.NV_PWD,"YOUR_PASSWORD");
        // The doctor id set here is the one sent by both macro web service calls.
        RecApplication.loginData = new EnLoginData();
        RecApplication.loginData.setDoctorId("5903");
        // Each setting is read back after the defaults are saved, so a value stored earlier, for
        // example from the settings screen, wins over the default.
        baseurl =Utility.loadAppData(this, RecApplication.NV_URL);
        desturl =Utility.loadAppData(this, RecApplication.DEST_URL);
        username =Utility.loadAppData(this, RecApplication.NV_USER);
        password =Utility.loadAppData(this, RecApplication.NV_PWD);
        // For a user "user" and password "pw" this gives "Basic dXNlcjpwdw==". Settings saved
        // after this point take effect only when the activity is created again.
        basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(),Base64.NO_WRAP);
        am =(AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The current music volume is kept so onDestroy can put it back after the stream is set to
        // 10.
        previousVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC,10,0);
        txtStatus = findViewById(R.id.txtStatus);
        btnStartRec = findViewById(R.id.btnRecord);
        btnPrevRec = findViewById(R.id.btnPrev);
        btnNextRec = findViewById(R.id.btnNext);
        btnMacro = findViewById(R.id.btnMacro);
        btnStop = findViewById(R.id.btnStop);
        btnStartRec.setOnClickListener(this);
        btnPrevRec.setOnClickListener(this);
        btnNextRec.setOnClickListener(this);
        btnMacro.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        mLevelmeter = findViewById(R.id.seekBar_levelmeter);
        graphVisualizer = findViewById(R.id.graphVisualizer);
        // Recording stays disabled until the permission callback sets hasPermission.
        checkPermission();

    }

    @Override
    public void onClick(View v) {
        // The record button starts a dictation on its first press and toggles pause on later
        // presses; stop and macro act on the dictation in progress.
        switch (v.getId()) {
            case R.id.btnRecord:
                if(hasPermission)
                {
                    isRecording = true;
                    // isNewDictation is cleared here, before the worker starts, because the
                    // capture loop that the worker eventually enters runs only while it is false.
                    if(isNewDictation)
                    {
                        btnStartRec.setEnabled(false);
                        txtStatus.setText("Initializing Dictation...");
                        mLevelmeter.setVisibility(View.INVISIBLE);
                        graphVisualizer.setVisibility(View.INVISIBLE);
                        btnStop.setVisibility(View.INVISIBLE);
                        isNewDictation = false;
                        // Flags left over from a previous dictation are reset before the thread
                        // starts, since the capture loop reads them on its first pass.
                        stopRecording = false;
                        isPaused = false;
                        btnStartRec.setImageResource(R.drawable.recordiconred);
                        registerDictationEventTask registerDictationEventTask = new registerDictationEventTask();
                        registerDictationEventTask.start();
                    }
                    else
                    {
                        // Pausing sends key-released to the server; resuming only clears the flag,
                        // so capture continues into the same dictation id without a new
                        // key-pressed event.
                        isPaused=!isPaused;
                        if(isPaused)
                        {
                            txtStatus.setText("Paused");
                            btnStartRec.setImageResource(R.drawable.pauseactiveicon);
                            releaseDictationTask();
                        }
                        else
                        {
                            txtStatus.setText("Recording");
                            btnStartRec.setImageResource(R.drawable.recordiconred);
                        }
                    }
                }
                break;
            case R.id.btnStop:
                // stopRecording is set before the recorder is released so the capture loop stops
                // calling read; queued blocks are still sent, and the sender then posts
                // audio-complete.
                isRecording = false;
                txtStatus.setText("Sending Data...");
                mLevelmeter.setVisibility(View.INVISIBLE);
                graphVisualizer.setVisibility(View.INVISIBLE);
                stopRecording = true;
                btnStartRec.setEnabled(false);
                btnStop.setEnabled(false);
                btnStop.setImageResource(R.drawable.stopiconred);
                btnStartRec.setImageResource(R.drawable.recordicon);
                if(audiorecord!=null)
                {
                    audiorecord.release();
                }
                break;
            case R.id.btnMacro:
                // Opening the macro list pauses capture and sends key-released; the list is
                // fetched from the server only while the cached list is empty.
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
    }

    private void showdialog()
    {
        // Builds the display labels in list order and numbers them from 1, so "Follow up" as the
        // third macro shows as "3. Follow up" and its list position maps straight back to
        // macroList.
        macros = new ArrayList<>();
        int cntr = 0;
        for (EnMacroData macro:RecApplication.macroList)
        {
            cntr+=1;
            macros.add(cntr+". " +macro.getMacroName());
        }
        listDialog = new Dialog(this, R.style.Dialog);
        TextView textView=listDialog.findViewById(android.R.id.title);
        textView.setTextColor(getColor(R.color.red));
        listDialog.setTitle("Select Macro");
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.macrolist, null, false);
        listDialog.setContentView(v);
        listDialog.setCancelable(true);
        // Cancelling the dialog resumes capture. applyMacro's confirmation also calls cancel(), so
        // this listener runs after a macro is chosen as well.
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
        ListView listView = listDialog.findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.macrolistitem, macros);
        listView.setAdapter(adapter);
        listDialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Do you want to use this macro?").setPositiveButton("Yes ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("OK CLICKED");
                applyMacro(position);
                listDialog.cancel();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = alertDialogBuilder.create();
        dlg.setTitle("Confirmation");
        dlg.show();
    }

    /**
     * position indexes the shared macroList directly because showdialog built the labels in the
     * same order.
     */
    private void applyMacro(int position)
    {
        EnMacroData macro = RecApplication.macroList.get(position);
        selectedMacro = macro;
        SendMacroTask();
    }

    /**
     * Reads the ANDROID_ID secure setting of this device.
     */
    private String getDestId()
    {
        ContentResolver contentResolver = getContentResolver();
        String android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /**
     * Shows a progress dialog, then fetches the tenant key on a new thread, because callServer
     * blocks on the network.
     */
    public void getTenantKeyTask() {
        Utility.showProgress(this, "Please Wait...");
        Thread tenantKeyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                getTenantKey();
            }
        }
        );
        tenantKeyThread.start();
    }

    /**
     * Posts a form with the user name as profile and streaming=true, and on a 201 reply parses the
     * HTML for links.
     */
    private void getTenantKey()
    {
        try {
            String mimetype= "application/x-www-form-urlencoded";
            Response response = callServer("/nvoq/factory/dictations","POST",mimetype,"profile="+username+"&streaming=true",null);
            String resstring = response.body().string();
            if(response.code() == 201){
                Document doc = Jsoup.parse(resstring);
                Elements links = doc.select("a");
                for (Element lnk:links)
                {
                    if(lnk.attr("href").contains("https://test.nvoq.com"))
                    {
                        Log.d("TAG"," myHTMLResponseCallback :  "+ lnk.attr("href"));
                        String[] vals = lnk.attr("href").split("/");
                        tenantKey = vals[5];
                        break;
                    }
                }
            }
            // An empty key repeats the whole request; the progress dialog is hidden only once a
            // key has been stored.
            if (tenantKey.length() == 0)
            {
                getTenantKey();
            }
            else
            {
                Utility.hideProgress();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //registers the dictation destination
    private void registerDictationEvent()
    {
        // Runs on the registerDictationEventTask thread. The destination id is the current time in
        // milliseconds as text, used as both id and display name.
        try {
            System.out.print(System.currentTimeMillis());
            long tsLong = System.currentTimeMillis();
            destinationId = Long.toString(tsLong);
            String mimetype= "application/x-www-form-urlencoded";
            String payload = "destinationId="+destinationId+"&displayName="+destinationId+"&destinationType=dictationAndMatching";
            Response response = callServer("/"+tenantKey+"/events/registration","POST",mimetype,payload,null);
            String resstring = response.body().string();
            Log.d("TAG", resstring);
            // On 200 this same thread goes on into startDictationEvent and from there into the
            // capture loop, so this call returns only when the dictation ends.
            if(response.code() == 200){
                isok=true;
                startDictationEvent();
            }
            else
            {
                showMessage("Please try again!");
            }
        }
        catch (Exception ex)
        {
            showMessage("Please try again!");
            ex.printStackTrace();
            dropRecording();
        }
    }

    //starts dictation with key pressed event
    private void startDictationEvent()
    {
        try {
            String dictationId = "";
            String mimetype= "application/x-www-form-urlencoded";
            // Announces a 16 kHz PCM stream for the registered destination.
            String payload = "destinationId="+destinationId+"&audio-format=pcm-16khz";
            Response response = callServer("/"+tenantKey+"/events/dictation/key-pressed","POST",mimetype,payload,null);
            String resstring = response.body().string();
            Log.d("TAG", resstring);
            if(response.code() == 201){
                Document doc = Jsoup.parse(resstring);
                // The reply is parsed as HTML: the first id element gives the dictation id, and
                // the first value element gives the audio path that is logged after the host.
                dictationId = doc.select("id").first().text();
                audDictID = dictationId;
                audUrl = doc .select("value").first().text();
                Log.d("TAG", ("https://test.nvoq.com" + audUrl));
                // Capture starts only after a 201 reply, so every queued block belongs to a known
                // dictation id.
                recordAudioData();
            }
            else {
                btnStartRec.setEnabled(true);
                showMessage("Please try again!");
                Log.d("TAG", "Error....." + response.code());
            }
        }
        catch (Exception ex)
        {
            btnStartRec.setEnabled(true);
            showMessage("Please try again!");
            ex.printStackTrace();
            dropRecording();
        }
    }

    //sends the key released event
    private void releaseDictationEvent()
    {
        try {
            String mimetype= "application/x-www-form-urlencoded";
            String payload = "";
            // Sends key-released for the current dictation id with an empty form body.
            Response response = callServer("/"+tenantKey+"/events/"+audDictID+"/dictation/key-released","POST",mimetype,payload,null);
            String resstring = response.body().string();
            Log.d("TAG", resstring);
            // Only the new audio URL is taken from the reply.
            Document doc = Jsoup.parse(resstring);
            audUrl = doc .select("value").first().text();
            Log.d("TAG", ("https://test.nvoq.com" + audUrl));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //release task
    public void releaseDictationTask() {
        // Runs the release on a new thread because callServer blocks on the network; nothing is
        // sent until registration has succeeded.
        Thread releaseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (isok)
                {
                    releaseDictationEvent();
                }
            }
        }
        );
        releaseThread.start();
    }

    //audio data sending
    private void sendAudioBytes(byte[] buff,int counter)
    {
        try
        {
            // The list is shared between the recording thread and the sender thread.
            buffarray.add(buff);
            bufferEmpty = false;
            // The first block of a dictation starts the sender thread. isSendingStarted is cleared
            // by stopRecordAudioTask and dropRecording, so the next dictation starts a new sender.
            if(!isSendingStarted){
                isSendingStarted = true;
                sendAudioTask sendAudioTask = new sendAudioTask();
                sendAudioTask.start();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Performs a blocking call, so every caller here runs it off the main thread. It builds a new
     * client with 120-second connect, write and read timeouts for each request, and returns null
     * if an IOException occurs.
     */
    private Response callServer(String ep,String method,String mimetype,String payload,byte[] data)
    {
        Response response=null;
        try {
            String reqURL = baseurl + ep;
            Log.d("TAG", reqURL);
            client = new OkHttpClient().newBuilder().connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse(mimetype);
            RequestBody body;
            Request request;
            // Without a byte array the payload string becomes a form body; with one, the raw bytes
            // are sent and gzip is accepted.
            if(data==null)
            {
                body = RequestBody.create(mediaType,payload);
                request = new Request.Builder()
                        .url(reqURL)
                        .method(method,body)
                        .addHeader("Content-Type",mimetype)
                        .addHeader("Authorization", basicAuth)
                        .build();
            }
            else
            {
                body = RequestBody.create(mediaType,data);
                request = new Request.Builder()
                        .url(reqURL)
                        .method(method,body)
                        .addHeader("Content-Type",mimetype)
                        .addHeader("accept-encoding", "gzip")
                        .addHeader("Authorization", basicAuth)
                        .build();

            }

            // A status outside 200–299 triggers dropRecording, but the response is still returned,
            // so callers also see the code.
            response = client.newCall(request).execute();
            if (response.isSuccessful()){
                System.out.println(response.toString());
                System.out.println(response.body().toString());
            } else{
                System.out.println("Error................................." + response.code()+response.message());
                dropRecording();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    private void dropRecording()
    {
        // Posted to the main looper because it changes views and can be called from worker
        // threads. Setting isNewDictation to true ends the capture and sender loops, and the next
        // record press starts a new registration.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            public void run()
            {
                if(audiorecord!=null)
                {
                    audiorecord.release();
                }
                mLevelmeter.setVisibility(View.INVISIBLE);
                graphVisualizer.setVisibility(View.INVISIBLE);
                btnStop.setVisibility(View.INVISIBLE);
                counter = 0 ;
                sndcounter=0;
                isSendingStarted=false;
                isok=false;
                stopRecording = false;
                isRecording = false;
                isNewDictation = true;
                // Blocks not sent are dropped with the dictation.
                buffarray.clear();
                txtStatus.setText("");
                btnStartRec.setImageResource(R.drawable.recordicon);
                btnStartRec.setEnabled(true);
                btnStop.setEnabled(true);
                Toast.makeText(getApplicationContext(),"Please try again!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Restarts the capture loop on a new thread, only when registration has succeeded.
     */
    public void startRecordAudioTask()
    {
        Thread recAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (isok)
                {
                    recordAudioData();
                }
            }
        }
        );
        recAudioThread.start();
    }

    /**
     * Posts audio-complete on its own thread, then clears isSendingStarted so the first block of
     * the next dictation starts a new sender.
     */
    public void stopRecordAudioTask()
    {
        Thread stopAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendAudioDoneStatus();
                isSendingStarted = false;
            }
        }
        );
        stopAudioThread.start();
    }

    /**
     * Sends audio-complete for the current dictation id, then on the main thread restores the stop
     * button and re-enables record.
     */
    private void sendAudioDoneStatus()
    {
        try
        {
            String mimetype= "application/x-www-form-urlencoded";
            String payload = "destinationId="+destinationId+"&audio-format=pcm-16khz";
            Response response = callServer("/"+tenantKey+"/events/"+audDictID+"/dictation/audio-complete","POST",mimetype,payload,null);
            String resstring = response.body().string();
            Log.d("TAG", resstring);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                public void run()
                {
                    btnStop.setEnabled(true);
                    btnStop.setImageResource(R.drawable.stopicon);
                    btnStop.setVisibility(View.INVISIBLE);
                    btnStartRec.setEnabled(true);
                    txtStatus.setText("Dictation completed");
                }
            });


        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            dropRecording();
        }
    }

    // audio event sending (Rec thead)
    public void recordAudioData()
    {
        // Records from the voice-communication source, using minBufSize as the recorder's internal
        // buffer. The method runs on the calling worker thread until isNewDictation becomes true.
        audiorecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLERATE, channelConfig, audioFormat, minBufSize);
        if(audiorecord!=null)
        {
            audiorecord.startRecording();
            // View changes are posted to the main looper because this method runs on a worker
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                public void run()
                {
                    txtStatus.setText("Recording");
                    mLevelmeter.setVisibility(View.VISIBLE);
                    graphVisualizer.setVisibility(View.VISIBLE);
                    btnStartRec.setEnabled(true);
                    btnStop.setVisibility(View.VISIBLE);
                }
            });
            while(!isNewDictation)
            {
                // A new array is needed on each pass because the previous one may still be waiting
                // in the queue; reusing it would overwrite audio not yet sent.
                buffer = new byte[minBufSize];// byte buffer
                // After stop, the loop does no work and keeps cycling until the sender empties the
                // queue and sets isNewDictation.
                if(!stopRecording)
                {
                    int readBytes = 0;
                    // While paused nothing is read, so readBytes stays 0, no sample is boosted and
                    // nothing is queued, but the zero-filled block still reaches the waveform
                    // view.
                    if(!isPaused)
                    {
                        readBytes = audiorecord.read(buffer, 0, minBufSize);
                    }
                    if (readBytes > 0) {
                        // Bytes 0x90, 0x01 form 400, which doubles to 800 and is written back as
                        // 0x20, 0x03. A sample of 20000 doubles to 40000 and is clipped to 32767,
                        // written as 0xFF, 0x7F.
                        for(int i = 0; i < readBytes/2; i++){
                            // Doubles each 16-bit little-endian sample, clipped to its range.
                            int sample = Math.max(Short.MIN_VALUE, Math.min(getShort(buffer[i*2], buffer[i*2 + 1]) * 2, Short.MAX_VALUE));
                            buffer[i*2] = (byte) sample;
                            buffer[i*2 + 1] = (byte) (sample >> 8);
                        }
                    }
                    graphVisualizer.updateAudioData(buffer);
                    // Takes the largest boosted sample of the block. Only values above the running
                    // peak count and it starts at 0, so a block of only negative samples shows 0.
                    for (int i = 0; i < readBytes/2; i++) {
                        short curSample = getShort(buffer[i*2], buffer[i*2 + 1]);
                        if (curSample > cAmplitude) {
                            cAmplitude = curSample;
                        }
                    }
                    // The peak is reset after each block, so the meter shows per-block levels.
                    mLevelmeter.setProgress(cAmplitude);
                    cAmplitude = 0;
                    try {
                        if(!isPaused)
                        {
                            // Only blocks read while not paused are queued.
                            sendAudioBytes(buffer, counter);
                            Log.d("tAG", "Sending data....." + counter + "....." + buffer[0] + ", " + buffer[1] + ", " + buffer[2] + "...");
                            counter++;
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.d("Exception", ex.toString());
                    }
                }
            }
        }
    }

    /**
     * Running peak shared between the level meter steps of recordAudioData.
     */
    private int cAmplitude = 0;
    //Level Meter
    private short getShort(byte lowByte, byte highByte) {
        // Combines a low and a high byte, little-endian. The low byte is masked, so 0x90 and 0x01
        // give 0x0190, which is 400.
        return (short)((lowByte & 0xff) | (highByte << 8));
    }

    /**
     * Drains the shared queue until the dictation ends. An empty queue after stop means all audio
     * is sent, and a non-empty queue is sent in batches taken from the head.
     */
    public class sendAudioTask extends Thread
    {
        @Override
        public void run() {
            // Raises the priority of this new thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try
            {
                // The loop does not wait when the queue is empty; it checks again at once.
                while(!isNewDictation)
                {
                    if (buffarray.isEmpty())
                    {
                        bufferEmpty = true;
                        // This is the normal end of a dictation: audio-complete is posted, and
                        // isNewDictation ends this loop and the capture loop.
                        if(stopRecording && !isNewDictation)
                        {
                            stopRecordAudioTask();
                            isNewDictation = true;
                            counter = 0;
                            sndcounter=0;
                        }
                    }
                    else
                    {
                        // send at most AUDIO_DATA_BUFFER queued blocks per request
                        int numBufs = buffarray.size();
                        // For example, 73 queued blocks go out as one request of 50 blocks and
                        // then one of 23.
                        if(numBufs>AUDIO_DATA_BUFFER)
                        {
                            numBufs = AUDIO_DATA_BUFFER;
                        }
                        // Every queued array is minBufSize long, so the request is exactly numBufs
                        // blocks long.
                        int datasize = minBufSize * numBufs;
                        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[datasize]);
                        for(int i=0;i<numBufs;i++)
                        {
                            // Only this thread removes blocks, so the size read above still holds
                            // while the capture thread appends.
                            byteBuffer.put(buffarray.remove(0));
                        }
                        Log.d("tAG", "REMOVING &SENDING BYTE BLOCK....."+sndcounter);
                        sndcounter+=numBufs;
                        // The reply body is never read; close() releases its connection.
                        callServer("/"+tenantKey+"/events/"+audDictID+"/dictation/audio","POST","application/octet-stream","",byteBuffer.array()).close();
                    }
                }
            }
            catch (Exception ex)
            {
                Log.d("Exception", ex.toString());
                // Stores the message of the exception that ended the sender loop, a null reply
                // from a network error among them, and drops the dictation.
                HomeActivityNew.this.ex = ex.getMessage();
                dropRecording();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    public void run()
                    {
                    }
                });
            }
        }
    }

    // event registration (while Record Key Pressed)
    public class registerDictationEventTask extends Thread
    {
        @Override
        public void run() {
            // Like the sender task, this raises the priority of its own thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try
            {
                // The registration, key-pressed event and the whole capture loop run inside this
                // call on this thread.
                registerDictationEvent();
            }
            catch (Exception ex)
            {
                Log.d("Exception", ex.toString());
            }
        }
    }

    //Handle phone calls
    @Override
    public void gotInterruptBroadcast(int code) {
        // Incoming and outgoing calls pause an active dictation and send key-released; the end of
        // a call resumes capture into the same dictation id.
        switch (code) {
            case RecApplication.CALL_OCCURED:
                System.out.println("INCOMING CALL OCCURED .....");
                if(isRecording)
                {
                    txtStatus.setText("Paused");
                    btnStartRec.setImageResource(R.drawable.recordicon);
                    isPaused = true;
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
                    isPaused = true;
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
                    // Resuming after a call sends no new key-pressed event.
                    isPaused = false;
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
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Unregistering throws if the receiver is not registered, so the error is caught and
            // ignored.
            unregisterReceiver(mInterruptHandler);
        }
        catch (Exception ex){}
        // Put back the volume saved in onCreate, and end the loops of a running dictation.
        am.setStreamVolume(AudioManager.STREAM_MUSIC,previousVolume,0);
        isNewDictation = true;
        if(audiorecord!=null)
        {
            audiorecord.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The settings entry uses a custom action view, so its button gets its own listener to
        // open the settings screen.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem menuItem = menu.findItem(R.id.settings);
        if (menuItem != null)
        {
            View actionView = menuItem.getActionView();
            ImageButton btnSet = actionView.findViewById(R.id.button);
            btnSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSettingScreen();
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void showSettingScreen()
    {
        startActivity(new Intent(this,SettingsActivity.class));
    }

    //Multiple permissions handler for Calls,Storage,Audio Record and Audio Settings
    void checkPermission() {

        // Requests phone state, storage, audio recording and audio settings permissions at once.
        Dexter.withActivity(this)
                .withPermissions(
                        android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.RECORD_AUDIO,
                        android.Manifest.permission.MODIFY_AUDIO_SETTINGS
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // check if all permissions are granted
                if (report.areAllPermissionsGranted()) {
                    // A single denial leaves hasPermission false, and the record button then stays
                    // inactive for this activity.
                    hasPermission = true;
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // The request goes on without showing a rationale to the user.
                token.continuePermissionRequest();
            }
        }).
                onSameThread()
                .check();
    }

    //Load macro list from server
    public void LoadMacroTask() {
        Utility.showProgress(this, "Please Wait...");
        Thread macroThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LoadMacroList();
            }
        }
        );
        macroThread.start();
    }

    /**
     * Runs on the macro thread and asks the remote method for the macros of the logged-in doctor
     * id.
     */
    private void LoadMacroList() {
        try {
            // Create request for remote method
            LinkedHashMap<String,Object> params=new LinkedHashMap<String,Object>();
            params.put("doctorId", RecApplication.loginData.getDoctorId());
            WebServiceCall http=null;
            try {
                http = new WebServiceCall(this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // The progress dialog is hidden as soon as the call returns, whatever it answered.
            RESPONSE = http.getServiceResponse("GetDoctorMacroListForMobilePhone", params);
            Utility.hideProgress();
            // A reply without "MacroId" resumes capture and asks to try again.
            if (RESPONSE != null) {
                // Only a reply containing "MacroId" is parsed, as a JSON list of macro entries,
                // and it replaces the cached list.
                if (RESPONSE.contains("MacroId")) {
                    final Gson gson = new Gson();
                    Type dataListType = new TypeToken<List<EnMacroData>>() {
                    }.getType();
                    // The dialog is shown through the main looper because this method runs on a
                    // worker thread.
                    RecApplication.macroList = gson.fromJson(RESPONSE, dataListType);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            showdialog();
                        }
                    });

                }
                else {
                    // On failure capture resumes, since no dialog will be shown to resume it.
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



    public void SendMacroTask() {
        Utility.showProgress(this, "Please Wait...");
        Thread macroThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SendMacro();
            }
        }
        );
        macroThread.start();
    }

    private void SendMacro()
    {
        try {
            LinkedHashMap<String,Object> params=new LinkedHashMap<String,Object>();
            // Sends the doctor id, the chosen macro id and an empty audio id.
            params.put("doctorId", RecApplication.loginData.getDoctorId());
            params.put("macroId",selectedMacro.getMacroId());
            params.put("audioId","");
            WebServiceCall http=null;
            try {
                http = new WebServiceCall(this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            RESPONSE = http.getServiceResponse("SaveSelectedMacroInfo", params);
            Utility.hideProgress();
            // Capture resumes whatever the outcome; a reply containing "true" counts as success.
            isPaused = false;
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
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
                else {
                    showMessage("Please try again!");
                }
            } else {
                showMessage("Please try again!");
            }
        }
        catch (Exception ex)
        {
            Utility.hideProgress();
            isPaused = false;
            showMessage("Please try again!");
            ex.printStackTrace();
        }
    }

    //Toast messages
    private void showMessage(String message){
        // Posts the toast to the main looper, so it can be called from worker threads.
        msg = message;
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
            }
        });
    }
}
