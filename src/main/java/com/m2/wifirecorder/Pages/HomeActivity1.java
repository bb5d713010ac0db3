/*
 * Runs a streaming dictation screen against a REST server. A record press creates a dictation,
 * sets its audio format, then records 16 kHz mono 16-bit audio on that same worker thread, boosts
 * it, shows level and waveform, and queues each chunk in buffarray. A separate sender thread
 * drains the queue in batches until stop is pressed and the queue is empty, then posts the done
 * status and polls for the transcript shown in txtOut. The flags isNewDictation, stopRecording,
 * isPaused and isRecording are shared by the UI thread and the workers and steer both loops;
 * dropRecording resets them after a failure. Macros come through WebServiceCall, are cached in
 * RecApplication.macroList and one can be linked to the current dictation; phone call broadcasts
 * pause and resume recording.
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
import org.jsoup.nodes.Element;

/**
 * Serves as its own click, list-item and interrupt listener, so every button, the macro list and
 * call events all land in methods of this one activity.
 */
public class HomeActivity1 extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, InterruptBroadcastReceiver.InterruptListner
{
	/**
	 * Set true when a call pauses an active recording and false when the call ends.
	 */
	boolean callactive;
	public Intent baseIntent;
	private AudioRecord audiorecord;
	/**
	 * Matches the pcm-16khz format that setAudioFormat asks the server for.
	 */
	private static int SAMPLERATE =16000;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	TextView txtStatus, txtOut;
	ImageButton btnStartRec, btnStopRec, btnPrevRec, btnNextRec, btnMacro, btnStop;
	public Levelmeter mLevelmeter;

	Boolean hasPermission = false, isRecording = false;
	Boolean isNewDictation = true;
	boolean isok = false, stopRecording = false;

	/**
	 * Each recorded chunk is this many bytes, four times the platform minimum for 16 kHz mono
	 * 16-bit. At 16000 samples of 2 bytes a second, 32 bytes make one millisecond, so a chunk of
	 * 4096 bytes holds 128 ms of audio.
	 */
	int minBufSize = AudioRecord.getMinBufferSize(SAMPLERATE, channelConfig, audioFormat) * 4;
	WaveformView graphVisualizer;

	MediaRecorder recorder;
	AudioTrack track;
	/**
	 * Replaced with a new array on each pass of the record loop, so chunks already in buffarray
	 * are never written over by the next read.
	 */
	byte[] buffer;

	private String baseurl = "";
	private String desturl = "";
	private String username = "";
	private String password = "";
	String tenantKey = "";
	String dictationId = "";
	/**
	 * Built once in onCreate, so credentials changed in settings take effect only when the
	 * activity is created again.
	 */
	String basicAuth = "";

	private String RESPONSE = "";
	boolean isPaused = false;

	/**
	 * counter counts chunks queued by the recorder and sndcounter counts chunks posted by the
	 * sender; both are used in log lines and reset when a dictation ends.
	 */
	int counter =0,sndcounter =0;
	/**
	 * It is filled by the recording thread and drained by the sending thread, so it is a
	 * synchronized list.
	 */
	List<byte[]> buffarray = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * Set false when a chunk is queued and true when the sender finds the queue empty.
	 */
	boolean bufferEmpty =true;

	Dialog listDialog;
	List<String> macros;
	EnMacroData selectedMacro;
	String msg;

	OkHttpClient client;

	/**
	 * Shared between a worker thread and the runnable it posts, which reads it when it runs on the
	 * main thread.
	 */
	String out;
	/** Transcript requests made since getOutputTextTask started. */
	int transcriptTries;
	String ex;

	private InterruptBroadcastReceiver mInterruptHandler;

	AudioManager am;
	int previousVolume;

