package com.solvodor.duview.utils;

import java.io.IOException;

/**
 * Type adapter factory that calls {@link PostProcessable#process()} on deserialized objects.
 */
public class GsonPostProcessingAdapter implements com.google.gson.v {

    /**
     * Any object that requires post processing after their deserialization has to implement this interface and add its
     * custom logic inside <code>process</code>.
     */
    public interface PostProcessable {
        void process();
    }

    @Override
    public <T> com.google.gson.u<T> a(com.google.gson.e_2 gson, com.google.gson.b.a_2<T> type) {

        final com.google.gson.u<T> delegate = gson.a(this, type);
        return new com.google.gson.u<T>() {
            @Override
            public void a(com.google.gson.c.c_2 out, T value) throws IOException {
                delegate.a(out, value);
            }

            @Override
            public T a(com.google.gson.c.a_2 in) throws IOException {
                T obj = delegate.a(in);
                if (obj instanceof PostProcessable) {
                    ((PostProcessable) obj).process();
                }
                return obj;
            }
        };
    }
}
