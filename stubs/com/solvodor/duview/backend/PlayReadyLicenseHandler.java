/*
 * Part of the backend stand-in (see BackendServer): the PlayReady licence server. It stands in for
 * a licence server and so always refuses: every licence request (a SOAP AcquireLicense or
 * AcknowledgeLicense POST) gets HTTP 500 with a SOAP fault naming the refusal; no licence is made.
 */
package com.solvodor.duview.backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class PlayReadyLicenseHandler extends Route {

    /** The PlayReady status code of a refused licence request. */
    static final String STATUS_REFUSED = "0x8004C600";

    @Override
    void serve(Request request) throws IOException {
        try (InputStream in = request.exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String fault = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode>"
                + "<faultstring>The licence request was refused.</faultstring>"
                + "<faultactor>" + request.exchange.getRequestURI().getPath() + "</faultactor>"
                + "<detail><Exception><StatusCode>" + STATUS_REFUSED + "</StatusCode></Exception></detail>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
        byte[] bytes = fault.getBytes(StandardCharsets.UTF_8);
        request.exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        request.exchange.sendResponseHeaders(500, bytes.length);
        try (OutputStream out = request.exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
