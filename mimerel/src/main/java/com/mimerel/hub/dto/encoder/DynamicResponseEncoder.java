/*
 * Writes a DynamicResponse as JSON through its getters, giving type, action and args fields; a
 * failure is rethrown unchecked with the action's name.
 */
package com.mimerel.hub.dto.encoder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mimerel.hub.DynamicResponse;

import org.atmosphere.config.managed.Encoder;

public class DynamicResponseEncoder implements Encoder<DynamicResponse, String> {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public String encode(DynamicResponse s) {
    try {
      return MAPPER.writeValueAsString(s);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Unable to encode " + s.getAction(), e);
    }
  }
}
