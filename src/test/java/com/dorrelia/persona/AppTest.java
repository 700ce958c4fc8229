/*
 * Runs MainActivity under Robolectric through the Phone helper and checks what the embedded page
 * can reach. The page loads from the persona.local origin with the AndroidPersona bridge, only its
 * own assets are served, and dialogs and pickers pass their outcome back. The read, write, export
 * and print actions answer through the bridge. Each test starts a fresh Phone in start, and the
 * last tests cover the back dialog, recreating the activity and malformed messages.
 */
package com.dorrelia.persona;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private Phone phone;

  @Before
  public void start() {
    phone = new Phone().start();
  }

  /**
   * JSONObject escapes the text, so any string, valid JSON or not, reaches the write action
   * intact.
   */
  private static String write(String text) {
    return new JSONObject(java.util.Map.of("id", "w", "action", "write", "text", text)).toString();
  }

  @Test
  public void startLoadsThePageAndRegistersTheBridge() {
    assertEquals("https://persona.local/index.html", phone.page.getLastLoadedUrl());
    assertNotNull(phone.page.getJavascriptInterface("AndroidPersona"));
  }

  @Test
  public void servesOnlyItsOwnAssetsAndCancelsNavigation() throws Exception {
    // The served page carries the asset file's exact bytes; the refused URLs are another host, a
    // subdirectory and a file that is not an asset, and each gets 403 with an empty body.
    WebResourceResponse page = phone.page.getWebViewClient().shouldInterceptRequest(phone.web, Phone.request("https://persona.local/index.html"));
    assertEquals("text/html", page.getMimeType());
    assertEquals(0, page.getStatusCode());
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), page.getData().readAllBytes());
    for (String url : new String[] { "https://other.local/index.html", "https://persona.local/a/index.html", "https://persona.local/secret.txt" }) {
      WebResourceResponse blocked = phone.page.getWebViewClient().shouldInterceptRequest(phone.web, Phone.request(url));
      assertEquals(url, 403, blocked.getStatusCode());
      assertEquals(0, blocked.getData().readAllBytes().length);
    }
    // Returning true cancels the navigation, even for the page's own URL.
    assertTrue(phone.page.getWebViewClient().shouldOverrideUrlLoading(phone.web, Phone.request("https://persona.local/index.html")));
  }

  @Test
  public void confirmIsTrueOnlyOnContinue() {
    List<Boolean> answers = new ArrayList<>();
    // The third round presses with an empty label, and the expected list shows it ending as false,
    // like Cancel.
    for (String label : new String[] { "Continue", "Cancel", "" }) {
      JsResult result = new JsResult(r -> answers.add(r.getResult()));
      assertTrue(phone.page.getWebChromeClient().onJsConfirm(phone.web, "", "Forget?", result));
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Forget?", shadowOf(dialog).getMessage().toString());
      Phone.press(dialog, label);
      // Robolectric's JsResult records a cancel instead of reporting it.
      if (shadowOf(result).wasCancelled()) answers.add(false);
    }
    assertEquals(List.of(true, false, false), answers);
  }

  @Test
  public void importHandsThePickedFileOrNullToThePage() {
    List<Object> chosen = new ArrayList<>();
    // One round picks a document and the other is cancelled with no data; the page callback gets
    // the first URI or null.
    for (Intent pick : new Intent[] { new Intent().setData(Uri.parse("file:///tmp/a.json")), null }) {
      phone.page.getWebChromeClient().onShowFileChooser(phone.web, uris -> chosen.add(uris == null ? null : uris[0]), null);
      ShadowActivity.IntentForResult picker = shadowOf(phone.activity).getNextStartedActivityForResult();
      assertEquals("android.intent.action.OPEN_DOCUMENT", picker.intent.getAction());
      assertEquals("application/json", picker.intent.getType());
      shadowOf(phone.activity).receiveResult(picker.intent, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, pick);
    }
    assertEquals(java.util.Arrays.asList(Uri.parse("file:///tmp/a.json"), null), chosen);
  }

  @Test
  public void writeKeepsABackupAndReadReturnsTheText() throws Exception {
    // Before any write, read answers with a null value rather than an error.
    assertTrue(phone.call("{\"id\":\"1\",\"action\":\"read\"}").isNull("value"));
    phone.call(write("{\"characters\":[1]}"));
    phone.call(write("{\"characters\":[2]}"));
    assertEquals("{\"characters\":[2]}", phone.call("{\"id\":\"2\",\"action\":\"read\"}").getString("value"));
    // After the second write, the .bak file holds the first write's text, not the current one.
    File bak = new File(phone.activity.getFilesDir(), "characters.json.bak");
    assertEquals("{\"characters\":[1]}", new String(Files.readAllBytes(bak.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void writeRefusesTextThatIsNotJson() throws Exception {
    phone.call(write("{\"characters\":[1]}"));
    // The truncated JSON is refused and the stored text stays; no backup exists, so neither the
    // first write nor a refused one creates it.
    assertTrue(phone.call(write("{\"characters\":")).has("error"));
    assertEquals("{\"characters\":[1]}", phone.call("{\"id\":\"2\",\"action\":\"read\"}").getString("value"));
    assertFalse(new File(phone.activity.getFilesDir(), "characters.json.bak").exists());
  }

  @Test
  public void exportWritesTheTextWhereThePickerSays() throws Exception {
    // The action answers at once with null; the file is written only after the picker returns its
    // result.
    assertTrue(phone.call("{\"id\":\"1\",\"action\":\"export\",\"text\":\"{\\\"x\\\":1}\"}").isNull("value"));
    phone.script();
    ShadowActivity.IntentForResult picker = shadowOf(phone.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("persona-characters.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    File out = File.createTempFile("export", ".json");
    shadowOf(phone.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
    assertEquals("{\"x\":1}", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void printAnswersWithoutError() throws Exception {
    // Only the immediate null answer and the script run that follows are checked.
    assertTrue(phone.call("{\"id\":\"1\",\"action\":\"print\"}").isNull("value"));
    phone.script();
  }

  @Test
  public void backAsksBeforeClosing() {
    // Keep playing dismisses the first dialog and leaves the activity running.
    phone.activity.onBackPressed();
    Phone.press(ShadowAlertDialog.getLatestAlertDialog(), "Keep playing");
    assertFalse(phone.activity.isFinishing());
    phone.activity.onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Close Persona? Unsaved edits will be lost.", shadowOf(dialog).getMessage().toString());
    Phone.press(dialog, "Close");
    assertTrue(phone.activity.isFinishing());
  }

  @Test
  public void recreatingEndsTheOldWorkerAndPage() throws Exception {
    // The bridge from the first activity is kept so it can be used after recreation.
    MainActivity.Bridge bridge = (MainActivity.Bridge) phone.page.getJavascriptInterface("AndroidPersona");
    String before = phone.page.getLastEvaluatedJavascript();
    bridge.postMessage("{\"id\":\"1\",\"action\":\"read\"}");
    // The reply waits on the UI thread while the activity is recreated.
    while (shadowOf(android.os.Looper.getMainLooper()).isIdle()) Thread.sleep(5);
    // The old page is destroyed and never evaluates the pending reply, so its last script stays
    // what it was before the post.
    phone.controller.recreate();
    phone.script();
    assertTrue(phone.page.wasDestroyCalled());
    assertEquals(before, phone.page.getLastEvaluatedJavascript());
    // The old bridge's executor has been shut down, so a later message is refused rather than run
    // for a dead activity.
    assertThrows(java.util.concurrent.RejectedExecutionException.class, () -> bridge.postMessage("{}"));
  }

  @Test
  public void unknownActionsAndBrokenMessagesAnswerAnError() throws Exception {
    assertEquals("Unsupported device action", phone.call("{\"id\":\"1\",\"action\":\"fly\"}").getString("error"));
    // A message that is not JSON has no id, so the reply carries an empty id with its error.
    assertTrue(phone.post("not json").startsWith("window.personaReply(\"\",{\"error\":"));
  }
}
