package com.solvodor.duview.app.widget.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WhatsNewResponse {

    @Expose
    @SerializedName(value = "entries")
    public List<WhatsNewEntry> entries;

    /**
     * Set when the object is created, in wall-clock milliseconds.
     */
    public long timestamp = System.currentTimeMillis();


    public List<WhatsNewEntry> getEntries(){
        return entries;
    }

  }
