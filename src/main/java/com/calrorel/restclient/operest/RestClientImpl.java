/*
 * Builds full URLs from relative paths on the configured host, sends them through the injected
 * HttpCommonClient and turns the replies into RestResponse objects with the JsonService. The host
 * and the HTTP client must be set before any request, and the JSON service before post, get or
 * put. Each request logs the URL and the response headers at FINE. A reply that is not OK makes it
 * throw. Every exception, including its own, is wrapped in CalrorelException.
 */
package com.calrorel.restclient.operest;

import com.calrorel.CalrorelException;
import com.calrorel.commons.helper.Strings;
import com.calrorel.commons.json.JsonService;
import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.restclient.HttpCommonClient;
import com.calrorel.restclient.RestClient;
import com.calrorel.restclient.RestRequest;
import com.calrorel.restclient.RestResponse;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestClientImpl implements RestClient {

    private JsonService jsonService;
    private String restHost;
    /**
     * One static logger is shared by all instances.
     */
    private final static Logger logger = NanoLog.getLogger();
    private HttpCommonClient httpCommonClient;


    @Override
    public RestResponse post(String url) throws CalrorelException{
        // A null request leaves the JSON body null; how the HTTP client sends that depends on its
        // implementation.
        return post(url, null);
    }

    @Override
    public RestResponse getFile(String url, String saveTo) throws CalrorelException{
        try {
            logger.log(Level.FINE, url);
            // The HTTP client writes the body to saveTo; this method never reads it.
            HttpResponse httpResponse = httpCommonClient.getFile(buildUrl(url), saveTo);
            logger.log(Level.FINE, url + " - " + httpResponse.getHeaderFields());
            if (!httpResponse.isOK()) {
                // handleBadResponse always throws, so the success map below is built only for OK
                // responses.
                handleBadResponse("GET",httpResponse);
            }
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("status", "success");
            // data holds a File for the save path, not its contents, and status is set here so
            // that isSuccess returns true.
            responseMap.put("data", new File(saveTo));
            // A download has no text body, so rawResponse is null.
            return new RestResponse(null,responseMap,httpResponse.getHeaderFields().toString());
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }

    @Override
    public RestResponse post(String url, RestRequest restRequests) throws CalrorelException {
        try {
            HttpResponse httpResponse = null;
            String json = null;
            logger.log(Level.FINE, url);
            if (restRequests != null) {
                // The whole map is serialised as it is; with no request, json stays null.
                json = jsonService.toJson(restRequests.toMap());
            }
            httpResponse = httpCommonClient.post(buildUrl(url), json);
            logger.log(Level.FINE, url + " - " + httpResponse.getHeaderFields());
            if (!httpResponse.isOK()) {
                handleBadResponse("POST",httpResponse);
            }
            // The body must parse into a map; unlike get, an empty body is not rejected first.
            Map<String, Object> responseMap = jsonService.toMap(httpResponse.getContent());
            return new RestResponse(httpResponse.getContent(),responseMap,httpResponse.getHeaderFields().toString());
        } catch (Exception e) {
             throw new CalrorelException(e);
        }
    }

    @Override
    public RestResponse get(String url) throws CalrorelException {
        try {
            logger.log(Level.FINE, url);
            HttpResponse httpResponse = httpCommonClient.get(buildUrl(url) );
            logger.log(Level.FINE, url + " - " + httpResponse.getHeaderFields());
            if (!httpResponse.isOK()) {
                handleBadResponse("GET", httpResponse);
            }
            String content = httpResponse.getContent();
            // Rejects empty content before parsing, so the caller gets a plain message rather than
            // a parser error; the catch below wraps this exception again.
            if(!Strings.containsValue(content)){
                throw new CalrorelException(url + " - json response is expected but found empty!");
            }
            Map<String, Object> responseMap = jsonService.toMap(content);
            return new RestResponse(content,responseMap,httpResponse.getHeaderFields().toString());
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }

    @Override
    public RestResponse put(String url, RestRequest restRequest) throws CalrorelException {
        try {
            logger.log(Level.FINE, url + " - " + restRequest);
            // restRequest must not be null here, since put has no null-request branch as post
            // does.
            HttpResponse httpResponse = httpCommonClient.put(buildUrl(url), jsonService.toJson(restRequest.toMap()));
            logger.log(Level.FINE, url + " - " + httpResponse.getHeaderFields());
            if (!httpResponse.isOK()) {
                handleBadResponse("PUT",httpResponse);
            }
            // The body is not read, so the result carries only the header text, with a null raw
            // body and a null map.
            return new RestResponse(null,null,httpResponse.getHeaderFields().toString());
        } catch (Exception e) {
            throw new CalrorelException(e);
        }
    }


    private void handleBadResponse(String method, HttpResponse httpResponse) throws CalrorelException {

        // For example, a 404 on GET gives "GET request failed: 404 Not Found " followed by the
        // text from getError.
        throw new CalrorelException(String.format("%s request failed: %s %s %s", method,httpResponse.getResponseCode(), httpResponse.getResponseMessage(),httpResponse.getError()));
    }

    private URL buildUrl(String url) throws MalformedURLException {
        if(restHost != null && !restHost.isEmpty()) {
            return URI.create(restHost.concat(url)).toURL();
        } else {
            // Thrown when setRestHost was never called or was given an empty string; callers see
            // it wrapped in CalrorelException.
            throw new IllegalArgumentException("rest url is empty");
        }
    }



    @Override
    public void setJsonService(JsonService jsonService) {
        this.jsonService = jsonService;
    }

    @Override
    public void setRestHost(String restHost) {
        this.restHost = restHost;
    }

    @Override
    public void setHttpCommonClient(HttpCommonClient httpsClient) {
        this.httpCommonClient = httpsClient;
    }
}
