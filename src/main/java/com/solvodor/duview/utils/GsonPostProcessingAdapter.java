package com.solvodor.duview.utils;

import java.io.IOException;

/**
 * Type adapter factory that calls {@link PostProcessable#process()} on deserialized objects.
 */
public class GsonPostProcessingAdapter implements com.google.gson.TypeAdapterFactory {

    /**
     * Any object that requires post processing after their deserialization has to implement this interface and add its
     * custom logic inside <code>process</code>.
     */
    public interface PostProcessable {
        void process();
    }

    @Override
    public <T> com.google.gson.TypeAdapter<T> create(com.google.gson.Gson gson, com.google.gson.reflect.TypeToken<T> type) {

        final com.google.gson.TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new com.google.gson.TypeAdapter<T>() {
            @Override
            public void write(com.google.gson.stream.JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(com.google.gson.stream.JsonReader in) throws IOException {
                T obj = delegate.read(in);
                if (obj instanceof PostProcessable) {
                    ((PostProcessable) obj).process();
                }
                return obj;
            }
        };
    }
}
