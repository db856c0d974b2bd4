/*
 * Accepts a JSON POST describing a skin or cape image, gets the image bytes from a URL, a data URI
 * or inline base64, checks them, and stores them as a local texture keyed by their SHA-1 hex
 * digest. handle runs its steps in a fixed order: CORS preflight, method check, per-address rate
 * limit, JSON parse, field checks, optional domain restriction, fetch or decode, size check, image
 * decode, hash, then resolution and model detection. Each failing step sends a JSON ImportResponse
 * with its own status code and returns. After saving, a skin is also added to Config.SAVED_SKINS,
 * and two tasks are queued on the Minecraft client thread to apply the texture and refresh an open
 * PlayerSkinMenuScreen. The private helpers downloadImage, computeHash and isUrlAllowed are called
 * only from handle.
 */
package com.zentaza.mod.features.webserver.handlers;

import com.zentaza.mod.Config;
import com.zentaza.mod.ZentaZa;
import com.zentaza.mod.client.ClientSkinManager;
import com.zentaza.mod.core.data.SkinData;
import com.zentaza.mod.common.data.SkinResolution;
import com.zentaza.mod.common.util.SkinModelDetector;
import com.zentaza.mod.features.gui.client.screen.PlayerSkinMenuScreen;
import com.zentaza.mod.features.localstorage.client.LocalAssetManager;
import com.zentaza.mod.features.webserver.dto.ImportRequest;
import com.zentaza.mod.features.webserver.dto.ImportResponse;
import com.zentaza.mod.features.webserver.util.JsonHelper;
import com.zentaza.mod.features.webserver.util.RateLimiter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

import org.slf4j.Logger;

/**
 * Handler for importing skins via POST /api/skins/import
 */
public class ImportSkinHandler extends BaseHandler implements HttpHandler {
    private static final Logger LOGGER = ZentaZa.LOGGER;
    /**
     * The limit is 5,242,880 bytes. It applies to decoded image bytes, not to the JSON body;
     * handle checks it with a strict greater-than, so exactly 5,242,880 bytes is accepted.
     */
    private static final int MAX_FILE_SIZE = 5 * 1024 * 1024; // 5MB
    /**
     * Used as HttpURLConnection's connect timeout in downloadImage, in milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 10000; // 10 seconds
    /**
     * Used as the read timeout for the download stream in milliseconds; it bounds each blocking
     * read, not the total download time.
     */
    private static final int READ_TIMEOUT = 15000; // 15 seconds
    
    private final RateLimiter rateLimiter;
    /**
     * A null or blank value turns the domain restriction in handle off entirely; otherwise it is
     * matched case-insensitively against the URL host, including subdomains.
     */
    private final String allowedUrlDomain;
    
    public ImportSkinHandler(String allowedOrigin, RateLimiter rateLimiter, String allowedUrlDomain) {
        super(allowedOrigin);
        this.rateLimiter = rateLimiter;
        this.allowedUrlDomain = allowedUrlDomain;
    }
    
