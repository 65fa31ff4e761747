package com.mimerel.desk.proxy;

/**
 * A proxy setting, saved in the configuration or read from the browser's profile.
 */
public class DDProxyConfig {

  /**
   * The ordinal is Firefox's network.proxy.type.
   */
  public enum ProxyType {
    DIRECT, MANUAL, AUTOCONFIG_URL, UNK2, AUTO, SYSTEM
  }

  private final ProxyType type;

  private final String host;

  private final int port;

  private String autoConfigURL;

  boolean ffConfig;

  public DDProxyConfig(ProxyType type) {
    this(type, null);
  }

  public DDProxyConfig(ProxyType type, String host) {
    this(type, host, 80);
  }

  public DDProxyConfig(ProxyType type, String host, int port) {
    this.type = type;
    this.host = host;
    this.port = port;
  }

  public ProxyType getType() {
    return type;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getAutoConfigURL() {
    return autoConfigURL;
  }

  public void setAutoConfigURL(String autoConfigURL) {
    this.autoConfigURL = autoConfigURL;
  }

  /**
   * @return whether it was read from the browser's profile
   */
  public boolean isFFConfig() {
    return ffConfig;
  }
}
