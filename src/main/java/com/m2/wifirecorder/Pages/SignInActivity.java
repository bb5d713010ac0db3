/*
 * Takes a login id and password, signs the user in against the app's web service, saves the
 * returned account settings, and then opens HomeActivityWSS. The login button runs LoginTask,
 * which checks that both fields are filled, shows a progress dialog and calls Login on a new
 * thread. Login parses a reply containing "DoctorId" as JSON into RecApplication.loginData, which
 * later screens read for the user id. It also saves the app URL, the typed credentials, and the
 * NV_USER, NV_PWD and NV_URL values from the reply. Two more login paths exist: makePostRequest
 * starts an asynchronous Retrofit login through WebInterface, and LoginNvoq checks the typed
 * credentials with a Basic-auth GET.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.m2.wifirecorder.Entity.EnLoginData;
import com.m2.wifirecorder.Entity.EnResponse;
import com.m2.wifirecorder.R;
import com.m2.wifirecorder.RecApplication;
import com.m2.wifirecorder.Server.WebClient;
import com.m2.wifirecorder.Server.WebInterface;
import com.m2.wifirecorder.Server.WebServiceCall;
import com.m2.wifirecorder.Tools.Utility;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInActivity extends AppCompatActivity {
    Button btnLogin;
    EditText edtEmail, edtPwd;
    TextView linkSignup, linkForgot;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        edtEmail = findViewById(R.id.input_email);
        edtPwd = findViewById(R.id.input_password);

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(onclickEvent);

        linkSignup = findViewById(R.id.link_signup);
        linkSignup.setOnClickListener(onclickEvent);

        linkForgot = findViewById(R.id.link_forgot);
        linkForgot.setOnClickListener(onclickEvent);
    }

    private void showForgotPwdScreen() {
    }

    private void showHomeScreen() {
        // Called from the Login worker thread, the Retrofit callback and LoginNvoq. finish() keeps
        // Back on the home screen from reopening sign-in.
        intent = new Intent(this, HomeActivityWSS.class);
        startActivity(intent);
        finish();
    }

    private String RESPONSE = "";
    String ErrorMsg;
    /**
     * Both fields need a non-space character after trimming. For example, a blank login id fails
     * even when a password is filled in.
     */
    public boolean CheckData() {
        boolean res = false;
        if ((edtEmail.getText().toString().trim().length() >= 1)
                && (edtPwd.getText().toString().trim().length() >= 1)) {
            res = true;
        }
        return res;
    }

    /**
     * enqueue runs the request asynchronously, and on Android Retrofit delivers the callbacks on
     * the main thread, so they can show toasts directly.
     */
    public void LoginUser() {
        Utility.showProgress(this, "Please Wait...");

        WebInterface apiService = WebClient.getClient(this).create(WebInterface.class);
        Call<ArrayList<EnResponse>> call = apiService.LoginUser(edtEmail.getText().toString().trim(),
                edtPwd.getText().toString().trim());
        call.enqueue(new Callback<ArrayList<EnResponse>>() {
            @Override
            public void onResponse(Call<ArrayList<EnResponse>> call, retrofit2.Response<ArrayList<EnResponse>> response) {
                // isSuccessful means a 2xx status. The returned list is not inspected, so any 2xx
                // reply opens the home screen.
                if (response.isSuccessful()) {
                    showHomeScreen();
                } else {
                    Utility.hideProgress();
                    Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_LONG).show();
                    Log.d("RequestError", response.errorBody().toString());
                }
            }
            @Override
            public void onFailure(Call<ArrayList<EnResponse>> call, Throwable t) {
                Utility.hideProgress();
                Toast.makeText(getApplicationContext(), "Please try again!", Toast.LENGTH_LONG).show();
                // Log error here since request failed
                call.cancel();
                // String.valueOf turns a null message into "null", so Log.d always receives a
                // string.
                Log.d("NetworkError :: ", String.valueOf(t.getLocalizedMessage()));
            }
        });
    }

    public void LoginTask() {
        // The check and the error toast run on the UI thread. The blocking web service login runs
        // on a new thread, which checks again before calling Login.
        if (CheckData()) {
            Utility.showProgress(this, "Please Wait...");
            new Thread(new Runnable() {
                public void run() {
                    boolean resLog = CheckData();
                    if(resLog) {
                        Login();
                    }
                }
            }).start();
        } else {
            Toast.makeText(this, "Please enter valid credentials!", Toast.LENGTH_LONG).show();
        }
    }

    private void Login() {
        try {
            // LinkedHashMap keeps the order loginId then password for the request parameters.
            final LinkedHashMap<String, Object> mapSoapObjects = new LinkedHashMap<String, Object>();
            mapSoapObjects.put("loginId", edtEmail.getText().toString().trim());
            mapSoapObjects.put("password", edtPwd.getText().toString().trim());

            WebServiceCall wsCall = null;
            try {
                // If SERVER_URL is not a valid URI, wsCall stays null and the next call throws
                // into the outer catch.
                wsCall = new WebServiceCall(this, new URI(RecApplication.SERVER_URL), RecApplication.NAMESPACE);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // Any reply containing "DoctorId" is taken as success, and the whole string is then
            // parsed as EnLoginData JSON.
            RESPONSE = wsCall.getServiceResponse("AuthenticateMobilePhoneUser", mapSoapObjects);
            Utility.hideProgress();
            if (RESPONSE != null) {
                if (RESPONSE.contains("DoctorId")) {
                    Gson gson = new Gson();
                    RecApplication.loginData = gson.fromJson(RESPONSE, EnLoginData.class);
                    // APP_URL is always overwritten with a fixed address here, replacing whatever
                    // the settings screen stored.
                    Utility.saveAppData(this, RecApplication.APP_URL,"https://recorder.example/WebService/BarService.asmx");
                    Utility.saveAppData(this, RecApplication.APP_USER,edtEmail.getText().toString().trim());
                    Utility.saveAppData(this, RecApplication.APP_PWD,edtPwd.getText().toString().trim());
                    // Each NV value is saved only when the reply has it, so a missing one keeps
                    // the previously stored value instead of clearing it.
                    if(RecApplication.loginData.getNVOQUserId() != null) {
                        Utility.saveAppData(this, RecApplication.NV_USER, RecApplication.loginData.getNVOQUserId().toString().trim());
                    }
                    if(RecApplication.loginData.getNVOQPassword() != null) {
                        Utility.saveAppData(this, RecApplication.NV_PWD, RecApplication.loginData.getNVOQPassword().toString().trim());
                    }
                    if(RecApplication.loginData.getNVOQServiceUrl() != null) {
                        Utility.saveAppData(this, RecApplication.NV_URL, RecApplication.loginData.getNVOQServiceUrl().toString().trim());
                    }
                    // A reply without NV_USER data is refused with an error toast, even though the
                    // credentials and other values above are already saved.
                    if(RecApplication.loginData.getNVOQUserId() != null) {
                        showHomeScreen();
                    } else {
                        showError("Invalid credentials!");
                    }
                } else {
                    showError("Please try again!");
                }
            } else {
                showError("Please try again!");
            }
        } catch (Exception exp) {
            // Exceptions here, such as a JSON parse error, are printed and no toast is shown.
            exp.printStackTrace();
        }
    }

    private void LoginNvoq() {
        try {
            // Unlike Login, this uses the typed login id and password directly as Basic
            // credentials, joined with ":" and Base64 encoded without line breaks.
            final String authorizationString = "Basic " +
                    Base64.encodeToString((edtEmail.getText().toString().trim() + ":" +
                            edtPwd.getText().toString().trim()).getBytes(), Base64.NO_WRAP);
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            MediaType mediaType = MediaType.parse("application/json");
            Request request = new Request.Builder()
                    .url("https://test.nvoq.com/SCVmcServices/login")
                    .method("GET", null)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", authorizationString).build();
            // execute() blocks, so this must run off the main thread. A 200 status saves the typed
            // values as NV_USER and NV_PWD and opens the home screen; any other status shows the
            // HTTP reason phrase.
            okhttp3.Response response = client.newCall(request).execute();
            if(response.code()== 200){
                Utility.saveAppData(this, RecApplication.NV_USER,edtEmail.getText().toString().trim());
                Utility.saveAppData(this, RecApplication.NV_PWD,edtPwd.getText().toString().trim());
                showHomeScreen();
            } else showError(response.message());
            System.out.println(response.toString());
            // This prints the body object, not its content.
            System.out.println(response.body().toString());
            System.out.println(response.message().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showError(String msg) {
        // Callers run on worker threads, so the toast is posted to the main looper. The text is
        // passed through the ErrorMsg field.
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
            // One listener dispatches on view id. The login button starts the threaded web service
            // login, and the two links call their screen methods.
            switch(id) {
                case R.id.btnLogin:
                    try {
                        LoginTask();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    break;
                case R.id.link_signup:
                    showValidationScreen();
                    break;
                case R.id.link_forgot:
                    showForgotPwdScreen();
                    break;
            }
        }
    };

    private void showValidationScreen() {
    }

    /**
     * Checks both fields on the calling thread, then starts the asynchronous Retrofit login; a
     * blank field shows a toast instead.
     */
    public void makePostRequest() throws IOException {
        if (CheckData()) {
            // send login details to server for checking
            LoginUser();
        } else {
            Toast.makeText(this, "Please enter valid credentials!", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onResume() {
        Log.e("DEBUG", "onResume of Signin");
        super.onResume();
    }
}
