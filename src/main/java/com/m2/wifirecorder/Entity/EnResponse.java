/*
 * Holds a service reply as three strings: a status code, a message and a response payload, which
 * Gson maps from StatusCode, Message and ResponseData. The payload is typed String, so any
 * structure inside it stays a single string. As a Parcelable it writes and reads the three fields
 * in the same fixed order.
 */
package com.m2.wifirecorder.Entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnResponse implements Parcelable {

    @SerializedName("StatusCode")
    @Expose
    private String statusCode;
    @SerializedName("Message")
    @Expose
    private String message;
    /**
     * Starts null, and Gson leaves absent keys untouched, so a reply without ResponseData keeps it
     * null.
     */
    @SerializedName("ResponseData")
    @Expose
    private String responseData  = null;

    public EnResponse() {
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }



    /**
     * Reads status, then message, then payload, the order writeToParcel uses; a changed order
     * mixes up the values.
     */
    protected EnResponse(Parcel in) {
        statusCode = (String) in.readValue(String.class.getClassLoader());
        message = (String) in.readValue(String.class.getClassLoader());
        responseData = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<EnResponse> CREATOR = new Parcelable.Creator<EnResponse>() {
        @Override
        public EnResponse createFromParcel(Parcel in) {
            return new EnResponse(in);
        }

        @Override
        public EnResponse[] newArray(int size) {
            return new EnResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(statusCode);
        dest.writeValue(message);
        dest.writeValue(responseData);
    }
}
