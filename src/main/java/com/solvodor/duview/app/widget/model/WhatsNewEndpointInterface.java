package com.solvodor.duview.app.widget.model;

import c.b.l;

import g.c.f_2;
import g.c.t;

public interface WhatsNewEndpointInterface {
    /**
     * These query settings are fixed and sent with every call.
     */
    @f_2(a = "?schema=1.2&form=cjson&count=true")
    l<WhatsNewResponse> getWhatNew(@t(a = "byCategories") String category, @t(a = "range") String range, @t(a = "fields") String fields);
}
