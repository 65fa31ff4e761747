/*
 * Five constants naming service kinds, with no state or behavior.
 */
package com.mimerel.hub;

public enum ServiceType {
  PRINTING, PAYMENT_CONFIG, PAYMENT, CASHDRAWER, MANAGEMENT
}
