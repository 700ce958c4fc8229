package com.dorrelia.persona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
  /**
   * A fixed private address and port; because start maps them, URLs here use them unchanged.
   */
  private static final String GM = "192.168.1.20", URL = "http://" + GM + ":3215";
  private static final String DENIED = "Only Persona on local Wi-Fi is allowed.", AGAIN = "Pair this device again with the GM.";
  private GmStandIn gm;
  private Phone phone;

  @Before
  public void start() throws Exception {
    gm = new GmStandIn("Mira's table");
    WifiStandIn.map(GM, 3215, gm.port());
    phone = new Phone().start();
  }

  @After
  public void stop() {
    gm.stop();
  }

  private JSONObject pair(String address, String code) throws Exception {
    return phone.call(new JSONObject().put("id", "p").put("action", "pair").put("address", address).put("code", code)
        .put("body", "{\"label\":\"Ana\"}").toString());
  }

  /**
   * Pairs with the current code and returns the new device id for the request tests.
   */
  private String paired() throws Exception {
    return pair(GM, gm.code()).getJSONObject("value").getJSONObject("data").getString("deviceId");
  }

  private JSONObject request(String id, String method, String path, String character, String body) throws Exception {
    return phone.call(new JSONObject().put("id", "r").put("action", "request").put("deviceId", id).put("url", URL + path)
        .put("method", method).put("character", character).put("body", body).toString());
  }

  /**
   * The intent alone only signals the page with an event; the page then asks for the pending link.
   */
  private JSONObject open(String link) throws Exception {
    phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    assertEquals("window.dispatchEvent(new Event('personalink'))", phone.script());
    return phone.call("{\"id\":\"l\",\"action\":\"pendingLink\"}");
  }

  @Test
  public void pairsByTypedAddressAndCode() throws Exception {
    String code = gm.code().toLowerCase();
    // The code is lower-cased and split by a space and a hyphen, so typed codes must be normalised
    // before use.
    JSONObject answer = pair(GM, code.substring(0, 5) + " " + code.substring(5, 13) + "-" + code.substring(13)).getJSONObject("value");
    assertEquals(200, answer.getInt("status"));
    JSONObject data = answer.getJSONObject("data");
    // 36 characters of hex and hyphens, the shape of a UUID.
    assertTrue(data.getString("deviceId").matches("[0-9a-f-]{36}"));
    assertEquals("Mira's table|Ana|" + GM, data.getString("name") + "|" + data.getString("label") + "|" + data.getString("address"));
    // The token and the ephemeral public key stay on the native side; the page gets neither.
    assertFalse(data.has("token") || data.has("epk"));
    // The pairing ended that code: it is now a well-formed wrong code, which the GM refuses.
    assertEquals(400, pair(GM, code).getJSONObject("value").getInt("status"));
    // Too short to be a code, so it fails with 403 rather than the 400 given to a well-formed
    // wrong code.
    JSONObject shortCode = pair(GM, "ABC").getJSONObject("value");
    assertEquals(403, shortCode.getInt("status"));
    assertTrue(shortCode.getJSONObject("data").getString("error").startsWith("Enter the 26 characters"));
    // A public address comes back as a top-level error, not as a status in value.
    assertEquals(DENIED, pair("8.8.8.8", gm.code()).getString("error"));
  }

  @Test
  public void scannedLinkIsReportedOnceAndPairs() throws Exception {
    String link = gm.link(GM);
    JSONObject pending = open(link).getJSONObject("value");
    assertEquals("true|Mira's table|" + GM, pending.getBoolean("pending") + "|" + pending.getString("hostName") + "|" + pending.getString("address"));
    // Reading the pending link clears it, so a second read reports none.
    assertFalse(phone.call("{\"id\":\"l\",\"action\":\"pendingLink\"}").getJSONObject("value").getBoolean("pending"));
    JSONObject answer = phone.call("{\"id\":\"p\",\"action\":\"pair\",\"link\":true,\"body\":\"{}\"}").getJSONObject("value");
    assertEquals(200, answer.getInt("status"));
    // Reopening the used link makes it pending again, but its code has already ended.
    open(link);
    answer = phone.call("{\"id\":\"p\",\"action\":\"pair\",\"link\":true,\"body\":\"{}\"}").getJSONObject("value");
    assertEquals("This pairing code has ended. Ask the GM to show a new one.", answer.getJSONObject("data").getString("error"));
    // v=1 asks for an update on the other side and v=3 on this phone; neither leaves a pending
    // link.
    assertEquals("Update Persona on the GM’s Mac, then scan its code again.", open(link.replace("v=2", "v=1")).getString("error"));
    assertEquals("Update Persona on this phone or tablet, then scan the code again.", open(link.replace("v=2", "v=3")).getString("error"));
    assertFalse(phone.call("{\"id\":\"l\",\"action\":\"pendingLink\"}").getJSONObject("value").getBoolean("pending"));
    // A link on another port is ignored entirely: no event is sent to the page.
    phone.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("port=3215", "port=80"))));
    assertNull(phone.script());
  }

  @Test
  public void sealedRequestsReachThePairedGm() throws Exception {
    String id = paired();
    // The PUT stores the body under c1 and the GET returns it.
    assertEquals(200, request(id, "PUT", "/mobile/character", "c1", "{\"hp\":9}").getJSONObject("value").getInt("status"));
    assertEquals("{\"hp\":9}", request(id, "GET", "/mobile/character", "c1", "").getJSONObject("value").getJSONObject("data").toString());
    JSONObject echo = request(id, "POST", "/mobile/character/roll", "c1", "{\"d\":20}").getJSONObject("value").getJSONObject("data");
    assertEquals("POST /mobile/character/roll c1 {\"d\":20}", echo.getString("method") + " " + echo.getString("path") + " "
        + echo.getString("character") + " " + echo.getJSONObject("body"));
    // GET is not allowed on the roll route, so the request fails with the policy's error.
    assertEquals(DENIED, request(id, "GET", "/mobile/character/roll", "c1", "").getString("error"));
    assertEquals(200, request(id, "POST", "/mobile/unpair", null, "").getJSONObject("value").getInt("status"));
    // After unpair the server answers 401; the next request then gets the same message as a
    // forgotten link.
    JSONObject refused = request(id, "GET", "/mobile/device", null, "").getJSONObject("value");
    assertEquals(401, refused.getInt("status"));
    assertEquals("This device is not paired.", refused.getJSONObject("data").getString("error"));
    assertEquals(AGAIN, request(id, "GET", "/mobile/device", null, "").getJSONObject("value").getJSONObject("data").getString("error"));
  }

  @Test
  public void forgetDropsTheStoredLink() throws Exception {
    String id = paired();
    assertTrue(phone.call("{\"id\":\"f\",\"action\":\"forget\",\"deviceId\":\"" + id + "\"}").isNull("value"));
    JSONObject answer = request(id, "GET", "/mobile/device", null, "").getJSONObject("value");
    assertEquals(401, answer.getInt("status"));
    assertEquals(AGAIN, answer.getJSONObject("data").getString("error"));
  }

  @Test
  public void replayCatchesUpOnceWithTheGmsCounter() throws Exception {
    String id = paired();
    request(id, "GET", "/mobile/device", null, "");
    request(id, "GET", "/mobile/device", null, "");
    MainActivity.LinkStore store = new MainActivity.LinkStore(phone.activity);
    // Resets the stored counter to 0 while keeping the key.
    store.save(id, store.get(id).getString("key"), 0);
    assertEquals(200, request(id, "GET", "/mobile/device", null, "").getJSONObject("value").getInt("status"));
    // The third request still succeeds, and the stored counter ends at 3, one for each request
    // sent.
    assertEquals(3, store.get(id).getLong("counter"));
  }

  @Test
  public void linkStoreLosesADamagedFile() throws Exception {
    MainActivity.LinkStore store = new MainActivity.LinkStore(phone.activity);
    store.save("d", "00ff", 5);
    assertEquals(5, store.get("d").getLong("counter"));
    File file = new File(phone.activity.getNoBackupFilesDir(), "persona-phone-link.bin");
    try (RandomAccessFile damaged = new RandomAccessFile(file, "rw")) {
      // Flips one bit of the byte at offset 20; the store then returns null and deletes the file
      // rather than using it.
      damaged.seek(20);
      damaged.write(damaged.read() ^ 1);
    }
    assertNull(store.get("d"));
    assertFalse(file.exists());
  }

  private static String check(String url, String method, Object character) throws IOException {
    return MainActivity.RequestPolicy.check(new URL(url), method, character);
  }

  @Test
  public void requestPolicyAllowsOnlyItsRoutes() throws Exception {
    String sha = "a".repeat(64), uuid = "01234567-89ab-cdef-0123-456789abcdef";
    // A PUT to the character route returns the character id; a GET returns null even when a
    // character is given.
    assertEquals("c1", check(URL + "/mobile/character", "PUT", "c1"));
    assertNull(check(URL + "/mobile/character", "GET", ""));
    assertNull(check(URL + "/mobile/handouts/" + uuid + "/image/" + sha, "GET", null));
    // Percent-encoded package names and query values are allowed on the rulesets route.
    assertNull(check(URL + "/mobile/rulesets/packages/core%3Abasic?version=1.0%2B2&sha256=" + sha, "GET", null));
    // Refused in turn: https, a public host, the default port, POST on quests, a query on quests,
    // a user-info part, an unknown path, POST on a handout image, a rulesets package without its
    // query, and an upper-case package name.
    for (String[] denied : new String[][] { { "https://" + GM + ":3215/mobile/quests", "GET" }, { "http://8.8.8.8:3215/mobile/quests", "GET" },
        { "http://" + GM + "/mobile/quests", "GET" }, { URL + "/mobile/quests", "POST" }, { URL + "/mobile/quests?x=1", "GET" },
        { "http://a@" + GM + ":3215/mobile/quests", "GET" }, { URL + "/mobile/other", "GET" },
        { URL + "/mobile/handouts/" + uuid + "/image/" + sha, "POST" }, { URL + "/mobile/rulesets/packages/core", "GET" },
        { URL + "/mobile/rulesets/packages/Core?version=1&sha256=" + sha, "GET" } })
      assertThrows(denied[0], IOException.class, () -> check(denied[0], denied[1], null));
    // A character id with a space, or one that is not a string, is refused too.
    assertThrows(IOException.class, () -> check(URL + "/mobile/quests", "GET", "c 1"));
    assertThrows(IOException.class, () -> check(URL + "/mobile/quests", "GET", 7));
  }
}
