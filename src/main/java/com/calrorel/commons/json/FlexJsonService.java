/*
 * Converts between maps and JSON text with Flexjson; the declared CalrorelException is never
 * thrown by this code.
 */
package com.calrorel.commons.json;

import com.calrorel.CalrorelException;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.Map;

public class FlexJsonService implements JsonService {

  @Override
  public String toJson(Map<String, Object> map) throws CalrorelException {
    JSONSerializer serializer = new JSONSerializer();
    // deepSerialize includes nested collections, which Flexjson's plain serialize leaves out.
    return serializer.deepSerialize(map);
  }

  @Override
  public Map<String, Object> toMap(String json) throws CalrorelException {
    JSONDeserializer<Map<String, Object>> deserializer = new JSONDeserializer<>();
    // With no target class given, Flexjson builds plain maps and lists.
    return deserializer.deserialize(json);
  }
}
