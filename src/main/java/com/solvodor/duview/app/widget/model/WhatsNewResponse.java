package com.solvodor.duview.app.widget.model;

import com.google.gson.a.a_2;
import com.google.gson.a.c_2;

import java.util.List;

public class WhatsNewResponse {

    @a_2
    @c_2(a = "entries")
    public List<WhatsNewEntry> entries;

    /**
     * Set when the object is created, in wall-clock milliseconds.
     */
    public long timestamp = System.currentTimeMillis();


    public List<WhatsNewEntry> getEntries(){
        return entries;
    }

  }
