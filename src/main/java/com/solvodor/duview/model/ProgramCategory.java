/*
 * Extends the base content item with five category fields: full title, scheme, parent id, UI mode
 * and logo URL, each under a fixed prefixed JSON key. readJson and writeJson handle the superclass
 * fields first and then these five keys symmetrically. Two categories are equal when their full
 * titles match.
 */
package com.solvodor.duview.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;

public class ProgramCategory extends ContentItem {
    private String fullTitle;
    private String scheme;
    private String parentId;
    private String  uiMode  = "";
    private String  logoUrl = "";

    public ProgramCategory() {
        super();
    }

    @Override
    public void readJson(JSONObject jsonObj, String suffix) throws JSONException, InstantiationException, IllegalAccessException {
        super.readJson(jsonObj,suffix);
        fullTitle = AppUtils.getString(jsonObj, "plcategory$fullTitle");
        scheme = AppUtils.getString(jsonObj, "plcategory$scheme");
        parentId = AppUtils.getString(jsonObj, "plcategory$parentId");

        // The empty-text defaults of uiMode and logoUrl are replaced by whatever
        // AppUtils.getString returns for these keys.
        uiMode = AppUtils.getString(jsonObj, "alu-du$uimode");
        logoUrl = AppUtils.getString(jsonObj, "alu-du$logourl_280_120");

    }

    @Override
    public void writeJson(JSONObject jsonObj, String suffix) throws JSONException, InstantiationException, IllegalAccessException {
        super.writeJson(jsonObj, suffix);
        AppUtils.putValue(jsonObj, "plcategory$fullTitle", fullTitle);
        AppUtils.putValue(jsonObj, "plcategory$scheme", scheme);
        AppUtils.putValue(jsonObj, "plcategory$parentId", parentId);

        AppUtils.putValue(jsonObj, "alu-du$uimode", uiMode);
        AppUtils.putValue(jsonObj, "alu-du$logourl_280_120", logoUrl);
    }

    public String getFullTitle() {
        return this.fullTitle;
    }

    public String getScheme() {
        return this.scheme;
    }

    /**
     * Equality depends only on fullTitle, so categories with different schemes or parents but the
     * same full title compare equal. fullTitle must be set on this instance, because it is
     * dereferenced here.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof ProgramCategory) {
            return this.fullTitle.equals(((ProgramCategory) object).getFullTitle());
        }
        return false;
    }


}
