/*
 * Builds a request body as a mutable key-value map, with chained setters.
 */
package com.calrorel.restclient;

import java.util.HashMap;
import java.util.Map;

public class RestRequest {

  private final Map<String, Object> map = new HashMap<>();

  public RestRequest set(Requestable props) {
    // All setters write into one HashMap, so a later key replaces an earlier one.
    map.putAll(props.toMap());
    return this;
  }

  public RestRequest set(Map<String, Object> props) {
    map.putAll(props);
    return this;
  }

  public RestRequest set(String key, Object value) {
    map.put(key, value);
    return this;
  }

  /**
   * Returns the live map, so changes made by the caller alter this request.
   */
  public Map<String, Object> toMap() {
    return map;
  }
}
