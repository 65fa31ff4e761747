/*
 * Java versions of the PAC helpers. Host and domain tests reduce to one wildcard matcher,
 * shExpMatch, and DNS lookups run inside privileged blocks. Lookup failures return fallback
 * values, loopback or an empty string, instead of throwing.
 */
package com.mimerel.desk.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java versions of the proxy auto-config (PAC) helper functions.
 */
public class PACFunctionsImpl {
  private final static Logger LOGGER = LoggerFactory.getLogger(PACFunctionsImpl.class);

  /**
   * A domain without a leading dot must match the whole host. A leading dot turns it into a suffix
   * test, so ".a.com" becomes "*.a.com".
   */
  public boolean dnsDomainIs(String host, String domain) {
    if (domain != null && domain.charAt(0) != '.') {
      return shExpMatch(host, domain);
    }
    return shExpMatch(host, "*" + domain);
  }

  public boolean shExpMatch(String host, String pattern) {
    StringTokenizer tokenizer = new StringTokenizer(pattern, "*");
    int position = 0;
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      int index = host.indexOf(token, position);
      if (index < 0) {
        return false;
      }
      // Without a leading '*', the first piece must sit at the start of the host.
      if (position == 0 && index != 0 && !pattern.startsWith("*")) {
        return false;
      }
      position = index + token.length();
    }
    return position >= host.length() || pattern.endsWith("*");
  }

  public String myIpAddress() {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      @Override
      public String run() {
        return myIpAddressImpl();
      }
    });
  }

  private String myIpAddressImpl() {
    try {
      InetAddress address = InetAddress.getLocalHost();
      return address.getHostAddress();
    } catch (IOException e) {
      LOGGER.warn("Cannot get address", e);
      // Loopback is returned so a script still gets an address.
      return "127.0.0.1";
    }
  }

  public String dnsResolve(final String host) {
    return AccessController.doPrivileged(new PrivilegedAction<String>() {
      @Override
      public String run() {
        return dnsResolveImpl(host);
      }
    });
  }

  /**
   * An unknown host yields an empty result, which isResolvable treats as unresolvable.
   */
  private String dnsResolveImpl(final String host) {
    String result = "";
    try {
      result = InetAddress.getByName(host).getHostAddress();
    } catch (UnknownHostException e) {
      LOGGER.warn("Unable to resolve dns name", e);
    }
    return result;
  }

  public boolean isPlainHostName(String host) {
    return !host.contains(".");
  }

  public boolean localHostOrDomainIs(String host, String domain) {
    return shExpMatch(domain, host + "*");
  }

  public boolean isResolvable(String host) {
    return !"".equals(dnsResolve(host));
  }

  public int dnsDomainLevels(String host) {
    int count = 0;
    for (int index = 0; index < host.length(); index++) {
      if (host.charAt(index) == '.') {
        count++;
      }
    }
    return count;
  }
}
