/*
 * Stand-in for the app's backend: the REST API under /api/ and the static JSON and images under
 * /static/, on 127.0.0.1 (port 18080, or the system property "server.port"), so the app can run on
 * this machine. State is kept in memory, seeded from stubs/server/data (or the system property
 * "server.data"); mails it would send are printed to stdout instead.
 */
package com.talrovel.JumboApp.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The HTTP side: parses requests, checks Api-Key, App-Token and X-Auth-Token, and hands each
 * endpoint to Accounts or Games. App instances, ads and the static files are answered here.
 */
public class StubServer {
    private static final String TAG = StubServer.class.getSimpleName();

    public static final int DEFAULT_PORT = 18080;

    static final ObjectMapper MAPPER = new ObjectMapper();
    // The format every date in the app's models is parsed with.
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // error_key values, as the app's RequestError.ErrorType knows them
    static final String MISSING_API_KEY = "missing_api_key";
    static final String INVALID_API_KEY = "invalid_api_key";
    static final String MISSING_APP_TOKEN = "missing_app_token";
    static final String INVALID_APP_TOKEN = "invalid_app_token";
    static final String NOT_SIGNED_IN = "not_signed_in";
    static final String INVALID_X_AUTH_TOKEN = "invalid_x_auth_token";
    static final String BAD_REQUEST = "bad_request";
    static final String MAINTENANCE_MODE = "maintenance_mode";
    // field messages of a 422 "errors" map, also as ErrorType knows them once snake_cased
    static final String NOT_FOUND = "not found";
    static final String TAKEN = "has already been taken";
    static final String INVALID = "is invalid";
    static final String BLANK = "can't be blank";

    private static final Pattern IMAGE_URL = Pattern.compile("\\{base\\}/static/img/([A-Za-z0-9_]+)\\.png");

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final JsonNode mSettings;
    private final Accounts mAccounts;
    private final Games mGames;
    private final Map<String, String> mStaticJson = new HashMap<>();
    // Image names the data files mention, with their bytes once generated.
    private final Map<String, byte[]> mImages = new HashMap<>();
    private final ArrayNode mAds;
    private int mNextAd;

    // App-Token -> the app_instance it was issued for; client_instance_key -> App-Token
    private final Map<String, ObjectNode> mAppInstances = new HashMap<>();
    private final Map<String, String> mTokensByClientKey = new HashMap<>();
    private final AtomicLong mAppInstanceIds = new AtomicLong();
    // The endpoints only a signed-in user may call, by "METHOD path".
    private final Map<String, Function<Call, Reply>> mUserEndpoints = new HashMap<>();

    /**
     * Binds 127.0.0.1:port (0 picks a free port) and starts serving on a thread of its own.
     */
    public static StubServer start(int port) throws IOException {
        File dataDir = new File(System.getProperty("server.data", "stubs/server/data"));
        return new StubServer(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("server.port", String.valueOf(DEFAULT_PORT)));
        StubServer server = start(port);
        System.out.println("Backend stand-in listening on " + server.getBaseUrl() + "/ (port " + server.getPort() + "), data from "
                + new File(System.getProperty("server.data", "stubs/server/data")).getAbsolutePath());
    }

    private StubServer(int port, File dataDir) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();

        try {
            mSettings = readData(dataDir, "app.json");
            mAds = (ArrayNode) readData(dataDir, "ads.json").path("ads");
            mStaticJson.put("stores.json", readText(dataDir, "stores.json"));
            mStaticJson.put("offers.json", readText(dataDir, "offers.json"));
            mAccounts = new Accounts(this, mSettings, readData(dataDir, "accounts.json"));
            mGames = new Games(this, readData(dataDir, "games.json"));
        } catch (IOException e) {
            // Without its data the server is of no use; the port is freed for the next try.
            mServer.stop(0);
            throw e;
        }

        mUserEndpoints.put("POST users/facebook", mAccounts::linkFacebook);
        mUserEndpoints.put("GET users/profile", mAccounts::profile);
        mUserEndpoints.put("PATCH users", mAccounts::update);
        mUserEndpoints.put("PATCH users/password/change", mAccounts::changePassword);
        mUserEndpoints.put("DELETE users/sign_out", mAccounts::signOut);
        mUserEndpoints.put("GET users/punchcard", mAccounts::punchCard);
        mUserEndpoints.put("PATCH users/punchcard", mAccounts::redeemPunchCard);
        mUserEndpoints.put("GET users/rewards", mAccounts::rewards);
        mUserEndpoints.put("POST users/read_notifications", mAccounts::readNotifications);

