/*
 * Takes paths relative to a configured host and returns RestResponse objects, once its HTTP
 * client, JSON service and host have been injected through the setters.
 */
package com.calrorel.restclient;

import com.calrorel.CalrorelException;
import com.calrorel.commons.json.JsonService;

public interface RestClient {

  void setHttpCommonClient(HttpCommonClient commonClient);

  void setJsonService(JsonService jsonService);

  void setRestHost(String restHost);

  RestResponse post(String url, RestRequest restRequest) throws CalrorelException;

  /**
   * Sends a POST with no request body.
   */
  RestResponse post(String url) throws CalrorelException ;

  RestResponse get(String url) throws CalrorelException;

  RestResponse getFile(String url, String saveToPath) throws CalrorelException;

  RestResponse put(String url, RestRequest restRequest) throws CalrorelException;



}
