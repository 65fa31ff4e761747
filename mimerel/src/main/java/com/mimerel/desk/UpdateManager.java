/*
 * Decides whether the installed package is older than the version the remote manifest requires.
 * checkUpdate() first refreshes, in the background and only when the replacement flag is set,
 * downloads whose URL contains "devicedrivers". It then compares the two versions part by part. It
 * returns the pair of required and installed versions only when the installed one is lower. A
 * missing version or any runtime failure yields an empty result.
 */
package com.mimerel.desk;

import com.mimerel.desk.downloader.RemoteApplication;
import com.mimerel.hub.AbstractUpdateManager;
import com.mimerel.hub.Helper;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.Properties;

import org.atmosphere.cpr.BroadcasterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateManager extends AbstractUpdateManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateManager.class);

  public UpdateManager(BroadcasterFactory broadcasterFactory, String warningAction) {
    super(broadcasterFactory, warningAction);
  }

  @Override
  public Optional<String[]> checkUpdate() {
    try {
      // update the device drivers application in the background
      if (MainApplication.useJavawsReplacement) {
        // A failed background update is only logged and does not stop the version check below.
        new RemoteApplication(null).updateAll(url -> url.toString().contains("devicedrivers"));
      }
    } catch (RuntimeException e) {
      LOGGER.warn("Unable to update application (background)", e);
    }
    try {
      String minimalStr = loadRemoteVersion();
      String currentStr = loadLocalVersion();
      if (minimalStr == null || currentStr == null) {
        return Optional.empty();
      } else {
        LOGGER.info("Versions: minimal={}, current={}", minimalStr, currentStr);
        int[] minimal = parseVersion(minimalStr);
        int[] current = parseVersion(currentStr);
        // The first differing part decides. Example: required 1.4.2 and installed 1.4.10 give
        // [1,4,2,0] and [1,4,10,0], so index 2 returns empty. Installed 1.3.9 against required 1.4
        // returns both strings at index 1. Equal versions fall through to empty.
        for (int i = 0; i < minimal.length; i++) {
          if (current[i] > minimal[i]) {
            return Optional.empty();
          }
          if (current[i] < minimal[i]) {
            return Optional.of(new String[] { minimalStr, currentStr });
          }
        }
        return Optional.empty();
      }
    } catch (RuntimeException e) {
      LOGGER.info("Unable to check version", e);
      return Optional.empty();
    }
  }

  /**
   * Null when the packageVersion system property is not set.
   */
  public static String loadLocalVersion() {
    return System.getProperty("packageVersion");
  }

  /**
   * Null when the manifest cannot be fetched or has no VERSION key.
   */
  public String loadRemoteVersion() {
    Properties props = loadMimeRelComProperties();
    if (props == null) {
      return null;
    }
    return props.getProperty("VERSION");
  }

  private static Properties loadMimeRelComProperties() {
    try {
      return Helper.loadRemoteProperties(new URL("https://www.vendor.example/FF/DeviceDrivers.Manager.Installer.manifest"));
    } catch (IOException e) {
      LOGGER.info("Unable to get remote properties", e);
      return null;
    }
  }

  /**
   * Reads at most four numeric parts. Missing parts stay 0 and extra parts are ignored, so "2.1"
   * gives [2,1,0,0]. A non-numeric part throws NumberFormatException, which checkUpdate catches.
   */
  private static int[] parseVersion(String str) {
    int[] result = { 0, 0, 0, 0 };
    String[] split = str.split("\\.");
    for (int i = 0; i < Math.min(result.length, split.length); i++) {
      result[i] = Integer.parseInt(split[i].trim());
    }
    return result;
  }

  /**
   * Reports "DEV" when no package version is set.
   */
  public static String getVersion() {
    String localVersion = loadLocalVersion();
    if (localVersion == null) {
      return "DEV";
    } else {
      return localVersion;
    }
  }
}