        // One handler, and the default executor's single thread: requests never overlap, so the
        // state needs no locking.
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    Accounts accounts() {
        return mAccounts;
    }

    /**
     * A data file's text with {base} put in for this server's address. Every image it names
     * becomes servable under /static/img/.
     */
    private String readText(File dataDir, String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        Matcher matcher = IMAGE_URL.matcher(text);
        while (matcher.find()) {
            mImages.put(matcher.group(1), null);
        }
        return text.replace("{base}", mBaseUrl);
    }

    private JsonNode readData(File dataDir, String name) throws IOException {
        return MAPPER.readTree(readText(dataDir, name));
    }

    // REQUESTS

    /**
     * One request as the endpoints see it. PATCH arrives as POST with X-HTTP-Method-Override,
     * since the app's HttpURLConnection cannot send PATCH.
     */
    static final class Call {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Headers headers;
        JsonNode body;
        String rawBody;
        String appToken;
        Accounts.Account account;
        String xAuthToken;

        String language() {
            String language = query.getOrDefault("language", query.get("app_instance[language]"));
            if (language == null) {
                language = body.path("app_instance").path("language").asText("de");
            }
            language = language.length() >= 2 ? language.substring(0, 2).toLowerCase() : "de";
            return language.equals("fr") || language.equals("it") ? language : "de";
        }
    }

