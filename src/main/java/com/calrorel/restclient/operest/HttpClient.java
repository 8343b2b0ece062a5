/*
 * Sends GET, HEAD, PUT and POST requests over connections borrowed from a shared pool, and turns
 * each reply into an HttpResponse holding status, message, headers, cookies and either body text
 * or error text. Each request method gets a connection for its verb, optionally writes a UTF-8
 * body, builds the response from the status line and headers, then reads the error stream when the
 * code is above 307 and the body stream otherwise, unzipping either when Content-Encoding is gzip.
 * The connection goes back to the pool in a finally block, even when it is still null because the
 * pool call failed. getFile streams the body to a file instead of a string and needs
 * setFileService called first. Failures are logged with the URL and rethrown wrapped in
 * CalrorelException.
 */
package com.calrorel.restclient.operest;

import com.calrorel.CalrorelException;
import com.calrorel.commons.helper.Strings;
import com.calrorel.commons.io.FileService;
import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.restclient.HttpCommonClient;
import com.calrorel.restclient.HttpCommonConnectionPool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class HttpClient implements HttpCommonClient {

    private HttpCommonConnectionPool connectionPool;

    private final static Logger logger = NanoLog.getLogger();
    /**
     * Only getFile reads this field, and it stays unset until setFileService is called.
     */
    private FileService fileService;

    public HttpClient(HttpCommonConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }


    /**
     * On a status above 307 only the error text is stored and nothing is written to saveTo;
     * otherwise the body goes to the file and the returned response carries no content. Because
     * Exception is caught, any failure, including file errors, surfaces as CalrorelException.
     */
    @Override
    public HttpResponse getFile(URL url, String saveTo) throws CalrorelException {
        HttpURLConnection con = null;
        try {
            con = connectionPool.get(url, "GET");
            HttpResponse httpResponse = createHttpResponse(con);
            if (!isResponseOK(httpResponse)) {
                httpResponse.setError(readError(con));
                return httpResponse;
            }

            if ("gzip".equals(con.getContentEncoding())) {
                GZIPInputStream gis = new GZIPInputStream(con.getInputStream());
                fileService.streamToFile(saveTo, gis);
            } else {
                fileService.streamToFile(saveTo, con.getInputStream());
            }

            return httpResponse;
        } catch (Exception e) {
            logger.log(Level.SEVERE, url.toString(), e);
            throw new CalrorelException(e);
        } finally {
            connectionPool.release(con);
        }
    }

    @Override
    public HttpResponse head(URL url) throws CalrorelException {
        HttpURLConnection con = null;
        try {
            // Only the status line and headers are read, so an error code comes back without error
            // text; only IOException is caught and wrapped here.
            con = connectionPool.get(url, "HEAD");
            return createHttpResponse(con);
        } catch (IOException e) {
            logger.log(Level.SEVERE, url.toString(), e);
            throw new CalrorelException(e);
        } finally {
            connectionPool.release(con);
        }
    }

    @Override
    public HttpResponse put(URL url, String json) throws CalrorelException {
        HttpURLConnection con = null;
        try {
            con = connectionPool.get(url, "PUT");
            // The body has to be written before createHttpResponse, because asking
            // HttpURLConnection for the response code sends the request, after which the output
            // stream can no longer be opened.
            writeOutput(json, con);
            HttpResponse httpResponse = createHttpResponse(con);
            if (!isResponseOK(httpResponse)) {
                httpResponse.setError(readError(con));
                return httpResponse;
            }
            return setResponseContent(con, httpResponse);
        } catch (Exception e) {
            logger.log(Level.SEVERE, url.toString(), e);
            throw new CalrorelException(e);
        } finally {
            connectionPool.release(con);
        }
    }

    @Override
    public HttpResponse get(URL url) throws CalrorelException {
        HttpURLConnection con = null;
        try {
            con = connectionPool.get(url, "GET");
            HttpResponse httpResponse = createHttpResponse(con);
            if (!isResponseOK(httpResponse)) {
                httpResponse.setError(readError(con));
                return httpResponse;
            }
            return setResponseContent(con, httpResponse);
        } catch (Exception e) {
            logger.log(Level.SEVERE, url.toString(), e);
            throw new CalrorelException(e);
        } finally {
            connectionPool.release(con);
        }
    }

    @Override
    public HttpResponse post(URL url, String json) throws CalrorelException {
        HttpURLConnection con = null;
        try {
            con = connectionPool.get(url, "POST");
            writeOutput(json, con);
            HttpResponse httpResponse = createHttpResponse(con);
            if (!isResponseOK(httpResponse)) {
                httpResponse.setError(readError(con));
                return httpResponse;
            }
            return setResponseContent(con, httpResponse);
        } catch (Exception e) {
            logger.log(Level.SEVERE, url.toString(), e);
            throw new CalrorelException(e);
        } finally {
            connectionPool.release(con);
        }
    }

    /**
     * For a reply with Content-Encoding gzip the stream is wrapped in GZIPInputStream before
     * reading; any other or missing encoding is read as is, in both cases decoded as UTF-8.
     */
    private HttpResponse setResponseContent(HttpURLConnection con, HttpResponse httpResponse) throws Exception {
        String input;
        if ("gzip".equals(con.getContentEncoding())) {
            GZIPInputStream gis = new GZIPInputStream(con.getInputStream());
            input = readInput(gis);
            httpResponse.setContent(input);
            return httpResponse;
        }
        input = readInput(con.getInputStream());
        httpResponse.setContent(input);
        return httpResponse;
    }

    private HttpResponse createHttpResponse(HttpURLConnection con) throws IOException {
        Map<String, List<String>> headerFields = con.getHeaderFields();
        int responseCode = con.getResponseCode();
        String responseMessage = con.getResponseMessage();
        HttpResponse httpResponse = new HttpResponse();
        httpResponse.setResponseCode(responseCode);
        httpResponse.setResponseMessage(responseMessage);
        httpResponse.setHeaderFields(headerFields);
        // Map.get returns null when the reply has no Set-Cookie header, so the cookies may be
        // null.
        httpResponse.setCookies(con.getHeaderFields().get("Set-Cookie"));
        return httpResponse;
    }

    private void writeOutput(String json, HttpURLConnection con) throws Exception {
        DataOutputStream wr = null;
        // When Strings.containsValue rejects json, setDoOutput is never switched on and the
        // request is sent with no body.
        if (!Strings.containsValue(json)) {
            return;
        }
        try {
            con.setDoOutput(true);
            wr = new DataOutputStream(con.getOutputStream());
            wr.write(json.getBytes(StandardCharsets.UTF_8));
        } finally {
            // The stream is flushed and closed only if it was opened; an exception from
            // getOutputStream leaves wr null.
            if (wr != null) {
                wr.flush();
                wr.close();
            }
        }
    }


    private String readInput(InputStream inputStream) throws Exception {
        // A null stream, such as a missing error stream, yields an empty string rather than an
        // exception.
        if (inputStream == null) {
            return "";
        }
        Scanner s = null;
        try {
             // "\\A" makes the whole stream a single token
             s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            // An empty stream has no token, so hasNext is false and "" is returned.
            return s.hasNext() ? s.next() : "";
        } finally {
           // The input stream is closed directly as well as through the Scanner, so it is released
           // even if the Scanner was never created.
           inputStream.close();
           if(s!=null)
            s.close();
        }
    }

    private String readError(HttpURLConnection con) throws Exception {
        InputStream errorStream = con.getErrorStream();
        // getErrorStream can return null; the null check keeps GZIPInputStream from being built on
        // it, leaving readInput to return "".
        if (null != errorStream && "gzip".equals(con.getContentEncoding())) {
            errorStream = new GZIPInputStream(errorStream);
        }
        return readInput(errorStream);
    }

    private boolean isResponseOK(HttpResponse httpResponse) throws CalrorelException {
        // anything above 307 (temporary redirect) counts as a failure
        if (httpResponse.getResponseCode() > 307) {
            logger.log(Level.WARNING, String.format("Http request failed : HTTP error code : %s %s", httpResponse.getResponseCode(), httpResponse.getResponseMessage()));
            return false;
        }
        return true;
    }



    @Override
    public void shutdown() throws CalrorelException {
        // Shutting down closes the shared pool, so no request method on this client should be
        // called afterwards.
        connectionPool.shutdown();
    }

    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }
}
