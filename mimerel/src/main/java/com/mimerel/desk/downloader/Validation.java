/*
 * Collects the jars that failed validation and an optional security error, and toString combines
 * both into one line for logging.
 */
package com.mimerel.desk.downloader;

import java.util.HashSet;
import java.util.Set;

public class Validation {
  public final Set<ApplicationRepository.VersionedJar> invalidJars = new HashSet<>();

  private String securityError;

  public String getSecurityError() {
    return securityError;
  }


  public void setSecurityError(String securityError) {
    this.securityError = securityError;
  }

  @Override
  public String toString() {
    return "Validation (error=" + securityError + "):" + invalidJars;
  }
}
