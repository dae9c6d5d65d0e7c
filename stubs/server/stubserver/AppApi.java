/*
 * Stub of the app's own servers: app.php (id codes, push tokens, phone-number registration, flags,
 * prepaid cards, notices, the program database for sipconf) and keypad_set.php (the exten of a
 * program). Every answer is computed from the request and data.json's state, which the requests
 * change. A prepaid card is refused unless a test's own call added it (addCard).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public class AppApi {

    private final StubServer server;

    private AppApi(StubServer server) {
        this.server = server;
    }

    static AppApi install(StubServer server) {
        AppApi api = new AppApi(server);
        server.route("/module/app.php", (request, query) -> api.app(query));
        server.route("/sip/keypad_set.php", (request, query) -> {
            JsonObject program = find("programs", "cti_id", query.get("cti"), server.data);
            return result(program != null ? program.get("exten").getAsString() : "0");
        });
        return api;
    }

    /** Lets the card log in with the given result: "1" accepted, "2" the dummy background. */
    public void addCard(String code, String pass, String result) {
        JsonObject card = new JsonObject();
        card.addProperty("code", code);
        card.addProperty("pass", pass);
        card.addProperty("result", result);
        synchronized (server) {
            array("cards").add(card);
        }
    }

    /** The user of an id code, with its "token", "tel" and "regid" once set; null if unknown. */
    public JsonObject user(String idcode) {
        return find("users", "idcode", idcode, server.data);
    }

    private MockResponse app(Map<String, String> query) {
        JsonObject flags = server.data.getAsJsonObject("flags");
        JsonObject user = user(query.get("idcode"));
        switch (String.valueOf(query.get("req"))) {
            case "idget": {
                JsonObject known = find("users", "token", query.get("token"), server.data);
                if (known == null) {
                    known = new JsonObject();
                    known.addProperty("idcode", String.valueOf(100001 + array("users").size()));
                    known.addProperty("token", query.get("token"));
                    array("users").add(known);
                }
                return result(known.get("idcode").getAsString());
            }
            case "token":
                if (user == null) {
                    return result("0");
                }
                user.addProperty("token", query.get("token"));
                user.addProperty("sflag", query.get("sflag"));
                return result("1");
            case "telreg": {
                if (user == null || query.get("tel") == null || !query.get("tel").matches("0[6-9]0\\d{8}")) {
                    return result("");
                }
                String regid = "R" + query.get("tel").substring(7) + user.get("idcode").getAsString();
                user.addProperty("tel", query.get("tel"));
                user.addProperty("regid", regid);
                return result(regid);
            }
            case "telchk":
                return result(user != null && user.has("regid") && user.get("tel").getAsString().equals(query.get("tel"))
                        && user.get("regid").getAsString().equals(query.get("regid")) ? "1" : "0");
            case "telpop_flg":
            case "app_flg":
                return result(flags.get(query.get("req")).getAsString());
            case "preca": {
                for (JsonElement element : array("cards")) {
                    JsonObject card = element.getAsJsonObject();
                    if (card.get("code").getAsString().equals(query.get("code"))
                            && card.get("pass").getAsString().equals(query.get("pass"))) {
                        return result(card.get("result").getAsString());
                    }
                }
                return result("0");
            }
            case "rej_flg": {
                JsonObject answer = new JsonObject();
                answer.addProperty("result", "0");
                answer.add("rej_flg", flags.get("rej_flg"));
                answer.add("comment", flags.get("rej_comment"));
                answer.add("url", flags.get("rej_url"));
                return SipAccounts.json(answer);
            }
            case "message": {
                JsonObject answer = new JsonObject();
                JsonArray messages = array("messages");
                answer.addProperty("cnt", messages.size());
                for (int i = 0; i < messages.size(); i++) {
                    answer.add(String.valueOf(i), messages.get(i));
                }
                return SipAccounts.json(answer);
            }
            case "sipconf": {
                JsonElement table = server.data.getAsJsonObject("sipconf").get(query.get("target"));
                return table == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setHeader("Content-Type", "application/json").setBody(table.toString());
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private JsonArray array(String name) {
        return server.data.getAsJsonArray(name);
    }

    static JsonObject find(String array, String key, String value, JsonObject data) {
        if (value == null) {
            return null;
        }
        for (JsonElement element : data.getAsJsonArray(array)) {
            JsonObject item = element.getAsJsonObject();
            if (item.has(key) && value.equals(item.get(key).getAsString())) {
                return item;
            }
        }
        return null;
    }

    private static MockResponse result(String result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        return SipAccounts.json(answer);
    }
}
