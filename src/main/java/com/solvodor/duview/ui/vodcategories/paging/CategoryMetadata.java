/*
 * Gson model for a category's metadata, with namespaced JSON keys mapped onto plain fields.
 */
package com.solvodor.duview.ui.vodcategories.paging;

import com.google.gson.annotations.SerializedName;

public class CategoryMetadata {

    @SerializedName("plcategory$fullTitle")
    private String fullTitle;

    @SerializedName("plcategory$scheme")
    private String scheme;

    @SerializedName("title")
    private String title;

    @SerializedName("alu-du$uimode")
    private String uimode;

    public String getFullTitle() {
        return fullTitle;
    }

    public String getScheme() {
        return scheme;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Gives an empty string when the JSON had no uimode, so callers never see null; getSubtitle
     * always gives an empty string.
     */
    public String getUimode() {
        return uimode != null ? uimode : "";
    }

    public String getSubtitle() {
        return "";
    }


}
