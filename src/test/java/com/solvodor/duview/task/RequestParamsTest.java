/*
 * Checks how RequestParams builds a query string: the constructor's schema and form lead, values
 * are URL-encoded with spaces as "+", a null value drops its key, and "PARAM_NO_VALUE" leaves the
 * bare key. Puts made after copy show only on the object they were made on.
 */
package com.solvodor.duview.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RequestParamsTest {

    @Test
    public void buildsTheFeedQueryString() throws Exception {
        RequestParams params = new RequestParams("1.2", "cjson");
        params.put("byCategories", "genre:free view/Highlights/Recently added");
        // setRange(1, 30) is written as "range=1-30", in call order after byCategories.
        params.setRange(1, 30);
        params.setSort("added|desc");
        params.put("fields", "id,title");

        assertEquals("?schema=1.2&form=cjson&byCategories=genre%3Afree+view%2FHighlights%2FRecently+added"
                + "&range=1-30&sort=added%7Cdesc&fields=id%2Ctitle", params.toQueryString());
    }

    @Test
    public void flagsNullsAndCopies() throws Exception {
        RequestParams params = new RequestParams("1.0", "json");
        RequestParams copy = params.copy();
        copy.put("q", "news");
        // Removes the form the constructor set from this object only; the copy still sends
        // form=json.
        params.put("form", null);
        params.put("justIds", "PARAM_NO_VALUE");

        assertEquals("?schema=1.0&justIds", params.toQueryString());
        assertEquals("?schema=1.0&form=json&q=news", copy.toQueryString());
    }
}
