// Stands in for Aliyun OSS (oss-cn-shanghai / oss-accelerate endpoints and their <bucket>.<endpoint> hosts): an in-memory object store.
package standin;

import com.google.gson.*;
import java.net.*;
import java.nio.charset.*;
import java.security.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.regex.*;

/**
 * Keeps each bucket as a sorted in-memory map from key to object and answers OSS REST calls to
 * bucket hosts: GET and HEAD read an object, PUT stores one, DELETE removes one, GET on a bucket
 * lists it, and failures come back as OSS-style XML errors. Credentials handed out by issue are
 * remembered here and checked by authorize on every request after the bucket lookup.
 */
class OssStandIn implements Servers.Handler {
    private static final Pattern V1 = Pattern.compile("^OSS ([^:\\s]+):");

    static class Obj {
        byte[] data;
        String type, etag;
        long modified;
    }

    final Servers s;
    final Map<String, TreeMap<String, Obj>> buckets = new HashMap<>();
    /** AccessKeyId -> {user, scope, secret, token, exp} of the STS credentials the API issued. */
    final Map<String, JsonObject> credentials = new HashMap<>();

    OssStandIn(Servers s) {
        this.s = s;
        for (String b : Servers.BUCKETS) buckets.put(b, new TreeMap<>());
    }

