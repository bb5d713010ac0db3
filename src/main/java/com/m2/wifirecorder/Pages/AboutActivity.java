/*
 * Shows the about screen: onCreate only inflates the activity_about layout, and onResume writes a
 * debug log line before handing off to the superclass. Nothing on this screen saves data or talks
 * to a server.
 */
package com.m2.wifirecorder.Pages;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.m2.wifirecorder.R;

public class AboutActivity extends AppCompatActivity {
    Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    private View.OnClickListener onclickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public void onResume() {
        Log.e("DEBUG", "onResume of Settings");
        super.onResume();
    }
}
