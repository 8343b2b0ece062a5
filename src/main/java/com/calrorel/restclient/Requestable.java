/*
 * Lets a request object supply its fields as a map for RestRequest.
 */
package com.calrorel.restclient;

import java.util.Map;

public interface Requestable {

  Map<String, Object> toMap();
}
