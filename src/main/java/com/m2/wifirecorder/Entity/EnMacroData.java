/*
 * Holds one macro as an id and a name, both strings that Gson reads from the MacroId and MacroName
 * keys; RecApplication keeps a shared list of them. As a Parcelable it can cross Android component
 * boundaries, writing the two fields in a fixed order that the Parcel constructor reads back.
 */
package com.m2.wifirecorder.Entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * MacroData Details
 */
public class EnMacroData implements Parcelable {
    @SerializedName("MacroId")
    @Expose
    private String macroId;
    @SerializedName("MacroName")
    @Expose
    private String macroName;


    public EnMacroData() {
    }

    public EnMacroData(String macroId, String macroName) {
        super();
        this.macroId = macroId;
        this.macroName = macroName;
    }

    public String getMacroId() {
        return macroId;
    }

    public void setMacroId(String macroId) {
        this.macroId = macroId;
    }

    public String getMacroName() {
        return macroName;
    }

    public void setMacroName(String macroName) {
        this.macroName = macroName;
    }


    /**
     * Order must match writeToParcel, id first and then name; swapping either side silently swaps
     * the two values.
     */
    protected EnMacroData(Parcel in) {
        macroId = (String) in.readValue(String.class.getClassLoader());
        macroName = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Android looks this field up by its exact static name when unparcelling.
     */
    public static final Parcelable.Creator<EnMacroData> CREATOR = new Parcelable.Creator<EnMacroData>() {
        @Override
        public EnMacroData createFromParcel(Parcel in) {
            return new EnMacroData(in);
        }

        @Override
        public EnMacroData[] newArray(int size) {
            return new EnMacroData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(macroId);
        dest.writeValue(macroName);
    }

}
