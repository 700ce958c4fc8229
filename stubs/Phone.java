package com.dorrelia.persona;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone that runs the app, its WebView page and the system pickers and dialogs: a
 * console host that starts MainActivity under Robolectric beside the GM and Initiative stand-ins,
 * then reads commands (one a line, see the README) and prints what the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
  public ActivityController<MainActivity> controller;
  public MainActivity activity;
  public WebView web;
  public ShadowWebView page;
  private String seen;
  private Dialog dialog;
  private ShadowActivity.IntentForResult picker;
  private boolean finished;
  private JsResult confirm;

  public static void main(String[] args) {
    System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
  }

  /** Starts MainActivity as Android does, on the key store stand-in, and finds its WebView. */
  public Phone start() {
    KeyStoreStandIn.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    page = shadowOf(web);
    seen = page.getLastEvaluatedJavascript();
    return this;
  }

  /** Runs what waits on the UI thread; returns the script the page was then sent, or null. */
  public String script() {
    shadowOf(Looper.getMainLooper()).idle();
    String script = page.getLastEvaluatedJavascript();
    if (script == seen) return null;
    return seen = script;
  }

  /** Posts a message to the bridge as the page does and returns the reply's script. */
  public String post(String message) throws Exception {
    ((MainActivity.Bridge) page.getJavascriptInterface("AndroidPersona")).postMessage(message);
    for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      String script = script();
      if (script != null && script.startsWith("window.personaReply(")) return script;
      if (script != null) System.out.println("page: " + script);
    }
    throw new AssertionError("no reply to " + message);
  }

  /** The {value} or {error} that the page gets for the message. */
  public JSONObject call(String message) throws Exception {
    String script = post(message);
    return new JSONObject(script.substring(script.indexOf(",{") + 1, script.length() - 1));
  }

  /** Presses the dialog's button with that label; an empty label dismisses the dialog. */
  public static void press(AlertDialog dialog, String label) {
    if (label.isEmpty()) dialog.cancel();
    else for (int which = -3; which < 0; which++) {
      Button button = dialog.getButton(which);
      if (button != null && label.contentEquals(button.getText())) button.performClick();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static WebResourceRequest request(String url) {
    // Every request made here reports GET, the main frame, no redirect, no gesture and no headers,
    // whatever the URL, whereas the requests a real WebView passes to its client carry the actual
    // values for each load.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private static String setting(String name, String otherwise) {
    String value = System.getenv(name);
    return value == null || value.isEmpty() ? otherwise : value;
  }

  @Test
  public void run() throws Exception {
    String gmAddress = setting("PERSONA_GM_ADDRESS", "192.168.1.20"), trackerAddress = setting("PERSONA_TRACKER_ADDRESS", "192.168.1.30");
    String service = setting("PERSONA_TRACKER_SERVICE", "Initiative at the table");
    GmStandIn gm = new GmStandIn(setting("PERSONA_GM_NAME", "The GM's Mac"));
    TrackerStandIn tracker = new TrackerStandIn(service);
    WifiStandIn.map(gmAddress, PersonaSealedLink.LINK_PORT, gm.port());
    WifiStandIn.map(trackerAddress, 8767, tracker.port());
    NsdStandIn.advertise(service, trackerAddress, 8767);
    start();
    System.out.println("up: " + page.getLastLoadedUrl());
    System.out.println("initiative: " + service);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line, code = null;;) {
      if (!gm.code().equals(code)) {
        System.out.println("gm link: " + gm.link(gmAddress));
        System.out.println("gm code: " + (code = gm.code()));
      }
      if ((line = in.readLine()) == null) break;
      try {
        command(line.trim());
      } catch (Throwable ex) {
        System.out.println("failed: " + ex);
      }
      show();
    }
    gm.stop();
    tracker.stop();
  }

  private void command(String line) throws Exception {
    String word = line.split(" ", 2)[0], rest = line.substring(word.length()).trim();
    if (line.startsWith("{")) {
      System.out.println("reply: " + post(line));
    } else if (word.equals("open")) {
      controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
    } else if (word.equals("get")) {
      WebResourceResponse response = page.getWebViewClient().shouldInterceptRequest(web, request(rest));
      // The WebView serves a response that sets no status (0) as 200 OK.
      System.out.println("get: " + (response.getStatusCode() == 0 ? 200 : response.getStatusCode()) + " " + response.getMimeType() + " " + response.getData().readAllBytes().length);
    } else if (word.equals("go")) {
      System.out.println("go: " + (page.getWebViewClient().shouldOverrideUrlLoading(web, request(rest)) ? "cancelled" : "allowed"));
    } else if (word.equals("confirm")) {
      page.getWebChromeClient().onJsConfirm(web, page.getLastLoadedUrl(), rest, confirm = new JsResult(result -> {
        System.out.println("confirm: " + result.getResult());
        confirm = null;
      }));
    } else if (word.equals("choose")) {
      page.getWebChromeClient().onShowFileChooser(web,
          uris -> System.out.println("chosen: " + (uris == null ? "null" : Arrays.toString(uris))), null);
    } else if (word.equals("back")) {
      activity.onBackPressed();
    } else if (word.equals("press")) {
      if (dialog == null || !dialog.isShowing()) System.out.println("no dialog");
      else press((AlertDialog) dialog, rest);
    } else if (word.equals("pick")) {
      if (picker == null) System.out.println("no picker");
      else shadowOf(activity).receiveResult(picker.intent, rest.isEmpty() ? MainActivity.RESULT_CANCELED : MainActivity.RESULT_OK,
          rest.isEmpty() ? null : new Intent().setData(Uri.fromFile(new File(rest).getAbsoluteFile())));
      picker = null;
    } else {
      System.out.println("unknown command");
    }
  }

  /** Prints what the command made the app show: a script, a dialog, a picker, the end. */
  private void show() {
    for (String script; (script = script()) != null;) System.out.println("page: " + script);
    Dialog latest = ShadowDialog.getLatestDialog();
    if (latest != dialog && latest != null && latest.isShowing()) {
      dialog = latest;
      StringBuilder buttons = new StringBuilder();
      for (int which = -1; which >= -3; which--) {
        Button button = ((AlertDialog) latest).getButton(which);
        if (button != null && button.getText().length() > 0) buttons.append(buttons.length() > 0 ? ", " : "").append(button.getText());
      }
      System.out.println("dialog: " + shadowOf((AlertDialog) latest).getMessage() + " [" + buttons + "]");
    }
    // Robolectric's JsResult only records a cancel, so the page's false is read from it.
    if (confirm != null && shadowOf(confirm).wasCancelled()) {
      System.out.println("confirm: false");
      confirm = null;
    }
    ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
    if (next != null) {
      picker = next;
      String title = next.intent.getStringExtra(Intent.EXTRA_TITLE);
      System.out.println("picker: " + next.intent.getAction() + " " + next.intent.getType() + (title == null ? "" : " " + title));
    }
    if (activity.isFinishing() && !finished) System.out.println("finished");
    finished = activity.isFinishing();
  }
}
