// Stands in for the analytics service (analytics.example/api/send, the Umami send endpoint): records each event the app sends.
package standin;

import com.google.gson.*;
import java.util.*;

class AnalyticsStandIn implements Servers.Handler {
    final List<JsonObject> events = new ArrayList<>();

    @Override
    public Servers.Resp handle(Servers.Req r) {
        if (!r.path.equals("/api/send")) return Servers.Resp.text(404, "not found");
        if (!r.method.equals("POST")) return Servers.Resp.text(405, "method not allowed");
        JsonObject e = r.json();
        if (e == null || Servers.str(e, "type") == null || !e.has("payload") || !e.get("payload").isJsonObject())
            return Servers.Resp.text(400, "type and payload required");
        JsonObject p = e.getAsJsonObject("payload");
        if (Servers.str(p, "website") == null || Servers.str(p, "url") == null) return Servers.Resp.text(400, "payload.website and payload.url required");
        // Events are kept only in this in-memory list and are lost when the process ends; nothing
        // is stored elsewhere.
        events.add(e);
        System.out.println("[analytics] " + Servers.str(e, "type") + " " + Servers.str(p, "url")
                + (p.has("name") ? " " + Servers.str(p, "name") : "") + (p.has("data") ? " " + p.get("data") : ""));
        return Servers.Resp.json(200, Servers.obj("ok", true, "events", events.size()));
    }
}
