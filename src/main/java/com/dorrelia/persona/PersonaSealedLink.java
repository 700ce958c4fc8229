/*
 * Validates phone pairing links and info answers, and builds, seals and opens the JSON requests
 * and answers sent over the link, with all cryptography done by WeavyrnSealed. parseLink splits a
 * link into host, invite and secret. readInfo reads the info endpoint's answer to find an open
 * invite of kind code or secret, and pairKey turns the user's input into a key for that kind.
 * Requests are built by requestPlaintext and sealed with additional data tied to method and path.
 * Answers are opened with additional data that also includes the request nonce, so each answer
 * belongs to one request.
 */
package com.dorrelia.persona;

import com.weavyrn.shell.WeavyrnSealed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Pairing-link policy and sealed request/answer helpers for the Persona phone link.
 * The ciphers themselves live in WeavyrnSealed.
 */
public final class PersonaSealedLink {
  public static final int LINK_PORT = 3215;
  public static final int PROTOCOL = 2;
  public static final String SERVICE = "persona-phone-link";
  public static final String LINK_SCHEME = "weavyrn-persona";
  public static final String INFO_PATH = "/mobile/info";
  public static final String PAIR_PATH = "/mobile/pair";
  public static final String SEALED_PATH = "/sealed/v1";
  public static final String PROTOCOL_HEADER = "X-Persona-Protocol";
  public static final int MAX_ANSWER_BYTES = 14 * 1000 * 1000;
  public static final int MAX_REQUEST_BYTES = 11 * 1000 * 1000;
  public static final String CODE_PAIR_INFO = "weavyrn-persona-code-v1";
  /**
   * Characters a link name may carry unescaped; decodeName also rejects a percent-escape of any of
   * them, so each name has only one spelling.
   */
  private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()";
  private static final Pattern DIGITS = Pattern.compile("[0-9]{6}");
  /**
   * Ten upper-case hex characters, which lower-case input can still match because normalized
   * upper-cases it first.
   */
  private static final Pattern CHARACTER_CODE = Pattern.compile("[0-9A-F]{10}");
  private static final Pattern INVITE_ID = Pattern.compile("[0-9a-f]{32}");
  /**
   * parseLink checks these keys by position, so each must appear exactly once and in this order.
   */
  private static final String[] LINK_KEYS = { "v", "host", "port", "invite", "secret", "name" };

  private PersonaSealedLink() { }

  /**
   * protocol is -1 for "bad-input"; for "update-required" it holds the version the link declared.
   */
  public static final class LinkException extends Exception {
    public final String code;
    public final int protocol;
    LinkException(String code, int protocol) { super(code); this.code = code; this.protocol = protocol; }
  }

