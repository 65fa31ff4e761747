/*
 * Holds a decoded browser message; the decoder fills the private fields directly, so they need no
 * setters, and only action and args are read back.
 */
package com.mimerel.hub;

import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * A message from the browser: {"type":"MANAGEMENT","action":"init","args":[...]}.
 */
public class DynamicRequest {

  private ServiceType type;

  private String action;

  private ArrayNode args;

  public String getAction() {
    return action;
  }

  public ArrayNode getArgs() {
    return args;
  }
}
