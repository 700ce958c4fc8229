package com.dorrelia.persona;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weavyrn.shell.WeavyrnSealed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the Initiative tracker on the Wi-Fi: its plain JSON server on loopback. Pairing
 * issues a bearer token; the other fixed routes need it and answer what they received.
 */
public final class TrackerStandIn {
  private static final SecureRandom RANDOM = new SecureRandom();
  private final HttpServer server;
  private final String name;
  private final Set<String> tokens = new HashSet<>();

  public TrackerStandIn(String name) throws IOException {
    this.name = name;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }
  public void stop() { server.stop(0); }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    int status = 200;
    JSONObject answer = new JSONObject();
    try {
      if (path.equals("/mobile/pair") && method.equals("POST")) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        tokens.add(token = WeavyrnSealed.toHex(bytes));
        answer.put("token", token).put("name", name);
      } else if (path.equals("/mobile/info")) {
        answer.put("name", name);
      } else if (!path.matches("/mobile/(sync|unpair|roll|generation/(status|start|job|cancel))")) {
        status = 404;
        answer.put("error", "Not found");
      } else if (!tokens.contains(token)) {
        status = 401;
        answer.put("error", "Pair with Initiative first.");
      } else {
        if (path.equals("/mobile/unpair")) tokens.remove(token);
        answer.put("method", method).put("path", path).put("body", text.isEmpty() ? JSONObject.NULL : new JSONTokener(text).nextValue());
      }
    } catch (Exception ex) {
      status = 400;
      answer = new JSONObject(Map.of("error", String.valueOf(ex.getMessage())));
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
