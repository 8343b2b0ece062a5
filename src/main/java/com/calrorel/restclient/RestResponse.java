/*
 * Wraps a REST reply: the raw body, its parsed map and a text form of the headers, with getters
 * that read the data, message and status keys from the map.
 */
package com.calrorel.restclient;

import java.util.Map;

public class RestResponse{

  private String httpResponse;
  private String rawResponse;
  private Map<String, Object> responseMap;

  public RestResponse(String rawResponse,
      Map<String, Object> responseMap,String httpResponse) {
    this.rawResponse = rawResponse;
    this.responseMap = responseMap;
    this.httpResponse = httpResponse;
  }

  public Object getData() {
    return responseMap.get("data");
  }

  public String getMessage() {
    // String.valueOf turns a missing message into the text "null".
    return String.valueOf(responseMap.get("message"));
  }

  public boolean isSuccess() {
    // Success means the status text is exactly "success", so a missing status gives "null" and
    // false.
    return String.valueOf(responseMap.get("status")).equals("success");
  }
  
  
  public String getHttpResponse() {
	  return httpResponse;
  }

  public String getRawResponse() {
    return rawResponse;
  }
}
