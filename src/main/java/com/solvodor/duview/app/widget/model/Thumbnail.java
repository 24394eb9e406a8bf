package com.solvodor.duview.app.widget.model;

import com.google.gson.a.a_2;
import com.google.gson.a.c_2;

public class Thumbnail {

    /**
     * The large default height lets any real portrait thumbnail count as shorter in
     * WhatsNewEntry.process.
     */
    @a_2
    @c_2(a = "height")
    private int height = 210000;

    @a_2
    @c_2(a = "width")
    private int width = 100000;

    @a_2
    @c_2(a = "url")
    private String url = "";

    @a_2
    @c_2(a = "format")
    private String format = "";

    public String getUrl() {
        return this.url;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }



}
