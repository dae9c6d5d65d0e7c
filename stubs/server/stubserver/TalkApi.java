/*
 * Stub of the S9 server (s9_api.php), the SDK's call bookkeeping: member auth against the members
 * of data.json, and the calls registered between them, kept in the data's "calls" while it runs.
 * A call is "1" (ringing) when registered, "2" (talking) when accepted, "6" when declined and "3"
 * when its SIP call ends (SipServer); talking_now is "1" until it ends or is declined.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class TalkApi {

    static void install(StubServer server) {
        server.data.add("calls", new JsonArray());
        server.route("/s9_api.php", (request, query) -> {
            JsonObject answer = new JsonObject();
            JsonObject member = find(server, "members", "idcode", query.get("idcode"));
            JsonObject call = find(server, "calls", "id", query.get("cti_com_id"));
            String result = "1";
            switch (String.valueOf(query.get("function_name"))) {
                case "memb_auth":
                    if (member != null && member.get("password").getAsString().equals(query.get("password"))) {
                        answer.addProperty("sip_username", member.get("sip_username").getAsString());
                        result = "0";
                    }
                    break;
                case "reg_sip_info":
                    JsonObject from = find(server, "members", "idcode", query.get("from_idcode"));
                    JsonObject to = find(server, "members", "idcode", query.get("to_idcode"));
                    if (from != null && to != null) {
                        call = new JsonObject();
                        call.addProperty("id", String.valueOf(calls(server).size() + 1));
                        call.addProperty("from_idcode", from.get("idcode").getAsString());
                        call.addProperty("to_idcode", to.get("idcode").getAsString());
                        call.addProperty("from_tel", from.get("sip_username").getAsString());
                        call.addProperty("to_tel", to.get("sip_username").getAsString());
                        call.addProperty("is_livechat", "1".equals(query.get("is_livechat")) ? "1" : "0");
                        call.addProperty("state", "1");
                        calls(server).add(call);
                        // tel is the member's line, tel2 the other side's.
                        boolean fromMemb = from.get("user_type").getAsString().equals("memb");
                        answer.addProperty("id", call.get("id").getAsString());
                        answer.add("tel", call.get(fromMemb ? "from_tel" : "to_tel"));
                        answer.add("tel2", call.get(fromMemb ? "to_tel" : "from_tel"));
                        result = "0";
                    }
                    break;
                case "get_waiting_info":
                    JsonObject waiting = null;
                    for (JsonElement element : calls(server)) {
                        JsonObject c = element.getAsJsonObject();
                        if (c.get("state").getAsString().equals("1")
                                && c.get("to_idcode").getAsString().equals(query.get("to_idcode"))) {
                            waiting = c;
                        }
                    }
                    if (waiting != null) {
                        answer.add("cti_com_id", waiting.get("id"));
                        for (String key : new String[] {"from_idcode", "from_tel", "to_tel", "is_livechat"}) {
                            answer.add(key, waiting.get(key));
                        }
                        result = "0";
                    }
                    break;
                case "state_change":
                case "state_change6":
                    if (call != null && call.get("state").getAsString().equals("1")) {
                        call.addProperty("state", query.get("function_name").endsWith("6") ? "6" : "2");
                        result = "0";
                    }
                    break;
                case "search_talk":
                    if (call != null) {
                        String state = call.get("state").getAsString();
                        answer.addProperty("talking_now", state.equals("1") || state.equals("2") ? "1" : "0");
                        answer.addProperty("state", state);
                        if (member != null) {
                            answer.add("my_po_new", member.get("point"));
                        }
                        result = "0";
                    }
                    break;
                default:
                    break;
            }
            answer.addProperty("result", result);
            return SipAccounts.json(answer);
        });
    }

    /** Ends the talking call between the two lines (either way round), as their SIP call ends. */
    static void endTalk(StubServer server, String line, String other) {
        synchronized (server) {
            for (JsonElement element : calls(server)) {
                JsonObject call = element.getAsJsonObject();
                String lines = call.get("from_tel").getAsString() + " " + call.get("to_tel").getAsString();
                if (call.get("state").getAsString().equals("2")
                        && (lines.equals(line + " " + other) || lines.equals(other + " " + line))) {
                    call.addProperty("state", "3");
                }
            }
        }
    }

    private static JsonArray calls(StubServer server) {
        return server.data.getAsJsonArray("calls");
    }

    /** The first entry of the list whose key has the value, or null. */
    private static JsonObject find(StubServer server, String list, String key, String value) {
        for (JsonElement element : server.data.getAsJsonArray(list)) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get(key).getAsString().equals(value)) {
                return entry;
            }
        }
        return null;
    }
}
