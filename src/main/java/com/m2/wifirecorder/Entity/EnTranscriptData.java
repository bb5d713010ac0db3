/*
 * Holds one transcription result decoded by Gson: the text and its substituted form, whether the
 * text is done, a list of markers and a maximum number of alternates. Unlike the other entities it
 * has no Parcel support.
 */
package com.m2.wifirecorder.Entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EnTranscriptData {

    private String kind;
    /**
     * Boxed types stay null when the key is missing, so unboxing textDone or maxAlternates needs a
     * null check.
     */
    @SerializedName("textDone")
    @Expose
    private Boolean textDone;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("substitutedText")
    @Expose
    private String substitutedText;
    /**
     * Element type Object, so each marker is whatever Gson parses: a map for an object, a Double
     * for a number.
     */
    @SerializedName("markers")
    @Expose
    private List<Object> markers = null;
    @SerializedName("maxAlternates")
    @Expose
    private Integer maxAlternates;

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Boolean getTextDone() {
        return textDone;
    }

    public void setTextDone(Boolean textDone) {
        this.textDone = textDone;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubstitutedText() {
        return substitutedText;
    }

    public void setSubstitutedText(String substitutedText) {
        this.substitutedText = substitutedText;
    }

    public List<Object> getMarkers() {
        return markers;
    }

    public void setMarkers(List<Object> markers) {
        this.markers = markers;
    }

    public Integer getMaxAlternates() {
        return maxAlternates;
    }

    public void setMaxAlternates(Integer maxAlternates) {
        this.maxAlternates = maxAlternates;
    }

}
