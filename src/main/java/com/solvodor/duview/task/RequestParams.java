package com.solvodor.duview.task;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters of a backend request, kept in the order they are put. The feed services take a
 * schema version and a form ("1.2", "cjson"); a range is "first-last", counted from 1. A parameter
 * put with the value NO_VALUE ("PARAM_NO_VALUE") is a flag, sent as its name alone.
 */
public class RequestParams {

    private static final String NO_VALUE = "PARAM_NO_VALUE";

    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public RequestParams() {
    }

    public RequestParams(String schema) {
        put("schema", schema);
    }

    public RequestParams(String schema, String form) {
        this(schema);
        put("form", form);
    }

    /** Sets a parameter; a null value removes it. */
    public RequestParams put(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return this;
    }

    public String get(String key) {
        return params.get(key);
    }

    public void setRange(int first, int last) {
        put("range", first + "-" + last);
    }

    public void setSort(String sort) {
        put("sort", sort);
    }

    public void setQuery(String query) {
        put("q", query);
    }

    public RequestParams copy() {
        RequestParams copy = new RequestParams();
        copy.params.putAll(params);
        return copy;
    }

    /** "?key=value&..." with the values URL-encoded, or "" when there are no parameters. */
    public String toQueryString() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"));
            if (!NO_VALUE.equals(param.getValue())) {
                query.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }

    @Override
    public String toString() {
        try {
            return toQueryString();
        } catch (UnsupportedEncodingException e) {
            return params.toString();
        }
    }
}
