/*
 * Plain JUnit tests checking that WeavyrnSealed and PersonaSealedLink agree. A sealed request
 * opens only with its exact key, nonce, AAD and bytes, an answer opens only for its request's
 * nonce, and both ECDH sides reach one device key. The rest pin PersonaSealedLink's input rules:
 * secret normalisation, link parsing and the codes it reports, reading the info response, and the
 * exact JSON it builds for claims and requests.
 */
package com.dorrelia.persona;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.weavyrn.shell.WeavyrnSealed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class SealedTest {
  /**
   * The last character is A, whose low two bits are zero, so the secret passes the spare-bits
   * check.
   */
  private static final String SECRET = "ABCDEFGHIJKLMNOPQRSTUVWXYA", INVITE = "0123456789abcdef0123456789abcdef";
  /**
   * The name value is left off so each test appends its own.
   */
  private static final String LINK = "weavyrn-persona://pair?v=2&host=192.168.1.20&port=3215&invite=" + INVITE
      + "&secret=" + SECRET + "&name=";

  @Test
  public void sealedRequestOpensOnlyWithItsKeyAadAndNonce() throws Exception {
    byte[] key = WeavyrnSealed.pairKey(WeavyrnSealed.secretFromCanonical(SECRET)), nonce = WeavyrnSealed.randomNonce();
    byte[] aad = WeavyrnSealed.requestAad("invite", INVITE), plain = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
    byte[] sealed = WeavyrnSealed.seal(key, nonce, aad, plain);
    assertArrayEquals(plain, WeavyrnSealed.open(key, nonce, aad, sealed));
    // Each tamper changes one thing (a key bit, a ciphertext bit, the nonce or the AAD kind), and
    // each must fail to open.
    byte[] other = key.clone();
    other[0] ^= 1;
    byte[] changed = sealed.clone();
    changed[3] ^= 1;
    assertThrows(WeavyrnSealed.SealedException.class, () -> WeavyrnSealed.open(other, nonce, aad, sealed));
    assertThrows(WeavyrnSealed.SealedException.class, () -> WeavyrnSealed.open(key, WeavyrnSealed.randomNonce(), aad, sealed));
    assertThrows(WeavyrnSealed.SealedException.class, () -> WeavyrnSealed.open(key, nonce, WeavyrnSealed.requestAad("device", INVITE), sealed));
    assertThrows(WeavyrnSealed.SealedException.class, () -> WeavyrnSealed.open(key, nonce, aad, changed));
    // An answer opens only for the request whose nonce its AAD carries.
    byte[] answerNonce = WeavyrnSealed.randomNonce();
    String wire = WeavyrnSealed.envelope(answerNonce, WeavyrnSealed.seal(key, answerNonce,
        WeavyrnSealed.answerAad("invite", INVITE, nonce), plain));
    // Splitting the envelope on quotes gives "{", "n", ":", the nonce, ",", "c", ":", the
    // ciphertext and "}", so index 3 is the nonce and index 7 the ciphertext.
    String n = wire.split("\"")[3], c = wire.split("\"")[7];
    assertEquals("{\"a\":1}", PersonaSealedLink.openAnswer(key, "invite", INVITE, nonce, n, c));
    assertThrows(WeavyrnSealed.SealedException.class,
        () -> PersonaSealedLink.openAnswer(key, "invite", INVITE, WeavyrnSealed.randomNonce(), n, c));
    // AAAA is valid Base64 but only 3 bytes, not a 12-byte nonce.
    assertThrows(WeavyrnSealed.SealedException.class, () -> WeavyrnSealed.envelopeNonce("AAAA"));
  }

  @Test
  public void bothSidesOfTheAgreementDeriveTheSameDeviceKey() throws Exception {
    WeavyrnSealed.EphemeralKey phone = WeavyrnSealed.newEphemeralKey(), gm = WeavyrnSealed.newEphemeralKey();
    // The gm side uses the library calls directly with the phone's key first; PersonaSealedLink
    // must use the same order to match.
    byte[] gmSide = WeavyrnSealed.deviceKey(WeavyrnSealed.agree(gm, phone.publicKey), "token", INVITE, phone.publicKey, gm.publicKey);
    assertArrayEquals(gmSide, PersonaSealedLink.deviceKey(phone, "token", gm.publicKeyBase64(), INVITE));
    assertEquals(32, gmSide.length);
    // AAAA decodes but is no EC public key, so the phone side refuses it.
    assertThrows(WeavyrnSealed.SealedException.class, () -> PersonaSealedLink.deviceKey(phone, "token", "AAAA", INVITE));
  }

  @Test
  public void secretMustBeCanonical() throws Exception {
    assertEquals(16, WeavyrnSealed.secretFromCanonical(SECRET).length);
    // Bad in turn: 25 and 27 characters, lower case, the digit 1 outside the alphabet, and a final
    // B whose spare bits are 01.
    for (String bad : new String[] { SECRET.substring(1), SECRET + "A", "abcdefghijklmnopqrstuvwxya", "ABCDEFGHIJKLMNOPQRSTUVWX1A",
        "ABCDEFGHIJKLMNOPQRSTUVWXYB" })
      assertThrows(bad, WeavyrnSealed.SealedException.class, () -> WeavyrnSealed.secretFromCanonical(bad));
    // A typed code may be lower case with spaces and hyphens.
    assertArrayEquals(WeavyrnSealed.pairKey(WeavyrnSealed.secretFromCanonical(SECRET)),
        PersonaSealedLink.pairKey("secret", "abcde-fghij klmno-pqrst uvwxya", INVITE));
    // Five characters are too few, so no key is made and the result is null rather than an
    // exception.
    assertNull(PersonaSealedLink.pairKey("secret", "abcde", INVITE));
  }

  private static String linkError(String link) {
    try {
      PersonaSealedLink.parseLink(link);
      return "accepted";
    } catch (PersonaSealedLink.LinkException ex) {
      // Joins the error's code and protocol so each case compares as one string.
      return ex.code + " " + ex.protocol;
    }
  }

  @Test
  public void parseLinkAcceptsAGoodLinkAndSaysWhatIsWrongWithOthers() throws Exception {
    // The name is percent-decoded as UTF-8, so %C3%A9 becomes é.
    PersonaSealedLink.Link link = PersonaSealedLink.parseLink(LINK + "Ana%20%C3%A9");
    assertEquals(Arrays.asList("192.168.1.20", INVITE, SECRET, "Ana \u00e9"), Arrays.asList(link.host, link.invite, link.secret, link.name));
    assertEquals("update-required 1", linkError(LINK.replace("v=2", "v=1") + "Ana"));
    // A non-numeric version is reported with protocol 3.
    assertEquals("update-required 3", linkError(LINK.replace("v=2", "v=x") + "Ana"));
    // Each is bad-input: a needlessly encoded letter, a trailing & or #, an empty version, an
    // empty name even with v=3, a public host, another port, a lower-case secret, and parameters
    // out of order.
    for (String bad : new String[] { LINK + "%41na", LINK + "Ana&", LINK + "Ana#", LINK.replace("v=2", "v=") + "Ana",
        LINK.replace("v=2", "v=3") + "", LINK.replace("192.168.1.20", "8.8.8.8") + "Ana", LINK.replace("3215", "3216") + "Ana",
        LINK.replace("secret=A", "secret=a") + "Ana", LINK.replace("v=2&host", "host") + "&v=2Ana" })
      assertEquals(bad, "bad-input -1", linkError(bad));
  }

  @Test
  public void readInfoOutcomes() {
    Map<String, Object> invite = Map.of("id", INVITE, "kind", "secret");
    // A good answer yields "invite", the invite id and the invite kind.
    assertEquals(Arrays.asList("invite", INVITE, "secret"), Arrays.asList(PersonaSealedLink.readInfo(200,
        Map.of("service", "persona-phone-link", "protocol", 2, "invite", invite))));
    assertEquals("no-invite", PersonaSealedLink.readInfo(200, Map.of("service", "persona-phone-link", "protocol", 2))[0]);
    // A fractional protocol number gives update-phone.
    assertEquals("update-phone", PersonaSealedLink.readInfo(200, Map.of("service", "persona-phone-link", "protocol", 2.5))[0]);
    assertEquals("update-mac", PersonaSealedLink.readInfo(200, Map.of("service", "persona-phone-link", "protocol", 1))[0]);
    // A non-200 status, an older protocol or an unknown invite kind each give update-mac.
    assertEquals("update-mac", PersonaSealedLink.readInfo(404, Map.of("service", "persona-phone-link", "protocol", 2))[0]);
    assertEquals("update-mac", PersonaSealedLink.readInfo(200, Map.of("service", "persona-phone-link", "protocol", 2,
        "invite", Map.of("id", INVITE, "kind", "other")))[0]);
  }

  @Test
  public void claimBodyAndRequestPlaintext() throws Exception {
    // The body is trimmed and epk is appended as the last field; the second case shows that the
    // key value is JSON-escaped.
    assertEquals("{\"a\":1,\"epk\":\"k\"}", PersonaSealedLink.claimBody(" {\"a\":1} ", "k"));
    assertEquals("{\"epk\":\"k\\\"\"}", PersonaSealedLink.claimBody("{}", "k\""));
    // Refused: an array, two objects, and an unterminated string.
    for (String bad : new String[] { "[]", "{} {}", "{\"a\":\"}" })
      assertThrows(bad, WeavyrnSealed.SealedException.class, () -> PersonaSealedLink.claimBody(bad, "k"));
    // Fields come in a fixed order, a null character is written as JSON null, and the body is
    // embedded as an object.
    assertEquals("{\"counter\":3,\"method\":\"GET\",\"path\":\"/p\",\"character\":null,\"body\":{}}",
        PersonaSealedLink.requestPlaintext(3, "GET", "/p", null, "{}"));
    assertThrows(WeavyrnSealed.SealedException.class, () -> PersonaSealedLink.requestPlaintext(-1, "GET", "/p", "c", "{}"));
    // 9007199254740992 is 2^53, the first value past JavaScript's safe-integer range, so it is
    // refused like a negative counter.
    assertThrows(WeavyrnSealed.SealedException.class, () -> PersonaSealedLink.requestPlaintext(9007199254740992L, "GET", "/p", "c", "{}"));
    // A body that is not a JSON object is refused.
    assertThrows(WeavyrnSealed.SealedException.class, () -> PersonaSealedLink.requestPlaintext(1, "GET", "/p", "c", "[1]"));
  }
}
