package com.zentaza.mod.features.webserver;

import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.features.webserver.handlers.ImportSkinHandler;
import com.zentaza.mod.features.webserver.handlers.StatusHandler;
import com.zentaza.mod.features.webserver.util.RateLimiter;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class WebServerManager {
    private static final Logger LOGGER = ZentaZa.LOGGER;
    public static final WebServerManager INSTANCE = new WebServerManager();

    /**
     * These fields are set inside the loop for the port being tried and are not cleared by stop().
     */
    private HttpServer server;
    private RateLimiter rateLimiter;
    private ScheduledExecutorService cleanupExecutor;
    private int currentPort;
    private boolean running = false;

    private WebServerManager() {
    }

    /**
     * Starts the web server on the specified port and creates the API endpoints.
     *
     * @param port The port to listen on. If unavailable, will try alternative ports in 25591-25595 range.
     * @param allowedOrigin The origin to allow for CORS requests.
     * @param maxRequestsPerMinute Maximum number of requests allowed per minute.
     * @param allowedUrlDomain The permitted domain for URL-based texture imports.
     * @return true if the server started successfully, false otherwise.
     */
    public boolean start(int port, String allowedOrigin, int maxRequestsPerMinute, String allowedUrlDomain) {
        if (running) {
            LOGGER.warn("Web server is already running");
            return false;
        }

        // Try the requested port first, then fallback to alternative ports in the 25591-25595 range
        int[] portsToTry = {port, 25591, 25592, 25593, 25594, 25595};

        for (int i = 0; i < portsToTry.length; i++) {
            int portToTry = portsToTry[i];
            try {
                // Bound to the loopback address only, so the server is reachable only from this
                // machine.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", portToTry), 0);
                // Set before the handlers are built, because StatusHandler is given the port
                // actually bound.
                currentPort = portToTry;
                
                // Initialize rate limiter
                rateLimiter = new RateLimiter(maxRequestsPerMinute);
                
                // Create API endpoints
                server.createContext("/api/status", new StatusHandler(allowedOrigin, currentPort));
                server.createContext("/api/skins/import", new ImportSkinHandler(allowedOrigin, rateLimiter, allowedUrlDomain));
                
                // Use a fixed thread pool for handling requests
                server.setExecutor(Executors.newFixedThreadPool(4));
                
                // Start cleanup scheduler for rate limiter
                cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
                // The first cleanup runs one minute after start, then once a minute.
                cleanupExecutor.scheduleAtFixedRate(rateLimiter::cleanup, 1, 1, TimeUnit.MINUTES);
                
                // Contexts and the executor are registered before start; running turns true only
                // after start returns.
                server.start();
                running = true;
                
                if (portToTry != port) {
                    LOGGER.info("Port {} was in use, using alternative port {}", port, portToTry);
                }
                LOGGER.info("ZentaZa Web Server started on http://127.0.0.1:{}", currentPort);
                LOGGER.info("Allowed Origin: {}", allowedOrigin);
                return true;
                
            } catch (IOException e) {
                // If this is the last port we're trying, log the error
                if (i == portsToTry.length - 1) {
                    LOGGER.error("Failed to start web server on any port", e);
                    return false;
                }
                // Otherwise, just log at debug level and try the next port
                LOGGER.debug("Port {} unavailable, trying next port", portToTry);
            }
        }
        
        return false;
    }

    /**
     * Stops the web server and shuts down all executors.
     */
    public void stop() {
        if (!running) {
            return;
        }

        try {
            if (server != null) {
                // Waits up to 2 seconds for current exchanges to finish.
                server.stop(2);
                if (server.getExecutor() instanceof ExecutorService) {
                    ((ExecutorService) server.getExecutor()).shutdown();
                }
                server = null;
            }
            
            if (cleanupExecutor != null) {
                cleanupExecutor.shutdown();
                try {
                    // If the scheduler does not finish within 5 seconds, its task is interrupted.
                    if (!cleanupExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                        cleanupExecutor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    cleanupExecutor.shutdownNow();
                    // The interrupt flag is set again so the caller still sees it.
                    Thread.currentThread().interrupt();
                }
                cleanupExecutor = null;
            }
            
            // If anything above throws, running stays true and a later stop() will try again.
            running = false;
            LOGGER.info("ZentaZa Web Server stopped");
        } catch (Exception e) {
            LOGGER.error("Error stopping web server", e);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getCurrentPort() {
        return currentPort;
    }
}
