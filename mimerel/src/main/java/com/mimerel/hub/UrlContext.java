/*
 * Holds a session context parsed from a '*'-separated string whose sixth field is a Base64-encoded
 * backend URL. The constructor and checkWhiteListed accept a host only when it fully matches one
 * of the WHITE_LIST regular expressions. Otherwise the constructor throws, and checkWhiteListed
 * closes the Atmosphere resource and throws. Sales channel type and agent port are optional
 * trailing fields that are set after construction.
 */
package com.mimerel.hub;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.atmosphere.cpr.AtmosphereResource;
import org.slf4j.LoggerFactory;

public class UrlContext {

  private static final String ORIGIN = "Origin";
  
   public static final String SC_NEW_TVM = "NEW_TVM";

  /**
   * Each entry is a regex matched against the whole host. ".*\\.vendor\\.example" accepts
   * "a.vendor.example" but not the bare "vendor.example", because a dot must come before the
   * suffix, and plain names match only exactly.
   */
  private static final List<String> WHITE_LIST = Arrays.asList(
           ".*\\.vendor\\.example", ".*\\.internal\\.example", ".*\\.internal-vn\\.example",".*\\.gateway\\.vendor\\.example",
           "billetterie", "billetterie-test", "billetterie-pp", ".*\\.customer-one\\.example", ".*\\.customer-two\\.example", ".*\\.customer-three\\.example");

  private final String institutionCode;
  private final String userName;
  private final Locale locale;
  private final Long pointOfSalesId;
  private final String backendUrl;
  private String salesChannelType;
  private String agentPort;

  public static boolean isWhiteListed(URL backendUrl) {
    boolean found = false;
    for (String wl : WHITE_LIST) {
      if (backendUrl.getHost().matches(wl)) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * The host check runs before any field is set, so no instance exists for a host outside the
   * list. A malformed URL throws MalformedURLException before that check.
   */
  public UrlContext(String institutionCode, String userName, Locale locale, Long pointOfSalesId, String backendUrl)
      throws MalformedURLException {
    URL url = new URL(backendUrl);
    if (!isWhiteListed(url)) {
      throw new IllegalStateException("Illegal hostname " + url.getHost());
    }
    this.institutionCode = institutionCode;
    this.userName = userName;
    this.locale = locale;
    this.pointOfSalesId = pointOfSalesId;
    this.backendUrl = backendUrl;
  }

  public String getBackendUrl() {
    return backendUrl;
  }

  public String getInstitutionCode() {
    return institutionCode;
  }

  public Locale getLocale() {
    return locale;
  }

  public Long getPointOfSalesId() {
    return pointOfSalesId;
  }

  public String getUserName() {
    return userName;
  }

  public String getSalesChannelType() {
    return salesChannelType;
  }

  private void setSalesChannelType(String salesChannelType) {
    this.salesChannelType = salesChannelType;
  }

  public String getAgentPort() {
    return agentPort;
  }

  public void setAgentPort(String agentPort) {
    this.agentPort = agentPort;
  }

  /**
   * Fields by index are 0 institution, 1 user, 2 language tag, 4 point of sale id and 5 Base64
   * backend URL, with optional 6 sales channel type and 7 agent port; index 3 is not read. split
   * drops trailing empty fields, so empty final fields can fail the six-part check.
   */
  public static UrlContext parse(String context) throws MalformedURLException {
    String[] contextParts = context.split("\\*");
    if (contextParts.length < 6) {
      throw new IllegalStateException("Context is too small");
    }
    String institutionCode = contextParts[0];
    String userName = contextParts[1];
    Locale locale = Locale.forLanguageTag(contextParts[2]);
    // An empty field gives null, and non-numeric text throws NumberFormatException.
    Long pointOfSalesId = !contextParts[4].isEmpty() ? Long.valueOf(contextParts[4]) : null;
    String backendUrl = decodeUrl(contextParts[5]);

    UrlContext urlContext = new UrlContext(institutionCode, userName, locale, pointOfSalesId, backendUrl);
    if (contextParts.length > 6) {
      urlContext.setSalesChannelType(contextParts[6]);
    }
    if (contextParts.length > 7) {
      urlContext.setAgentPort(contextParts[7]);
    }

    return urlContext;
  }

  private static String decodeUrl(String strBase64) {
    try {
      // Invalid Base64 throws IllegalArgumentException from the decoder, not the
      // IllegalStateException below.
      String url = new String(Base64.getDecoder().decode(strBase64), "UTF-8");
      if (url.endsWith("/")) {
        url = url.substring(0, url.length() - 1);
      }
      return url;
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("Unable to decode url", e);
    }
  }

  /**
   * Returns normally only for a whitelisted Origin; an Origin that fails to parse as a URL is
   * treated like a rejected one.
   */
  public static void checkWhiteListed(AtmosphereResource resource) {
    String origin = resource.getRequest().getHeader(ORIGIN);
    try {
      if (isWhiteListed(new URL(origin))) {
        return;
      }
    } catch (MalformedURLException e) {
      // ignore
    }
    LoggerFactory.getLogger(UrlContext.class).warn("Unexpected connection from " + origin + ". Closing connection");
    // Closing is tried first, and either way the caller gets an IllegalStateException, which wraps
    // the IOException if close fails.
    try {
      resource.close();
    } catch (IOException e1) {
      throw new IllegalStateException("Unexpected connection from " + origin, e1);
    }
    throw new IllegalStateException("Unexpected connection from " + origin);
  }
}
