/*
 * Holds the login result for one doctor: ids and names, a pending file name and template id of no
 * fixed type, and a user id, password and service URL under the NVOQ keys. Gson fills the fields
 * from the JSON keys named in @SerializedName. The Parcelable half lets an instance pass between
 * Android components: writeToParcel writes the eight fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.m2.wifirecorder.Entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * LoginJsonData Details
 *
 */
public class EnLoginData  implements Parcelable {

    @SerializedName("DoctorId")
    @Expose
    private String doctorId;
    @SerializedName("DoctorName")
    @Expose
    private String doctorName;
    @SerializedName("DoctorLoginName")
    @Expose
    private String doctorLoginName;
    /**
     * Typed Object, so Gson keeps whatever JSON value arrives: null, a string, a Double for a
     * number, or a map for a nested object.
     */
    @SerializedName("PendingFileName")
    @Expose
    private Object pendingFileName;
    @SerializedName("TemplateId")
    @Expose
    private Object templateId;
    @SerializedName("NVOQUserId")
    @Expose
    private String nVOQUserId;
    @SerializedName("NVOQPassword")
    @Expose
    private String nVOQPassword;
    @SerializedName("NVOQServiceUrl")
    @Expose
    private String nVOQServiceUrl;


    /**
     * No-argument constructor for filling by setters or by Gson.
     */
    public EnLoginData() {
    }

    /**
     * Assigns all eight fields as given; nothing is checked, so nulls pass straight through.
     */
    public EnLoginData(String doctorId, String doctorName, String doctorLoginName, Object pendingFileName, Object templateId, String nVOQUserId, String nVOQPassword, String nVOQServiceUrl) {
        super();
        this.doctorId = doctorId;
        this.doctorName = doctorName;
        this.doctorLoginName = doctorLoginName;
        this.pendingFileName = pendingFileName;
        this.templateId = templateId;
        this.nVOQUserId = nVOQUserId;
        this.nVOQPassword = nVOQPassword;
        this.nVOQServiceUrl = nVOQServiceUrl;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getDoctorLoginName() {
        return doctorLoginName;
    }

    public void setDoctorLoginName(String doctorLoginName) {
        this.doctorLoginName = doctorLoginName;
    }

    public Object getPendingFileName() {
        return pendingFileName;
    }

    public void setPendingFileName(Object pendingFileName) {
        this.pendingFileName = pendingFileName;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    public String getNVOQUserId() {
        return nVOQUserId;
    }

    public void setNVOQUserId(String nVOQUserId) {
        this.nVOQUserId = nVOQUserId;
    }

    public String getNVOQPassword() {
        return nVOQPassword;
    }

    public void setNVOQPassword(String nVOQPassword) {
        this.nVOQPassword = nVOQPassword;
    }

    public String getNVOQServiceUrl() {
        return nVOQServiceUrl;
    }

    public void setNVOQServiceUrl(String nVOQServiceUrl) {
        this.nVOQServiceUrl = nVOQServiceUrl;
    }

    /**
     * Reads in exactly the order writeToParcel writes; moving a line in either method shifts every
     * later field onto the wrong name or breaks a cast.
     */
    protected EnLoginData(Parcel in) {
        doctorId = (String) in.readValue(String.class.getClassLoader());
        doctorName = (String) in.readValue(String.class.getClassLoader());
        doctorLoginName = (String) in.readValue(String.class.getClassLoader());
        pendingFileName = in.readValue(Object.class.getClassLoader());
        templateId = in.readValue(Object.class.getClassLoader());
        nVOQUserId = (String) in.readValue(String.class.getClassLoader());
        nVOQPassword = (String) in.readValue(String.class.getClassLoader());
        nVOQServiceUrl = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Android finds this static field by name to rebuild instances, for example from an Intent
     * extra or a Bundle.
     */
    public static final Parcelable.Creator<EnLoginData> CREATOR = new Parcelable.Creator<EnLoginData>() {
        @Override
        public EnLoginData createFromParcel(Parcel in) {
            return new EnLoginData(in);
        }

        @Override
        public EnLoginData[] newArray(int size) {
            return new EnLoginData[size];
        }
    };

    /**
     * Zero, since no file descriptors are among the contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag before each value, so a null field is read back as null.
        dest.writeValue(doctorId);
        dest.writeValue(doctorName);
        dest.writeValue(doctorLoginName);
        dest.writeValue(pendingFileName);
        dest.writeValue(templateId);
        dest.writeValue(nVOQUserId);
        dest.writeValue(nVOQPassword);
        dest.writeValue(nVOQServiceUrl);
    }
}
