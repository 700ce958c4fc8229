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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the GM's desktop app: its phone-link server on loopback, sealing through
 * WeavyrnSealed and PersonaSealedLink themselves. It holds one invite at a time; a pairing ends it
 * and makes a new one. Paired devices send sealed requests with rising counters.
 */
public final class GmStandIn {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
  private final HttpServer server;
  private final String name;
  private final Map<String, byte[]> deviceKeys = new HashMap<>();
  private final Map<String, Long> counters = new HashMap<>();
  private final Map<String, Object> characters = new HashMap<>();
  private String invite, secret;

  public GmStandIn(String name) throws IOException {
    this.name = name;
    newInvite();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }
  public void stop() { server.stop(0); }
  public synchronized String code() { return secret; }

  /** The link its pairing code shows, for the address it has on the Wi-Fi. */
  public synchronized String link(String host) {
    StringBuilder encoded = new StringBuilder();
    for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
      if (b > ' ' && b < 127 && (Character.isLetterOrDigit(b) || "-_.!~*'()".indexOf(b) >= 0)) encoded.append((char) b);
      else encoded.append(String.format("%%%02X", b & 255));
    }
    return PersonaSealedLink.LINK_SCHEME + "://pair?v=" + PersonaSealedLink.PROTOCOL + "&host=" + host + "&port=" + PersonaSealedLink.LINK_PORT
        + "&invite=" + invite + "&secret=" + secret + "&name=" + encoded;
  }

  private void newInvite() {
    byte[] id = new byte[16];
    RANDOM.nextBytes(id);
    invite = WeavyrnSealed.toHex(id);
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 25; i++) code.append(BASE32.charAt(RANDOM.nextInt(32)));
    // The last character carries three bits of the secret and two spare zero bits.
    secret = code.append(BASE32.charAt(4 * RANDOM.nextInt(8))).toString();
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    Object answer;
    try {
      String path = exchange.getRequestURI().getPath();
      if (path.equals(PersonaSealedLink.INFO_PATH) && exchange.getRequestMethod().equals("GET")) {
        answer = new JSONObject().put("service", PersonaSealedLink.SERVICE).put("protocol", PersonaSealedLink.PROTOCOL)
            .put("invite", new JSONObject().put("id", invite).put("kind", "secret"));
      } else if (path.equals(PersonaSealedLink.SEALED_PATH) && exchange.getRequestMethod().equals("POST")) {
        JSONObject envelope = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String inviteId = exchange.getRequestHeaders().getFirst("X-Weavyrn-Invite");
        String device = exchange.getRequestHeaders().getFirst("X-Weavyrn-Device");
        String kind = inviteId != null ? "invite" : "device", id = inviteId != null ? inviteId : device;
        byte[] key = inviteId != null ? (inviteId.equals(invite) ? WeavyrnSealed.pairKey(WeavyrnSealed.secretFromCanonical(secret)) : null)
            : deviceKeys.get(device);
        if (key == null) {
          status = inviteId != null ? 403 : 401;
          answer = new JSONObject().put("error", inviteId != null ? "This invite has ended." : "This device is not paired.");
        } else {
          byte[] nonce = WeavyrnSealed.envelopeNonce(envelope.getString("n"));
          JSONObject request;
          try {
            request = new JSONObject(new String(WeavyrnSealed.open(key, nonce, WeavyrnSealed.requestAad(kind, id),
                WeavyrnSealed.envelopeCiphertext(envelope.getString("c"))), StandardCharsets.UTF_8));
          } catch (WeavyrnSealed.SealedException ex) {
            throw new IllegalArgumentException("The request could not be opened.");
          }
          JSONObject inner = inviteId != null ? pair(request) : deviceRequest(device, request);
          byte[] answerNonce = WeavyrnSealed.randomNonce();
          answer = new JSONObject(WeavyrnSealed.envelope(answerNonce, WeavyrnSealed.seal(key, answerNonce,
              WeavyrnSealed.answerAad(kind, id, nonce), inner.toString().getBytes(StandardCharsets.UTF_8))));
        }
      } else {
        status = 404;
        answer = new JSONObject().put("error", "Not found");
      }
    } catch (Exception ex) {
      status = 400;
      answer = "{\"error\":" + JSONObject.quote(String.valueOf(ex.getMessage())) + "}";
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  private static JSONObject answer(int status, Object body) throws Exception {
    return new JSONObject().put("status", status).put("body", body);
  }

  private JSONObject pair(JSONObject request) throws Exception {
    if (request.getLong("counter") != 0 || !request.getString("method").equals("POST")
        || !request.getString("path").equals(PersonaSealedLink.PAIR_PATH))
      return answer(400, new JSONObject().put("error", "Only pairing is allowed with an invite."));
    JSONObject body = request.getJSONObject("body");
    byte[] phone = WeavyrnSealed.publicKeyFromBase64(body.getString("epk"));
    WeavyrnSealed.EphemeralKey own = WeavyrnSealed.newEphemeralKey();
    byte[] tokenBytes = new byte[24];
    RANDOM.nextBytes(tokenBytes);
    String token = WeavyrnSealed.toHex(tokenBytes), device = UUID.randomUUID().toString();
    byte[] shared = WeavyrnSealed.agree(own, phone);
    deviceKeys.put(device, WeavyrnSealed.deviceKey(shared, token, invite, phone, own.publicKey));
    counters.put(device, 0L);
    newInvite();
    return answer(200, new JSONObject().put("deviceId", device).put("token", token).put("epk", own.publicKeyBase64())
        .put("name", name).put("label", body.optString("label")));
  }

  private JSONObject deviceRequest(String device, JSONObject request) throws Exception {
    long counter = request.getLong("counter"), last = counters.get(device);
    if (counter <= last) return answer(409, new JSONObject().put("code", "replay").put("lastCounter", last));
    counters.put(device, counter);
    String method = request.getString("method"), path = request.getString("path");
    Object character = request.get("character"), body = request.get("body");
    if (path.equals("/mobile/unpair")) {
      deviceKeys.remove(device);
      return answer(200, new JSONObject().put("unpaired", true));
    }
    if (path.equals("/mobile/character") && method.equals("PUT")) {
      characters.put(String.valueOf(character), body);
      return answer(200, new JSONObject().put("saved", character));
    }
    if (path.equals("/mobile/character") && method.equals("GET")) {
      Object stored = characters.get(String.valueOf(character));
      return stored == null ? answer(404, new JSONObject().put("error", "No such character.")) : answer(200, stored);
    }
    return answer(200, new JSONObject().put("method", method).put("path", path).put("character", character).put("body", body));
  }
}
