/*
 * Answers the status endpoint. An OPTIONS preflight gets CORS headers and an empty 204, any other
 * non-GET method gets a 405 JSON error, and GET gets success, status and the port given at
 * construction.
 */
package com.zentaza.mod.features.webserver.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handler for GET /api/status: tells a web page that the mod's server is running, and on which
 * port.
 */
public class StatusHandler extends BaseHandler implements HttpHandler {
    private final int port;

    public StatusHandler(String allowedOrigin, int port) {
        super(allowedOrigin);
        this.port = port;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("OPTIONS")) {
            setCorsHeaders(exchange);
            // A length of -1 tells HttpServer there is no body, so nothing is written for the
            // preflight.
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        // LinkedHashMap keeps the keys in insertion order in the JSON text.
        Map<String, Object> status = new LinkedHashMap<>();
        if (!method.equals("GET")) {
            status.put("success", false);
            status.put("message", "Method not allowed");
            sendJsonResponse(exchange, 405, status);
            return;
        }
        status.put("success", true);
        status.put("status", "running");
        status.put("port", port);
        sendJsonResponse(exchange, 200, status);
    }
}
