/*
 * Adapts an MvpPage to a raw Callable: create() wraps the page, and each call() returns the page's
 * getItems() at that moment.
 */
package com.solvodor.duview.ui.watchnow;

import com.solvodor.duview.model.MvpPage;

import java.util.concurrent.Callable;

final class CallableAdapter implements Callable {
    private final MvpPage source;

    private CallableAdapter(MvpPage source) {
        this.source = source;
    }

    static Callable create(MvpPage source) {
        return new CallableAdapter(source);
    }

    @Override public Object call() {
        return source.getItems();
    }
}
