/*
 * Decides which proxies the program's connections go through. detectProxy reads a setting from the
 * configuration when it holds proxy.type, else from the user_pref lines of the profile's prefs.js;
 * saveProxyProperty writes or clears that setting; selectorFor turns a setting into the
 * ProxySelector that main installs as the default. A proxy auto-config script runs in a Nashorn
 * engine, and types with no case of their own, as well as a script that cannot be loaded, fall
 * back to the system's proxies.
 */
package com.mimerel.desk.proxy;

import com.mimerel.desk.MainApplication;
import com.mimerel.desk.proxy.DDProxyConfig.ProxyType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the proxy to use: the one saved in the configuration, else the one of the MimeRel Firefox
 * profile.
 */
public final class ProxyDetector {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProxyDetector.class);

  private static final String TYPE = "proxy.type";
  private static final String HOST = "proxy.host";
  private static final String PORT = "proxy.port";
  private static final String AUTOCONFIG_URL = "proxy.autoConfigURL";

  /**
   * Group 1 is the preference name and group 2 its value without quotes, so
   * user_pref("network.proxy.http_port", 3128); gives 3128 and a quoted host gives the host alone.
   */
  private static final Pattern USER_PREF = Pattern.compile("user_pref\\(\"([^\"]+)\",\\s*\"?(.*?)\"?\\);");

  private ProxyDetector() {
  }

  public static DDProxyConfig detectProxy(Properties configuration) {
    // The proxy.type key alone decides which source is used; the other keys may be absent.
    if (configuration.getProperty(TYPE) != null) {
      return toConfig(configuration, TYPE, HOST, PORT, AUTOCONFIG_URL, false);
    }
    // Both sources go through toConfig with their own key names, so a saved setting and a profile
    // setting come out the same.
    return toConfig(loadPrefs(new File(MainApplication.mimerelUserFolder(), "profile/prefs.js")), "network.proxy.type",
        "network.proxy.http", "network.proxy.http_port", "network.proxy.autoconfig_url", true);
  }

  private static DDProxyConfig toConfig(Properties props, String type, String host, String port, String autoConfigUrl, boolean ffConfig) {
    // Firefox's default type is 5: the system's proxies
    DDProxyConfig config = new DDProxyConfig(ProxyType.values()[Integer.parseInt(props.getProperty(type, "5"))],
        props.getProperty(host), Integer.parseInt(props.getProperty(port, "80")));
    config.setAutoConfigURL(props.getProperty(autoConfigUrl));
    // Marks where the setting came from, so it can be told apart from a saved one.
    config.ffConfig = ffConfig;
    return config;
  }

  private static Properties loadPrefs(File prefsJs) {
    Properties prefs = new Properties();
    try {
      for (String line : Files.readAllLines(prefsJs.toPath())) {
        Matcher pref = USER_PREF.matcher(line);
        // find, not matches, so text before or after the user_pref call on the line is allowed.
        if (pref.find()) {
          prefs.setProperty(pref.group(1), pref.group(2));
        }
      }
    } catch (IOException e) {
      LOGGER.info("No browser settings in {}", prefsJs);
    }
    return prefs;
  }

  /**
   * Saves the setting in the configuration; null removes it, so the browser's settings are used.
   */
  public static void saveProxyProperty(DDProxyConfig config) {
    // Reloads the file so that keys saved by others are kept when it is written back.
    Properties props = MainApplication.loadConfigurationProperties();
    // All four keys are removed first, so an old host or script URL never outlives a new setting.
    props.remove(TYPE);
    props.remove(HOST);
    props.remove(PORT);
    props.remove(AUTOCONFIG_URL);
    if (config != null) {
      // Stored as the ordinal, the same numbering toConfig reads back.
      props.setProperty(TYPE, Integer.toString(config.getType().ordinal()));
      props.setProperty(PORT, Integer.toString(config.getPort()));
      if (config.getHost() != null) {
        props.setProperty(HOST, config.getHost());
      }
      if (config.getAutoConfigURL() != null) {
        props.setProperty(AUTOCONFIG_URL, config.getAutoConfigURL());
      }
    }
    MainApplication.saveConfigurationProperties(props);
  }

  /**
   * @return the selector that applies the setting
   */
  public static ProxySelector selectorFor(DDProxyConfig config) {
    switch (config.getType()) {
      case DIRECT:
        // Only NO_PROXY is returned, so every connection goes direct.
        return ProxySelector.of(null);
      case MANUAL:
        // Left unresolved, so the proxy's name is looked up when a connection is made.
        return ProxySelector.of(InetSocketAddress.createUnresolved(config.getHost(), config.getPort()));
      case AUTOCONFIG_URL:
        try {
          // Any failure to fetch or run the script falls through to the system's proxies.
          return new PacProxySelector(new URL(config.getAutoConfigURL()));
        } catch (IOException | ScriptException | RuntimeException e) {
          LOGGER.warn("Unable to load the proxy script {}, using the system's proxies", config.getAutoConfigURL(), e);
        }
        // fall through
      default:
        // Asks the JDK's default selector to follow the operating system's proxy settings.
        System.setProperty("java.net.useSystemProxies", "true");
        return ProxySelector.getDefault();
    }
  }

  /**
   * Runs a proxy auto-config script, with {@link PACFunctionsImpl}'s methods as its helpers.
   */
  private static final class PacProxySelector extends ProxySelector {

    private final Invocable script;

    /**
     * The script's helper functions are generated as JavaScript wrappers, each forwarding to the
     * same-named public method of the pac object, so a public method m with two parameters gives
     * function m(a0,a1){return pac.m(a0,a1);}.
     */
    private PacProxySelector(URL scriptUrl) throws IOException, ScriptException {
      ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
      engine.put("pac", new PACFunctionsImpl());
      StringBuilder helpers = new StringBuilder();
      for (Method method : PACFunctionsImpl.class.getDeclaredMethods()) {
        if (Modifier.isPublic(method.getModifiers())) {
          StringBuilder params = new StringBuilder();
          for (int i = 0; i < method.getParameterCount(); i++) {
            params.append(i == 0 ? "a" : ",a").append(i);
          }
          helpers.append(String.format("function %1$s(%2$s){return pac.%1$s(%2$s);}%n", method.getName(), params));
        }
      }
      // The helpers are defined before the script is run, so the script can call them both while
      // loading and inside FindProxyForURL.
      engine.eval(helpers.toString());
      try (InputStream in = scriptUrl.openStream()) {
        engine.eval(new InputStreamReader(in, StandardCharsets.UTF_8));
      }
      // The Nashorn engine implements Invocable, which lets select call the script's functions.
      this.script = (Invocable) engine;
    }

    @Override
    public synchronized List<Proxy> select(URI uri) {
      List<Proxy> proxies = new ArrayList<>();
      try {
        // Calls the script's FindProxyForURL with the full URL and its host, the standard entry
        // point of such scripts.
        String result = String.valueOf(script.invokeFunction("FindProxyForURL", uri.toString(), uri.getHost()));
        // Entries are ';'-separated and tried in order, so "PROXY cache:3128; DIRECT" gives an
        // HTTP proxy cache:3128 and then NO_PROXY.
        for (String entry : result.split(";")) {
          String[] parts = entry.trim().split("\\s+");
          // Entries of any other kind are skipped.
          if (parts[0].equalsIgnoreCase("DIRECT")) {
            proxies.add(Proxy.NO_PROXY);
          } else if (parts[0].equalsIgnoreCase("PROXY") && parts.length > 1) {
            String[] hostPort = parts[1].split(":");
            // A host without a port gets 80.
            proxies.add(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 80)));
          }
        }
      } catch (ScriptException | NoSuchMethodException | RuntimeException e) {
        LOGGER.warn("Proxy script failed for {}", uri, e);
      }
      // An empty answer, a failed call or only skipped entries all mean a direct connection.
      if (proxies.isEmpty()) {
        proxies.add(Proxy.NO_PROXY);
      }
      return proxies;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
      // Only logs the failure; later answers do not change.
      LOGGER.info("Proxy {} failed for {}", sa, uri);
    }
  }
}
