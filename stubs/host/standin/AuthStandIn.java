// Stands in for the sign-in service (saas.insightauth.com and auth.login-service.example: native, SMS and WeChat login, /token, /me).
package standin;

import static standin.Servers.obj;
import static standin.Servers.str;

import com.google.gson.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.*;

class AuthStandIn implements Servers.Handler {
    static final String ISSUER = "https://saas.insightauth.com";
    /** The client AuthManager names. */
    static final String CLIENT_ID = "YOUR_CLIENT_ID", CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    final Servers s;
    private final byte[] signingKey = Servers.token(32).getBytes(StandardCharsets.US_ASCII);
    long tokenSeconds = Long.getLong("standin.tokenSeconds", 3600);
    /** code -> {user, redirect_uri, challenge, method, scope, exp}; phone -> {code, exp, used} */
    final Map<String, JsonObject> codes = new HashMap<>(), sms = new HashMap<>();
    /** access or id token -> {user, exp}; refresh token -> {user, scope} */
    final Map<String, JsonObject> tokens = new HashMap<>(), refreshTokens = new HashMap<>();

    AuthStandIn(Servers s) {
        this.s = s;
    }

    @Override
    public Servers.Resp handle(Servers.Req r) throws Exception {
        String p = r.path;
        if (r.method.equals("GET") && p.equals("/me")) {
            JsonObject u = userForBearer(r.header("Authorization"));
            if (u == null) return error(401, "invalid_token", "access token is missing, unknown or expired");
            JsonObject me = Servers.publicUser(u);
            me.addProperty("sub", str(u, "_id"));
            return Servers.Resp.json(200, me);
        }
        if (!r.method.equals("POST")) return error(404, "not_found", p);
        if (p.equals("/token")) return token(r);
        JsonObject b = r.json();
        if (b == null) return error(400, "invalid_request", "JSON body expected");
        switch (p) {
            case "/api/native-auth/v1/login": {
                JsonObject u = s.userBy("username", str(b, "username"));
                if (u == null) u = s.userBy("phone", str(b, "username"));
                if (u == null || !str(u, "password").equals(str(b, "password"))) return error(401, "invalid_grant", "用户名或密码错误");
                return issueCode(u, b);
            }
            case "/api/native-auth/v1/send-sms-code": {
                String phone = str(b, "phone");
                if (!CLIENT_ID.equals(str(b, "client_id"))) return error(400, "invalid_client", "unknown client");
                if (s.userBy("phone", phone) == null) return Servers.Resp.json(200, obj("result", false, "message", "该手机号未注册"));
                String code = String.format("%06d", Servers.RANDOM.nextInt(1_000_000));
                sms.put(phone, obj("code", code, "exp", System.currentTimeMillis() + 300_000));
                // The code is only printed to the console; no text message reaches the phone.
                System.out.println("[auth] SMS code for " + phone + ": " + code);
                return Servers.Resp.json(200, obj("result", true, "message", "验证码已发送"));
            }
            case "/api/native-auth/v1/sms-login": {
                JsonObject c = sms.get(str(b, "phone"));
                if (c == null || c.has("used") || c.get("exp").getAsLong() < System.currentTimeMillis() || !str(c, "code").equals(str(b, "code")))
                    return error(401, "invalid_grant", "验证码错误或已过期");
                c.addProperty("used", true);
                return issueCode(s.userBy("phone", str(b, "phone")), b);
            }
            case "/api/native-auth/v1/wechat-login": {
                // WeChat itself is not reached: any non-empty WeChat code signs in the seeded (first) user.
                String wx = str(b, "code");
                if (wx == null || wx.isEmpty() || s.users.isEmpty()) return error(400, "invalid_grant", "微信授权码无效");
                return issueCode(s.users.get(0), b);
            }
            default:
                return error(404, "not_found", p);
        }
    }

