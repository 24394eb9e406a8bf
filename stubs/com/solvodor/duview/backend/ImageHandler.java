/*
 * Part of the backend stand-in (see BackendServer): the items' images. /images/<id>.png of an
 * item or channel of the data set answers the one placeholder poster shipped beside this class (a
 * plain solid square); any other image is a 404 error reply.
 */
package com.solvodor.duview.backend;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ImageHandler extends Route {

    private final DataSet data;
    private final byte[] poster;

    ImageHandler(DataSet data) throws IOException {
        this.data = data;
        try (InputStream in = ImageHandler.class.getResourceAsStream("poster.png")) {
            if (in == null) {
                throw new IOException("poster.png is missing");
            }
            poster = in.readAllBytes();
        }
    }

    @Override
    void serve(Request request) throws Exception {
        String path = request.exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.png$", "");
        if (!known(id)) {
            request.error(404, "ObjectNotFoundException", "no image " + path);
            return;
        }
        request.exchange.getResponseHeaders().set("Content-Type", "image/png");
        request.exchange.sendResponseHeaders(200, poster.length);
        try (OutputStream out = request.exchange.getResponseBody()) {
            out.write(poster);
        }
    }

    private boolean known(String id) {
        for (JSONObject item : data.getMedia()) {
            if (DataSet.plainId(item.optString("id")).equals(id)) {
                return true;
            }
        }
        for (JSONObject channel : data.getChannels()) {
            if (DataSet.plainId(channel.optString("id")).equals(id)) {
                return true;
            }
        }
        return false;
    }
}
