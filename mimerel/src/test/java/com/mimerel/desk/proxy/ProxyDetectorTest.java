/*
 * Tests ProxyDetector from start to end: choosing between proxy settings read from the browser
 * profile's prefs.js and settings saved by the application, turning DIRECT, MANUAL and auto-config
 * settings into ProxySelectors, passing a manual proxy to child processes, and the PAC helper
 * functions. The first test writes into the real user folder and removes prefs.js again at its
 * end.
 */
package com.mimerel.desk.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimerel.desk.MainApplication;
import com.mimerel.desk.downloader.RemoteApplication;
import com.mimerel.desk.proxy.DDProxyConfig.ProxyType;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyDetectorTest {

  /**
   * A plain host name with no dot, which the PAC script below routes through the proxy.
   */
  private static final URI BACKEND = URI.create("http://billetterie:8080/tnpr/");

  /**
   * Left unresolved so that equality with the selector's results compares the host name, not an
   * address.
   */
  private static final Proxy LOCAL_PROXY = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("localhost", 3128));

  @Test
  void browserSettingsAreReadFromTheProfileUntilSettingsAreSaved() throws Exception {
    File prefs = new File(MainApplication.mimerelUserFolder(), "profile/prefs.js");
    prefs.getParentFile().mkdirs();
    Files.writeString(prefs.toPath(), "user_pref(\"network.proxy.http\", \"proxy.test\");\n"
        + "user_pref(\"network.proxy.http_port\", 3128);\nuser_pref(\"network.proxy.type\", 1);\n");
    DDProxyConfig browser = ProxyDetector.detectProxy(MainApplication.loadConfigurationProperties());
    assertTrue(browser.isFFConfig());
    assertEquals(ProxyType.MANUAL, browser.getType());
    assertEquals("proxy.test:3128", browser.getHost() + ":" + browser.getPort());

    // Saving a config without a port overrides the profile, and the port reads back as 80.
    ProxyDetector.saveProxyProperty(new DDProxyConfig(ProxyType.MANUAL, "localhost"));
    DDProxyConfig saved = ProxyDetector.detectProxy(MainApplication.loadConfigurationProperties());
    assertFalse(saved.isFFConfig());
    assertEquals("localhost:80", saved.getHost() + ":" + saved.getPort());

    // Saving null removes the saved config, so detection falls back to the profile. Once prefs.js
    // is gone and the properties are empty, the result is SYSTEM.
    ProxyDetector.saveProxyProperty(null);
    assertTrue(ProxyDetector.detectProxy(MainApplication.loadConfigurationProperties()).isFFConfig());
    Files.delete(prefs.toPath());
    DDProxyConfig none = ProxyDetector.detectProxy(new Properties());
    assertEquals(ProxyType.SYSTEM, none.getType());
  }

  @Test
  void directAndManualSettingsSelectTheirProxy() throws Exception {
    // DIRECT yields NO_PROXY alone, and MANUAL yields only the configured proxy.
    assertEquals(List.of(Proxy.NO_PROXY), ProxyDetector.selectorFor(new DDProxyConfig(ProxyType.DIRECT)).select(BACKEND));
    ProxySelector manual = ProxyDetector.selectorFor(new DDProxyConfig(ProxyType.MANUAL, "localhost", 3128));
    assertEquals(List.of(LOCAL_PROXY), manual.select(BACKEND));
    ProxySelector previous = ProxySelector.getDefault();
    // Installed as the default selector so the proxy options built for a child process come from
    // it. The previous selector is restored in finally.
    ProxySelector.setDefault(manual);
    try {
      List<String> childOptions = new RemoteApplication(null).getProxyParametersFor(BACKEND.toURL());
      assertTrue(childOptions.containsAll(List.of("-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=3128")), childOptions.toString());
    } finally {
      ProxySelector.setDefault(previous);
    }
  }

  @Test
  void theAutoConfigScriptChoosesTheProxy(@TempDir Path folder) throws Exception {
    Path pac = folder.resolve("proxy.pac");
    Files.writeString(pac, "function FindProxyForURL(url, host) {\n"
        + "  if (isPlainHostName(host) && shExpMatch(host, 'bill*') || dnsDomainIs(host, '.vendor.example')) {\n"
        + "    return 'PROXY localhost:3128; DIRECT';\n  }\n  return 'DIRECT';\n}\n");
    DDProxyConfig config = new DDProxyConfig(ProxyType.AUTOCONFIG_URL);
    config.setAutoConfigURL(pac.toUri().toString());
    ProxySelector selector = ProxyDetector.selectorFor(config);
    assertEquals(List.of(LOCAL_PROXY, Proxy.NO_PROXY), selector.select(BACKEND));
    assertEquals(List.of(LOCAL_PROXY, Proxy.NO_PROXY), selector.select(URI.create("https://www.vendor.example/FF/")));
    assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://other.test/")));
  }

  @Test
  void pacHelpersFollowTheirRules() {
    PACFunctionsImpl pac = new PACFunctionsImpl();
    assertTrue(pac.shExpMatch("www.vendor.example", "www.*.example"));
    assertTrue(pac.shExpMatch("billetterie", "bill*"));
    assertFalse(pac.shExpMatch("abillet", "bill*"));
    assertFalse(pac.shExpMatch("www.vendor.example.org", "*.example"));
    assertTrue(pac.dnsDomainIs("www.vendor.example", ".vendor.example"));
    assertFalse(pac.dnsDomainIs("www.vendor.example.org", ".vendor.example"));
    assertTrue(pac.isPlainHostName("billetterie"));
    assertFalse(pac.isPlainHostName("www.vendor.example"));
    assertTrue(pac.localHostOrDomainIs("www", "www.vendor.example"));
    assertEquals(2, pac.dnsDomainLevels("www.vendor.example"));
  }
}
