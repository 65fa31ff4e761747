/*
 * An Atmosphere service at /templateEditor/{context} that keeps browser connections open and, on
 * an init request, starts a template editor process on this machine. Each accepted request spawns
 * a worker thread. The thread picks a free local port from 10050 to 10054 using a shared rotating
 * counter, then launches the editor by one of two routes. With the replacement flag off, it builds
 * a query-string URL. With the flag on, it uses RemoteApplication with Base64-decoded command-line
 * arguments. Results return to the browser as MANAGEMENT broadcasts: "starting" with the port,
 * "securityError", or "startup_error".
 */
package com.mimerel.desk;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.mimerel.desk.downloader.RemoteApplication;
import com.mimerel.desk.manager.Bootstrap;
import com.mimerel.hub.DynamicRequest;
import com.mimerel.hub.DynamicResponse;
import com.mimerel.hub.Helper;
import com.mimerel.hub.ServiceType;
import com.mimerel.hub.UrlContext;
import com.mimerel.hub.dto.decoder.DynamicRequestDecoder;
import com.mimerel.hub.dto.encoder.DynamicResponseEncoder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.PathParam;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.interceptor.CorsInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ManagedService(path = "/templateEditor/{context}", interceptors = { CorsInterceptor.class })
public class TemplateEditorHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(TemplateEditorHandler.class);

  private static Set<String> connected = new HashSet<String>();

  // Filled from the {context} path segment; the worker thread later parses it into the backend
  // URL.
  @PathParam
  private String context;

  // A missing context closes the connection at once instead of suspending it, so no request from
  // that browser reaches onMessage.
  @Ready
  public synchronized void onReady(final AtmosphereResource r) {
    LOGGER.info("Browser {} connected.", r.uuid());
    if (context == null) {
      LOGGER.info("Null context");
      Helper.closeConnection(r);
      return;
    }
    r.suspend();
  }

  // With no resource there is nothing to close or remove. Otherwise the uuid removal is made under
  // the set's own lock, since the set is static and shared by every handler instance.
  @Disconnect
  public synchronized void onDisconnect(AtmosphereResourceEvent event) {
    AtmosphereResource resource = event.getResource();
    if (resource == null) {
      LOGGER.info("Browser disconnected: no resource");
      return;
    }
    Helper.closeConnection(resource);
    synchronized (connected) {
      connected.remove(resource.uuid());
    }
  }

  // percent-encodes the characters that would break the query string
  private static String escapeHTML(String s) {
    // Example: "a=b&c" becomes "a=b%26c". The characters '=', '%', spaces and all characters not
    // listed below pass through unchanged.
    StringBuilder out = new StringBuilder(Math.max(16, s.length()));
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '&') {
        out.append("%26");
      } else if (c == ':') {
        out.append("%3A");
      } else if (c == '/') {
        out.append("%2F");
      } else if (c == '"') {
        out.append("%22");
      } else if (c == '#') {
        out.append("%23");
      } else if (c == '+') {
        out.append("%2B");
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  // Shared by all threads. It is read and written only through the synchronized updateLast, so
  // concurrent starts get different offsets, cycling 1, 2, 3, 4, 0.
  private static int last = 0;

  private static synchronized int updateLast() {
    last = (last + 1) % 5;
    return last;
  }

  // One instance runs per init request on its own thread. It reads the enclosing handler's context
  // field, not a copy taken at creation.
  private final class StartTicketEditorThread implements Runnable {

    private final ArrayNode args;

    private final AtmosphereResource rs;

    private StartTicketEditorThread(ArrayNode args, AtmosphereResource rs) {
      this.args = args;
      this.rs = rs;
    }

    @Override
    public void run() {
      long start = System.currentTimeMillis();
      try {
        UrlContext urlContext = UrlContext.parse(context);
        rs.suspend();
        int port = -1;
        // Up to five ports are probed. Each probe binds a ServerSocket that try-with-resources
        // closes at once, so the port is free again for the editor. The first port that binds
        // wins; if all five fail, the IllegalStateException ends up in handleStartupError.
        for (int i = 0; i < 5; i++) {
          int tryPort = 10_050 + updateLast();
          try (ServerSocket socket = new ServerSocket(tryPort)) {
            port = tryPort;
            break;
          } catch (IOException e) {
            LOGGER.info("Port test failed ({})", i, e);
          }
        }
        if (port < 0) {
          throw new IllegalStateException("No port available");
        }
        startRemoteApp(rs, args, start, urlContext, port);
      } catch (IOException | URISyntaxException | RuntimeException e) {
        handleStartupError(rs, start, e);
      }

    }

    /**
     * The replacement flag picks the route. Either way, the "starting" message is broadcast only
     * if this method returns without throwing.
     */
    private void startRemoteApp(AtmosphereResource rs, ArrayNode args, long start, UrlContext urlContext, int port)
        throws MalformedURLException, IOException, URISyntaxException {
      URL backendUrl = new URL(urlContext.getBackendUrl());
      if (!MainApplication.useJavawsReplacement) {
        // Every argument is escaped and followed by '&', then the port is appended. Example: args
        // ["a=x/y"] and port 10051 give "a=x%2Fy&port=10051". Because the path starts with '/', it
        // replaces the backend URL's own path.
        StringBuilder qs = new StringBuilder();
        for (int i = 0; i < args.size(); i++) {
          qs.append(escapeHTML(args.get(i).asText()));
          qs.append("&");
        }
        qs.append("port=").append(port);
        URL javawsUrl = new URL(backendUrl, "/tnpr/?ticketEditorJnlp&" + qs);
        ProcessBuilder builder = Helper.buildProcess(start, javawsUrl, new Properties());
        Helper.startProcess(start, builder);
      } else {
        ArrayList<String> params = buildEditorParams(args, start, port);

        URL javawsUrl = new URL(backendUrl, "/tnpr/?ticketEditorJnlp");
        RemoteApplication remoteApplication = new RemoteApplication(Bootstrap.getJar());
        // A security error is always reported to the browser, but the process starts only when the
        // override flag is set. cleanup runs after the start. Download or preparation failures go
        // to handleStartupError.
        remoteApplication.prepareApplication((processBuilder, securityError) -> {
          if (securityError != null) {
            rs.getBroadcaster().broadcast(new DynamicResponse(ServiceType.MANAGEMENT, "securityError", Arrays.asList("deviceDrivers", securityError)));
          }
          if ((securityError != null) && !MainApplication.overrideSecurityError) {
            return;
          }
          Helper.startProcess(start, processBuilder);
          remoteApplication.cleanup();
        }, e -> handleStartupError(rs, start, e), javawsUrl, new Properties(), null, params.toArray(new String[params.size()]));
      }
      rs.getBroadcaster().broadcast(new DynamicResponse(ServiceType.MANAGEMENT, "starting", Arrays.asList(Integer.toString(port))));
    }

    /**
     * Takes the text after the first '='. With no '=', indexOf gives -1 and the whole text is
     * used. That text is Base64-decoded with the default charset and wrapped in single quotes.
     * Invalid Base64 throws IllegalArgumentException, which run() reports as a startup error. Port
     * and start time are appended last, also quoted.
     */
    private ArrayList<String> buildEditorParams(ArrayNode args, long start, int port) {
      ArrayList<String> params = new ArrayList<>();
      Base64.Decoder base64Decoder = Base64.getDecoder();
      for (int i = 0; i < args.size(); i++) {
        String arg = args.get(i).asText();
        String parameterValue = arg.substring(arg.indexOf('=') + 1);
        params.add('\'' + new String(base64Decoder.decode(parameterValue)) + '\'');
      }
      params.add('\'' + Integer.toString(port) + '\'');
      params.add('\'' + Long.toString(start) + '\'');
      return params;
    }

    /**
     * The detail sent to the browser is the exception's localized message, which may be null.
     */
    private void handleStartupError(AtmosphereResource rs, long start, Exception e) {
      LOGGER.info("Unable to start template editor at " + start, e);
      rs.getBroadcaster().broadcast(new DynamicResponse(ServiceType.MANAGEMENT, "startup_error", Arrays.asList("templateEditor", e.getLocalizedMessage())));
    }
  }

  // A separate thread keeps the message callback from waiting on port probing and the process
  // launch.
  private void startTicketEditor(final AtmosphereResource rs, final ArrayNode args) {
    new Thread(new StartTicketEditorThread(args, rs)).start();
  }

  // Only requests that Helper.handleInit accepts start an editor. Setting the system property
  // "dummy" to true accepts them without launching anything.
  @Message(decoders = { DynamicRequestDecoder.class })
  public void onMessage(AtmosphereResource rs, DynamicRequest request) {
    if (Helper.handleInit(rs, request)) {
      if (Boolean.getBoolean("dummy")) {
        return;
      }
      startTicketEditor(rs, request.getArgs());
    }
  }

  // Returns the response unchanged so DynamicResponseEncoder serializes each broadcast for the
  // browser.
  @Message(encoders = { DynamicResponseEncoder.class })
  public DynamicResponse onMessage(final AtmosphereResource r, DynamicResponse response) {
    return response;
  }
}
