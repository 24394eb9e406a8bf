package com.solvodor.duview.app.widget.model;

import com.solvodor.duview.utils.GsonPostProcessingAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonAdapter(value = GsonPostProcessingAdapter.class)
public class WhatsNewEntry implements GsonPostProcessingAdapter.PostProcessable {

    @SerializedName(value = "id")
    @Expose
    private String id;

    @SerializedName(value = "title")
    @Expose
    private String title;

    @SerializedName(value = "thumbnails")
    private List<Thumbnail> thumbnails;

    @Expose
    private Thumbnail thumbnail;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns an empty string, never null, when no thumbnail was chosen.
     */
    public String getThumbnailUrl(){
        return thumbnail != null ?  thumbnail.getUrl() : "";
    }


    /**
     * Returns the text after the last '/', e.g. "a/b/c.jpg" gives "c.jpg"; an id without '/' comes
     * back whole.
     */
    public String getFileName(){
        String parts[] = getId().split("/");
        return parts[parts.length-1];
    }


    @Override
    public void process() {
        // Runs only while thumbnail is null, so a later call keeps the first choice.
        if (thumbnail == null) {
            thumbnail = new Thumbnail();
            if (thumbnails != null && !thumbnails.isEmpty()) {
                Thumbnail fallBackThumbLarge = new Thumbnail();
                for (Thumbnail th : thumbnails) {
                    // Only portrait thumbnails, taller than wide, are considered.
                    if (th.getHeight() > th.getWidth()) {
                        // Keeps the shortest portrait thumbnail; the large default height means
                        // the first portrait one always replaces the blank starting value.
                        if (fallBackThumbLarge.getHeight() > th.getHeight()) {
                            fallBackThumbLarge = th;
                        }

                        // An exact 9:16 ratio, e.g. 1080x1920 (1080*16 == 1920*9); if several
                        // match, the last one wins.
                        if (th.getWidth() * 16 == th.getHeight() * 9) {
                            thumbnail = th;
                        }
                    }
                }

                // An empty URL means no 9:16 match was found, so the shortest portrait is used;
                // with no portrait at all this stays a blank Thumbnail.
                if (thumbnail.getUrl().equals("")) {
                    thumbnail = fallBackThumbLarge;
                }
            }
        }
    }
}
