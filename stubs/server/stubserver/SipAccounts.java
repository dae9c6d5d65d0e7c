/*
 * Stub of the SIP account server (sp_api.php): hands out the accounts of data.json, one per
 * device, marked with the device's uuid (asked again, it hands back the same), and takes them back. A web call's account points at the
 * stub's SIP-over-WebSocket endpoint, a softphone's at the stub's SIP server.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;

class SipAccounts {

    static void install(StubServer server) {
        server.route("/sp_api.php", (request, query) -> {
            JsonObject answer = new JsonObject();
            String function = String.valueOf(query.get("function_name"));
            if (function.endsWith("_release_info")) {
                JsonObject account = find(server, "sip_username", query.get("sip_username"));
                if (account != null) {
                    account.remove("uuid");
                }
                answer.addProperty("result", account != null ? "0" : "1");
                return json(answer);
            }
            JsonObject account = query.get("uuid") == null ? null : find(server, "uuid", query.get("uuid"));
            account = account != null ? account : find(server, "uuid", null);
            if (account == null || query.get("uuid") == null) {
                answer.addProperty("result", "1");
                return json(answer);
            }
            account.addProperty("uuid", query.get("uuid"));
            answer.addProperty("result", "0");
            answer.addProperty("sip_username", account.get("sip_username").getAsString());
            answer.addProperty("sip_pass", account.get("sip_pass").getAsString());
            if (function.equals("webrtc_alloc_info")) {
                answer.addProperty("websocket_uri", "ws://127.0.0.1:" + server.port() + "/ws");
                answer.addProperty("sip_uri", "127.0.0.1");
                for (String key : new String[] {"use_aec", "use_agc", "use_ns"}) {
                    answer.addProperty(key, "1");
                }
            } else {
                answer.addProperty("sip_addr", "127.0.0.1");
                answer.addProperty("sip_port", String.valueOf(server.sipPort));
                answer.addProperty("sip_tcp", "0");
                answer.addProperty("sip_codec", account.get("sip_codec").getAsString());
            }
            return json(answer);
        });
    }

    /** The first account whose key has the value (null: the key is absent). */
    private static JsonObject find(StubServer server, String key, String value) {
        for (JsonElement element : server.data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            JsonElement field = account.get(key);
            if (value == null ? field == null : field != null && value.equals(field.getAsString())) {
                return account;
            }
        }
        return null;
    }

    static MockResponse json(JsonObject answer) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
    }
}
