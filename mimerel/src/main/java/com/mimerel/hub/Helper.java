package com.mimerel.hub;

import com.mimerel.desk.MainApplication;
import com.mimerel.desk.manager.Bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.atmosphere.cpr.AtmosphereResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared actions of the handlers, the tray and the downloader.
 */
public final class Helper {

  private static final Logger LOGGER = LoggerFactory.getLogger(Helper.class);

  private static final String KIT_MARKER = "Panneau_Configuration.bat";

  private Helper() {
  }

  /**
   * Closes the connection, unless it is being closed already (a close calls the handler's
   * disconnect, which may close it again).
   */
  public static void closeConnection(AtmosphereResource resource) {
    if (resource.getAtmosphereResourceEvent().isClosedByApplication()) {
      return;
    }
    try {
      resource.close();
    } catch (IOException e) {
      LOGGER.info("Unable to close connection {}", resource.uuid(), e);
    }
  }

  /**
   * Closes the connection (and throws) when the browser's origin is not white listed.
   *
   * @return whether the request asks to start
   */
  public static boolean handleInit(AtmosphereResource resource, DynamicRequest request) {
    // a WebSocket message comes with a resource of its own: the connection is the one registered
    AtmosphereResource connection = resource.getAtmosphereConfig().resourcesFactory().find(resource.uuid());
    UrlContext.checkWhiteListed(connection != null ? connection : resource);
    return "init".equals(request.getAction());
  }

  /**
   * javaws from the PATH, each property as a JVM option, then the JNLP URL.
   */
  public static ProcessBuilder buildProcess(long start, URL jnlpUrl, Properties props) {
    List<String> command = new ArrayList<>();
    command.add("javaws");
    props.forEach((k, v) -> command.add("-J-D" + k + "=" + v));
    command.add(jnlpUrl.toString());
    return new ProcessBuilder(command);
  }

  public static void startProcess(long start, ProcessBuilder builder) throws IOException {
    builder.inheritIO().start();
    LOGGER.info("Started {} in {} ms", builder.command(), System.currentTimeMillis() - start);
  }

  /**
   * @return whether the program runs from an installation kit
   */
  public static boolean isKitProcess() {
    return Files.exists(kitFolder().resolve(KIT_MARKER));
  }

  /**
   * @return the folder of the running jar
   */
  public static Path kitFolder() {
    try {
      return Bootstrap.getJar().toPath().getParent();
    } catch (URISyntaxException e) {
      throw new IllegalStateException("Unable to locate the running jar", e);
    }
  }

  public static void saveProps(boolean instanceShared, boolean useJavawsReplacement) {
    Properties props = MainApplication.loadConfigurationProperties();
    props.setProperty("instanceShared", Boolean.toString(instanceShared));
    props.setProperty("useJavawsReplacement", Boolean.toString(useJavawsReplacement));
    MainApplication.saveConfigurationProperties(props);
  }

  public static Properties loadRemoteProperties(URL url) throws IOException {
    Properties props = new Properties();
    try (InputStream in = url.openStream()) {
      props.load(in);
    }
    return props;
  }

  public static void mkdirs(File folder) {
    if (!folder.isDirectory() && !folder.mkdirs()) {
      LOGGER.warn("Unable to create folder {}", folder);
    }
  }

  public static void delete(File file) {
    try {
      Files.deleteIfExists(file.toPath());
    } catch (IOException e) {
      LOGGER.warn("Unable to delete {}", file, e);
    }
  }

  /**
   * The JVM options a child JVM needs to run Bootstrap's class loaders.
   */
  public static String[] getChildJreParameters() {
    return new String[] { "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "--add-opens",
        "java.base/java.net=ALL-UNNAMED" };
  }
}
