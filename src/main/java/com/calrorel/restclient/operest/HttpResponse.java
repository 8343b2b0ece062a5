/*
 * Holds the outcome of one HTTP exchange as a mutable bean filled through setters: status code and
 * message, header fields, cookies, error text and body; only isOK derives anything from these
 * fields.
 */
package com.calrorel.restclient.operest;

import java.util.List;
import java.util.Map;

public class HttpResponse {

    private int responseCode;
    private String responseMessage;
    private Map<String, List<String>> headerFields;
    private List<String> cookies;
    private String error;
    private String content;

    /**
     * @return false for a code above 307 (temporary redirect), as HttpClient's check
     */
    public boolean isOK() {
        // Codes from 1xx up to 307 count as OK, so 304 passes while 308 or 404 fail; a code never
        // set stays 0 and also counts as OK.
        return responseCode <= 307;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    public void setHeaderFields(Map<String, List<String>> headerFields) {
        this.headerFields = headerFields;
    }

    public List<String> getCookies() {
        return cookies;
    }

    public void setCookies(List<String> cookies) {
        this.cookies = cookies;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