    /** New temporary credentials (one hour) for the user, as the STS endpoints give them. */
    JsonObject issue(String uid, String scope) {
        String id = "STS." + Servers.hex(12), secret = Servers.token(24), token = Servers.token(96);
        long exp = System.currentTimeMillis() + 3_600_000;
        credentials.put(id, Servers.obj("user", uid, "scope", scope, "token", token, "exp", exp));
        return Servers.obj("AccessKeyId", id, "AccessKeySecret", secret, "SecurityToken", token,
                "Expiration", DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(exp / 1000)));
    }

    @Override
    public Servers.Resp handle(Servers.Req r) throws Exception {
        String requestId = Servers.hex(12).toUpperCase();
        int dot = r.host.indexOf('.');
        TreeMap<String, Obj> b = buckets.get(r.host.substring(0, dot));
        if (b == null) return error(404, "NoSuchBucket", "The specified bucket does not exist.", r, requestId);
        String[] denied = authorize(r);
        if (denied != null) return error(403, denied[0], denied[1], r, requestId);
        String key = r.path.length() > 1 ? r.path.substring(1) : "";
        if (key.isEmpty()) {
            if (r.method.equals("GET")) return list(b, r, requestId);
            return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", r, requestId);
        }
        switch (r.method) {
            case "GET":
            case "HEAD": {
                Obj o = b.get(key);
                if (o == null) return error(404, "NoSuchKey", "The specified key does not exist.", r, requestId);
                return new Servers.Resp(200, o.type, o.data).header("ETag", "\"" + o.etag + "\"")
                        .header("Last-Modified", Servers.HTTP_DATE.format(Instant.ofEpochMilli(o.modified)))
                        .header("Content-Length", String.valueOf(o.data.length)).header("x-oss-object-type", "Normal")
                        .header("x-oss-request-id", requestId);
            }
            case "PUT": {
                String md5 = r.header("Content-MD5");
                if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(r.body))))
                    return error(400, "InvalidDigest", "The Content-MD5 you specified was invalid.", r, requestId);
                Obj o = put(r.host.substring(0, dot), key, r.body, r.header("Content-Type"));
                return new Servers.Resp(200, null, null).header("ETag", "\"" + o.etag + "\"").header("x-oss-request-id", requestId);
            }
            case "DELETE":
                b.remove(key);
                return new Servers.Resp(204, null, null).header("x-oss-request-id", requestId);
            default:
                return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", r, requestId);
        }
    }

    /** null when the request carries issued, unexpired credentials (V1 header or presigned URL, as the SDK signs); else {code, message}. */
    private String[] authorize(Servers.Req r) {
        String id = null, token = null, auth = r.header("Authorization");
        long now = System.currentTimeMillis();
        // Only the access key id, the expiry and the security token are checked against the issued
        // credentials; the signature is never verified, whereas OSS rejects a request whose
        // signature does not match.
        if (auth != null) {
            Matcher m = V1.matcher(auth);
            id = m.find() ? m.group(1) : null;
            token = r.header("x-oss-security-token");
        } else if (r.q("OSSAccessKeyId") != null) {
            id = r.q("OSSAccessKeyId");
            token = r.q("security-token");
            if (r.q("Expires") == null || Long.parseLong(r.q("Expires")) * 1000 < now) return new String[]{"AccessDenied", "Request has expired."};
        }
        if (id == null) return new String[]{"AccessDenied", "You have no right to access this object because of bucket acl."};
        JsonObject k = credentials.get(id);
        if (k == null) return new String[]{"InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records."};
        if (k.get("exp").getAsLong() < now) return new String[]{"SecurityTokenExpired", "The security token you provided has expired."};
        if (!Servers.str(k, "token").equals(token)) return new String[]{"InvalidSecurityToken", "The security token you provided is invalid."};
        return null;
    }

    private Servers.Resp list(TreeMap<String, Obj> b, Servers.Req r, String requestId) {
        String prefix = r.q("prefix") == null ? "" : r.q("prefix"), marker = r.q("marker") == null ? "" : r.q("marker");
        boolean url = "url".equals(r.q("encoding-type"));
        int max = Math.min(1000, r.q("max-keys") == null ? 100 : Integer.parseInt(r.q("max-keys")));
        List<Map.Entry<String, Obj>> hits = new ArrayList<>();
        for (Map.Entry<String, Obj> e : b.tailMap(marker, false).entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            hits.add(e);
            if (hits.size() > max) break;
        }
        boolean truncated = hits.size() > max;
        if (truncated) hits.remove(max);
        // The delimiter query parameter is ignored, and no CommonPrefixes are written, unlike OSS,
        // which groups keys on the delimiter; the Owner of every object is a fixed value.
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>")
                .append(r.host, 0, r.host.indexOf('.')).append("</Name><Prefix>").append(enc(prefix, url)).append("</Prefix><Marker>")
                .append(enc(marker, url)).append("</Marker><MaxKeys>").append(max).append("</MaxKeys><Delimiter></Delimiter>");
        if (url) x.append("<EncodingType>url</EncodingType>");
        x.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) x.append("<NextMarker>").append(enc(hits.get(hits.size() - 1).getKey(), url)).append("</NextMarker>");
        for (Map.Entry<String, Obj> e : hits) {
            Obj o = e.getValue();
            x.append("<Contents><Key>").append(enc(e.getKey(), url)).append("</Key><LastModified>").append(Servers.iso(o.modified))
                    .append("</LastModified><ETag>\"").append(o.etag).append("\"</ETag><Type>Normal</Type><Size>").append(o.data.length)
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner></Contents>");
        }
        x.append("</ListBucketResult>");
        return new Servers.Resp(200, "application/xml", x.toString().getBytes(StandardCharsets.UTF_8)).header("x-oss-request-id", requestId);
    }

    private static String enc(String s, boolean url) {
        if (url) return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static Servers.Resp error(int code, String ossCode, String message, Servers.Req r, String requestId) {
        String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + ossCode + "</Code><Message>" + enc(message, false)
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>" + r.host + "</HostId></Error>";
        return new Servers.Resp(code, "application/xml", x.getBytes(StandardCharsets.UTF_8)).header("x-oss-request-id", requestId);
    }

    Obj put(String bucket, String key, byte[] bytes, String type) {
        TreeMap<String, Obj> b = buckets.get(bucket);
        if (b == null) throw new IllegalArgumentException("no bucket " + bucket);
        Obj o = new Obj();
        o.data = bytes.clone();
        o.type = type == null ? "application/octet-stream" : type;
        o.modified = System.currentTimeMillis();
        try {
            StringBuilder h = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) h.append(String.format("%02X", x));
            o.etag = h.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        b.put(key, o);
        return o;
    }

    byte[] get(String bucket, String key) {
        TreeMap<String, Obj> b = buckets.get(bucket);
        Obj o = b == null ? null : b.get(key);
        return o == null ? null : o.data.clone();
    }

    List<String> keys() {
        List<String> l = new ArrayList<>();
        for (Map.Entry<String, TreeMap<String, Obj>> b : new TreeMap<>(buckets).entrySet())
            for (String k : b.getValue().keySet()) l.add(b.getKey() + "/" + k);
        return l;
    }
}