  /**
   * Drops spaces and hyphens and upper-cases the rest, e.g. "12 34-56" becomes "123456"; value
   * must not be null.
   */
  public static String normalized(String value) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c != ' ' && c != '-') out.append(Character.toUpperCase(c));
    }
    return out.toString();
  }

  /**
   * The code, a fixed label, and an info string joining CODE_PAIR_INFO with the invite id go to
   * hkdf for 32 bytes, so the derived key also depends on which invite it is for.
   */
  public static byte[] codePairKey(String code, String inviteId) throws WeavyrnSealed.SealedException {
    try {
      return WeavyrnSealed.hkdf(
          WeavyrnSealed.ascii(code),
          WeavyrnSealed.ascii("weavyrn-mobile-pairing-v1"),
          WeavyrnSealed.ascii(CODE_PAIR_INFO + "|" + inviteId),
          32
      );
    } catch (GeneralSecurityException ex) {
      throw new WeavyrnSealed.SealedException("key derivation failed", ex);
    }
  }

  /**
   * Returns null instead of throwing for null input, an unknown kind, a code of the wrong shape or
   * any SealedException, so callers must test for null. For example, kind "code" with "123 456"
   * normalizes to "123456", which matches DIGITS.
   */
  public static byte[] pairKey(String inviteKind, String pairingInput, String inviteId) {
    if (pairingInput == null || inviteId == null) return null;
    String code = normalized(pairingInput);
    try {
      if ("code".equals(inviteKind)) {
        return DIGITS.matcher(code).matches() || CHARACTER_CODE.matcher(code).matches()
            ? codePairKey(code, inviteId) : null;
      }
      return "secret".equals(inviteKind)
          ? WeavyrnSealed.pairKey(WeavyrnSealed.secretFromCanonical(code)) : null;
    } catch (WeavyrnSealed.SealedException ex) {
      return null;
    }
  }

  public static final class Link {
    public final String host;
    public final String invite;
    public final String secret;
    public final String name;
    Link(String host, String invite, String secret, String name) {
      this.host = host;
      this.invite = invite;
      this.secret = secret;
      this.name = name;
    }
  }

  public static Link parseLink(String link) throws LinkException {
    // One exception instance serves every malformed case, all reported as "bad-input" with
    // protocol -1.
    LinkException bad = new LinkException("bad-input", -1);
    if (link == null || link.length() > 512 || link.indexOf('#') >= 0) throw bad;
    String prefix = LINK_SCHEME + "://pair?";
    if (!link.startsWith(prefix)) throw bad;
    // The limit of -1 keeps trailing empty pieces, so a link ending in "&" yields seven pieces and
    // is rejected rather than silently trimmed.
    String[] pairs = link.substring(prefix.length()).split("&", -1);
    if (pairs.length != LINK_KEYS.length) throw bad;
    String[] values = new String[LINK_KEYS.length];
    for (int i = 0; i < LINK_KEYS.length; i++) {
      if (!pairs[i].startsWith(LINK_KEYS[i] + "=")) throw bad;
      values[i] = pairs[i].substring(LINK_KEYS[i].length() + 1);
    }
    // The port must be exactly the text "3215", so "03215" fails, and the invite must be 32
    // lower-case hex characters.
    if (!privateIPv4(values[1]) || !String.valueOf(LINK_PORT).equals(values[2]) || !INVITE_ID.matcher(values[3]).matches()) throw bad;
    try {
      // The secret is only checked here; the Link keeps the raw text as it appeared.
      WeavyrnSealed.secretFromCanonical(values[4]);
    } catch (WeavyrnSealed.SealedException ex) {
      throw bad;
    }
    String name = decodeName(values[5]);
    if (name == null) throw bad;
    // The version is checked last, so a well-formed link from another protocol reports
    // "update-required" rather than "bad-input". For example, v=5 gives protocol 5, v=1 gives 1,
    // and v=0123 or a seven-digit value fails NUMERIC_V and gives 3, which also keeps parseInt
    // from overflowing.
    if (!String.valueOf(PROTOCOL).equals(values[0])) {
      if (values[0].isEmpty()) throw bad;
      // A non-numeric version is reported as protocol 3.
      throw new LinkException(
          "update-required",
          NUMERIC_V.matcher(values[0]).matches() ? Integer.parseInt(values[0]) : 3
      );
    }
    return new Link(values[1], values[3], values[4], name);
  }

  /**
   * Forbids leading zeros and allows at most three digits, so values up to 999 pass and need the
   * separate 255 check.
   */
  private static final Pattern IPV4_PART = Pattern.compile("0|[1-9][0-9]{0,2}");
  private static final Pattern NUMERIC_V = Pattern.compile("[1-9][0-9]{0,5}");

  public static boolean privateIPv4(String host) {
    if (host == null) return false;
    String[] parts = host.split("\\.", -1);
    if (parts.length != 4) return false;
    int[] number = new int[4];
    for (int i = 0; i < 4; i++) {
      if (!IPV4_PART.matcher(parts[i]).matches()) return false;
      number[i] = Integer.parseInt(parts[i]);
      if (number[i] > 255) return false;
    }
    return number[0] == 10
        || number[0] == 172 && number[1] >= 16 && number[1] <= 31
        || number[0] == 192 && number[1] == 168;
  }

  /** Strict percent-decoding: upper-case hex only, unreserved characters must not be escaped. */
  private static String decodeName(String value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String hex = "0123456789ABCDEF";
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '%') {
        // Two characters must follow the percent sign, so a trailing "%4" is rejected while a
        // final "%41" is still read.
        if (i + 2 >= value.length()) return null;
        int high = hex.indexOf(value.charAt(i + 1)), low = hex.indexOf(value.charAt(i + 2));
        if (high < 0 || low < 0) return null;
        // For example, "%C3%A9" writes bytes 0xC3 and 0xA9, which decode to "é", while "%41" is
        // rejected because "A" is unreserved and "%c3" is rejected because hex must be upper-case.
        int code = high << 4 | low;
        if (code < 0x80 && UNRESERVED.indexOf(code) >= 0) return null;
        out.write(code);
        i += 2;
      } else if (UNRESERVED.indexOf(c) >= 0) {
        out.write(c);
      } else {
        return null;
      }
    }
    byte[] bytes = out.toByteArray();
    // The 1 to 63 limit counts UTF-8 bytes, not characters.
    if (bytes.length < 1 || bytes.length > 63) return null;
    try {
      // The strict decoder turns invalid UTF-8 into null instead of inserting replacement
      // characters.
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException ex) {
      return null;
    }
  }

  /**
   * The first element is the outcome, and only "invite" carries two more: the id and the kind.
   * Protocol is compared as a double, so 2.5 gives "update-phone".
   */
  public static String[] readInfo(int status, Map<String, Object> body) {
    if (status != 200 || body == null || !"persona-phone-link".equals(body.get("service"))
        || !(body.get("protocol") instanceof Number))
      return new String[] { "update-mac" };
    double protocol = ((Number) body.get("protocol")).doubleValue();
    if (protocol > PROTOCOL) return new String[] { "update-phone" };
    if (protocol < PROTOCOL) return new String[] { "update-mac" };
    Object invite = body.get("invite");
    // An absent or non-object invite means none is open, while a malformed invite falls through to
    // "update-mac".
    if (!(invite instanceof Map)) return new String[] { "no-invite" };
    Map<?, ?> child = (Map<?, ?>) invite;
    Object id = child.get("id");
    Object kind = child.get("kind");
    if (!(id instanceof String) || !INVITE_ID.matcher((String) id).matches()
        || !"code".equals(kind) && !"secret".equals(kind))
      return new String[] { "update-mac" };
    return new String[] { "invite", (String) id, (String) kind };
  }

  /** Structural check that the text is exactly one JSON object and nothing after it. */
  public static boolean singleObject(String text) {
    if (text == null) return false;
    String value = text.trim();
    if (!value.startsWith("{")) return false;
    int depth = 0;
    boolean string = false;
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (string) {
        // A backslash skips the next character, so an escaped quote does not end the string.
        if (ch == '\\') i++;
        else if (ch == '"') string = false;
      } else if (ch == '"') {
        string = true;
      } else if (ch == '{' || ch == '[') {
        depth++;
      } else if (ch == '}' || ch == ']') {
        if (--depth < 0) return false;
        // Once the outermost value closes it must be the last character, so "{}{}" and "{} x"
        // fail.
        if (depth == 0 && i != value.length() - 1) return false;
      }
    }
    // Unclosed brackets or an unterminated string fail here.
    return depth == 0 && !string;
  }

  /**
   * Adds an "epk" member before the closing brace; "{\"a\":1}" becomes "{\"a\":1,\"epk\":...}" and
   * "{}" becomes "{\"epk\":...}" with no comma.
   */
  public static String claimBody(String fields, String epk) throws WeavyrnSealed.SealedException {
    if (!singleObject(fields)) throw new WeavyrnSealed.SealedException("the claim fields must be one JSON object");
    String value = fields.trim();
    // singleObject guarantees the trimmed text ends with the closing brace being removed here.
    String inner = value.substring(0, value.length() - 1).trim();
    return inner + (inner.equals("{") ? "" : ",") + "\"epk\":" + WeavyrnSealed.quote(epk) + "}";
  }

  public static String requestPlaintext(long counter, String method, String path, String character, String body)
      throws WeavyrnSealed.SealedException {
    // 9007199254740991 is 2^53−1, the largest integer a double holds exactly, so JSON readers
    // using doubles read the counter unchanged.
    if (counter < 0 || counter > 9007199254740991L) throw new WeavyrnSealed.SealedException("counter out of range");
    if (!singleObject(body)) throw new WeavyrnSealed.SealedException("body must be one JSON object");
    // The body is embedded verbatim, and a null character becomes JSON null.
    return "{\"counter\":" + counter + ",\"method\":" + WeavyrnSealed.quote(method)
        + ",\"path\":" + WeavyrnSealed.quote(path) + ",\"character\":"
        + (character == null ? "null" : WeavyrnSealed.quote(character)) + ",\"body\":" + body + "}";
  }

  /**
   * Keeps the request nonce next to the wire form because openAnswer needs it to open the matching
   * answer.
   */
  public static final class Sealed {
    public final String wire;
    public final byte[] nonce;
    Sealed(String wire, byte[] nonce) {
      this.wire = wire;
      this.nonce = nonce;
    }
  }

  /**
   * The caller supplies the nonce; the additional data covers method and path, so the same
   * ciphertext cannot be replayed against another endpoint.
   */
  public static Sealed seal(byte[] key, String method, String path, String plaintext, byte[] nonce)
      throws WeavyrnSealed.SealedException {
    byte[] sealed = WeavyrnSealed.seal(key, nonce, WeavyrnSealed.requestAad(method, path), plaintext.getBytes(StandardCharsets.UTF_8));
    return new Sealed(WeavyrnSealed.envelope(nonce, sealed), nonce);
  }

  /**
   * Nonce and ciphertext arrive as separate envelope strings, and the additional data includes the
   * request nonce, tying each answer to its own request.
   */
  public static String openAnswer(byte[] key, String method, String path, byte[] requestNonce, String nonce, String wire)
      throws WeavyrnSealed.SealedException {
    byte[] plaintext = WeavyrnSealed.open(
        key,
        WeavyrnSealed.envelopeNonce(nonce),
        WeavyrnSealed.answerAad(method, path, requestNonce),
        WeavyrnSealed.envelopeCiphertext(wire)
    );
    return new String(plaintext, StandardCharsets.UTF_8);
  }

  public static byte[] deviceKey(WeavyrnSealed.EphemeralKey key, String phone, String macKey, String inviteId)
      throws WeavyrnSealed.SealedException {
    byte[] mac = WeavyrnSealed.publicKeyFromBase64(macKey);
    byte[] shared = WeavyrnSealed.agree(key, mac);
    try {
      return WeavyrnSealed.deviceKey(shared, phone, inviteId, key.publicKey, mac);
    } finally {
      // The shared secret is zeroed whether or not derivation throws.
      Arrays.fill(shared, (byte) 0);
    }
  }

  /**
   * Uses the standard alphabet with padding, not the URL-safe variant.
   */
  public static String base64(byte[] value) {
    return Base64.getEncoder().encodeToString(value);
  }
}
