/*
 * Part of the backend stand-in (see BackendServer): base of its route handlers. A handler
 * implements serve(); a BadRequest becomes a 400 error reply, any other failure a 500 one.
 */
package com.solvodor.duview.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

abstract class Route implements HttpHandler {

    abstract void serve(Request request) throws Exception;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            try {
                serve(request);
            } catch (Request.BadRequest e) {
                request.error(400, "InvalidParameterException", e.getMessage());
            } catch (Exception e) {
                request.error(500, e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
            }
        } finally {
            exchange.close();
        }
    }
}
