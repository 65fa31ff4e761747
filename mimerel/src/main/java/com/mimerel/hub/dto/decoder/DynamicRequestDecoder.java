/*
 * Turns a browser's JSON text into a DynamicRequest with Jackson, which is set to use fields of
 * any visibility, so the request's private fields are filled without setters. Malformed JSON, or a
 * field the request does not have, becomes an IllegalArgumentException carrying the text.
 */
package com.mimerel.hub.dto.decoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mimerel.hub.DynamicRequest;

import java.io.IOException;

import org.atmosphere.config.managed.Decoder;

public class DynamicRequestDecoder implements Decoder<String, DynamicRequest> {

  private static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

  @Override
  public DynamicRequest decode(String s) {
    try {
      return MAPPER.readValue(s, DynamicRequest.class);
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid request: " + s, e);
    }
  }
}