    /**
     * What an endpoint answers: status, extra headers and a body (JSON unless contentType says
     * otherwise).
     */
    static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Reply json(int status, JsonNode body) {
        try {
            return new Reply(status, MAPPER.writeValueAsBytes(body), "application/json; charset=utf-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply errorKey(int status, String key) {
        return json(status, MAPPER.createObjectNode().put("error_key", key));
    }

    /**
     * 422 with {"errors": {field: [message]}}, the shape the app's ErrorProcessor reads.
     */
    static Reply fieldError(String field, String message) {
        ObjectNode body = MAPPER.createObjectNode();
        body.putObject("errors").putArray(field).add(message);
        return json(422, body);
    }

    static Reply html(int status, String text) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + text + "</body></html>";
        return new Reply(status, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Prints the mail the real backend would send; the link works against this server.
     */
    void sendMail(String to, String subject, String text, String path) {
        System.out.println("----- mail to " + to + " -----\nSubject: " + subject + "\n" + text + "\n" + mBaseUrl + path
                + "\n-----");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Call call = new Call();
        try {
            call.method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(call.method) && override != null) {
                call.method = override.toUpperCase();
            }
            call.path = exchange.getRequestURI().getRawPath();
            call.headers = exchange.getRequestHeaders();
            parseQuery(exchange.getRequestURI().getRawQuery(), call.query);
            try (InputStream in = exchange.getRequestBody()) {
                call.rawBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            reply = route(call);
        } catch (Exception e) {
            e.printStackTrace();
            reply = errorKey(500, "generic_error");
        }
        System.out.println(TAG + ": " + call.method + " " + exchange.getRequestURI() + " -> " + reply.status);

        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            headers.set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static void parseQuery(String rawQuery, Map<String, String> into) {
        if (rawQuery == null) {
            return;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Reply route(Call call) throws IOException {
        if (call.path.startsWith("/static/")) {
            return "GET".equals(call.method) ? staticFile(call.path.substring("/static/".length())) : notFound();
        }
        if (!call.path.startsWith("/api/")) {
            return notFound();
        }
        // Trailing slashes are the app's own spelling ("users/rewards/"), not a different resource.
        String endpoint = call.method + " " + call.path.substring("/api/".length()).replaceAll("/+$", "");

        // The mail links are opened in a browser, which sends neither key nor token.
        switch (endpoint) {
            case "GET users/confirmation":
                return mAccounts.confirmFromLink(call);
            case "GET users/password/edit":
                return mAccounts.resetForm(call);
            case "POST users/password/update":
                parseQuery(call.rawBody, call.query);
                return mAccounts.resetPassword(call);
            default:
                break;
        }

        if (mSettings.path("maintenance_mode").asBoolean()) {
            return errorKey(503, MAINTENANCE_MODE);
        }
        String apiKey = call.headers.getFirst("Api-Key");
        if (apiKey == null || apiKey.isEmpty()) {
            return errorKey(401, MISSING_API_KEY);
        }
        if (!apiKey.equals(mSettings.path("api_key").asText())) {
            return errorKey(401, INVALID_API_KEY);
        }
        try {
            call.body = call.rawBody.trim().isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(call.rawBody);
        } catch (IOException e) {
            return errorKey(400, BAD_REQUEST);
        }

        if (endpoint.equals("POST app_instances")) {
            return registerAppInstance(call);
        }
        call.appToken = call.headers.getFirst("App-Token");
        if (call.appToken == null || call.appToken.isEmpty()) {
            return errorKey(401, MISSING_APP_TOKEN);
        }
        if (!mAppInstances.containsKey(call.appToken)) {
            return errorKey(401, INVALID_APP_TOKEN);
        }
        switch (endpoint) {
            case "GET app_instances/min_version":
                return json(200, MAPPER.createObjectNode().put("min_version", mSettings.path("min_version").asInt()));
            case "POST users":
                return mAccounts.register(call);
            case "POST users/confirmation":
                return mAccounts.resendConfirmation(call);
            case "POST users/sign_in":
                return mAccounts.signIn(call);
            case "POST users/sign_in/facebook":
                return mAccounts.signInFacebook(call);
            case "POST users/password":
                return mAccounts.requestPasswordReset(call);
            default:
                break;
        }

        // Past this point a token that is sent must be valid, also where signing in is optional.
        call.xAuthToken = call.headers.getFirst("X-Auth-Token");
        if (call.xAuthToken != null && !call.xAuthToken.isEmpty()) {
            call.account = mAccounts.bySession(call.xAuthToken);
            if (call.account == null) {
                return errorKey(401, INVALID_X_AUTH_TOKEN);
            }
        }
        switch (endpoint) {
            case "GET ads":
                return nextAd(call);
            case "POST games":
                return mGames.play(call);
            case "PATCH games":
                return mGames.confirm(call);
            default:
                break;
        }

        Function<Call, Reply> userEndpoint = mUserEndpoints.get(endpoint);
        if (userEndpoint == null) {
            return notFound();
        }
        if (call.account == null) {
            return errorKey(401, NOT_SIGNED_IN);
        }
        return userEndpoint.apply(call);
    }

    private static Reply notFound() {
        return errorKey(404, "not_found");
    }

    // APP INSTANCES AND ADS

    /**
     * One App-Token per client_instance_key: a known key gets its token back, with the instance
     * data updated from the body.
     */
    private Reply registerAppInstance(Call call) {
        JsonNode body = call.body.path("app_instance");
        String clientKey = body.path("client_instance_key").asText("");
        if (clientKey.isEmpty()) {
            return fieldError("client_instance_key", BLANK);
        }
        String token = mTokensByClientKey.get(clientKey);
        boolean created = token == null;
        if (created) {
            token = newToken();
            mTokensByClientKey.put(clientKey, token);
            mAppInstances.put(token, MAPPER.createObjectNode().put("id", mAppInstanceIds.incrementAndGet()));
        }
        ObjectNode instance = mAppInstances.get(token);
        instance.setAll((ObjectNode) body);
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("app_instance", instance);
        return json(created ? 201 : 200, answer).header("App-Token", token);
    }

    /**
     * The banners take turns; each answer is one banner in the request's language, with the
     * unread count for a signed-in user.
     */
    private Reply nextAd(Call call) {
        if (mAds.size() == 0) {
            return notFound();
        }
        JsonNode ad = mAds.get(mNextAd++ % mAds.size());
        String language = call.language();
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("image_url", ad.path("image_url").path(language).asText());
        answer.put("target_url", ad.path("target_url").path(language).asText());
        if (call.account != null) {
            answer.set("notifications", mAccounts.notifications(call.account));
        }
        return json(200, answer);
    }

    // STATIC FILES

    private Reply staticFile(String name) throws IOException {
        String text = mStaticJson.get(name);
        if (text != null) {
            return new Reply(200, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
        Matcher matcher = Pattern.compile("img/([A-Za-z0-9_]+)\\.png").matcher(name);
        if (matcher.matches() && mImages.containsKey(matcher.group(1))) {
            byte[] png = mImages.get(matcher.group(1));
            if (png == null) {
                png = placeholderPng(matcher.group(1));
                mImages.put(matcher.group(1), png);
            }
            return new Reply(200, png, "image/png");
        }
        return notFound();
    }

    /**
     * A plain placeholder in one colour taken from the name, sized for where the app shows it:
     * offers fill the pager, banners are a strip, the rest are small tiles.
     */
    private static byte[] placeholderPng(String name) throws IOException {
        boolean wide = name.startsWith("offer") || name.startsWith("banner");
        int width = wide ? 640 : 160;
        int height = name.startsWith("offer") ? 360 : 160;
        float hue = (name.hashCode() & 0xffff) / 65535f;
        int rgb = Color.HSBtoRGB(hue, 0.55f, 0.85f);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        Arrays.fill(row, rgb);
        for (int y = 0; y < height; y++) {
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
