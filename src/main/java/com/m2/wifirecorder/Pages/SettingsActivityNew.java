/*
 * Settings screen with two actions: changing the password, as in the older settings screen, and
 * registering this device as a destination on a REST service. onCreate fills the destination id
 * and name with the current time, wires btnSave and btnRegister to one listener, and loads saved
 * settings. Save checks for a non-blank password and runs ChangePassword on a background thread. A
 * reply containing "true" saves the fields and opens HomeActivity. Register posts a form to the
 * tenant's events/registration path through callServer, using the NV_USER, NV_PWD and NV_URL
 * values saved at sign-in, and stores the destination id under DEST_ID when the status is 200.
 */
package com.m2.wifirecorder.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.m2.wifirecorder.R;
import com.m2.wifirecorder.RecApplication;
import com.m2.wifirecorder.Server.WebServiceCall;
import com.m2.wifirecorder.Tools.Utility;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SettingsActivityNew extends AppCompatActivity {
    Button btnSave, btnRegister;
    EditText edtServer, edtNvoq, edtUser, edtPwd, edtDestId,edtDestName;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingsnew);

        edtServer = findViewById(R.id.input_serverurl);
        edtNvoq = findViewById(R.id.input_nvoqurl);
        edtUser = findViewById(R.id.input_userid);
        edtPwd = findViewById(R.id.input_password);
        edtDestId = findViewById(R.id.input_destid);
        edtDestName = findViewById(R.id.input_destname);

        // Both fields get System.currentTimeMillis(), a 13-digit number, so each visit proposes a
        // fresh id. The two calls are separate, so the values can differ by a millisecond.
        edtDestId.setText(Long.toString(System.currentTimeMillis()));
        edtDestName.setText(Long.toString(System.currentTimeMillis()));

        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(onclickEvent);

        btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(onclickEvent);

        loadSavedData();
    }

    public void loadSavedData(){
        // An empty stored value leaves the field as the layout defined it. APP_URL fills the
        // second URL field and DEST_URL fills the server URL field.
        if(Utility.loadAppData(this,RecApplication.APP_URL).length()>0){
            edtNvoq.setText(Utility.loadAppData(this,RecApplication.APP_URL));
        }
        if(Utility.loadAppData(this,RecApplication.APP_USER).length()>0){
            edtUser.setText(Utility.loadAppData(this,RecApplication.APP_USER));
        }
        if(Utility.loadAppData(this,RecApplication.APP_PWD).length()>0){
            edtPwd.setText(Utility.loadAppData(this,RecApplication.APP_PWD));
        }
        if(Utility.loadAppData(this,RecApplication.DEST_URL).length()>0){
            edtServer.setText(Utility.loadAppData(this,RecApplication.DEST_URL));
        }
    }

    public void saveUserData() {
        // The destination id and name fields are not saved here; DEST_ID is written only by a
        // successful registration.
        Utility.saveAppData(this,RecApplication.APP_URL,edtNvoq.getText().toString().trim());
        Utility.saveAppData(this,RecApplication.APP_USER,edtUser.getText().toString().trim());
        Utility.saveAppData(this,RecApplication.APP_PWD,edtPwd.getText().toString().trim());
        Utility.saveAppData(this,RecApplication.DEST_URL,edtServer.getText().toString().trim());
        showHomeScreen();
    }

    private void showHomeScreen() {
        // Unlike the older settings screen, this opens HomeActivity. finish() keeps Back from
        // returning here.
        intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }
    private String RESPONSE = "";
    public boolean CheckData() {
        boolean res = false;
        // Save and Register both require this password check, even though registration sends only
        // the destination fields.
        if ((edtPwd.getText().toString().trim().length() >= 1)) {
            res = true;
        }
        return res;
    }

    public void ChangePasswordTask() {
        if (CheckData()) {
            Utility.showProgress(this, "Please Wait...");
            // The worker thread repeats the check before calling ChangePassword. The web service
            // call itself must not run on the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    boolean resLog = CheckData();
                    if(resLog) {
                        ChangePassword();
                    }
                }
            }).start();
        } else {
            Toast.makeText(this, "Please enter valid data!", Toast.LENGTH_LONG).show();
        }
    }

    private void ChangePassword() {
        try {
            final LinkedHashMap<String, Object> mapSoapObjects = new LinkedHashMap<String, Object>();
            // The user id comes from the login result held in RecApplication, so this needs a
            // completed sign-in. Without one, the catch below reports a retry.
            mapSoapObjects.put("userId", RecApplication.loginData.getDoctorId());
            mapSoapObjects.put("newPassword", edtPwd.getText().toString().trim());

            WebServiceCall wsCall = null;
            try {
                wsCall = new WebServiceCall(this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // A reply containing "true" counts as accepted. null or any other text shows the retry
            // message.
            RESPONSE = wsCall.getServiceResponse("ChangePassword", mapSoapObjects);
            Utility.hideProgress();
            if (RESPONSE != null) {
                if (RESPONSE.contains("true")) {
                    saveUserData();
                } else {
                    showMessage("Please try again!");
                }
            } else {
                showMessage("Please try again!");
            }
        } catch (Exception exp) {
            Utility.hideProgress();
            showMessage("Please try again!");
            exp.printStackTrace();
        }
    }

    public void registerDictationEventTask() {
        // The password gate is the same as for Save. Here the thread calls registerDictationEvent
        // without checking again.
        if (CheckData()) {
            Utility.showProgress(this, "Please Wait...");
            new Thread(new Runnable() {
                public void run() {
                    registerDictationEvent();
                }
            }).start();
        } else {
            Toast.makeText(this, "Please enter valid data!", Toast.LENGTH_LONG).show();
        }
    }

    private void registerDictationEvent() {
        try {
            // The destination fields are read on the worker thread when the request is built, so
            // their text at that moment is what gets registered.
            String destinationId = edtDestId.getText().toString().trim();
            String displayName = edtDestName.getText().toString().trim();
            // destinationType is appended without encoding; the fixed value contains only letters.
            String destType = "dictationAndMatching";
            // For id 12 and name "Ward A" the body is
            // destinationId=12&displayName=Ward+A&destinationType=dictationAndMatching, because
            // URLEncoder turns spaces into +. The path puts tenantKey as the first segment after
            // the base URL.
            Response response = callServer("/"+tenantKey+"/events/registration","POST",
                    "application/x-www-form-urlencoded",
                    "destinationId="+URLEncoder.encode(destinationId, "UTF-8")
                            +"&displayName="+URLEncoder.encode(displayName, "UTF-8")+"&destinationType="+destType,
                    null);
            // Reading the body consumes it. If callServer returned null, this line throws and the
            // catch shows the retry message.
            Log.d("TAG", response.body().string());
            Utility.hideProgress();
            // Only status 200 counts. Other codes, including other 2xx codes, show the retry
            // message and leave DEST_ID unchanged.
            if (response.code() == 200) {
                Utility.saveAppData(this,RecApplication.DEST_ID,destinationId);
                showMessage("Destination registered");
            } else {
                showMessage("Please try again!");
            }
        } catch (Exception exp) {
            Utility.hideProgress();
            showMessage("Please try again!");
            exp.printStackTrace();
        }
    }

    /**
     * A new client is built on every callServer call, so this field holds only the most recent
     * one.
     */
    OkHttpClient client;
    private Response callServer(String path, String type, String ContentType, String PostData, byte[] PostBytes){
        Request request;
        try {
            // The stored user and password are joined as user:password and Base64 encoded without
            // line breaks; for example "a:b" becomes "YTpi".
            final String authorizationString = "Basic " +
                    Base64.encodeToString((Utility.loadAppData(this,RecApplication.NV_USER) + ":" +
                            Utility.loadAppData(this,RecApplication.NV_PWD)).getBytes(), Base64.NO_WRAP);
            // The path begins with "/", so NV_URL is expected without a trailing slash; otherwise
            // the URL gets a double slash.
            String url = Utility.loadAppData(this,RecApplication.NV_URL)+path;
            Log.d("TAG",url);
            // Connect, write and read timeouts are each 120 seconds, so a stalled server can keep
            // the progress dialog up for minutes.
            client = new OkHttpClient().newBuilder().connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS).readTimeout(120,TimeUnit.SECONDS).build();
            MediaType mediaType = MediaType.parse(ContentType);
            // PostBytes picks the body. When it is null, the PostData text is sent; otherwise the
            // raw bytes are sent with an extra accept-encoding: gzip header.
            // registerDictationEvent always takes the text branch.
            if(PostBytes==null) {
                RequestBody body = RequestBody.create(mediaType, PostData);
                request = new Request.Builder()
                        .url(url)
                        .method(type, body)
                        .addHeader("Content-Type", ContentType)
                        .addHeader("Authorization", authorizationString).build();
            } else {
                RequestBody body = RequestBody.create(mediaType, PostBytes);
                request = new Request.Builder()
                        .url(url)
                        .method(type, body)
                        .addHeader("Content-Type", ContentType)
                        .addHeader("accept-encoding", "gzip")
                        .addHeader("Authorization", authorizationString).build();
            }
            // execute() blocks until the response arrives, so callers must run on a worker thread.
            // Non-2xx responses are logged and still returned; only an IOException yields null.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                System.out.println(response.toString());
                System.out.println(response.body().toString());
            } else {
                System.out.println("Error................................." + response.code() + response.message());
            }
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * tenantKey becomes the first path segment of the registration URL. Msg carries the toast text
     * from the worker thread to the main-thread runnable.
     */
    String Msg, tenantKey="YOUR_TENANT_KEY";
    private void showMessage(String msg) {
        Msg = msg;
        // Posting to the main looper lets the worker threads above show toasts. A later call
        // replaces Msg before an earlier post may run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), Msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private View.OnClickListener onclickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // One listener serves both buttons and dispatches on the view id. Exceptions from
            // starting either task are printed only.
            switch(id) {
                case R.id.btnSave:
                    try {
                        ChangePasswordTask();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    break;
                case R.id.btnRegister:
                    try {
                        registerDictationEventTask();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        Log.e("DEBUG", "onResume of Settings");
        super.onResume();
    }
}
