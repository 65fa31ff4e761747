/*
 * Starts the desktop side of the program: main sets the log file, reads the configuration,
 * installs the proxy selector, starts a Jetty server running Atmosphere on a fixed port, starts
 * the hourly update check and then puts up the tray icon. The configuration flags are static
 * fields that every loadConfigurationProperties call refreshes, so the configuration must be read
 * before startServer picks its host. The remaining static methods locate the folders under the
 * user's home, save the configuration, and restart the program; ProxyDetector and Helper call them
 * too.
 */
package com.mimerel.desk;

import com.mimerel.desk.proxy.ProxyDetector;
import com.mimerel.hub.Helper;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.atmosphere.cpr.ApplicationConfig;
import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.slf4j.LoggerFactory;

/**
 * The device drivers manager: a tray icon and a local server the browsers talk to.
 */
public class MainApplication {

  /** The port the browsers connect to. */
  public static final int PORT = 10040;

  /**
   * The configuration and the logs both live under mimerel/devicedrivers in the user's home.
   */
  public static final File DEVICEDRIVERS_HOME = new File(mimerelUserFolder(), "devicedrivers");

  private static final File CONFIGURATION = new File(DEVICEDRIVERS_HOME, "devicedrivers.properties");

  /**
   * This flag and instanceShared are reset from the configuration file by each
   * loadConfigurationProperties call.
   */
  public static boolean useJavawsReplacement;

  public static boolean instanceShared;

  public static boolean overrideSecurityError;

  public static void main(String[] args) throws Exception {
    File logs = new File(DEVICEDRIVERS_HOME, "logs");
    logs.mkdirs();
    // before the first logger is made
    System.setProperty("org.slf4j.simpleLogger.logFile", new File(logs, "devicedrivers.log").getPath());
    // Must run before startServer, because it sets instanceShared, which chooses the listening
    // address.
    Properties configuration = loadConfigurationProperties();
    ProxySelector.setDefault(ProxyDetector.selectorFor(ProxyDetector.detectProxy(configuration)));
    AtmosphereFramework framework = startServer(instanceShared ? "0.0.0.0" : "127.0.0.1", PORT);
    // The update manager pushes its warning through the framework's broadcasters, so the server
    // has to be started first.
    UpdateManager updateManager = new UpdateManager(framework.getBroadcasterFactory(), "updateRequired");
    updateManager.start();

    TrayManagerFactory tray = new TrayManagerFactory();
    tray.init();
    tray.addAboutItem(updateManager);
    tray.addConnectionCount();
    tray.addJavaWsReplacement();
    tray.addShared();
    tray.addLogs();
    tray.cleanMimeRelDB();
    tray.cleanJavaDB();
    tray.proxyConfig();
    tray.bypassSecurity();
    tray.controlPanel();
    tray.addSupport();
    tray.addSeparator();
    tray.addExit(new MenuItem("Restart"));
    SystemTray.getSystemTray().add(tray.build());
    LoggerFactory.getLogger(MainApplication.class).info("Started on port {}", PORT);
  }

  static AtmosphereFramework startServer(String host, int port) throws Exception {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    // started through Bootstrap, the libraries are not on the system class path
    context.setClassLoader(MainApplication.class.getClassLoader());
    AtmosphereServlet atmosphere = new AtmosphereServlet();
    ServletHolder holder = new ServletHolder(atmosphere);
    holder.setAsyncSupported(true);
    // Init order 0 makes the servlet start with the server instead of on the first request, so
    // framework() is ready when startServer returns.
    holder.setInitOrder(0);
    // Atmosphere scans this package for annotated handlers such as ManagementHandler.
    holder.setInitParameter(ApplicationConfig.ANNOTATION_PACKAGE, MainApplication.class.getPackage().getName());
    holder.setInitParameter(ApplicationConfig.ANALYTICS, "false");
    // the contexts hold '*', which must stay literal in the mappings made for them
    holder.setInitParameter(ApplicationConfig.HANDLER_MAPPING_REGEX, "*");
    context.addServlet(holder, "/*");
    // Installs the WebSocket container in the context before the server starts, so WebSocket
    // upgrades can be served.
    WebSocketServerContainerInitializer.configure(context, null);
    Server server = new Server(new InetSocketAddress(host, port));
    server.setHandler(context);
    server.start();
    // The framework gives access to the broadcasters that push messages to the connected browsers.
    return atmosphere.framework();
  }

  public static File mimerelUserFolder() {
    return new File(System.getProperty("user.home"), "mimerel");
  }

  /**
   * Reads the configuration file and the flags it holds.
   */
  public static Properties loadConfigurationProperties() {
    Properties props = new Properties();
    // A missing file leaves the properties empty, so both flags read as false.
    try (InputStream in = new FileInputStream(CONFIGURATION)) {
      props.load(in);
    } catch (FileNotFoundException e) {
      // no configuration yet
    } catch (IOException e) {
      LoggerFactory.getLogger(MainApplication.class).warn("Unable to read configuration", e);
    }
    // parseBoolean gives true only for "true" in any case; an absent key or any other value gives
    // false.
    useJavawsReplacement = Boolean.parseBoolean(props.getProperty("useJavawsReplacement"));
    instanceShared = Boolean.parseBoolean(props.getProperty("instanceShared"));
    return props;
  }

  public static void saveConfigurationProperties(Properties props) {
    Helper.mkdirs(DEVICEDRIVERS_HOME);
    try (OutputStream out = new FileOutputStream(CONFIGURATION)) {
      props.store(out, "MimeRel device drivers");
    } catch (IOException e) {
      LoggerFactory.getLogger(MainApplication.class).warn("Unable to save configuration", e);
    }
  }

  public static File createBackupFolder() {
    // Each backup folder is named from the current time down to the millisecond, so backups made
    // in different milliseconds never share a folder.
    File backup = new File(new File(mimerelUserFolder(), "backup"), new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()));
    Helper.mkdirs(backup);
    return backup;
  }

  /**
   * Starts this program again with its own command line, then exits.
   */
  public static void restartDeviceDrivers() {
    ProcessHandle.Info info = ProcessHandle.current().info();
    List<String> command = new ArrayList<>();
    // Falls back to "java" from the PATH when the current executable cannot be found.
    command.add(info.command().orElse("java"));
    command.addAll(Arrays.asList(info.arguments().orElse(new String[0])));
    try {
      new ProcessBuilder(command).inheritIO().start();
    } catch (IOException e) {
      LoggerFactory.getLogger(MainApplication.class).warn("Unable to restart", e);
    }
    // Exits even when the new process could not be started.
    System.exit(0);
  }
}
