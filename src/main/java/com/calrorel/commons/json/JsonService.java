/*
 * Declares two-way conversion between a string-keyed map and JSON text.
 */
package com.calrorel.commons.json;

import com.calrorel.CalrorelException;

import java.util.Map;

public interface JsonService {

  String toJson(Map<String, Object> properties) throws CalrorelException;

  Map<String, Object> toMap(String json) throws CalrorelException;
}
