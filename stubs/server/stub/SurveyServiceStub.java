// Stand-in for the three outside services the app calls, which can't be had here: the
// connectivity check, the URL service and the survey service. One HTTP server on 127.0.0.1,
// on a port of its own, serving users and surveys from a JSON data file and keeping what is
// uploaded. For tests and the start only; never compiled into the app.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyServiceStub {

    public static class User {
        public String Name;
        public String Password;
        public int UserID;
        public List<Integer> SurveyIDs;
    }

    public static class Data {
        public List<User> Users;
        public List<JsonObject> Surveys;
    }

    public final Data data;
    /** Stored results and backups, by survey id. */
    public final Map<Integer, List<JsonObject>> results = new HashMap<>();
    public final Map<Integer, List<JsonObject>> backups = new HashMap<>();
    private final HttpServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    public SurveyServiceStub(Path dataFile) throws IOException {
        data = gson.fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), Data.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String connectionCheckURL() {
        return base() + "/generate_204";
    }

    public String urlServiceURL() {
        return base() + "/api";
    }

    public String serviceURL() {
        return base() + "/service";
    }

    public String resetPageURL() {
        return base() + "/reset";
    }

    public void stop() {
        server.stop(0);
    }

    public User user(String name) {
        for (User user : data.Users) {
            if (user.Name.equals(name)) {
                return user;
            }
        }
        return null;
    }

    public JsonObject details(int surveyId) {
        for (JsonObject survey : data.Surveys) {
            JsonObject details = survey.getAsJsonObject("SurveyDetails");
            if (details.get("SurveyID").getAsInt() == surveyId) {
                return details;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String body = read(exchange.getRequestBody());
            if (path.length == 2 && path[1].equals("generate_204")) {
                exchange.getResponseHeaders().set("Content-Length", "0");
                exchange.sendResponseHeaders(204, -1);
            } else if (path.length == 2 && path[1].equals("reset")) {
                send(exchange, 200, "<html><body>Şifre sıfırlama</body></html>");
            } else if (path.length == 4 && path[1].equals("api") && path[2].equals("password")) {
                send(exchange, 200, gson.toJson(resetPageURL()));
            } else if (path.length == 4 && path[1].equals("api") && path[2].equals("address")) {
                send(exchange, 200, gson.toJson(serviceURL()));
            } else if (path.length >= 4 && path[1].equals("service")) {
                User user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                if (user == null) {
                    send(exchange, 401, "{\"Status\":\"unauthorized\"}");
                } else {
                    send(exchange, 200, serve(user, path[2], path[3], query(exchange), body));
                }
            } else {
                send(exchange, 404, "{\"Status\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, gson.toJson(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private String serve(User user, String call, String id, String tag, String body) {
        switch (call) {
            case "loginMobile": {
                boolean ok = user.Name.equals(id) && user.Password.equals(tag);
                return wrap("loginMobileResult", status(ok, ok ? String.valueOf(user.UserID) : null));
            }
            case "downloadSurveyDetails": {
                JsonArray list = new JsonArray();
                if (String.valueOf(user.UserID).equals(id)) {
                    for (int surveyId : user.SurveyIDs) {
                        JsonObject item = new JsonObject();
                        item.addProperty("SurveyID", String.valueOf(surveyId));
                        item.addProperty("SurveyVersion", details(surveyId).get("SurveyVersion").getAsString());
                        list.add(item);
                    }
                }
                return gson.toJson(status(String.valueOf(user.UserID).equals(id), list));
            }
            case "downloadMySurveys": {
                JsonArray list = new JsonArray();
                for (JsonElement requested : JsonParser.parseString(body).getAsJsonArray()) {
                    for (JsonObject survey : data.Surveys) {
                        int surveyId = survey.getAsJsonObject("SurveyDetails").get("SurveyID").getAsInt();
                        if (surveyId == requested.getAsInt() && user.SurveyIDs.contains(surveyId)
                                && String.valueOf(user.UserID).equals(id)) {
                            list.add(survey);
                        }
                    }
                }
                return wrap("downloadMySurveysResult", status(true, list));
            }
            case "checkResultStatus": {
                JsonObject asked = JsonParser.parseString(body).getAsJsonObject();
                boolean stored = false;
                for (JsonObject result : stored(results, id)) {
                    JsonObject surveyed = result.getAsJsonObject("SurveyedObject");
                    stored |= surveyed.get("TabletUserID").equals(asked.get("TabletUserID"))
                            && surveyed.get("SurveyStartTime").equals(asked.get("SurveyStartTime"));
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("checkResultStatusResult", stored);
                return gson.toJson(reply);
            }
            case "uploadSurveyResult":
            case "uploadResult": {
                JsonObject result = JsonParser.parseString(body).getAsJsonObject();
                if (!id.matches("\\d+") || details(Integer.parseInt(id)) == null || !result.has("SurveyedObject")) {
                    return gson.toJson("fail: no such survey or result");
                }
                stored(call.equals("uploadResult") ? backups : results, id).add(result);
                return gson.toJson("success");
            }
            case "updatePassword": {
                boolean ok = String.valueOf(user.UserID).equals(id) && !tag.isEmpty();
                if (ok) {
                    user.Password = tag;
                }
                return wrap("updatePasswordResult", status(ok, null));
            }
            default:
                return gson.toJson("fail: unknown call " + call);
        }
    }

    private List<JsonObject> stored(Map<Integer, List<JsonObject>> map, String surveyId) {
        if (!surveyId.matches("\\d+")) {
            return new ArrayList<>();
        }
        return map.computeIfAbsent(Integer.valueOf(surveyId), k -> new ArrayList<>());
    }

    private JsonObject status(boolean ok, Object data) {
        JsonObject status = new JsonObject();
        status.addProperty("Status", ok ? "success" : "fail");
        status.addProperty("Message", ok ? "" : "refused");
        status.add("Data", gson.toJsonTree(data));
        return status;
    }

    private String wrap(String name, JsonObject value) {
        JsonObject reply = new JsonObject();
        reply.add(name, value);
        return gson.toJson(reply);
    }

    private User authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        for (User user : data.Users) {
            if (pair.equals(user.Name + ":" + user.Password)) {
                return user;
            }
        }
        return null;
    }

    private static String query(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        return query != null && query.startsWith("tag=") ? URLDecoder.decode(query.substring(4), "UTF-8") : "";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (text.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
