// Stand-in activity tracker, not the real web service: on 127.0.0.1 at the port given,
// it issues pairing codes and tokens, kept in memory alone, and prints each heartbeat it accepts.
package tracker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tracker {
  private final Set<String> codes = ConcurrentHashMap.newKeySet();
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  public final List<JsonObject> heartbeats = new CopyOnWriteArrayList<>();
  public final HttpServer server;

  public static void main(String[] args) throws IOException { new Tracker(Integer.parseInt(args[0])); }

  public Tracker(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/plugin/pair", exchange -> {
      if (!codes.remove(body(exchange).get("code").getAsString())) { reply(exchange, 400, "{}"); return; }
      JsonObject result = new JsonObject();
      result.addProperty("token", random());
      result.addProperty("serverId", UUID.randomUUID().toString());
      tokens.add(result.get("token").getAsString());
      reply(exchange, 200, result.toString());
      issue();
    });
    server.createContext("/api/plugin/heartbeat", exchange -> {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      if (tokens.stream().noneMatch(token -> ("Bearer " + token).equals(auth))) { reply(exchange, 401, "{}"); return; }
      JsonObject heartbeat = body(exchange);
      heartbeats.add(heartbeat);
      for (JsonElement player : heartbeat.getAsJsonArray("players")) print("Online:", player, "name", "edition", "id");
      for (JsonElement event : heartbeat.getAsJsonArray("events")) print("Event:", event, "kind", "name", "edition", "id", "at");
      reply(exchange, 200, "{}");
    });
    server.start();
    issue();
  }

  /** Issues and prints a fresh single-use pairing code. */
  public String issue() {
    String code = random();
    codes.add(code);
    System.out.println("Pairing code: " + code);
    return code;
  }

  /** 43 characters of A-Z a-z 0-9 _ -. */
  private static String random() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static JsonObject body(HttpExchange exchange) throws IOException {
    return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes())).getAsJsonObject();
  }

  private static void print(String line, JsonElement element, String... keys) {
    for (String key : keys) line += " " + element.getAsJsonObject().get(key).getAsString();
    System.out.println(line);
  }

  private static void reply(HttpExchange exchange, int status, String json) throws IOException {
    exchange.sendResponseHeaders(status, json.length());
    exchange.getResponseBody().write(json.getBytes());
    exchange.close();
  }
}
