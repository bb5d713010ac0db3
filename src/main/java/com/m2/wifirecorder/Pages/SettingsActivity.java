/*
 * Lets a signed-in user edit stored settings and a password, and saves them only after the server
 * accepts the new password. onCreate binds four text fields, wires the save button and fills the
 * fields from saved app data. A save click checks that the password field is not blank, shows a
 * progress dialog and runs the ChangePassword web service call on a new thread. The doctor id
 * comes from RecApplication.loginData, which SignInActivity fills after a successful login. A
 * reply containing "true" saves all four fields and opens HomeActivityWSS; any other outcome posts
 * a retry toast to the main thread.
 */
package com.m2.wifirecorder.Pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;

public class SettingsActivity extends AppCompatActivity {
    Button btnSave;
    EditText edtServer, edtNvoq, edtUser, edtPwd;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        edtServer = findViewById(R.id.input_serverurl);
        edtNvoq = findViewById(R.id.input_nvoqurl);
        edtUser = findViewById(R.id.input_userid);
        edtPwd = findViewById(R.id.input_password);

        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(onclickEvent);

        loadSavedData();
    }

    public void loadSavedData(){
        // Each key is read twice, once to test for content and once to fill the field, so an empty
        // stored value leaves the layout's default text. The keys map across: APP_URL fills the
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
        // Values are trimmed before storage, so spaces typed around them are dropped. Navigation
        // happens last, after all four keys are written.
        Utility.saveAppData(this,RecApplication.APP_URL,edtNvoq.getText().toString().trim());
        Utility.saveAppData(this,RecApplication.APP_USER,edtUser.getText().toString().trim());
        Utility.saveAppData(this,RecApplication.APP_PWD,edtPwd.getText().toString().trim());
        Utility.saveAppData(this,RecApplication.DEST_URL,edtServer.getText().toString().trim());
        showHomeScreen();
    }

    private void showHomeScreen() {
        // finish() takes this screen off the back stack, so Back from the home screen does not
        // return here.
        intent = new Intent(this, HomeActivityWSS.class);
        startActivity(intent);
        finish();
    }
    private String RESPONSE = "";
    /**
     * Only the password is checked, and one non-space character is enough: "  a " trims to "a" and
     * passes, while "   " trims to empty and fails.
     */
    public boolean CheckData() {
        boolean res = false;
        if ((edtPwd.getText().toString().trim().length() >= 1)) {
            res = true;
        }
        return res;
    }

    public void ChangePasswordTask() {
        // Validation and the failure toast happen on the UI thread. The network call runs on a new
        // thread, which repeats the check before calling ChangePassword.
        if (CheckData()) {
            Utility.showProgress(this, "Please Wait...");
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
            // LinkedHashMap keeps insertion order, so userId is passed before newPassword.
            final LinkedHashMap<String, Object> mapSoapObjects = new LinkedHashMap<String, Object>();
            mapSoapObjects.put("userId", RecApplication.loginData.getDoctorId());
            mapSoapObjects.put("newPassword", edtPwd.getText().toString().trim());

            WebServiceCall wsCall = null;
            try {
                // If SERVER_URL is not a valid URI, the exception is only printed and wsCall stays
                // null. The next call then throws, and the outer catch turns that into the retry
                // toast.
                wsCall = new WebServiceCall(this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            RESPONSE = wsCall.getServiceResponse("ChangePassword", mapSoapObjects);
            Utility.hideProgress();
            // Success is a substring test: a reply "true" saves the fields and navigates, while
            // "false" or null shows the retry toast.
            if (RESPONSE != null) {
                if (RESPONSE.contains("true")) {
                    saveUserData();
                } else {
                    showError("Please try again!");
                }
            } else {
                showError("Please try again!");
            }
        } catch (Exception exp) {
            // Any exception, including one from a missing loginData, hides the progress dialog and
            // reports a generic retry.
            Utility.hideProgress();
            showError("Please try again!");
            exp.printStackTrace();
        }
    }

    String ErrorMsg;
    /**
     * Runs on the worker thread, so the toast is posted to the main looper. The text travels
     * through the ErrorMsg field, which a later call replaces.
     */
    private void showError(String msg) {
        ErrorMsg = msg;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), ErrorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private View.OnClickListener onclickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Only btnSave uses this listener. Exceptions thrown while starting the task are
            // printed, not shown.
            if (id == R.id.btnSave) {
                try {
                    ChangePasswordTask();
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onResume() {
        Log.e("DEBUG", "onResume of Settings");
        super.onResume();
    }
}
