/*
 * Stand-in for the app's backend, which can't be had: one small HTTP server on 127.0.0.1 that serves the
 * endpoints the app calls from a small data set it ships, doing the real work (credentials, filtering,
 * paging, per-account state). Each area of the app adds its routes in routes().
 */
package com.solvodor.duview.backend;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class BackendServer {

    private final HttpServer server;

    /** Binds to 127.0.0.1; port 0 takes a free one. */
    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        routes();
    }

    private void routes() {
        route("/beacon-cloud", new BeaconCloudHandler());
    }

    void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