    /**
     * Every exit path either returns after sending exactly one response or falls into the outer
     * catch, which tries to send a 500.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            
            LOGGER.info("[WebServer] Received {} request to /api/skins/import", method);
            
            // Handle CORS preflight
            if (method.equals("OPTIONS")) {
                setCorsHeaders(exchange);
                // A length of -1 tells HttpExchange there is no response body, as a 204 requires.
                exchange.sendResponseHeaders(204, -1);
                LOGGER.debug("[WebServer] Handled OPTIONS preflight request");
                return;
            }
            
            // Only accept POST
            if (!method.equals("POST")) {
                LOGGER.warn("[WebServer] Invalid method: {}", method);
                ImportResponse errorResponse = new ImportResponse(false, "Method not allowed");
                sendJsonResponse(exchange, 405, errorResponse);
                return;
            }
            
            // Check rate limit
            String clientAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            LOGGER.debug("[WebServer] Checking rate limit for client: {}", clientAddress);
            // The limit is checked before the body is read, so rejected clients cost no parsing or
            // downloading; the key is the remote IP text, so clients behind one address share a
            // budget.
            if (!rateLimiter.allowRequest(clientAddress)) {
                LOGGER.warn("[WebServer] Rate limit exceeded for client: {}", clientAddress);
                ImportResponse errorResponse = new ImportResponse(false, "Too many requests. Please try again later.");
                sendJsonResponse(exchange, 429, errorResponse);
                return;
            }
            
            // Parse request body
            LOGGER.debug("[WebServer] Reading request body...");
            String requestBody = readRequestBody(exchange);
            LOGGER.debug("[WebServer] Request body: {}", requestBody);
            
            // A null result is treated as unparseable input; if JsonHelper throws instead, the
            // outer catch answers 500 rather than 400.
            ImportRequest request = JsonHelper.fromJson(requestBody, ImportRequest.class);
            
            if (request == null) {
                LOGGER.error("[WebServer] Failed to parse request JSON");
                ImportResponse errorResponse = new ImportResponse(false, "Invalid request format");
                sendJsonResponse(exchange, 400, errorResponse);
                return;
            }
            
            LOGGER.info("[WebServer] Parsed request - name: '{}', type: '{}', hasUrl: {}, hasBase64: {}", 
                       request.getName(), request.getType(), 
                       request.getImageUrl() != null, request.getImageBase64() != null);
            
            // Validate request
            if (request.getName() == null || request.getName().trim().isEmpty()) {
                LOGGER.warn("[WebServer] Validation failed: name is required");
                ImportResponse errorResponse = new ImportResponse(false, "Name is required");
                sendJsonResponse(exchange, 400, errorResponse);
                return;
            }
            
            // Only the absence of both fields is rejected; when both are present, the URL is used
            // and imageBase64 is ignored.
            if (request.getImageUrl() == null && request.getImageBase64() == null) {
                LOGGER.warn("[WebServer] Validation failed: no image data provided");
                ImportResponse errorResponse = new ImportResponse(false, "Either imageUrl or imageBase64 is required");
                sendJsonResponse(exchange, 400, errorResponse);
                return;
            }
            
            // A missing type defaults to "skin", and the value is lower-cased first, so "CAPE" or
            // "Skin" pass the check below.
            String type = request.getType() != null ? request.getType().toLowerCase() : "skin";
            if (!type.equals("skin") && !type.equals("cape")) {
                LOGGER.warn("[WebServer] Validation failed: invalid type '{}'", type);
                ImportResponse errorResponse = new ImportResponse(false, "Type must be either 'skin' or 'cape'");
                sendJsonResponse(exchange, 400, errorResponse);
                return;
            }
            
            LOGGER.debug("[WebServer] Validation passed for {} '{}'", type, request.getName());
            
            // Check URL domain restriction
            if (request.getImageUrl() != null && allowedUrlDomain != null && !allowedUrlDomain.trim().isEmpty()) {
                // The restriction is evaluated only for requests carrying imageUrl; inline
                // imageBase64 payloads skip this block.
                LOGGER.debug("[WebServer] Checking URL domain restriction for: {}", request.getImageUrl());
                if (!isUrlAllowed(request.getImageUrl())) {
                    LOGGER.warn("[WebServer] URL domain not allowed: {}", request.getImageUrl());
                    ImportResponse errorResponse = new ImportResponse(false, 
                        "URL domain not allowed. Only " + allowedUrlDomain + " is permitted.");
                    sendJsonResponse(exchange, 403, errorResponse);
                    return;
                }
            }
            
            // Download or decode image
            byte[] imageData;
            // Base64.getDecoder throws IllegalArgumentException on malformed input, and
            // downloadImage throws IOException on HTTP or size problems; both land in the catch
            // below as a 400 carrying the exception message.
            try {
                if (request.getImageUrl() != null) {
                    LOGGER.info("[WebServer] Downloading image from: {}", request.getImageUrl());
                    imageData = downloadImage(request.getImageUrl());
                    LOGGER.debug("[WebServer] Downloaded {} bytes", imageData.length);
                } else {
                    LOGGER.debug("[WebServer] Decoding base64 image data");
                    imageData = Base64.getDecoder().decode(request.getImageBase64());
                    LOGGER.debug("[WebServer] Decoded {} bytes", imageData.length);
                }
            } catch (Exception e) {
                LOGGER.error("[WebServer] Failed to retrieve image data", e);
                ImportResponse errorResponse = new ImportResponse(false, "Failed to retrieve image: " + e.getMessage());
                sendJsonResponse(exchange, 400, errorResponse);
                return;
            }
            
            // Validate file size
            if (imageData.length > MAX_FILE_SIZE) {
                // Because downloadImage reads at most MAX_FILE_SIZE + 1 bytes, a download that
                // reaches the limit arrives here as 5,242,881 bytes and is answered with 413.
                LOGGER.warn("[WebServer] Image too large: {} bytes (max: {})", imageData.length, MAX_FILE_SIZE);
                ImportResponse errorResponse = new ImportResponse(false, "Image too large. Max size is 5MB");
                sendJsonResponse(exchange, 413, errorResponse);
                return;
            }
            
            // Validate PNG/GIF and get image dimensions
            LOGGER.debug("[WebServer] Validating image format...");
            BufferedImage image;
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
                // ImageIO.read returns null rather than throwing when no installed reader
                // recognises the bytes, so both the null branch and the catch are needed to report
                // an undecodable image.
                image = ImageIO.read(bais);
                if (image == null) {
                    LOGGER.error("[WebServer] ImageIO returned null - invalid format");
                    ImportResponse errorResponse = new ImportResponse(false, "Invalid image format. Only PNG and GIF are supported");
                    sendJsonResponse(exchange, 400, errorResponse);
                    return;
                }
                LOGGER.debug("[WebServer] Image valid: {}x{}", image.getWidth(), image.getHeight());
            } catch (Exception e) {
                LOGGER.error("[WebServer] Failed to parse image", e);
                ImportResponse errorResponse = new ImportResponse(false, "Failed to parse image: " + e.getMessage());
                sendJsonResponse(exchange, 400, errorResponse);
                return;
            }
            
            // Compute hash
            LOGGER.debug("[WebServer] Computing hash...");
            // The hash is taken over the raw bytes, not the decoded pixels, so identical files map
            // to the same id and re-importing them reuses it.
            String hash = computeHash(imageData);
            LOGGER.info("[WebServer] Computed hash: {}", hash);
            
            // Determine resolution from image dimensions
            int width = image.getWidth();
            int height = image.getHeight();
            LOGGER.debug("[WebServer] Determining resolution for {}x{} {}", width, height, type);
            
            // A null resolution is passed through to saveTextureToUpload and the logs unchanged;
            // the import still succeeds.
            SkinResolution resolution = SkinResolution.fromDimensions(width, height);
            if (resolution == null) {
                LOGGER.warn("[WebServer] Unknown resolution {}x{}, proceeding without resolution metadata", width, height);
                // Don't fail the request - allow import without resolution
            } else {
                LOGGER.debug("[WebServer] Detected resolution: {}", resolution);
            }
            
            // Auto-detect skin model if it's a skin
            String detectedModel = "default";
            // Capes keep the "default" model, which is computed here but only used when building
            // the SkinData for skins.
            if (type.equals("skin")) {
                detectedModel = SkinModelDetector.detectSkinModel(image);
                LOGGER.info("[WebServer] Auto-detected skin model: {}", detectedModel);
            }
            
            // Save to upload directory
            try {
                LOGGER.info("[WebServer] Saving texture to upload directory...");
                // If saving throws, the config update, apply and refresh steps below are skipped
                // and the catch at the end of this block answers 500.
                LocalAssetManager.INSTANCE.saveTextureToUpload(hash, imageData, type, resolution, request.getName());
                LOGGER.info("[WebServer] Successfully imported {} '{}' with hash: {} (resolution: {})", type, request.getName(), hash, resolution);
                
                // For skins, add to saved skins config
                if (type.equals("skin")) {
                    // The "local_skin:" prefix plus hash is the same id the apply task and the UI
                    // selection use below; all three must stay in sync.
                    String skinId = "local_skin:" + hash;
                    SkinData newSkinData = new SkinData(skinId, detectedModel, "", request.getName());
                    
                    // The config list is copied into an ArrayList, changed, then written back with
                    // set and persisted with save.
                    List<String> savedSkins = new ArrayList<>(Config.SAVED_SKINS.get());
                    String encodedSkin = newSkinData.toEncodedString();
                    
                    // Each stored entry is decoded and its getUsername() compared with skinId, so
                    // importing the same bytes twice (same hash) does not add a duplicate entry.
                    boolean alreadySaved = savedSkins.stream()
                        .anyMatch(s -> SkinData.fromString(s).getUsername().equals(skinId));
                    
                    if (!alreadySaved) {
                        savedSkins.add(encodedSkin);
                        Config.SAVED_SKINS.set(savedSkins);
                        Config.SAVED_SKINS.save();
                        LOGGER.info("[WebServer] Added skin to saved skins config");
                    } else {
                        LOGGER.debug("[WebServer] Skin already in saved skins config");
                    }
                }
                
                // Auto-apply the skin/cape to current player
                Minecraft mc = Minecraft.m_91087_();
                // The tasks below are handed to mc.execute from the HTTP server thread; the
                // success response further down is sent without waiting for them to run.
                LOGGER.debug("[WebServer] Minecraft instance obtained, checking player...");
                
                mc.execute(() -> {
                    // When mc.f_91074_ is null, the texture stays saved (and listed, for skins)
                    // but nothing is applied.
                    if (mc.f_91074_ != null) {
                        LOGGER.info("[WebServer] Player exists, applying {} to player UUID: {}", type, mc.f_91074_.m_20148_());
                        
                        if (type.equals("skin")) {
                            String skinId = "local_skin:" + hash;
                            LOGGER.debug("[WebServer] Applying skin with ID: {}", skinId);
                            ClientSkinManager.getInstance().applyLook(mc.f_91074_.m_20148_(), skinId, null, null);
                            LOGGER.info("[WebServer] Applied skin to player");
                        } else {
                            String capeId = "local_cape:" + hash;
                            LOGGER.debug("[WebServer] Applying cape with ID: {}", capeId);
                            // For capes, the second argument is mc.f_91074_.m_7755_().getString()
                            // rather than a skin id, and the cape id goes in the third position;
                            // skins pass their id second and null for the cape.
                            ClientSkinManager.getInstance().applyLook(
                                mc.f_91074_.m_20148_(), 
                                mc.f_91074_.m_7755_().getString(), 
                                capeId, 
                                null
                            );
                            LOGGER.info("[WebServer] Applied cape to player");
                        }
                    } else {
                        LOGGER.warn("[WebServer] Player is null, skin saved but not applied (not in world)");
                    }
                });
                
                // Refresh UI if open (must run on main thread)
                LOGGER.debug("[WebServer] Scheduling UI refresh on main thread...");
                
                // Capture imported skin ID for selection
                final String importedSkinId = type.equals("skin") ? "local_skin:" + hash : null;
                
                // This second task is queued after the apply task, so by the time it refreshes the
                // menu the config and texture writes above have already completed on this thread.
                mc.execute(() -> {
                    LOGGER.debug("[WebServer] UI refresh task executing on main thread");
                    LOGGER.debug("[WebServer] Current screen: {}", mc.f_91080_ != null ? mc.f_91080_.getClass().getSimpleName() : "null");
                    
                    // Play success sound
                    mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 1.5f, 0.5f));
                    LOGGER.debug("[WebServer] Played success sound for import");
                    
                    // The refresh and selection run only when the current screen is a
                    // PlayerSkinMenuScreen; any other screen, or none, just gets the sound.
                    if (mc.f_91080_ instanceof PlayerSkinMenuScreen) {
                        LOGGER.info("[WebServer] PlayerSkinMenuScreen is open, calling refreshSkinList()");
                        PlayerSkinMenuScreen skinMenu = (PlayerSkinMenuScreen) mc.f_91080_;
                        skinMenu.refreshSkinList();
                        
                        // Select the imported skin
                        if (importedSkinId != null) {
                            skinMenu.selectSkinInList(importedSkinId);
                            LOGGER.info("[WebServer] Skin list refreshed and imported skin selected: {}", importedSkinId);
                        } else {
                            LOGGER.info("[WebServer] Skin list refreshed (cape import, no selection)");
                        }
                    } else {
                        LOGGER.info("[WebServer] PlayerSkinMenuScreen is not open, skipping refresh");
                    }
                });
                
                // On success the response carries the hash and type, so a caller can build the
                // same "local_skin:" or "local_cape:" id used here.
                ImportResponse response = new ImportResponse(true, "Successfully imported " + type, hash, type);
                LOGGER.debug("[WebServer] Sending success response");
                sendJsonResponse(exchange, 200, response);
                LOGGER.info("[WebServer] Import request completed successfully");
                
            } catch (Exception e) {
                LOGGER.error("[WebServer] Failed to save texture", e);
                ImportResponse errorResponse = new ImportResponse(false, "Failed to save texture: " + e.getMessage());
                sendJsonResponse(exchange, 500, errorResponse);
            }
            
        } catch (Exception e) {
            // Sending the 500 can itself fail, for example if headers were already sent before the
            // exception; that failure is logged and swallowed.
            LOGGER.error("[WebServer] Error handling import request", e);
            try {
                ImportResponse errorResponse = new ImportResponse(false, "Internal server error");
                sendJsonResponse(exchange, 500, errorResponse);
            } catch (IOException ioException) {
                LOGGER.error("[WebServer] Failed to send error response", ioException);
            }
        }
    }
    
    /**
     * Accepts either a data: URI, decoded locally with no network access, or a URL fetched with a
     * GET; it returns at most MAX_FILE_SIZE + 1 bytes and throws IOException for any non-200
     * status or a declared oversize length.
     */
    private byte[] downloadImage(String imageUrl) throws IOException {
        // Handle data URIs (data:image/png;base64,...)
        if (imageUrl.startsWith("data:")) {
            LOGGER.debug("[WebServer] Processing data URI");
            // Everything after the first comma is treated as base64, whatever media type or
            // parameters come before it. For "data:image/png;base64,AAAA", the decoded text is
            // "AAAA".
            int commaIndex = imageUrl.indexOf(',');
            if (commaIndex == -1) {
                throw new IOException("Invalid data URI format");
            }
            String base64Data = imageUrl.substring(commaIndex + 1);
            return Base64.getDecoder().decode(base64Data);
        }
        
        // Handle regular URLs
        URL url = new URL(imageUrl);
        // The cast assumes an http or https URL; another scheme would make the cast throw, which
        // handle reports as a 400.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestProperty("User-Agent", "ZentaZa/2.4.1");
        
        // getResponseCode performs the request; only 200 is accepted, so redirects that
        // HttpURLConnection does not follow automatically and 204 responses are both errors.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Failed to download image. HTTP " + responseCode);
        }
        
