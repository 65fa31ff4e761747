/*
 * Atmosphere endpoint at /management/{context}: it tracks the uuids of the connected browsers,
 * reports their count to a listener on each connect and disconnect, and answers an init message
 * with the program's version. The set is static and shared by every handler instance, so it is
 * changed and counted only while locked, and the listener is called inside the lock.
 */
package com.mimerel.desk;

import com.mimerel.hub.DynamicRequest;
import com.mimerel.hub.DynamicResponse;
import com.mimerel.hub.Helper;
import com.mimerel.hub.ServiceType;
import com.mimerel.hub.dto.decoder.DynamicRequestDecoder;
import com.mimerel.hub.dto.encoder.DynamicResponseEncoder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntConsumer;

import org.atmosphere.config.service.DeliverTo;
import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.interceptor.CorsInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ManagedService(path = "/management/{context}", interceptors = { CorsInterceptor.class })
public class ManagementHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(ManagementHandler.class);

  // Keyed by resource uuid, so a second ready for the same uuid does not raise the count.
  private static final Set<String> connected = new HashSet<String>();

  // Does nothing until setConnectionListener replaces it.
  private static IntConsumer connectionListener = count -> {
  };

  public static void setConnectionListener(IntConsumer listener) {
    connectionListener = listener;
  }

  @Ready
  public void onReady(final AtmosphereResource r) {
    LOGGER.info("Browser {} connected to management.", r.uuid());
    synchronized (connected) {
      connected.add(r.uuid());
      connectionListener.accept(connected.size());
    }
    // Keeps the connection open so later broadcasts still reach it.
    r.suspend();
  }

  @Disconnect
  public void onDisconnect(AtmosphereResourceEvent event) {
    AtmosphereResource resource = event.getResource();
    if (resource == null) {
      return;
    }
    synchronized (connected) {
      connected.remove(resource.uuid());
      connectionListener.accept(connected.size());
    }
  }

  @Message(decoders = { DynamicRequestDecoder.class }, encoders = { DynamicResponseEncoder.class })
  @DeliverTo(DeliverTo.DELIVER_TO.RESOURCE)
  public DynamicResponse onMessage(AtmosphereResource rs, DynamicRequest request) {
    // handleInit may close the connection and throw when the origin is not white listed; any
    // action other than init returns null.
    if (Helper.handleInit(rs, request)) {
      return new DynamicResponse(ServiceType.MANAGEMENT, "version", Arrays.asList(UpdateManager.getVersion()));
    }
    return null;
  }

  // Lets broadcast responses, such as the update warning, pass through the encoder so they reach
  // the browser as JSON.
  @Message(encoders = { DynamicResponseEncoder.class })
  public DynamicResponse onMessage(final AtmosphereResource r, DynamicResponse response) {
    return response;
  }
}
