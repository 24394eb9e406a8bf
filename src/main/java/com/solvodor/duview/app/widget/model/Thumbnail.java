package com.solvodor.duview.app.widget.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Thumbnail {

    /**
     * The large default height lets any real portrait thumbnail count as shorter in
     * WhatsNewEntry.process.
     */
    @Expose
    @SerializedName(value = "height")
    private int height = 210000;

    @Expose
    @SerializedName(value = "width")
    private int width = 100000;

    @Expose
    @SerializedName(value = "url")
    private String url = "";

    @Expose
    @SerializedName(value = "format")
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