        // getContentLengthLong returns -1 when the length is unknown, which passes this check; the
        // bounded read below still caps the size.
        long contentLength = connection.getContentLengthLong();
        if (contentLength > MAX_FILE_SIZE) {
            connection.disconnect();
            throw new IOException("Image too large. Max size is 5MB");
        }
        
        // Read at most one byte past the limit so oversized images are rejected by the size check
        try (InputStream in = connection.getInputStream()) {
            // Using try-with-resources closes the stream whether reading succeeds or throws.
            return in.readNBytes(MAX_FILE_SIZE + 1);
        }
    }
    
    /**
     * Produces the lowercase hex SHA-1 of the bytes. If the digest cannot be computed, it returns
     * the current time in milliseconds as a decimal string instead.
     */
    private String computeHash(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // SHA-1 yields 20 bytes, so the result is always 40 hex characters on the normal path.
            byte[] hash = digest.digest(data);
            
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns a negative byte into 0 to 255; for example, byte -1
                // gives "ff", and byte 10 gives "a", which the padding below turns into "0a".
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            LOGGER.error("Failed to compute hash", e);
            return String.valueOf(System.currentTimeMillis());
        }
    }
    
    /**
     * Checks if the given URL is allowed based on domain restriction.
     * Allows exact domain match and subdomains.
     * 
     * @param urlString The URL to check
     * @return true if allowed, false otherwise
     */
    private boolean isUrlAllowed(String urlString) {
        // Only the host is compared; scheme, port and path are not restricted. A string that URL
        // cannot parse is rejected by the catch.
        try {
            URL url = new URL(urlString);
            String host = url.getHost().toLowerCase();
            // Both sides are lower-cased and the allowed value trimmed, so " Example.COM " matches
            // a host of "example.com".
            String allowedDomain = allowedUrlDomain.toLowerCase().trim();
            
            // Allow exact match
            if (host.equals(allowedDomain)) {
                return true;
            }
            
            // Allow subdomains (e.g., if allowed is "example.com", allow "sub.example.com")
            if (host.endsWith("." + allowedDomain)) {
                // Requiring the leading dot stops suffix tricks: with "example.com" allowed,
                // "cdn.example.com" passes but "myexample.com" fails both checks and reaches the
                // false below.
                return true;
            }
            
            return false;
        } catch (Exception e) {
            LOGGER.error("Invalid URL format: {}", urlString, e);
            return false;
        }
    }
}
