/*
 * Drives the local server over real WebSockets as a browser would: the server is started once on a
 * free port, and Browser connects with an Origin header, gathers whole text messages and records
 * the close. The tests cover the template editor's init starting javaws, an origin that is not
 * white listed being closed, the management version reply with the tray's connection count, the
 * update warning broadcast, and a malformed request. The javaws launch is observed through the
 * file named by the JAVAWS_ARGS environment variable, which is expected to receive the URL javaws
 * is given.
 */
package com.mimerel.desk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimerel.hub.dto.decoder.DynamicRequestDecoder;

import java.awt.MenuItem;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.atmosphere.cpr.AtmosphereFramework;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BrowserProtocolTest {

  private static final String ORIGIN = "http://billetterie";

  /**
   * Fields separated by '*', ending with the Base64 of the server URL; the '*' is why the server
   * keeps '*' literal in its mappings.
   */
  private static final String CONTEXT = "inst*user*fr-FR*x*12*" + b64("http://billetterie:8080/");

  private static final File JAVAWS_ARGS = new File(System.getenv("JAVAWS_ARGS"));

  private static int port;

  private static AtmosphereFramework framework;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the system pick a free port; the socket is closed at once so the server can bind
    // it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    framework = MainApplication.startServer("127.0.0.1", port);
  }

  private static String b64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes());
  }

  private static String init(String... args) {
    return "{\"type\":\"MANAGEMENT\",\"action\":\"init\",\"args\":[" + String.join(",", args) + "]}";
  }

  @Test
  void initStartsJavawsWithTheEditorJnlp() throws Exception {
    // The flag is static and shared by all tests, so it is set explicitly here.
    MainApplication.useJavawsReplacement = false;
    // Deleted first so readWhenWritten only sees what this run writes.
    JAVAWS_ARGS.delete();
    Browser browser = Browser.open("/templateEditor/" + CONTEXT, ORIGIN);
    browser.ws.sendText(init("\"template=fn5+\""), true);
    String starting = browser.await("starting");
    // Takes the port out of an answer such as {"args":["10051"]}.
    String editorPort = starting.replaceAll(".*\"args\":\\[\"(\\d+)\"\\].*", "$1");
    assertTrue(editorPort.matches("1005[0-4]"), starting);
    // The '+' in the template arrives URL-encoded as %2B.
    assertEquals("http://billetterie:8080/tnpr/?ticketEditorJnlp&template=fn5%2B&port=" + editorPort,
        readWhenWritten(JAVAWS_ARGS));
  }

  @Test
  void anotherOriginIsClosedAndStartsNothing() throws Exception {
    JAVAWS_ARGS.delete();
    Browser browser = Browser.open("/templateEditor/" + CONTEXT, "http://evil.test");
    browser.ws.sendText(init("\"template=" + b64("T1") + "\""), true);
    // The server is expected to close the connection itself within 10 seconds.
    browser.closed.get(10, TimeUnit.SECONDS);
    // Gives a wrongly started process time to write the file before checking it is absent.
    Thread.sleep(1000);
    assertFalse(JAVAWS_ARGS.exists());
  }

  @Test
  void managementAnswersVersionAndTheTrayCountsBrowsers() throws Exception {
    TrayManagerFactory tray = new TrayManagerFactory();
    tray.init();
    tray.addConnectionCount();
    // The connection count is the first item of the tray's popup menu.
    MenuItem count = tray.build().getPopupMenu().getItem(0);
    Browser first = Browser.open("/management/" + CONTEXT, ORIGIN);
    // The label changes on the server's thread, so it is polled rather than read once.
    awaitLabel(count, "1 browser connection(s)");
    first.ws.sendText(init(), true);
    assertTrue(first.await("version").contains("\"args\":[\"1.2.0\"]"));
    Browser second = Browser.open("/management/" + CONTEXT, ORIGIN);
    awaitLabel(count, "2 browser connection(s)");
    second.ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
    awaitLabel(count, "1 browser connection(s)");
    first.ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
  }

  @Test
  void updateRequiredIsBroadcastOnlyForAHigherVersion() throws Exception {
    String[] remote = { "1.2.0" };
    // Overriding loadRemoteVersion replaces the remote lookup with the value held in remote[0].
    UpdateManager updateManager = new UpdateManager(framework.getBroadcasterFactory(), "updateRequired") {
      @Override
      public String loadRemoteVersion() {
        return remote[0];
      }
    };
    // An equal version, and on the next check a lower one, require no update.
    assertEquals(Optional.empty(), updateManager.checkUpdate());
    remote[0] = "1.1.9";
    assertEquals(Optional.empty(), updateManager.checkUpdate());
    Browser browser = Browser.open("/management/" + CONTEXT, ORIGIN);
    // Compared part by part, 1.10 is above 1.2.0 because 10 > 2, even though it sorts lower as
    // text.
    remote[0] = "1.10";
    updateManager.start();
    // The arguments are the required version first, then the current one.
    assertTrue(browser.await("updateRequired").contains("\"args\":[\"1.10\",\"1.2.0\"]"));
    browser.ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
  }

  @Test
  void malformedRequestIsRejected() {
    // Truncated JSON must fail.
    assertThrows(IllegalArgumentException.class, () -> new DynamicRequestDecoder().decode("{\"action\":"));
  }

  private static String readWhenWritten(File file) throws Exception {
    // Waits up to 100 × 100 ms, that is 10 seconds, for the file to become non-empty.
    for (int i = 0; i < 100 && file.length() == 0; i++) {
      Thread.sleep(100);
    }
    return Files.readString(file.toPath()).trim();
  }

  private static void awaitLabel(MenuItem item, String label) throws InterruptedException {
    // Polls for up to 10 seconds, then asserts, so a timeout still reports the last label.
    for (int i = 0; i < 100 && !label.equals(item.getLabel()); i++) {
      Thread.sleep(100);
    }
    assertEquals(label, item.getLabel());
  }

  /**
   * A browser's WebSocket connection.
   */
  private static final class Browser implements WebSocket.Listener {

    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    private final CompletableFuture<Integer> closed = new CompletableFuture<>();

    private final StringBuilder partial = new StringBuilder();

    private WebSocket ws;

    /**
     * The first connection to a new path may be closed at once; it is then opened again.
     */
    static Browser open(String path, String origin) throws Exception {
      // Up to five attempts; a connection still open after 500 ms is taken as established.
      for (int i = 0; i < 5; i++) {
        Browser browser = new Browser();
        browser.ws = HttpClient.newHttpClient().newWebSocketBuilder().header("Origin", origin)
            .buildAsync(URI.create("ws://127.0.0.1:" + port + path), browser).get(10, TimeUnit.SECONDS);
        try {
          browser.closed.get(500, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
          return browser;
        }
      }
      throw new IllegalStateException("Connection always closed: " + path);
    }

    String await(String action) throws InterruptedException {
      // Each wait lasts up to 10 seconds, and messages with other actions are dropped on the way.
      for (String message; (message = messages.poll(10, TimeUnit.SECONDS)) != null;) {
        if (message.contains("\"action\":\"" + action + "\"")) {
          return message;
        }
      }
      throw new AssertionError("No " + action + " received");
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      // A text message may arrive in several parts; they are gathered until the last one.
      partial.append(data);
      if (last) {
        messages.add(partial.toString());
        partial.setLength(0);
      }
      // The WebSocket delivers nothing more until more messages are requested.
      webSocket.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      closed.complete(statusCode);
      return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
      // An error also completes the close with -1, so nothing waiting on closed hangs.
      closed.complete(-1);
    }
  }
}