    /** An authorization code for the user, bound to the request's client, redirect URI, scope and PKCE challenge. */
    private Servers.Resp issueCode(JsonObject user, JsonObject b) {
        if (!CLIENT_ID.equals(str(b, "client_id"))) return error(400, "invalid_client", "unknown client");
        String challenge = str(b, "code_challenge"), method = str(b, "code_challenge_method");
        if (challenge == null || !("S256".equals(method) || "plain".equals(method)))
            return error(400, "invalid_request", "code_challenge with method S256 or plain required");
        String code = Servers.token(24);
        codes.put(code, obj("user", str(user, "_id"), "redirect_uri", str(b, "redirect_uri"), "challenge", challenge, "method", method,
                "scope", b.has("scope") ? str(b, "scope") : "openid profile offline_access", "exp", System.currentTimeMillis() + 300_000));
        return Servers.Resp.json(200, obj("code", code));
    }

    private Servers.Resp token(Servers.Req r) throws Exception {
        Map<String, String> f = r.form();
        String client = f.get("client_id"), auth = r.header("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] cs = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            client = cs.length == 2 && CLIENT_SECRET.equals(cs[1]) ? cs[0] : null;
        }
        if (!CLIENT_ID.equals(client)) return error(401, "invalid_client", "client authentication failed");
        String grant = f.get("grant_type");
        if ("authorization_code".equals(grant)) {
            JsonObject c = codes.remove(String.valueOf(f.get("code")));
            if (c == null || c.get("exp").getAsLong() < System.currentTimeMillis()) return error(400, "invalid_grant", "authorization code is invalid or expired");
            if (!String.valueOf(str(c, "redirect_uri")).equals(f.get("redirect_uri"))) return error(400, "invalid_grant", "redirect_uri does not match");
            String v = f.get("code_verifier");
            String expected = v == null || "plain".equals(str(c, "method")) ? v : b64(MessageDigest.getInstance("SHA-256").digest(v.getBytes(StandardCharsets.US_ASCII)));
            if (expected == null || !expected.equals(str(c, "challenge"))) return error(400, "invalid_grant", "code_verifier does not match the code_challenge");
            String refresh = Servers.token(32);
            refreshTokens.put(refresh, obj("user", str(c, "user"), "scope", str(c, "scope")));
            return tokens(refreshTokens.get(refresh), refresh);
        }
        if ("refresh_token".equals(grant)) {
            JsonObject rt = refreshTokens.get(String.valueOf(f.get("refresh_token")));
            if (rt == null || s.userBy("_id", str(rt, "user")) == null) return error(400, "invalid_grant", "refresh token is invalid");
            return tokens(rt, f.get("refresh_token"));
        }
        return error(400, "unsupported_grant_type", String.valueOf(grant));
    }

    /** A fresh opaque access token and an id token (JWT, HS256) for the grant's user; the refresh token stays valid. */
    private Servers.Resp tokens(JsonObject grant, String refresh) throws Exception {
        JsonObject u = s.userBy("_id", str(grant, "user"));
        long now = System.currentTimeMillis() / 1000, exp = now + tokenSeconds;
        String access = Servers.token(32);
        byte[] atHash = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(access.getBytes(StandardCharsets.US_ASCII)), 16);
        JsonObject claims = obj("iss", ISSUER, "sub", str(u, "_id"), "aud", CLIENT_ID, "iat", now, "exp", exp, "name", str(u, "username"),
                "nick", str(u, "nickname"), "head", str(u, "avatar"), "at_hash", b64(atHash));
        String signed = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        String idToken = signed + "." + b64(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
        JsonObject t = obj("user", str(u, "_id"), "exp", exp * 1000);
        tokens.put(access, t);
        tokens.put(idToken, t);
        return Servers.Resp.json(200, obj("access_token", access, "token_type", "Bearer", "expires_in", tokenSeconds, "refresh_token", refresh,
                "id_token", idToken, "scope", str(grant, "scope")));
    }

    /** The user of an "Authorization: Bearer ..." header holding an issued, unexpired access or id token; else null. */
    JsonObject userForBearer(String header) {
        if (header == null || !header.startsWith("Bearer ")) return null;
        JsonObject t = tokens.get(header.substring(7).trim());
        if (t == null || t.get("exp").getAsLong() <= System.currentTimeMillis()) return null;
        return s.userBy("_id", str(t, "user"));
    }

    String lastSmsCode(String phone) {
        return str(sms.get(phone), "code");
    }

    void revoke() {
        codes.clear();
        tokens.clear();
        refreshTokens.clear();
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Servers.Resp error(int code, String error, String message) {
        return Servers.Resp.json(code, obj("error", error, "error_description", message, "message", message));
    }
}
