/*
 * Builds a new Retrofit on each call, with Gson decoding bodies; a slash is appended to
 * RecApplication.SERVER_URL because Retrofit rejects a base URL that does not end in one.
 */
package com.m2.wifirecorder.Server;

import android.content.Context;

import com.m2.wifirecorder.RecApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit that creates WebInterface, aimed at RecApplication.SERVER_URL.
 */
public class WebClient {
    public static Retrofit getClient(Context context) {
        return new Retrofit.Builder()
                .baseUrl(RecApplication.SERVER_URL + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