	/**
	 * Makes sure only one sender thread is started per dictation; stopRecordAudioTask and
	 * dropRecording clear it.
	 */
	boolean isSendingStarted = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homenew);

		// The receiver hears shutdown, screen on/off, outgoing call and phone state broadcasts;
		// registerReceiver returns the matching sticky intent or null.
		mInterruptHandler = new InterruptBroadcastReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		baseIntent = registerReceiver(mInterruptHandler, filter);

		// TEST DETAILS, saved only where nothing is saved yet....
		Utility.saveDefaultAppData(HomeActivity1.this, RecApplication.NV_URL, "https://test.nvoq.com/SCDictation/rest");
		Utility.saveDefaultAppData(HomeActivity1.this, RecApplication.DEST_URL, "");
		Utility.saveDefaultAppData(HomeActivity1.this, RecApplication.NV_USER, "demo_user");
		Utility.saveDefaultAppData(HomeActivity1.this, RecApplication.NV_PWD, "YOUR_PASSWORD");
		RecApplication.loginData = new EnLoginData();
		// The doctor id is fixed here and sent with both macro requests.
		RecApplication.loginData.setDoctorId("5903");

		// These saved values are read into fields once and used for the activity's whole life.
		baseurl = Utility.loadAppData(HomeActivity1.this, RecApplication.NV_URL);
		desturl = Utility.loadAppData(HomeActivity1.this, RecApplication.DEST_URL);
		username =  Utility.loadAppData(HomeActivity1.this, RecApplication.NV_USER);
		password =  Utility.loadAppData(HomeActivity1.this, RecApplication.NV_PWD);
		// NO_WRAP keeps the Base64 text on one line, so no line break ends up inside the header.
		basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);

		am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The current music volume is saved so onDestroy can put it back after the stream is set
		// to 10.
		previousVolume=am.getStreamVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC,10, 0);

		// SETUP UI...
		txtStatus = findViewById(R.id.txtStatus);
		txtOut = findViewById(R.id.txtOut);
		btnStartRec = findViewById(R.id.btnRecord);
		btnStopRec = findViewById(R.id.btnStop);
		btnPrevRec = findViewById(R.id.btnPrev);
		btnNextRec = findViewById(R.id.btnNext);
		btnMacro = findViewById(R.id.btnMacro);
		// btnStopRec and btnStop are found by the same id, so both refer to one button and onClick
		// receives it once per press.
		btnStop = findViewById(R.id.btnStop);
		
		btnStartRec.setOnClickListener(this);
		btnStopRec.setOnClickListener(this);
		btnPrevRec.setOnClickListener(this);
		btnNextRec.setOnClickListener(this);
		btnMacro.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		
		txtOut.setOnClickListener(this);

		mLevelmeter = findViewById(R.id.seekBar_levelmeter);
		graphVisualizer = findViewById(R.id.graphVisualizer); 

		// Recording is possible only after this check has set hasPermission.
		checkPermission();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// The first press of a dictation starts a new one; later presses toggle pause until the
		// dictation ends and isNewDictation is true again.
		case R.id.btnRecord:
			if (hasPermission)
			{
				isRecording = true;
				txtOut.setText("");
				if(isNewDictation)
				{
					// The record button stays disabled until recordAudioData posts that recording
					// has begun.
					btnStartRec.setEnabled(false);
					txtStatus.setText("Initializing Dictation...");
					mLevelmeter.setVisibility(View.INVISIBLE);
					graphVisualizer.setVisibility(View.INVISIBLE);

					btnStop.setVisibility(View.INVISIBLE);

					// Cleared before the worker starts, since both the record loop and the sender
					// loop run only while it is false.
					isNewDictation = false;
					stopRecording = false;
					btnStartRec.setImageResource(R.drawable.recordiconred);

					(new StartDictationTask()).start();
				}
				else
				{
					isPaused = !isPaused;

					if(isPaused)
					{
						txtStatus.setText("Paused");
						btnStartRec.setImageResource(R.drawable.pauseactiveicon);
					}
					else
					{
						txtStatus.setText("Recording");
						btnStartRec.setImageResource(R.drawable.recordiconred);
					}
				}
			}
			break;

		// Stop does not end the loops directly: the record loop spins while stopRecording is set,
		// and the sender ends the dictation once the queue is empty.
		case R.id.btnStop:
			isRecording = false;
			txtStatus.setText("Sending Data...");
			mLevelmeter.setVisibility(View.INVISIBLE);
			graphVisualizer.setVisibility(View.INVISIBLE);

			stopRecording = true;
			btnStartRec.setEnabled(false);
			btnStop.setEnabled(false);
			btnStop.setImageResource(R.drawable.stopiconred);
			btnStartRec.setImageResource(R.drawable.recordicon);

			if (audiorecord != null)
		    	audiorecord.release();

			break;
			

		// Recording is paused while the macro dialog is open; the list is fetched only when the
		// cache is empty.
		case R.id.btnMacro:
			txtStatus.setText("");
			isPaused = true;
			if(RecApplication.macroList.size() == 0)
				LoadMacroTask();
			else
				showdialog();

			break;
			
		case R.id.btnNext:

			Log.d("OOO","Next");
			break;

		case R.id.btnPrev:

			Log.d("OOO","Prev");
			break;
			
		// Tapping the output text asks the server for the transcript again.
		case R.id.txtOut:
			getOutputTextTask();
			break;
			
		}
	}

	@SuppressWarnings("deprecation")
	private void showdialog()
	{
		// Labels are numbered from 1 but kept in macroList order, so a clicked position is also an
		// index into RecApplication.macroList.
		macros = new ArrayList<String>();

		int i= 0;

		for (EnMacroData en : RecApplication.macroList)
			macros.add(++i + ". "+  en.getMacroName());

		listDialog = new Dialog(HomeActivity1.this, R.style.Dialog);

		TextView titleView = listDialog.findViewById(android.R.id.title);
		titleView.setTextColor(getColor(R.color.red));
		listDialog.setTitle("Select Macro");
		View diaview= ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.macrolist,
				null, false);
		listDialog.setContentView(diaview);
		listDialog.setCancelable(true);
		// Closing the dialog, by back or by cancel() after a macro is chosen, resumes recording.
		listDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				isPaused = false;

				if(isRecording)
					txtStatus.setText("Recording");

			}
		});

		ListView lv = listDialog.findViewById(R.id.listview);
		lv.setOnItemClickListener(this);

		lv.setAdapter(new ArrayAdapter<String>(HomeActivity1.this, R.layout.macrolistitem, macros));

		listDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity1.this);
		builder.setMessage("Do you want to use this macro?").setPositiveButton("Yes ", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which)
			{
				System.out.println("OK CLICKED");
				// position is the clicked list position, which matches the index in
				// RecApplication.macroList.
				applyMacro(position);
				listDialog.cancel();
			}
		});
		builder.setNegativeButton("No",new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.setTitle("Confirmation");
		alert.show();
	}

	private void applyMacro(int position)
	{
		selectedMacro = RecApplication.macroList.get(position);

		SendMacroTask();
	}

	////////////


	// Create Dictation here:
	private void startDictation()
	{
		try
		{
			// The POST creates a dictation; the reply is HTML whose links carry the new
			// dictation's URL. A null response from callServer throws here and drops the
			// recording.
			String res = callServer(baseurl+"/nvoq/factory/dictations", "POST", "application/x-www-form-urlencoded", "profile=" + username+"&streaming=true",null).body().string();
			final org.jsoup.nodes.Document doc=  Jsoup.parse(res);

			org.jsoup.select.Elements links = doc.select("a");

			for (Element link : links)
			{
				if(link.attr("href").contains("https://test.nvoq.com"))
				{
					Log.d("TAG"," myHTMLResponseCallback :  " + link.attr("href") );
					// Splitting on "/" gives "https:", an empty string and the host as the first
					// three parts, so index 7 is the fifth path segment, the dictation id. A
					// shorter href throws and is caught below.
					String[] parts = link.attr("href").split("/");
					tenantKey = parts[5];
					tenantKey = "nvoq";
					dictationId = parts[7];
					break;
				}
			}

			// If no matching link was found, tenantKey stays empty and the session is dropped.
			if (tenantKey.length() > 0)
			{
				isok = true;
				setAudioFormat();
			}
			else
				dropRecording();
		}
		catch (Exception e)
		{
			dropRecording();
			e.printStackTrace();
		}
	}

	// Set Dictation Audio Format:
	private void setAudioFormat()
	{
		try
		{
			// Request 16 kHz PCM audio, then start recording
			Response audioFormatResponse = callServer(baseurl + "/" + tenantKey + "/dictations/" + dictationId + "/audio/format/pcm-16khz", "PUT","application/x-www-form-urlencoded","",null);
			Log.d("TAG", audioFormatResponse.body().string());
			recordAudioData();

		} catch (Exception e)
		{
			dropRecording();
			e.printStackTrace();
		}
	}

	// Queue audio bytes[] for sending to the server:
	private void sendAudioBytes(final byte[] data, final int size)
	{
		try
		{
			// Adds the chunk to the queue and starts the sender thread on the first chunk of a
			// dictation.
			buffarray.add(data);
			bufferEmpty = false;

			if(!isSendingStarted)
			{
				isSendingStarted = true;
				(new sendAudioTask()).start();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Set audio stream done status here:
	private void sendAudioDoneStatus()
	{
		try
		{
			// The response is closed at once since only success matters; transcript polling starts
			// only after the server knows the audio is done.
			callServer(baseurl+"/" + tenantKey + "/dictations/" + dictationId + "/audio/done", "POST", "application/x-www-form-urlencoded", "value=true", null).close();

			getOutputTextTask();

			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
				}
			});

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	////////////////

	private Response callServer(String url, String method, String type, String paramstr, byte[] audiodata)
	{
		try
		{
			// A new client with 120-second timeouts is built for every request.
			client = new OkHttpClient().newBuilder()
					.connectTimeout(120, TimeUnit.SECONDS)
					.writeTimeout(120, TimeUnit.SECONDS)
					.readTimeout(120, TimeUnit.SECONDS)
					.build();

			RequestBody formBody = null;
			MediaType mediaType = MediaType.parse(type);

			// A non-null audiodata selects a binary body; otherwise paramstr is sent as the body.
			if(audiodata == null)
				formBody = RequestBody.create(mediaType, paramstr);
			else
				formBody = RequestBody.create(mediaType, audiodata);

			Request request = new Request.Builder().url(url)
					.method(method, formBody)
					.addHeader("Content-Type", type)
					.addHeader("Authorization", basicAuth)
					.build();

			Response response = client.newCall(request).execute();

			// A non-2xx reply drops the recording but is still returned to the caller; an
			// IOException drops it and returns null.
			if(response.isSuccessful())
			{
				System.out.println(response.toString());
				System.out.println(response.body().toString());
			}
			else
			{
				System.out.println("Error................................." + response.code() + response.message());
				dropRecording();
			}
			return response;

		}
		catch (IOException e)
		{
			e.printStackTrace();
			System.out.println("Error.................................");
			dropRecording();
		}
		return null;
	}

	////////////

	private void dropRecording()
	{
		// Posted to the main thread because callers are worker threads and the runnable touches
		// views. Setting isNewDictation true ends both the record and the sender loops, and the
		// next record press starts a new dictation.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (audiorecord != null)
					audiorecord.release();

				mLevelmeter.setVisibility(View.INVISIBLE);
				graphVisualizer.setVisibility(View.INVISIBLE);

				btnStop.setVisibility(View.INVISIBLE);

				btnStartRec.setEnabled(true);
				btnStop.setEnabled(true);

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

				Toast.makeText(getApplicationContext(),"Please try again!", Toast.LENGTH_LONG).show();
			}
		});
	}

	////////////


	public class sendAudioTask extends Thread
	{

		public void run()
		{
			// Runs while a dictation is active, polling the queue without waiting when it is
			// empty.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			try
			{
				while(!isNewDictation)
				{
					if (buffarray.isEmpty())
					{
						bufferEmpty = true;

						// Stop only takes effect once every queued chunk has been posted; setting
						// isNewDictation true then ends this loop and the record loop together.
						if(stopRecording && !isNewDictation)
						{
							stopRecordAudioTask();
							isNewDictation= true;
							counter = 0;
							sndcounter = 0;
						}
						continue;
					}

					int size = buffarray.size();

					// send at most 50 queued chunks per request
					if(size > 50) size = 50;

					// The buffer is sized for size full chunks, but only the bytes put in it are
					// posted. For example, 3 chunks with one of them empty post 2*minBufSize
					// bytes.
					ByteBuffer bb = ByteBuffer.wrap(new byte[minBufSize*size]);

					for(int i =0;i<size ;i++)
					{
						// remove(0) takes the oldest chunk first, so audio reaches the server in
						// recorded order.
						bb.put(buffarray.remove(0));
					}

					Log.d("tAG", "REMOVING &SENDING BYTE BLOCK....." + sndcounter);
					sndcounter = sndcounter + size;

					callServer(baseurl+"/" + tenantKey + "/dictations/" + dictationId + "/audio", "POST", "application/octet-stream", "", Arrays.copyOf(bb.array(), bb.position())).close();
				}
			}
			catch (Exception e)
			{
				Log.d("Exception", e.toString() );

				ex = e.getMessage();

				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
					}
				});

			}
		}
	}

	/////////////

	public class StartDictationTask extends Thread
	{
		/**
		 * The whole chain of startDictation, setAudioFormat and recordAudioData runs on this
		 * thread at urgent audio priority.
		 */
		public void run()
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			try
			{
				startDictation();
			}
			catch (Exception e)
			{
				Log.d("Exception", e.toString() );
			}
		}
	}

	/////////////

	public void startRecordAudioTask()
	{
		// Runs recordAudioData on its own thread, only when startDictation has set isok.
		Thread record = new Thread(new Runnable()
		{
			public void run()
			{
				if(isok)
				{
					recordAudioData();
				}
			}
		});
		record.start();
	}

	//////////////////

	public void stopRecordAudioTask()
	{
		// The done status is sent on its own thread so the sender loop can end at once;
		// isSendingStarted is cleared only after that call returns.
		Thread stop = new Thread(new Runnable()
		{
			public void run()
			{
				sendAudioDoneStatus();
				isSendingStarted = false;
			}
		});

		stop.start();
	}

	/////////////////////////////////

	public void recordAudioData()
	{

		// Uses the voice communication source with a buffer of minBufSize bytes, the same size
		// read on each pass.
		audiorecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLERATE, channelConfig, audioFormat, minBufSize);

		if (audiorecord != null)
		{
			int bytesRead = 0;

			audiorecord.startRecording();

			// View changes are posted to the main thread, since this runs on a worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					txtStatus.setText("Recording");
					mLevelmeter.setVisibility(View.VISIBLE);
					graphVisualizer.setVisibility(View.VISIBLE);
					btnStartRec.setEnabled(true);
					btnStop.setVisibility(View.VISIBLE);
				}
			});

			int cAmplitude = 0;
			// keeps looping until the sending task marks the dictation finished
			while (!isNewDictation)
			{
				buffer = new byte[minBufSize];
				// After stop, the loop spins without reading until the sender sets isNewDictation.
				if (stopRecording)
					continue;

				if (!isPaused)
					bytesRead = audiorecord.read(buffer, 0, minBufSize);
				else
					bytesRead = 0;

				if(bytesRead > 0)
				{
					// For example, a sample of 20000 doubles to 40000 and is clipped to 32767,
					// while -300 becomes -600; the low byte is stored first, then the high byte.
					for(int i=0; i<bytesRead/2; i++)
					{					//raise audio amplitude
						// Each 16-bit sample is doubled and clipped to its range.
						int sample = Math.max(Short.MIN_VALUE, Math.min(getShort(buffer[i*2], buffer[i*2+1])*2, Short.MAX_VALUE));
						buffer[i*2] = (byte) sample;
						buffer[i*2+1] = (byte) (sample >> 8);
					}
				}

				// The waveform gets the whole buffer even when nothing was read, as while paused.
				graphVisualizer.updateAudioData(buffer);

				// Samples are 16-bit little-endian, so bytesRead bytes give bytesRead/2 samples.
				// For example, bytesRead = 4096 gives 2048 samples.
				for(int i=0; i<(bytesRead/2); i=i+1)
				{
					// Only the largest positive sample is kept, so the meter shows the chunk's
					// peak; cAmplitude is reset after each chunk.
					short  curSample = getShort(buffer[i*2], buffer[i*2+1]);
					if(curSample > cAmplitude)
					{
						cAmplitude = curSample;
					}
				}

				mLevelmeter.setProgress(cAmplitude);

				cAmplitude = 0;

				try
				{
					if (!isPaused)
					{
						sendAudioBytes(buffer, counter);
						Log.d("tAG","Sending data....."+ counter + "....." + buffer[0] + ", " + buffer[1]  + ", " + buffer[2]  + "...");
						counter++;
					}
					else
					{
						// While paused, an empty chunk is queued once per chunk's length of time,
						// so the sender keeps cycling instead of ending.
						sendAudioBytes(new byte[]{}, -1);
						Thread.sleep(minBufSize / 32);
					}
				}
				catch (Exception e)
				{
					Log.d("Exception", e.toString() );
				}
			}
		}
	}

	/**
	 * For example, a low byte of 0x34 and a high byte of 0x12 give 0x1234, or 4660; a high byte of
	 * 0xFF with a low byte of 0 gives -256.
	 */
	private short getShort(byte lowByte, byte highByte)
	{
		// lowByte is masked to its 8 bits, so a negative low byte leaves the upper bits alone.
		return (short)((lowByte & 0xff) | (highByte << 8));
	}

	@Override
	public void gotInterruptBroadcast(int code) {
		// Calls pause and resume only an active recording; isPaused makes the record loop queue
		// empty chunks rather than audio.
		switch (code){
			case RecApplication.OUTGOING_CALL_OCCURED:
				System.out.println("OUTGOING CALL OCCURED .....");
				if(isRecording)
				{
					txtStatus.setText("Paused");
					btnStartRec.setImageResource(R.drawable.recordicon);
					isPaused = true;
					callactive = true;
				}
				break;
			case RecApplication.CALL_ENDED:
				System.out.println("CALL ENDED .....");
				if(isRecording)
				{
					txtStatus.setText("Recording");
					btnStartRec.setImageResource(R.drawable.recordiconred);
					isPaused = false;
					callactive = false;
				}
				break;
			case RecApplication.CALL_OCCURED:
				System.out.println("INCOMING CALL OCCURED .....");
				if(isRecording)
				{
					txtStatus.setText("Paused");
					btnStartRec.setImageResource(R.drawable.recordicon);
					isPaused = true;
					callactive = true;
				}
				break;
		}
	}

	//Home Button Interception
	@Override
	protected void onUserLeaveHint()
	{
		// Only logs the event before the default handling.
		Log.v("TAG", "Home Button Pressed");
		super.onUserLeaveHint();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Any exception from unregistering, such as when the receiver is not registered, is
			// ignored.
			unregisterReceiver(mInterruptHandler);
		}
		catch (Exception e)
		{
		}

		// This restores the music volume saved in onCreate, and ends the loops of a running
		// dictation.
		am.setStreamVolume(AudioManager.STREAM_MUSIC,previousVolume, 0);
		isNewDictation = true;
		// Releasing the recorder here frees the microphone even if the record loop is still
		// running.
		if(audiorecord != null)
			audiorecord.release();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		final MenuItem settings = menu.findItem(R.id.settings);

		if(settings != null) {

			// The settings item uses a custom action view whose inner button opens the settings
			// screen.
			final ImageButton settingsButton =  settings
					.getActionView().findViewById(R.id.button);

			settingsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSettingScreen();
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	private void showSettingScreen(){
		Intent in = new Intent(HomeActivity1.this, SettingsActivity.class);
		startActivity(in);
	}

	void checkPermission() {
		// Asks for five permissions on the calling thread; hasPermission turns true only when
		// every one of them is granted, and otherwise the record button does nothing.
		Dexter.withActivity(HomeActivity1.this)
				.withPermissions(Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
				.withListener(new MultiplePermissionsListener() {
					@Override
					public void onPermissionsChecked(MultiplePermissionsReport report) {
						if (report.areAllPermissionsGranted()) {
							hasPermission = true;
						}
					}

					@Override
					public void onPermissionRationaleShouldBeShown(
							List<PermissionRequest> permissions, PermissionToken token) {
						// Goes on to the system dialog without showing any rationale.
						token.continuePermissionRequest();
					}
				}).onSameThread().check();
	}

	// MACRO LOAD & SEND
	public void LoadMacroTask()
	{
		// The progress indicator is shown here on the main thread and hidden by LoadMacroList.
		Utility.showProgress(HomeActivity1.this, "Please Wait...");
		Thread macroThread = new Thread(new Runnable()
		{
			public void run()
			{
				LoadMacroList();
			}
		});
		macroThread.start();
	}
	private void LoadMacroList()
	{
		try
		{
			LinkedHashMap<String, Object> netSoapMap = new LinkedHashMap<String, Object>();
			netSoapMap.put("doctorId", RecApplication.loginData.getDoctorId());

			WebServiceCall soapConnection = null;
			try {
				soapConnection = new WebServiceCall(HomeActivity1.this,
						new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// If the URI fails to parse, soapConnection stays null. The call then throws and falls
			// into the catch, which shows "Please try again!".
			RESPONSE = soapConnection.getServiceResponse("GetDoctorMacroListForMobilePhone", netSoapMap);
			Utility.hideProgress();

			if (RESPONSE != null) {
				// A response without "MacroId" leaves the cache empty and resumes recording.
				if (RESPONSE.contains("MacroId")) {
					Gson gson = new Gson();
					Type type = new TypeToken<List<EnMacroData>>() {
					}.getType();
					// Gson reads the reply as a JSON list of EnMacroData into the shared cache, so
					// later macro presses reuse it without a request.
					RecApplication.macroList = gson.fromJson(RESPONSE, type);

					// The dialog has to be built on the main thread, since this runs on a worker
					// thread.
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
			}
			else {
				isPaused = false;
				showMessage("Please try again!");
			}

		} catch (Exception e) {isPaused = false; showMessage("Please try again!");
			e.printStackTrace();
		}
	}

	public void SendMacroTask()
	{
		Utility.showProgress(HomeActivity1.this, "Please Wait...");
		Thread macroThread = new Thread(new Runnable()
		{
			public void run()
			{
				SendMacro();
			}
		});
		macroThread.start();
	}

	private void SendMacro()
	{
		try
		{
			LinkedHashMap<String, Object> netSoapMap = new LinkedHashMap<String, Object>();
			netSoapMap.put("doctorId", RecApplication.loginData.getDoctorId());
			netSoapMap.put("macroId", selectedMacro.getMacroId());
			// dictationId is the id from the last startDictation, which links the chosen macro to
			// that dictation.
			netSoapMap.put("audioId", dictationId);

			WebServiceCall soapConnection = null;
			try {
				soapConnection = new WebServiceCall(HomeActivity1.this, new URI(RecApplication.SERVER_URL),
						RecApplication.NAMESPACE);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			RESPONSE = soapConnection.getServiceResponse("SaveSelectedMacroInfo", netSoapMap);
			Utility.hideProgress();
			isPaused = false;

			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					if(isRecording)
						txtStatus.setText("Recording");
				}
			});


			if (RESPONSE != null)
			{
				// Success is judged only by the reply containing "true".
				if (RESPONSE.contains("true"))
					showMessage("Macro applied");
				else
					showMessage("Please try again!");
			}
			else
				showMessage("Please try again!");

		} catch (Exception e)
		{
			Utility.hideProgress();
			isPaused = false;
			showMessage("Please try again!");
			e.printStackTrace();
		}
	}

	//////////
	private void showMessage(String s)
	{
		// The text is kept in a field that the posted runnable reads when it runs on the main
		// thread.
		msg = s;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void getOutputTextTask()
	{
		// The retry count is reset before each polling run, so each tap or end of dictation gets
		// up to ten tries.
		transcriptTries = 0;
		Thread record = new Thread(new Runnable()
		{
			public void run()
			{
				getOutputText();
			}
		});
		record.start();
	}

	private void getOutputText()
	{
		// Only dictationId is taken from state; the rest of this URL does not depend on baseurl.
		String requestURL = "https://test.nvoq.com/SCVmcServices/rest/transactions/" + dictationId + "/originalText";
		try
		{
			// Unlike callServer, this client keeps OkHttp's default timeouts.
			OkHttpClient client = new OkHttpClient().newBuilder()
					.build();

			System.out.println("............"+ requestURL);

			Request request = new Request.Builder().url(requestURL)
					.method("GET", null)
					.addHeader("Authorization", basicAuth)
					.build();

			Response response = client.newCall(request).execute();

			System.out.println(response.toString());
			System.out.println(response.body().toString());
			System.out.println(response.message().toString());

			// A non-200 reply retries a second later, at most ten times in all. Each level
			// posts the text that the deepest call leaves in out, ".." if none came.
			if(response.code() == 200)
			{
				// string() reads and closes the body, so it can be read only once.
				out = response.body().string();
			}
			else
			{
				out ="..";
				response.close();
				if (++transcriptTries < 10)
				{
					Thread.sleep(1000);
					getOutputText();
				}
			}
			// Besides showing the text, this resets the buttons so a new dictation can start.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					txtOut.setText(out);
					btnStop.setEnabled(true);
					btnStop.setImageResource(R.drawable.stopicon);
					btnStop.setVisibility(View.INVISIBLE);
					btnStartRec.setEnabled(true);
					txtStatus.setText("Dictation completed");
				}
			});

		}
		catch (Exception e)
		{
			// Any failure, including an interrupted sleep, drops the recording.
			System.out.println(e.toString());
			dropRecording();
		}
	}

	private String getOutputTextOverConnection(String dictationUrl)
	{
		// dictationUrl must be a full dictation URL, because "/originalText" is appended to it
		// directly.
		String requestURL = dictationUrl+"/originalText";

		try
		{
			URL url = new URL(requestURL);
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			// The header is built from the current username and password fields, giving the same
			// value as basicAuth.
			httpcon.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username+":"+password).getBytes(), Base64.NO_WRAP));
			httpcon.setRequestMethod("GET");

			BufferedReader in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			// readLine strips line breaks, so a transcript of several lines comes back joined
			// without separators.
			while ((inputLine = in.readLine()) != null)
			{
				response.append(inputLine);
			}
			in.close();

			out = response.toString();
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					txtOut.setText(out);
				}
			});



			// Returns the text to the caller as well as showing it; on failure the recording is
			// dropped and null is returned.
			return response.toString();

		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			dropRecording();
		}
		return null;
	}
}
