package com.mimerel.hub;

import java.util.List;

/**
 * A message to the browser, serialised with the same three fields as a {@link DynamicRequest}.
 */
public class DynamicResponse {

  private final ServiceType type;

  private final String action;

  private final List<String> args;

  public DynamicResponse(ServiceType type, String action, List<String> args) {
    this.type = type;
    this.action = action;
    this.args = args;
  }

  public ServiceType getType() {
    return type;
  }

  public String getAction() {
    return action;
  }

  public List<String> getArgs() {
    return args;
  }
}
