/*
 * A stand-in for the remote signing gateway, a server that can't be had. It is a small HTTP server on
 * 127.0.0.1 that answers every path the app calls. Its users and pending authorization requests come
 * from a data file (stubs/gateway-data.json); everything else is state it keeps while it runs:
 * one-time codes and QR contents (printed to System.out), JWT-shaped client and user tokens with an
 * exp claim, refresh and revoke, registered devices with their PEM public keys, and request status.
 * Authorize checks the signature over the request text with the registered key.
 * Error bodies are {"code": "...", "message": "..."} with the codes the app looks for.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

public class GatewayStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final long codeSeconds;
    private long accessTokenSeconds;
    private final long refreshTokenSeconds;

    private final Map<String, JsonNode> users = new HashMap<>();
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, Long> secretExpiry = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> deviceIds = new HashMap<>();
    private final Map<String, PublicKey> deviceKeys = new HashMap<>();
    private final Map<Integer, ObjectNode> requests = new TreeMap<>();

    private static class Token {
        String kind;      // "client" or "user"
        boolean refresh;
        String userId;
        String session;
        long expiresAt;
    }

    private static class Refusal extends Exception {
        int status;
        String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private GatewayStub(int port, String dataFile) throws IOException {
        random.nextBytes(signingKey);
        JsonNode data = JSON.readTree(new File(dataFile));
        codeSeconds = data.get("codeSeconds").asLong();
        accessTokenSeconds = data.get("accessTokenSeconds").asLong();
        refreshTokenSeconds = data.get("refreshTokenSeconds").asLong();
        for (JsonNode user : data.get("users")) {
            users.put(user.get("id").asText(), user);
            if (user.has("password")) {
                secrets.put(user.get("id").asText(), user.get("password").asText());
                secretExpiry.put(user.get("id").asText(), Long.MAX_VALUE);
            }
        }
        long now = System.currentTimeMillis();
        for (JsonNode r : data.get("requests")) {
            ObjectNode content = JSON.createObjectNode();
            content.put("transaction_id", r.get("id").asInt());
            content.put("signer", r.get("userId").asText());
            content.put("description", r.get("description").asText());
            content.put("expiry", now + r.get("expiresInMinutes").asLong() * 60000L);
            ObjectNode request = content.deepCopy();
            request.put("hash_algorithm", r.get("hash_algorithm").asText());
            request.put("request", Base64.getEncoder().encodeToString(JSON.writeValueAsBytes(content)));
            request.put("status", "PENDING");
            requests.put(r.get("id").asInt(), request);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                GatewayStub.this.handle(exchange);
            }
        });
        server.start();
        System.out.println("Gateway stand-in listening on http://127.0.0.1:" + port());
    }

    public static GatewayStub start(int port, String dataFile) {
        try {
            return new GatewayStub(port, dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the app must send as userPassword for this user now (password, code, "emailcode:smscode" or QR content). */
    public synchronized String lastCode(String userId) {
        return secrets.get(userId);
    }

    /** Lifetime of access tokens issued from now on; a negative value issues already expired ones. */
    public synchronized void setAccessTokenLifetime(long seconds) {
        accessTokenSeconds = seconds;
    }

    /** PENDING, APPROVED, CANCELLED or EXPIRED. */
    public synchronized String requestStatus(int transactionId) {
        return requests.get(transactionId).get("status").asText();
    }

    /** Blocks (false) or unblocks a user, as the gateway's administrators do. */
    public synchronized void setActive(String userId, boolean active) {
        ((ObjectNode) users.get(userId)).put("active", active);
    }

    public synchronized boolean hasDevice(String userId) {
        return deviceKeys.containsKey(userId);
    }

    public static void main(String[] args) {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/gateway-data.json");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("Gateway stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        int status = 200;
        ObjectNode answer;
        try {
            Map<String, String> query = new HashMap<>();
            if (exchange.getRequestURI().getRawQuery() != null) {
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonNode body = raw.length == 0 ? JSON.createObjectNode() : JSON.readTree(raw);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            answer = answer(path, query, body, bearer);
        } catch (Refusal r) {
            status = r.status;
            answer = JSON.createObjectNode();
            answer.put("code", r.code);
            answer.put("message", r.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = JSON.createObjectNode();
            answer.put("code", "3004");
            answer.put("message", "bad request");
        }
        byte[] out = JSON.writeValueAsBytes(answer);
        System.out.println("Gateway stand-in: " + status + " " + new String(out, StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private ObjectNode answer(String path, Map<String, String> query, JsonNode body, String bearer) throws Exception {
        ObjectNode out = JSON.createObjectNode();
        switch (path) {
            case "/ssa/system/health":
                out.put("status", "UP");
                return out;
            case "/auth/v1/admin/authenticate":
                return authenticate(body);
            case "/ssa/v1/admin/signers/detail": {
                token(bearer, "client", "5005");
                JsonNode user = known(query.get("name"));
                out.put("email", user.get("email").asText());
                out.put("phoneNo", user.get("phoneNo").asText());
                return out;
            }
            case "/auth/v1/admin/resend/code": {
                token(bearer, "client", "5005");
                JsonNode user = active(known(query.get("signerId")));
                if (!user.get("authType").asText().equals(query.get("authType"))) {
                    throw new Refusal(400, "3004", "authType is not the signer's");
                }
                startFactor(user, query.get("authType"));
                out.put("signerId", query.get("signerId"));
                out.put("authType", query.get("authType"));
                return out;
            }
            case "/auth/v1/admin/token/revoke": {
                Token t = token(bearer, "user", "1012");
                tokens.values().removeIf(other -> other.session.equals(t.session));
                System.out.println("Gateway stand-in: tokens of " + t.userId + " revoked");
                out.put("userId", t.userId);
                return out;
            }
            case "/mobile/v1/device/settings": {
                JsonNode settings = signer(bearer).get("deviceSettings");
                out.put("device_key_type", settings.get("device_key_type").asText());
                out.put("device_key_size", settings.get("device_key_size").asInt());
                out.put("hash_algorithm", settings.get("hash_algorithm").asText());
                out.put("ssa_template", settings.get("ssa_template").asText());
                out.put("biometric_required", settings.get("biometric_required").asBoolean());
                out.put("secure_element_required", settings.get("secure_element_required").asBoolean());
                return out;
            }
            case "/mobile/v1/device/register": {
                String userId = signer(bearer).get("id").asText();
                JsonNode device = body.path("device");
                PublicKey key = readKey(device.path("device_info").asText());
                if (key == null) {
                    throw new Refusal(400, "3004", "device_info holds no public key");
                }
                deviceIds.put(userId, device.path("device_id").asText(null));
                deviceKeys.put(userId, key);
                System.out.println("Gateway stand-in: device " + deviceIds.get(userId) + " of " + userId + " registered with a " + key.getAlgorithm() + " key");
                out.put("device_id", deviceIds.get(userId));
                return out;
            }
            case "/mobile/v1/device/status": {
                String userId = signer(bearer).get("id").asText();
                PublicKey key = readKey(body.path("publicKey").asText());
                if (!deviceKeys.containsKey(userId) || key == null
                        || !Objects.equals(deviceIds.get(userId), body.path("deviceId").asText(null))
                        || !Arrays.equals(deviceKeys.get(userId).getEncoded(), key.getEncoded())) {
                    throw new Refusal(404, "3001", "device is not registered with this key");
                }
                out.put("device_id", deviceIds.get(userId));
                return out;
            }
            case "/mobile/v1/device/delete": {
                String userId = signer(bearer).get("id").asText();
                if (!deviceKeys.containsKey(userId) || !Objects.equals(deviceIds.get(userId), body.path("device_id").asText(null))) {
                    throw new Refusal(404, "3001", "device is not registered");
                }
                deviceKeys.remove(userId);
                System.out.println("Gateway stand-in: device " + deviceIds.remove(userId) + " of " + userId + " deleted");
                out.put("device_id", body.path("device_id").asText(null));
                return out;
            }
            case "/mobile/v1/device/signer/profile": {
                JsonNode user = signer(bearer);
                out.put("signerName", user.get("name").asText());
                out.put("signerEmail", user.get("email").asText());
                return out;
            }
            case "/mobile/v1/authorization/list": {
                String userId = signer(bearer).get("id").asText();
                ArrayNode list = out.putArray("authorization_list");
                for (ObjectNode request : requests.values()) {
                    if (request.get("signer").asText().equals(userId) && request.get("status").asText().equals("PENDING")) {
                        list.add(info(request));
                    }
                }
                return out;
            }
            case "/mobile/v1/authorization/authorize": {
                String userId = signer(bearer).get("id").asText();
                ObjectNode request = pending(userId, body.path("transaction_id").asText());
                if (request.get("expiry").asLong() < System.currentTimeMillis()) {
                    throw new Refusal(400, "3002", "request has expired");
                }
                if (!deviceKeys.containsKey(userId)) {
                    throw new Refusal(404, "3001", "device is not registered");
                }
                JsonNode settings = users.get(userId).get("deviceSettings");
                boolean valid;
                try {
                    Signature signature = Signature.getInstance(settings.get("hash_algorithm").asText() + "with" + settings.get("device_key_type").asText());
                    signature.initVerify(deviceKeys.get(userId));
                    signature.update(request.get("request").asText().getBytes(StandardCharsets.UTF_8));
                    valid = signature.verify(Base64.getMimeDecoder().decode(body.path("request").asText()));
                } catch (Exception e) {
                    valid = false;
                }
                if (!valid) {
                    throw new Refusal(400, "3003", "signature does not verify");
                }
                request.put("status", "APPROVED");
                System.out.println("Gateway stand-in: request " + request.get("transaction_id").asInt() + " APPROVED");
                out.put("transaction_id", request.get("transaction_id").asInt());
                out.put("status", "APPROVED");
                return out;
            }
            case "/mobile/v1/authorization/cancel": {
                String userId = signer(bearer).get("id").asText();
                ObjectNode request = pending(userId, body.path("transaction_id").asText());
                String status = body.path("status").asText();
                if (!status.equals("CANCELLED") && !status.equals("EXPIRED")) {
                    throw new Refusal(400, "3004", "status must be CANCELLED or EXPIRED");
                }
                request.put("status", status);
                System.out.println("Gateway stand-in: request " + request.get("transaction_id").asInt() + " " + status);
                out.put("transaction_id", request.get("transaction_id").asInt());
                out.put("status", status);
                return out;
            }
            default:
                if (path.startsWith("/mobile/v1/authorization/list/")) {
                    String userId = signer(bearer).get("id").asText();
                    return info(pending(userId, path.substring("/mobile/v1/authorization/list/".length())));
                }
                throw new Refusal(404, "3005", "no such path");
        }
    }

    private ObjectNode authenticate(JsonNode body) throws Exception {
        String grant = body.path("grant_type").asText();
        if (grant.equals("client_credentials")) {
            ObjectNode out = JSON.createObjectNode();
            out.set("token_information", issue("client", null, UUID.randomUUID().toString()));
            return out;
        }
        if (grant.equals("refresh_token")) {
            Token old = tokens.get(body.path("refresh_token").asText());
            if (old == null || !old.refresh || old.expiresAt < System.currentTimeMillis()) {
                throw new Refusal(401, "1024", "refresh token is not valid");
            }
            tokens.remove(body.path("refresh_token").asText());
            ObjectNode out = JSON.createObjectNode();
            if (old.kind.equals("client")) {
                out.set("token_information", issue("client", null, old.session));
                return out;
            }
            return userTokens(active(users.get(old.userId)), old.session);
        }
        JsonNode user = active(known(body.path("userId").asText()));
        String userId = user.get("id").asText();
        String authType = user.get("authType").asText();
        if (grant.equals("authentication_info") || grant.equals("enroll_user")) {
            if (user.path("signInExpired").asBoolean()) {
                throw new Refusal(401, "5015", "sign-in has expired");
            }
            if (grant.equals("authentication_info") && authType.equals("NONE")) {
                return userTokens(user, UUID.randomUUID().toString());
            }
            if (grant.equals("enroll_user")) {
                startFactor(user, authType);
            }
            ObjectNode out = JSON.createObjectNode();
            out.put("auth_type", authType);
            return out;
        }
        if (grant.equals("password")) {
            if (user.path("signInExpired").asBoolean()) {
                throw new Refusal(401, "1024", "sign-in has expired");
            }
            if (!secrets.containsKey(userId) || !secrets.get(userId).equals(body.path("userPassword").asText())) {
                throw new Refusal(401, "1001", "wrong password or code");
            }
            if (secretExpiry.get(userId) < System.currentTimeMillis()) {
                throw new Refusal(401, "1024", "code has expired");
            }
            if (!authType.equals("PASSWORD")) {
                secrets.remove(userId);
            }
            return userTokens(user, UUID.randomUUID().toString());
        }
        throw new Refusal(400, "3004", "unknown grant_type");
    }

    private void startFactor(JsonNode user, String authType) {
        String secret;
        if (authType.equals("EMAIL_OTP") || authType.equals("SMS_OTP")) {
            secret = String.format("%06d", random.nextInt(1000000));
        } else if (authType.equals("EMAIL_SMS_OTP")) {
            secret = String.format("%06d:%06d", random.nextInt(1000000), random.nextInt(1000000));
        } else if (authType.equals("QR_CODE")) {
            byte[] bytes = new byte[18];
            random.nextBytes(bytes);
            secret = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } else {
            return;
        }
        secrets.put(user.get("id").asText(), secret);
        secretExpiry.put(user.get("id").asText(), System.currentTimeMillis() + codeSeconds * 1000L);
        System.out.println("Gateway stand-in: " + authType + " for " + user.get("id").asText() + ": " + secret);
    }

    private ObjectNode userTokens(JsonNode user, String session) throws Exception {
        ObjectNode out = JSON.createObjectNode();
        out.put("auth_type", user.get("authType").asText());
        out.put("ssa_template", user.get("deviceSettings").get("ssa_template").asLong());
        out.set("token_information", issue("user", user.get("id").asText(), session));
        return out;
    }

    private ObjectNode issue(String kind, String userId, String session) throws Exception {
        ObjectNode pair = JSON.createObjectNode();
        pair.put("access_token", jwt(kind, false, userId, session, accessTokenSeconds));
        pair.put("refresh_token", jwt(kind, true, userId, session, refreshTokenSeconds));
        return pair;
    }

    private String jwt(String kind, boolean refresh, String userId, String session, long seconds) throws Exception {
        Token t = new Token();
        t.kind = kind;
        t.refresh = refresh;
        t.userId = userId;
        t.session = session;
        t.expiresAt = System.currentTimeMillis() + seconds * 1000L;
        ObjectNode payload = JSON.createObjectNode();
        payload.put("sub", userId == null ? "client" : userId);
        payload.put("aud", kind);
        payload.put("token_use", refresh ? "refresh" : "access");
        payload.put("jti", UUID.randomUUID().toString());
        payload.put("exp", t.expiresAt / 1000L);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(JSON.writeValueAsBytes(payload));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        String token = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        tokens.put(token, t);
        return token;
    }

    private Token token(String bearer, String kind, String code) throws Refusal {
        Token t = tokens.get(bearer);
        if (t == null || t.refresh || !t.kind.equals(kind) || t.expiresAt < System.currentTimeMillis()) {
            throw new Refusal(401, code, "token is unknown, expired or revoked");
        }
        return t;
    }

    private JsonNode signer(String bearer) throws Refusal {
        return active(users.get(token(bearer, "user", "5005").userId));
    }

    private JsonNode known(String userId) throws Refusal {
        if (userId == null || !users.containsKey(userId)) {
            throw new Refusal(401, "1001", "unknown user");
        }
        return users.get(userId);
    }

    private JsonNode active(JsonNode user) throws Refusal {
        if (!user.get("active").asBoolean()) {
            throw new Refusal(403, "2001", "user is inactive or blocked");
        }
        return user;
    }

    private ObjectNode pending(String userId, String id) throws Refusal {
        ObjectNode request = id.matches("[0-9]{1,9}") ? requests.get(Integer.parseInt(id)) : null;
        if (request == null || !request.get("signer").asText().equals(userId) || !request.get("status").asText().equals("PENDING")) {
            throw new Refusal(404, "3002", "no such pending request");
        }
        return request;
    }

    private ObjectNode info(ObjectNode request) {
        ObjectNode out = JSON.createObjectNode();
        out.put("transaction_id", request.get("transaction_id").asInt());
        out.put("request", request.get("request").asText());
        out.put("description", request.get("description").asText());
        out.put("hash_algorithm", request.get("hash_algorithm").asText());
        return out;
    }

    private static PublicKey readKey(String pem) {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            return new JcaPEMKeyConverter().getPublicKey((SubjectPublicKeyInfo) parser.readObject());
        } catch (Exception e) {
            return null;
        }
    }
}
