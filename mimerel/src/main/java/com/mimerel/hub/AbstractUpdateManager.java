package com.mimerel.hub;

import java.util.Arrays;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.atmosphere.cpr.BroadcasterFactory;

/**
 * Checks for a required update now and then hourly, and warns every connected browser when one is
 * required.
 */
public abstract class AbstractUpdateManager {

  private final BroadcasterFactory broadcasterFactory;

  private final String warningAction;

  protected AbstractUpdateManager(BroadcasterFactory broadcasterFactory, String warningAction) {
    this.broadcasterFactory = broadcasterFactory;
    this.warningAction = warningAction;
  }

  /**
   * @return the minimal and current versions when an update is required
   */
  public abstract Optional<String[]> checkUpdate();

  public void start() {
    new Timer("UpdateManager", true).schedule(new TimerTask() {
      @Override
      public void run() {
        checkUpdate().ifPresent(versions -> broadcasterFactory.lookupAll().forEach(broadcaster -> broadcaster
            .broadcast(new DynamicResponse(ServiceType.MANAGEMENT, warningAction, Arrays.asList(versions)))));
      }
    }, 0, TimeUnit.HOURS.toMillis(1));
  }
}
