/*
 * Hosts a single-page app in a WebView that is served only a fixed set of bundled assets under a
 * local origin, and gives that page a JavaScript bridge whose messages run one at a time on a
 * background worker. The page asks for character file reads and writes, pairing with a GM's Mac,
 * sealed requests to it, Initiative discovery and requests, printing and backup export. Each
 * answer returns through window.personaReply, keyed by the message id. Pairing stores a per-device
 * key and request counter in LinkStore, and each later sealed request advances that counter before
 * sending. Deep links are parsed into a pending link that the page pulls after a personalink
 * event.
 */
package com.dorrelia.persona;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.print.PrintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.weavyrn.shell.WeavyrnSealed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * A single-threaded executor, so bridge actions run strictly in arrival order and never overlap
   * each other.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * fileCallback holds the chooser callback until onActivityResult sees request code 21; linkStore
   * is created lazily by links().
   */
  private WebView web; private ValueCallback<Uri[]> fileCallback; private LinkStore linkStore;
  /**
   * pendingLink is set by handleLink and cleared after a successful pairing; pendingLinkReported
   * lets pendingLinkValue report a link only once; backup holds export text until request code 20
   * returns.
   */
  private volatile PersonaSealedLink.Link pendingLink; private volatile boolean pendingLinkReported; private String backup;
  /**
   * Only URLs that begin with this exact string are answered from assets; the page itself is
   * loaded from ORIGIN plus index.html.
   */
  private static final String ORIGIN = "https://persona.local/";
  /**
   * Lowercase hex in 8-4-4-4-12 form only, so an uppercase UUID is rejected.
   */
  private static final Pattern DEVICE_ID = Pattern.compile(
    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    FrameLayout root = new FrameLayout(this);
    // Matches the WebView background so the padding added for system insets shows the same color.
    root.setBackgroundColor(0xFF141919);
    root.addView(web, new FrameLayout.LayoutParams(-1, -1));
    // Pads the root by the system window insets and consumes them, so the WebView is laid out
    // inside the bars rather than under them.
    root.setOnApplyWindowInsetsListener((v,insets)->{
      v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets.consumeSystemWindowInsets();
    });
    setContentView(root);
    // Asks for insets once the view is attached, so the listener runs for the first layout.
    root.requestApplyInsets();
    web.setBackgroundColor(0xFF141919);
    web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
    // File and content URLs are turned off; every resource has to come through
    // shouldInterceptRequest.
    web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
    web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Exposed to the page as AndroidPersona; each call is handed to the worker by
    // Bridge.postMessage.
    web.addJavascriptInterface(new Bridge(),"AndroidPersona");
    web.setWebViewClient(new WebViewClient(){
      // Returning true cancels every navigation, so the page never leaves index.html.
      @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return true;}
      @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){
        String url=r.getUrl().toString();
        try{
          if(!url.startsWith(ORIGIN))throw new IOException("External content blocked");
          String path=r.getUrl().getPath().substring(1);
          // Exact names only, so subfolders, query-free variants of other files, or any other name
          // fall through to the 403 answer.
          if(!path.matches("index\\.html|app\\.bundle\\.js|dice3d\\.js|style\\.css|icon\\.png|rules\\.pdf"))
            throw new IOException("Missing asset");
          // MIME type comes from the suffix; the only name left for the text/html branch is
          // index.html.
          String mime=path.endsWith(".js")?"text/javascript":path.endsWith(".css")?"text/css":
            path.endsWith(".png")?"image/png":path.endsWith(".pdf")?"application/pdf":"text/html";return new WebResourceResponse(mime,"UTF-8",getAssets().open(path));
        }catch(Exception e){return new WebResourceResponse("text/plain","UTF-8",403,"Blocked",
          Collections.emptyMap(),new java.io.ByteArrayInputStream(new byte[0]));}
      }});
    web.setWebChromeClient(new WebChromeClient(){
      // Dismissing the dialog cancels the result, so the JsResult is always resolved one way or
      // the other.
      @Override public boolean onJsConfirm(WebView v,String u,String msg,final JsResult r){
        new android.app.AlertDialog.Builder(MainActivity.this).setMessage(msg)
          .setPositiveButton("Continue",(d,w)->r.confirm()).setNegativeButton("Cancel",(d,w)->r.cancel())
          .setOnCancelListener(d->r.cancel()).show();return true;}
      // Only openable JSON documents are offered; the chosen URI is handed back in
      // onActivityResult under request code 21.
      @Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> cb,FileChooserParams p){
        fileCallback=cb;Intent i=new Intent("android.intent.action.OPEN_DOCUMENT");
        i.setType("application/json");i.addCategory("android.intent.category.OPENABLE");
        startActivityForResult(i,21);return true;}});
    // Handles a link in the launching intent after the page load has started.
    web.loadUrl(ORIGIN+"index.html");handleLink(getIntent());
  }
  /**
   * setIntent keeps getIntent in step with the newest intent before its link is handled.
   */
  @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);handleLink(i);}
  // Queued actions still run, so no write is lost, but their replies no longer reach the page.
  @Override protected void onDestroy(){web.destroy();worker.shutdown();super.onDestroy();}
  /**
   * Ignores intents without data or whose data does not start with the weavyrn-persona scheme.
   */
  private void handleLink(Intent i){
    if(i==null)return;String d=i.getDataString();if(d==null||!d.startsWith("weavyrn-persona:"))return;
    // Clearing the data means a later look at this intent no longer sees the link.
    i.setData(null);
    // On success the link becomes pending, unreported, and any update flag is cleared. On a
    // LinkException other than "update-required" the earlier state is kept and nothing is
    // dispatched; on "update-required" the pending link is dropped and the protocol from the
    // exception is recorded.
    try{pendingLink=PersonaSealedLink.parseLink(d);pendingLinkReported=false;linkUpdateRequired=-1;}
    catch(PersonaSealedLink.LinkException e){if(!"update-required".equals(e.code))return;pendingLink=null;
      linkUpdateRequired=e.protocol;}
    // Tells the page to ask for the pendingLink action; evaluateJavascript has to run on the UI
    // thread.
    if(web!=null)runOnUiThread(()->web.evaluateJavascript("window.dispatchEvent(new Event('personalink'))",null));
  }
  /**
   * -1 means no update is needed; any other value is the protocol recorded by handleLink.
   */
  private volatile int linkUpdateRequired=-1;
  /**
   * The update error is thrown only once, since the flag is reset before throwing. A recorded
   * protocol below PersonaSealedLink.PROTOCOL blames the Mac; an equal or higher one blames this
   * device.
   */
  private JSONObject pendingLinkValue()throws Exception{
    int p=linkUpdateRequired;
    if(p>=0){linkUpdateRequired=-1;
      throw new IOException(p<PersonaSealedLink.PROTOCOL?
        "Update Persona on the GM’s Mac, then scan its code again.":
        "Update Persona on this phone or tablet, then scan the code again.");}
    // A given parsed link is reported as pending only on the first call; later calls, or no link,
    // give pending false with a null hostName.
    PersonaSealedLink.Link l=pendingLink;if(l==null||pendingLinkReported)
      return new JSONObject().put("pending",false).put("hostName",JSONObject.NULL);
    pendingLinkReported=true;
    // Only the link's name and host go to the page; its secret stays in pendingLink for pair().
    return new JSONObject().put("pending",true).put("hostName",l.name).put("address",l.host);
  }
  /**
   * Validates a URL and method the page wants to reach before request() seals them for the GM's
   * Mac.
   */
  static final class RequestPolicy{
    static final int PORT=PersonaSealedLink.LINK_PORT;static final String PACKAGE_PATH="/mobile/rulesets/packages/";
    /**
     * A lowercase letter or digit, then 1 to 127 units that are lowercase letters, digits, dot,
     * underscore, hyphen or an encoded colon "%3A", e.g. "core%3Abasic".
     */
    private static final Pattern PACKAGE_ID=Pattern.compile("[a-z0-9](?:[a-z0-9._-]|%3A){1,127}");
    /**
     * A handout UUID followed by a 64-character lowercase hex image hash.
     */
    private static final Pattern HANDOUT_IMAGE=Pattern.compile(
      "/mobile/handouts/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}/image/[0-9a-f]{64}");
    /**
     * Exact path to the set of allowed methods; paths not listed here must match the handout or
     * package rules in check().
     */
    static final Map<String,Set<String>> ROUTES;
    /**
     * The order is fixed, version first; the version allows up to 64 unreserved characters or
     * "%2B" units, e.g. "version=1.2.0%2Bb1&sha256=" followed by 64 hex digits.
     */
    private static final Pattern PACKAGE_QUERY=Pattern.compile(
      "version=(?:[A-Za-z0-9._~-]|%2B){1,64}&sha256=[a-f0-9]{64}");
    static{Map<String,Set<String>> m=new HashMap<>();
      // POST-only routes.
      for(String p:new String[]{"/mobile/capabilities","/mobile/device/label","/mobile/unpair",
        "/mobile/character/hp","/mobile/character/roll","/mobile/character/rest",
        "/mobile/character/spell-use","/mobile/character/ruleset-play","/mobile/character/advance",
        "/mobile/character/migrate","/mobile/character/campaign-message","/mobile/character/portrait",
        "/mobile/character/portrait/generate","/mobile/quests/operation","/mobile/pregen-offers/respond",
        "/mobile/handouts/operation"})
        m.put(p,Set.of("POST"));
      // GET-only routes.
      for(String p:new String[]{"/mobile/device","/mobile/rulesets",
        "/mobile/character/status","/mobile/character/migration","/mobile/character/portrait/status",
        "/mobile/quests","/mobile/pregen-offers","/mobile/handouts"})
        m.put(p,Set.of("GET"));
      // The character route alone takes both GET and PUT; the map is frozen once built.
      m.put("/mobile/character",Set.of("GET","PUT"));ROUTES=Collections.unmodifiableMap(m);}
    /**
     * Accepts 1 to 128 printable ASCII characters from '!' to '~', so spaces, control and
     * non-ASCII characters are rejected.
     */
    static boolean validCharacter(String id){
      if(id.isEmpty()||id.length()>128)return false;
      for(int i=0;i<id.length();i++){char c=id.charAt(i);if(c<'!'||c>'~')return false;}return true;
    }
    /**
     * Returns the character id to send, or null when none applies. Every rejection throws the same
     * message, so the page cannot tell which rule failed.
     */
    static String check(URL url,String method,Object optionalCharacter)throws IOException{
      IOException denied=new IOException("Only Persona on local Wi-Fi is allowed.");
      // Requires plain http, a private IPv4 literal, and an explicit port equal to PORT;
      // URL.getPort gives -1 when the port is omitted, so such URLs fail. User info, a fragment or
      // a null method also fail.
      if(!"http".equals(url.getProtocol())||!privateIP(url.getHost())||url.getPort()!=PORT||
         url.getUserInfo()!=null||url.getRef()!=null||method==null)
        throw denied;
      String path=url.getPath(),query=url.getQuery();Set<String> allowed=ROUTES.get(path);
      if(allowed!=null){
        // Listed routes may not carry a query.
        if(query!=null||!allowed.contains(method))throw denied;
      }else if(HANDOUT_IMAGE.matcher(path).matches()){
        // Handout images are GET only and take no query.
        if(query!=null||!method.equals("GET"))throw denied;
      }else if(path.startsWith(PACKAGE_PATH)){
        // Package downloads need GET, a valid id after the prefix, and the exact version and
        // sha256 query.
        if(!method.equals("GET")||
           !PACKAGE_ID.matcher(path.substring(PACKAGE_PATH.length())).matches()||
           query==null||!PACKAGE_QUERY.matcher(query).matches())
          throw denied;
      }else throw denied;
      // No character, or an empty string, means none; any non-string value is refused.
      if(optionalCharacter==null)return null;
      if(!(optionalCharacter instanceof String))throw denied;
      String id=(String)optionalCharacter;if(id.isEmpty())return null;
      if(!validCharacter(id))throw denied;return id;
    }
  }
  private static boolean privateIP(String h){String[]p=h.split("\\.",-1);if(p.length!=4)return false;int[]n=new int[4];
    try{for(int i=0;i<4;i++){n[i]=Integer.parseInt(p[i]);if(n[i]<0||n[i]>255||!Integer.toString(n[i]).equals(p[i]))return false;}}
    catch(Exception e){return false;}
    return n[0]==10||(n[0]==172&&n[1]>=16&&n[1]<=31)||(n[0]==192&&n[1]==168);
  }
  /**
   * An error wins over a value, and a null value becomes JSON null; the id is quoted as a
   * JavaScript string. The script runs on the UI thread only if the activity still exists, and any
   * JSON failure drops the reply.
   */
  private void reply(String id,Object value,String error){try{JSONObject o=new JSONObject();if(error!=null)o.put("error",error);else o.put("value",value==null?JSONObject.NULL:value);final String js="window.personaReply("+JSONObject.quote(id)+","+o+")";
    runOnUiThread(()->{if(!isDestroyed())web.evaluateJavascript(js,null);});}catch(Exception ignored){}}
  static boolean validDeviceId(String id){
    return id!=null&&DEVICE_ID.matcher(id).matches();
  }
  /**
   * Synchronized so only one LinkStore exists; sealedSend also locks on this instance around
   * counter updates.
   */
  private synchronized LinkStore links(){return linkStore==null?(linkStore=new LinkStore(this)):linkStore;}
  /**
   * Takes the first network with Wi-Fi transport and no VPN; exchange opens its connections on
   * that Network, so traffic is bound to it.
   */
  private Network wifi()throws IOException{ConnectivityManager c=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    for(Network n:c.getAllNetworks()){NetworkCapabilities cap=c.getNetworkCapabilities(n);
      if(cap!=null&&cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&!cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return n;}
    throw new IOException("Connect to the GM’s Wi-Fi network first.");
  }
  /**
   * Returns status and the body parsed as a JSON object, for error statuses too; a body that is
   * not a JSON object throws. Connect timeout is 4 s and read timeout is the caller's.
   */
  private JSONObject exchange(Network n,URL url,String method,Map<String,String> extra,byte[] body,int timeout,int limit)throws Exception{
    HttpURLConnection c=(HttpURLConnection)n.openConnection(url);c.setInstanceFollowRedirects(false);c.setConnectTimeout(4000);c.setReadTimeout(timeout);
    c.setRequestMethod(method);try{for(Map.Entry<String,String>e:extra.entrySet())c.setRequestProperty(e.getKey(),e.getValue());
      // Fixed-length streaming sends the body with its exact length instead of buffering it.
      if(body!=null){c.setDoOutput(true);c.setFixedLengthStreamingMode(body.length);c.setRequestProperty("Content-Type","application/json");
        try(OutputStream o=c.getOutputStream()){o.write(body);}}
      // Redirects are neither followed nor accepted.
      int status=c.getResponseCode();if(status>=300&&status<400)throw new IOException("Redirects are not allowed.");
      try(InputStream input=status>=400?c.getErrorStream():c.getInputStream()){if(input==null)throw new IOException("No response from the GM’s Mac.");
        // Reading stops with an error as soon as the collected bytes pass limit.
        ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]buffer=new byte[8192];for(int r;(r=input.read(buffer))!=-1;){o.write(buffer,0,r);
          if(o.size()>limit)throw new IOException("Response too large.");}
        JSONObject data=new JSONObject();data.put("status",status);data.put("data",new JSONObject(o.toString("UTF-8")));return data;}
    }finally{c.disconnect();}
  }
  /**
   * Builds the same status and data shape as exchange, so the page handles local refusals like
   * server answers.
   */
  private static JSONObject refusal(int status,String message)throws Exception{
    return new JSONObject().put("status",status).put("data",new JSONObject().put("error",message));
  }
  /**
   * Pairs this device with the GM's Mac. It checks the host, fetches /mobile/info, lets readInfo
   * decide whether pairing can go ahead, and derives a key from the code and invite. It then sends
   * a sealed claim carrying a fresh ephemeral public key, opens the answer, and stores the derived
   * device key with counter 0.
   */
  private JSONObject pair(JSONObject request)throws Exception{
    // With "link" set, the scanned pending link supplies host and secret; if none is pending, the
    // user must scan again.
    PersonaSealedLink.Link link=request.optBoolean("link",false)?pendingLink:null;
    if(request.optBoolean("link",false)&&link==null)throw new IOException("Scan the GM’s pairing code again.");
    String host=link!=null?link.host:request.optString("address"),
      code=link!=null?link.secret:request.optString("code"),body=request.optString("body");
    // The host must be a private IPv4 literal before any network use.
    if(!privateIP(host))throw new IOException("Only Persona on local Wi-Fi is allowed.");
    // Re-serializing the body sends only a valid JSON object.
    final String clean;try{clean=new JSONObject(body).toString();}
    catch(Exception e){throw new IOException("Missing pairing details.");}
    Network network=wifi();String base="http://"+host+":"+RequestPolicy.PORT;
    JSONObject preflight=exchange(network,new URL(base+"/mobile/info"),"GET",
      Collections.emptyMap(),null,10000,65536);
    // Only service, a numeric protocol, and the invite's id and kind reach readInfo; other
    // preflight fields are dropped.
    Map<String,Object> wire=new HashMap<>();JSONObject pd=preflight.getJSONObject("data");
    if(pd.has("service"))wire.put("service",pd.opt("service"));
    if(pd.opt("protocol")instanceof Number)wire.put("protocol",pd.opt("protocol"));
    JSONObject pi=pd.optJSONObject("invite");if(pi!=null){Map<String,Object>inviteFields=new HashMap<>();
      inviteFields.put("id",pi.opt("id"));inviteFields.put("kind",pi.opt("kind"));wire.put("invite",inviteFields);}
    // info[0] names the outcome; for any outcome not refused below, info[1] is the invite and
    // info[2] the sealing mode.
    String[]info=PersonaSealedLink.readInfo(preflight.getInt("status"),wire);
    final String invite,sealing;switch(info[0]){
      case "no-invite":return refusal(403,link==null?
        "Pairing code is invalid or expired. Ask the GM for a new code.":
        "This pairing code has ended. Ask the GM to show a new one.");
      case "update-mac":return refusal(426,
        "Update Persona on the GM’s Mac. This phone uses the encrypted connection.");
      case "update-phone":return refusal(426,"Update Persona on this phone or tablet.");
      default:invite=info[1];sealing=info[2];}
    // Only the "secret" sealing mode can continue.
    if(!"secret".equals(sealing))
      return refusal(426,"Update Persona on the GM’s Mac. This phone uses the encrypted connection.");
    // A scanned link must name the invite the Mac is now offering.
    if(link!=null&&!link.invite.equals(invite))return refusal(403,
      "This pairing code has ended. Ask the GM to show a new one.");
    byte[]key=PersonaSealedLink.pairKey(sealing,code,invite);
    // A null key means the entered code is rejected.
    if(key==null)return refusal(403,"Enter the 26 characters shown under the GM’s pairing code.");
    WeavyrnSealed.EphemeralKey pending=WeavyrnSealed.newEphemeralKey();
    // The pairing claim is sealed under the invite with counter 0 and path /mobile/pair.
    PersonaSealedLink.Sealed sealed=PersonaSealedLink.seal(key,"invite",invite,
      PersonaSealedLink.requestPlaintext(0L,"POST","/mobile/pair",null,
        PersonaSealedLink.claimBody(clean,pending.publicKeyBase64())),WeavyrnSealed.randomNonce());
    byte[]envelope=sealed.wire.getBytes(StandardCharsets.UTF_8);
    // The size limit is checked before anything is sent.
    if(envelope.length>PersonaSealedLink.MAX_REQUEST_BYTES)throw new IOException("This pairing request is too large.");
    JSONObject resp=exchange(network,new URL(base+"/sealed/v1"),"POST",
      Map.of("X-Persona-Protocol",String.valueOf(PersonaSealedLink.PROTOCOL),
        "X-Weavyrn-Invite",invite),
      envelope,60000,PersonaSealedLink.MAX_ANSWER_BYTES);
    // A non-200 outer status goes back to the page unchanged.
    if(resp.getInt("status")!=200)return resp;
    final JSONObject answer;
    try{JSONObject data=resp.getJSONObject("data");
      // The answer is opened with the same key and the nonce used for this request; any failure
      // becomes one message.
      answer=new JSONObject(PersonaSealedLink.openAnswer(key,"invite",invite,sealed.nonce,
        data.getString("n"),data.getString("c")));}catch(Exception e){
      throw new IOException("The GM’s Mac sent an answer this phone could not verify.");}
    // A non-200 inner status is passed on with its body.
    JSONObject answerBody=answer.getJSONObject("body");if(answer.getInt("status")!=200)
      return new JSONObject().put("status",answer.getInt("status")).put("data",answerBody);
    // The device id must be in UUID form, and the device key is derived from the ephemeral key,
    // token, epk and invite; either failing gives one update message.
    String id=answerBody.optString("deviceId");byte[]device;
    try{if(!validDeviceId(id))throw new IOException();
      device=PersonaSealedLink.deviceKey(pending,answerBody.optString("token"),answerBody.optString("epk"),invite);
    }catch(Exception e){throw new IOException(
      "The GM’s Persona sent an answer this device cannot use. Update Persona on both devices.");}
    // Counter 0 is stored, so the first sealed request uses 1; the raw key bytes are then zeroed.
    links().save(id,WeavyrnSealed.toHex(device),0L);Arrays.fill(device,(byte)0);
    // Token and epk are removed before the body reaches the page, and the host is added as
    // address.
    answerBody.remove("token");answerBody.remove("epk");answerBody.put("address",host);
    // The pending link is cleared only if it is still the one used, so a link scanned meanwhile
    // survives.
    if(link!=null&&pendingLink==link)pendingLink=null;
    return new JSONObject().put("status",200).put("data",answerBody);
  }
  /**
   * Checks the page's URL with RequestPolicy, then sends method, path plus query, character and
   * body sealed to /sealed/v1 on the same host. Paths ending in /generate get 260 s and others 20
   * s; e.g. /mobile/character/portrait/generate waits 260000 ms.
   */
  private JSONObject request(JSONObject request)throws Exception{
    URL url=new URL(request.getString("url"));String method=request.optString("method",null);
    String character=RequestPolicy.check(url,method,
      request.has("character")&&!request.isNull("character")?request.get("character"):null);
    String id=request.optString("deviceId");if(!validDeviceId(id))
      return refusal(401,"Pair this device again with the GM.");
    // An empty body becomes "{}", so GET requests also carry an object.
    String body=request.optString("body");if(body.isEmpty())body="{}";
    final String clean;try{clean=new JSONObject(body).toString();}
    catch(Exception e){throw new IOException("The request body must be an object.");}
    String path=url.getPath()+(url.getQuery()==null?"":"?"+url.getQuery());
    URL sealed=new URL("http://"+url.getHost()+":"+RequestPolicy.PORT+"/sealed/v1");
    return sealedSend(wifi(),sealed,id,method,path,character,clean,
      url.getPath().endsWith("/generate")?260000:20000,true);
  }
  /**
   * Sends one sealed request under the stored device key. The counter is raised and saved under
   * the links() lock before sending, so a failed send still uses up its number and no number is
   * sent twice; e.g. stored 41 sends and stores 42.
   */
  private JSONObject sealedSend(Network network,URL url,String id,String method,
                                String path,String character,String body,int timeout,
                                boolean allowReplayCatchUp)throws Exception{
    byte[]key;long counter;
    synchronized(links()){
      JSONObject stored=links().get(id);if(stored==null)return refusal(401,
        "Pair this device again with the GM.");
      key=WeavyrnSealed.fromHex(stored.getString("key"));
      // 9007199254740991 is 2^53−1, the largest integer a double holds exactly; reaching it
      // deletes the link and forces pairing again.
      counter=stored.getLong("counter")+1;if(counter>=9007199254740991L){
        links().delete(id);return refusal(401,"Pair this device again with the GM.");}
      links().save(id,stored.getString("key"),counter);
    }
    PersonaSealedLink.Sealed sealed=PersonaSealedLink.seal(key,"device",id,
      PersonaSealedLink.requestPlaintext(counter,method,path,character,body),
      WeavyrnSealed.randomNonce());
    byte[]envelope=sealed.wire.getBytes(StandardCharsets.UTF_8);
    if(envelope.length>PersonaSealedLink.MAX_REQUEST_BYTES)throw new IOException("This request is too large.");
    JSONObject response=exchange(network,url,"POST",Map.of("X-Persona-Protocol",
      String.valueOf(PersonaSealedLink.PROTOCOL),"X-Weavyrn-Device",id),
      envelope,timeout,PersonaSealedLink.MAX_ANSWER_BYTES);
    if(response.getInt("status")!=200){
      // A 401 from the Mac removes the stored link.
      if(response.getInt("status")==401)links().delete(id);
      return response;
    }
    JSONObject answer;
    try{JSONObject data=response.getJSONObject("data");
      answer=new JSONObject(PersonaSealedLink.openAnswer(key,"device",id,sealed.nonce,
        data.getString("n"),data.getString("c")));}catch(Exception e){
      throw new IOException("The GM’s Mac sent an answer this phone could not verify.");}
    JSONObject answerBody=answer.getJSONObject("body");
    // On a replay refusal with a lastCounter of 0 or more, the stored counter is raised to the
    // larger of the two and the request is resent once with catch-up turned off. E.g. stored 42
    // and lastCounter 57 store 57, and the retry sends 58. A second replay is returned to the page
    // as a 409.
    if(answer.getInt("status")==409&&"replay".equals(answerBody.optString("code"))){
      if(answerBody.optLong("lastCounter",-1)>=0&&allowReplayCatchUp){
        synchronized(links()){JSONObject stored=links().get(id);
          if(stored!=null)links().save(id,stored.getString("key"),
            Math.max(stored.getLong("counter"),answerBody.getLong("lastCounter")));}
      return sealedSend(network,url,id,method,path,character,body,timeout,false);}
    }
    // Returns the inner status and body in the same shape as exchange.
    return new JSONObject().put("status",answer.getInt("status")).put("data",answerBody);
  }
  /**
   * Service name to resolved address, filled by discovery callbacks and read by initiativeRequest.
   */
  private final ConcurrentHashMap<String,InetSocketAddress> initiativeHosts=new ConcurrentHashMap<>();
  /**
   * Clears earlier results, browses for about 1.6 s, then stops and waits up to 2 s for the stop
   * step to run. Only services resolved on port 8767 at a private IPv4 address are kept; each is
   * returned with its service name as both serviceName and name.
   */
  private JSONArray discoverInitiative()throws Exception{
    NsdManager nsd=(NsdManager)getSystemService(NSD_SERVICE);CountDownLatch done=new CountDownLatch(1);
    initiativeHosts.clear();
    final NsdManager.DiscoveryListener listener=new NsdManager.DiscoveryListener(){
      // A failed start still releases the latch so the wait does not run its full length.
      public void onStartDiscoveryFailed(String type,int code){try{nsd.stopServiceDiscovery(this);}catch(Exception ignored){}done.countDown();}
      public void onStopDiscoveryFailed(String type,int code){done.countDown();}
      public void onDiscoveryStarted(String type){}
      public void onServiceFound(NsdServiceInfo info){
        if(info.getServiceType().startsWith("_dorrelia-initiative._tcp."))
          nsd.resolveService(info,new NsdManager.ResolveListener(){
            public void onResolveFailed(NsdServiceInfo i,int code){}
            public void onServiceResolved(NsdServiceInfo r){InetAddress host=r.getHost();int port=r.getPort();
            if(host!=null&&port==8767&&privateIP(host.getHostAddress()))initiativeHosts.put(r.getServiceName(),
              new InetSocketAddress(host,port));}});}
      public void onServiceLost(NsdServiceInfo s){initiativeHosts.remove(s.getServiceName());}
      public void onDiscoveryStopped(String type){}};
    runOnUiThread(()->nsd.discoverServices("_dorrelia-initiative._tcp.",NsdManager.PROTOCOL_DNS_SD,listener));
    // The stop runs on the UI thread and releases the latch afterwards.
    Thread.sleep(1600);runOnUiThread(()->{try{nsd.stopServiceDiscovery(listener);}catch(Exception ignored){}done.countDown();});
    done.await(2,TimeUnit.SECONDS);
    JSONArray result=new JSONArray();
    for(String name:initiativeHosts.keySet())
      result.put(new JSONObject().put("serviceName",name).put("name",name));
    return result;
  }
  /**
   * Sends one plain HTTP request to a discovered Initiative host. Pair, sync, unpair, info and
   * roll take GET or POST; the generation paths take POST only. An unknown service name triggers
   * one fresh discovery before giving up.
   */
  private JSONObject initiativeRequest(JSONObject request)throws Exception{
    String serviceName=request.getString("serviceName"),path=request.getString("path"),method=request.getString("method");
    boolean generation=path.matches("/mobile/generation/(status|start|job|cancel)");
    if(!(path.matches("/mobile/(pair|sync|unpair|info|roll)")||generation)||
      !(method.equals("GET")||method.equals("POST"))||(generation&&!method.equals("POST")))
      throw new IOException(
        "Only Initiative’s fixed local pairing, character-sharing, roll, and portrait-job routes are allowed.");
    InetSocketAddress selected=initiativeHosts.get(serviceName);
    if(selected==null){discoverInitiative();selected=initiativeHosts.get(serviceName);}
    if(selected==null)throw new IOException("Initiative is not currently visible on this Wi-Fi. Search again while its app is open.");
    ConnectivityManager conn=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);Network network=null;
    for(Network next:conn.getAllNetworks()){NetworkCapabilities cap=conn.getNetworkCapabilities(next);
      if(cap!=null&&cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&!cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){network=next;break;}}
    if(network==null)throw new IOException("Connect to the same Wi-Fi network as Initiative.");
    // The request is opened on the chosen Wi-Fi network, to the resolved address and port plus the
    // checked path.
    HttpURLConnection con=(HttpURLConnection)network.openConnection(new URL("http://"+selected.getAddress().getHostAddress()+":"+selected.getPort()+path));
    con.setInstanceFollowRedirects(false);con.setConnectTimeout(5000);con.setReadTimeout(12000);con.setRequestMethod(method);
    // A bearer token is sent only when one is given.
    try{String token=request.optString("token");if(!token.isEmpty())con.setRequestProperty("Authorization","Bearer "+token);
    // The body is capped at 128000 bytes; an empty body sends nothing.
    byte[] body=request.optString("body").getBytes(StandardCharsets.UTF_8);if(body.length>128000)throw new IOException("Initiative request too large.");
    if(body.length>0){con.setDoOutput(true);con.setRequestProperty("Content-Type","application/json");try(OutputStream o=con.getOutputStream()){o.write(body);}}
    int status=con.getResponseCode();if(status>=300&&status<400)throw new IOException("Redirects are not allowed.");
    // A declared length over 8000000 is refused before reading; an unknown length is still capped
    // while streaming.
    if(con.getContentLength()>8000000)throw new IOException("Initiative response too large.");
    try(InputStream input=status>=400?con.getErrorStream():con.getInputStream()){if(input==null)throw new IOException("Initiative returned no response.");
    ByteArrayOutputStream output=new ByteArrayOutputStream();byte[]buffer=new byte[8192];for(int read;(read=input.read(buffer))!=-1;){output.write(buffer,0,read);
    if(output.size()>8000000)throw new IOException("Initiative response too large.");}
    JSONObject result=new JSONObject();result.put("status",status);result.put("data",new JSONObject(output.toString("UTF-8")));return result;}
    }finally{con.disconnect();}
  }
  /**
   * Code 21 answers the file chooser, with null when cancelled, and clears the callback. Code 20
   * writes the held backup text to the chosen document and shows any failure in a dialog.
   */
  @Override protected void onActivityResult(int c,int r,Intent i){super.onActivityResult(c,r,i);
    if(c==21){if(fileCallback!=null)fileCallback.onReceiveValue(r==RESULT_OK&&i!=null?new Uri[]{i.getData()}:null);fileCallback=null;}
    else if(c==20&&r==RESULT_OK&&i!=null){try(OutputStream o=getContentResolver().openOutputStream(i.getData())){o.write(backup.getBytes(StandardCharsets.UTF_8));}
      catch(Exception e){new android.app.AlertDialog.Builder(this).setMessage("Backup could not be saved: "+e.getMessage()).setPositiveButton("OK",null).show();}}
  }
  /**
   * Back asks for confirmation before finishing the activity.
   */
  @Override public void onBackPressed(){new android.app.AlertDialog.Builder(this).setMessage("Close Persona? Unsaved edits will be lost.").setPositiveButton("Close",(d,w)->finish()).setNegativeButton("Keep playing",null).show();}

  /// Keeps each paired device's link key and request counter in a no-backup
  /// file, encrypted with a non-exportable AES-GCM key from AndroidKeyStore.
  static final class LinkStore{
    /**
     * The AndroidKeyStore alias of the key that encrypts the store file.
     */
    private static final String ALIAS="persona-phone-link-v1";
    /**
     * Writes go to temp first, then replace file.
     */
    private final File file,temp;
    LinkStore(Context context){File directory=context.getNoBackupFilesDir();file=new File(directory,"persona-phone-link.bin");temp=new File(directory,"persona-phone-link.tmp");}
    /**
     * Reuses the key under ALIAS or generates a 256-bit AES key for GCM without padding; the IV is
     * left for the cipher to choose on each encryption.
     */
    private SecretKey key()throws Exception{KeyStore store=KeyStore.getInstance("AndroidKeyStore");store.load(null);
      if(store.containsAlias(ALIAS))return((KeyStore.SecretKeyEntry)store.getEntry(ALIAS,null)).getSecretKey();
      KeyGenerator generator=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256).build());return generator.generateKey();}
    /**
     * File layout is a version byte 1, the IV length byte, the IV, then ciphertext and tag; with a
     * 12-byte IV, ciphertext starts at offset 14. Any read or decrypt failure deletes the file and
     * returns an empty object, which drops every stored link.
     */
    private synchronized JSONObject all(){if(!file.exists())return new JSONObject();
      try{byte[]value=Files.readAllBytes(file.toPath());if(value.length<2||value[0]!=1)throw new IOException("format");
        int length=value[1]&255;Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,key(),new GCMParameterSpec(128,value,2,length));
        return new JSONObject(new String(cipher.doFinal(value,length+2,value.length-length-2),StandardCharsets.UTF_8));
      }catch(Exception e){file.delete();return new JSONObject();}}
    /**
     * Encrypts the whole map with a fresh IV, syncs it to temp, then moves it over file
     * atomically, so a reader sees either the old or the new file.
     */
    private synchronized void write(JSONObject value)throws Exception{Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE,key());byte[]iv=cipher.getIV(),sealed=cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
      try(FileOutputStream output=new FileOutputStream(temp)){output.write(1);output.write(iv.length);output.write(iv);output.write(sealed);output.getFD().sync();}
      Files.move(temp.toPath(),file.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}
    /**
     * Returns null when the id has no entry.
     */
    synchronized JSONObject get(String id){return all().optJSONObject(id);}
    /**
     * Rewrites the whole file to add or replace one entry.
     */
    synchronized void save(String id,String key,long counter)throws Exception{JSONObject value=all();value.put(id,new JSONObject().put("key",key).put("counter",counter));write(value);}
    /**
     * Writes only when the id was present and ignores all errors.
     */
    synchronized void delete(String id){try{JSONObject value=all();if(value.remove(id)!=null)write(value);}catch(Exception ignored){}}
  }
  /**
   * Each message is parsed on the worker and answered through reply under its id; any exception
   * becomes an error reply.
   */
  final class Bridge{@JavascriptInterface public void postMessage(String raw){worker.execute(()->{
      String id="";try{JSONObject message=new JSONObject(raw);id=message.getString("id");File file=new File(getFilesDir(),"characters.json");Object result;
        switch(message.getString("action")){
          // Returns the raw file text, or null when no file exists yet.
          case "read":result=file.exists()?new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8):null;break;
          // The text must parse as JSON before anything is written. It is synced to a temp file,
          // the current file is copied to characters.json.bak, and then the temp file atomically
          // replaces it.
          case "write":String text=message.getString("text");new JSONObject(text);File temporary=new File(getFilesDir(),"characters.tmp");try(FileOutputStream output=new FileOutputStream(temporary)){output.write(text.getBytes(StandardCharsets.UTF_8));output.getFD().sync();}
            if(file.exists())Files.copy(file.toPath(),new File(getFilesDir(),"characters.json.bak").toPath(),StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary.toPath(),file.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);result=null;break;
          case "pair":result=pair(message);break;case "pendingLink":result=pendingLinkValue();break;case "request":result=MainActivity.this.request(message);break;
          // An invalid device id is ignored and still answered with success.
          case "forget":String forgetId=message.optString("deviceId");if(validDeviceId(forgetId))links().delete(forgetId);result=null;break;
          case "discoverInitiative":result=discoverInitiative();break;case "initiativeRequest":result=initiativeRequest(message);break;
          // Printing starts on the UI thread; the reply is sent before printing finishes.
          case "print":runOnUiThread(()->((PrintManager)getSystemService(PRINT_SERVICE))
            .print("Persona character",web.createPrintDocumentAdapter("Persona"),null));result=null;break;
          // The text is held in backup until the create-document result with code 20 arrives.
          case"export":backup=message.getString("text");runOnUiThread(()->{Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.setType("application/json");i.addCategory(Intent.CATEGORY_OPENABLE);i.putExtra(Intent.EXTRA_TITLE,"persona-characters.json");startActivityForResult(i,20);});result=null;break;
          default:throw new IOException("Unsupported device action");}reply(id,result,null);
      }catch(Exception e){reply(id,null,e.getMessage()==null?"Device operation failed":e.getMessage());}
    });}}
}
