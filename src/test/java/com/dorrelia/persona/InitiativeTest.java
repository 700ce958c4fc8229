package com.dorrelia.persona;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitiativeTest {
  /**
   * The curly apostrophe in Initiative’s is part of the expected text and must match exactly.
   */
  private static final String ROUTES = "Only Initiative’s fixed local pairing, character-sharing, roll, and portrait-job routes are allowed.";
  private TrackerStandIn tracker;
  private Phone phone;

  @Before
  public void start() throws Exception {
    tracker = new TrackerStandIn("Tracker");
    WifiStandIn.map("192.168.1.30", 8767, tracker.port());
    NsdStandIn.advertise("Tracker", "192.168.1.30", 8767);
    phone = new Phone().start();
  }

  @After
  public void stop() {
    tracker.stop();
  }

  private JSONObject send(String service, String path, String method, String token, String body) throws Exception {
    return phone.call(new JSONObject().put("id", "i").put("action", "initiativeRequest").put("serviceName", service)
        .put("path", path).put("method", method).put("token", token).put("body", body).toString());
  }

  @Test
  public void discoveryListsTheTracker() throws Exception {
    assertEquals("[{\"serviceName\":\"Tracker\",\"name\":\"Tracker\"}]",
        phone.call("{\"id\":\"d\",\"action\":\"discoverInitiative\"}").getJSONArray("value").toString());
  }

  @Test
  public void discoveryLeavesOutOtherPortsAndPublicAddresses() throws Exception {
    NsdStandIn.advertise("Other port", "192.168.1.31", 9000);
    NsdStandIn.advertise("Public", "203.0.113.5", 8767);
    assertEquals(1, phone.call("{\"id\":\"d\",\"action\":\"discoverInitiative\"}").getJSONArray("value").length());
  }

  @Test
  public void requestsReachTheTrackerWithItsToken() throws Exception {
    // Pairing needs no token and returns the token that later requests must carry.
    String token = send("Tracker", "/mobile/pair", "POST", "", "{}").getJSONObject("value").getJSONObject("data").getString("token");
    JSONObject roll = send("Tracker", "/mobile/roll", "POST", token, "{\"d\":20}").getJSONObject("value");
    assertEquals(200, roll.getInt("status"));
    assertEquals("/mobile/roll {\"d\":20}", roll.getJSONObject("data").getString("path") + " " + roll.getJSONObject("data").get("body"));
    // Without the token the tracker refuses with 401, and its error reaches the page inside data.
    JSONObject refused = send("Tracker", "/mobile/roll", "POST", "", "{}").getJSONObject("value");
    assertEquals(401, refused.getInt("status"));
    assertEquals("Pair with Initiative first.", refused.getJSONObject("data").getString("error"));
    assertEquals("Initiative is not currently visible on this Wi-Fi. Search again while its app is open.",
        send("Gone", "/mobile/info", "GET", "", "").getString("error"));
  }

  @Test
  public void onlyTheFixedRoutesAndMethodsAreAllowed() throws Exception {
    // Each pair fails for a single reason: an unknown path, a wrong method on a known path, or a
    // path below the pairing route.
    for (String[] denied : new String[][] { { "/mobile/other", "POST" }, { "/mobile/generation/start", "GET" },
        { "/mobile/roll", "PUT" }, { "/mobile/pair/x", "POST" } })
      assertEquals(denied[0], ROUTES, send("Tracker", denied[0], denied[1], "", "").getString("error"));
  }
}
