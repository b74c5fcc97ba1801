/*
 * Sends HTTP GET, POST, PUT and DELETE requests through Apache HttpClient and returns the response
 * body as a string or as bytes. Each public request method first builds a request with one of the
 * private form helpers, which add headers, form-encoded params, a query string or multipart parts.
 * It then hands the request to executeRequest or executeRequestData, which set 30-second timeouts,
 * run it on a new DefaultHttpClient and turn error status codes into IOException or
 * IOExceptionWithContent carrying the server's body. The class keeps no mutable fields, and each
 * execution creates its own client. Small helpers build Basic and Bearer authorization values,
 * check for an active network and flatten byte lists into one array.
 */
package com.ixnotec.powershare.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.util.Log;

import com.ixnotec.powershare.PowerShareApplication;
import com.ixnotec.powershare.R;
import com.ixnotec.powershare.Utils;
import com.ixnotec.powershare.model.Repository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Helper methods to aid calling of apis.
 */
public class NetworkUtils {
    private static final String TAG = "Network.Utils";
    private static final String EMPTY_STRING = "";
    private static final String GET_PARAMS_START = "?";
    private static final String GET_PARAMS_DIVIDER = "&";
    private static final String GET_PARAMS_KEY_VALUE_DIVIDER = "=";

    /**
     * Plain GET with no headers; the result is whatever executeRequest returns, which is null when
     * the response has no body.
     */
    public static String get(String url) throws IOException {
        Log.d(TAG, "get(" + url + ")");
        HttpRequestBase request = new HttpGet(url);
        return executeRequest(request);
    }

    /**
     * Params become a query string; if the URL cannot be parsed the builder returns null and this
     * returns an empty string instead of throwing.
     */
    public static String get(String url, List<NameValuePair> header, List<NameValuePair> params) throws IOException {
        HttpRequestBase request = formGetWithCustomHeader(url, header, params);

        return request == null ? EMPTY_STRING : executeRequest(request);
    }

    /**
     * Builds the same GET as the string variant but returns the raw response bytes; yields null
     * when the URL fails to parse.
     */
    public byte[] getData(String url, List<NameValuePair> header, List<NameValuePair> params) throws IOException {
        HttpRequestBase request = formGetWithCustomHeader(url, header, params);

        return request == null ? null : executeRequestData(request);
    }

    /**
     * Sends the body as a UTF-8 StringEntity with no custom headers.
     */
    public static String post(String url, String body) throws IOException {
        HttpPost request = new HttpPost(url);
        request.setEntity(new StringEntity(body, "UTF-8"));
        return request == null ? EMPTY_STRING : executeRequest(request);
    }

    public static String post(String url, List<NameValuePair> headers, String body) throws Exception {
        // Encodes the body with the platform default charset and decodes it back as UTF-8; a null
        // body becomes an empty entity instead of failing.
        String encodedBody = new String(body == null ? EMPTY_STRING.getBytes() : body.getBytes(), "UTF-8");
        // The header list must be non-null because the builder iterates over it.
        HttpPost request = formPostWithCustomHeader(url, headers);
        request.setEntity(new StringEntity(encodedBody == null ? EMPTY_STRING : encodedBody, "UTF-8"));
        return request == null ? EMPTY_STRING : executeRequest(request);
    }

    /**
     * Params are sent as an application/x-www-form-urlencoded body in UTF-8, with no custom
     * headers.
     */
    public static String post(String url, List<NameValuePair> params) throws IOException {

        HttpPost request = formPostRequest(url, params);
        return request == null ? EMPTY_STRING : executeRequest(request);
    }


    /**
     * Builds a multipart/form-data upload of patient and study fields plus images. The first four
     * fields are added as given, while each optional field is sent as an empty string when null,
     * so the server always receives every part.
     */
    public static String post(String url, List<NameValuePair> header, String firstName, String lastName, String patientDOB, String gender,
                              String mrn, String institution, String doctor, String bodyPart, String description, Repository selectedRepository,
                              String[] body) throws Exception {

        HttpPost request = formPostWithCustomHeader(url, header);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(MIME.UTF8_CHARSET);

        builder.addTextBody("firstName", firstName, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("lastName", lastName, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("birthDate", patientDOB, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        builder.addTextBody("sex", gender, ContentType.create("text/plain", MIME.UTF8_CHARSET));

        if (mrn != null)
            builder.addTextBody("mrn", mrn, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        else
            builder.addTextBody("mrn", "", ContentType.create("text/plain", MIME.UTF8_CHARSET));

        if (institution != null)
            builder.addTextBody("institution", institution, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        else
            builder.addTextBody("institution", "", ContentType.create("text/plain", MIME.UTF8_CHARSET));

        if (doctor != null)
            builder.addTextBody("referring", doctor, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        else
            builder.addTextBody("referring", "", ContentType.create("text/plain", MIME.UTF8_CHARSET));

        if (bodyPart != null)
            builder.addTextBody("bodyPart", bodyPart, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        else
            builder.addTextBody("bodyPart", "", ContentType.create("text/plain", MIME.UTF8_CHARSET));

        if (description != null)
            builder.addTextBody("studyDescription", description, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        else
            builder.addTextBody("studyDescription", "", ContentType.create("text/plain", MIME.UTF8_CHARSET));


        // The repositoryId part is added only when the stored MY_REPOSITORY flag is false (false
        // when unset); in that case selectedRepository must be non-null.
        if (!Utils.getBoolForName("MY_REPOSITORY", false))
            builder.addTextBody("repositoryId", String.valueOf(selectedRepository.id), ContentType.create("text/plain", MIME.UTF8_CHARSET));

        // Each body element is Base64 text, decoded to bytes and sent as a "file" part of type
        // image/jpeg named by its index, so three images become image_0.jpg, image_1.jpg and
        // image_2.jpg.
        for (int i = 0; i < body.length; i++) {
            byte[] imageBytes = Base64.decode(body[i].getBytes(), Base64.DEFAULT);
            builder.addBinaryBody("file", imageBytes, ContentType.create("image/jpeg"), String.format("image_%s.jpg", i));
        }

        request.setEntity(builder.build());
        return request == null ? EMPTY_STRING : executeRequest(request);
    }

    /**
     * Form POST with headers; when params is null the request carries no body.
     */
    public static String post(String url, List<NameValuePair> header, List<NameValuePair> params) throws IOException {

        HttpRequestBase request = formPostWithCustomHeader(url, header, params);
        return request == null ? EMPTY_STRING : executeRequest(request);
    }


    /**
     * PUT with optional headers and optional form-encoded params.
     */
    public static String put(String url, List<NameValuePair> header, List<NameValuePair> params) throws IOException {
        HttpRequestBase request = formPutRequest(url, header, params);
        return request == null ? EMPTY_STRING : executeRequest(request);
    }

    public static String put(String url, List<NameValuePair> headers, String body) throws IOException {
        // The body is Base64 text and its decoded bytes become the raw entity; params are passed
        // as null so no form entity is set first.
        byte[] decodedBody = Base64.decode(body.getBytes(), Base64.DEFAULT);
        HttpPut request = formPutRequest(url, headers, null);
        request.setEntity(new ByteArrayEntity(decodedBody));
        return request == null ? EMPTY_STRING : executeRequest(request);
    }

    /**
     * DELETE with optional headers; a 204 reply with no body makes executeRequest return "RECORD
     * IS DELETED" instead of null.
     */
    public static String delete(String url, List<NameValuePair> header) throws IOException {
        HttpDelete request = formDeleteRequest(url, header);
        return request == null ? EMPTY_STRING : executeRequest(request);
    }


    /**
     * Returns the response body as text. A status below 400 with a body returns that body, and a
     * status of 400 or above with a body throws. With no body, the result is null, except for a
     * DELETE answered with 204.
     */
    private static String executeRequest(HttpRequestBase request) throws IOException {
        String result = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = null;
        if (request != null) {

            // Both values are milliseconds: 30 seconds to connect and 30 seconds of socket
            // inactivity while reading.
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            request.setParams(httpParams);

            try {
                // Failures inside execute, such as an unknown host or a timeout, are rethrown as
                // IOExceptionWithContent carrying the exception's message, or its localized
                // message, or with neither its name, as both message and content.
                response = httpclient.execute(request);
            } catch (Exception ex) {
                if (ex.getMessage() != null)
                    throw new IOExceptionWithContent(ex.getMessage(), ex.getMessage());
                else if (ex.getLocalizedMessage() != null)
                    throw new IOExceptionWithContent(ex.getLocalizedMessage(), ex.getLocalizedMessage());
                else
                    throw new IOExceptionWithContent(ex.toString(), ex.toString());
            }
            StatusLine statusLine = response.getStatusLine();
            if (response.getEntity() != null) {
                if (statusLine.getStatusCode() >= 400) {
                    // A 401 body is read as UTF-8 and searched for fixed markers to pick a
                    // user-facing message. The content holds the marker so callers can tell the
                    // cases apart, and any other 401 keeps the reason phrase and the full body.
                    if (statusLine.getStatusCode() == 401) {
                        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                        if (responseString.contains("Bad credentials")) {
                            throw new IOExceptionWithContent("Incorrect username or password. Please try again", "Bad credentials");
                        } else if (responseString.contains("Password Expired")) {
                            throw new IOExceptionWithContent("Please access PowerShare via a web browser to change your password.", "Password Expired");
                        } else {
                            throw new IOExceptionWithContent(statusLine.getReasonPhrase(), responseString);
                        }
                    }
                    // A 400 with an empty body throws a plain IOException with the reason phrase;
                    // otherwise the body rides along as content.
                    if (statusLine.getStatusCode() == 400) {

                        String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

                        if (responseString == null || responseString.length() == 0) {
                            throw new IOException(statusLine.getReasonPhrase());
                        }
                        throw new IOExceptionWithContent(statusLine.getReasonPhrase(), responseString);
                    } else {
                        // Other error codes, for example 404 or 500, are read through
                        // ByteArrayOutputStream.toString, which uses the platform default charset
                        // rather than the UTF-8 used for 400 and 401.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        out.close();
                        String responseString = out.toString();

                        if (responseString == null || responseString.length() == 0) {
                            throw new IOException(statusLine.getReasonPhrase());
                        }
                        throw new IOExceptionWithContent(statusLine.getReasonPhrase(), responseString);
                    }
                } else {
                    // Success path: the whole body is buffered in memory and converted with the
                    // default charset.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    result = out.toString();
                }
            } else {
                // Without an entity, only a DELETE answered with 204 gets a marker string; every
                // other case returns null.
                if (statusLine.getStatusCode() == 204 && request.getMethod().equalsIgnoreCase("DELETE")) {
                    result = "RECORD IS DELETED";
                }
            }
        }
        return result;

    }

    /**
     * Byte-returning counterpart of executeRequest. It first checks for an active network and
     * throws with the localized no-internet text as both message and content if there is none.
     * Exceptions from execute propagate unchanged here instead of being wrapped.
     */
    private static byte[] executeRequestData(HttpRequestBase request) throws IOException {
        byte[] result = null;
        HttpClient httpclient = new DefaultHttpClient();
        byte[] responseBytes = null;
        if (request != null) {
            if (isNetworkAvailable()) {
                HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);


                request.setParams(httpParams);
                HttpResponse response = httpclient.execute(request);

                StatusLine statusLine = response.getStatusLine();
                if (response.getEntity() != null) {

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    // The body is always buffered, but only a status below 400 keeps the bytes; an
                    // error body is instead turned into text for the exception.
                    if (statusLine.getStatusCode() < 400) {
                        responseBytes = out.toByteArray();
                    }
                    out.close();

                    // A successful empty body gives a zero-length array rather than null, so it is
                    // returned, not thrown.
                    if (responseBytes != null) {
                        result = responseBytes;
                    } else {

                        String responseString = out.toString();

                        if (responseString == null || responseString.length() == 0) {
                            throw new IOException(statusLine.getReasonPhrase());
                        }
                        throw new IOExceptionWithContent(statusLine.getReasonPhrase(), responseString);
                    }
                }

            } else {
                throw new IOExceptionWithContent(PowerShareApplication.getInstance().getString(R.string.no_internet_connection),
                        PowerShareApplication.getInstance().getString(R.string.no_internet_connection));

            }
        }
        return result;
    }

    /**
     * Form body encoded in UTF-8; no headers are added.
     */
    private static HttpPost formPostRequest(String url, List<NameValuePair> params) throws UnsupportedEncodingException {
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        return request;
    }


    /**
     * Parsing as a URI and calling toASCIIString percent-encodes non-ASCII characters; a malformed
     * URL throws URISyntaxException to the caller. The header list must be non-null.
     */
    private static HttpPost formPostWithCustomHeader(String url, List<NameValuePair> header) throws Exception {
        URI uriUrl = new URI(url);
        HttpPost request = new HttpPost(uriUrl.toASCIIString());
        // setHeader replaces any earlier header with the same name, so when the list repeats a
        // name the last value wins.
        for (NameValuePair headerNameValue : header) {
            request.setHeader(headerNameValue.getName(), headerNameValue.getValue());
        }
        return request;
    }

    /**
     * Unlike the two-argument variant, the URL is used as given without URI conversion; the header
     * list must be non-null, and a null params list leaves the request without a body.
     */
    private static HttpPost formPostWithCustomHeader(String url, List<NameValuePair> header, List<NameValuePair> params) throws UnsupportedEncodingException {

        HttpPost request = new HttpPost(url);

        for (NameValuePair headerNameValue : header) {
            request.setHeader(headerNameValue.getName(), headerNameValue.getValue());
        }
        if (params != null) {
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        }
        return request;
    }

    /**
     * Header names and param names are appended raw, and only values are URL-encoded in UTF-8. For
     * example, params q="a b" and n="1" give url + "?q=a+b&n=1". The url should not already
     * contain a query, since "?" is always prepended.
     */
    private static HttpGet formGetWithCustomHeader(String url, List<NameValuePair> header, List<NameValuePair> params) throws UnsupportedEncodingException {
        if (params != null && params.size() > 0) {
            NameValuePair param = params.get(0);
            url += GET_PARAMS_START + param.getName() + GET_PARAMS_KEY_VALUE_DIVIDER + URLEncoder.encode(param.getValue(), "UTF-8");
            for (int i = 1; i < params.size(); i++) {
                param = params.get(i);
                url += GET_PARAMS_DIVIDER + param.getName() + GET_PARAMS_KEY_VALUE_DIVIDER + URLEncoder.encode(param.getValue(), "UTF-8");
            }
        }
        HttpGet request = null;
        // A URI parse failure or any other exception here is logged with Log.wtf and swallowed, so
        // the caller receives null; a null header list is allowed.
        try {
            URI uriUrl = new URI(url);
            request = new HttpGet(uriUrl.toASCIIString());
            if (header != null) {
                for (NameValuePair headerNameValue : header) {
                    request.setHeader(headerNameValue.getName(), headerNameValue.getValue());
                }
            }
        } catch (Exception e) {
            Log.wtf(TAG, e);
        }
        return request;
    }

    private static HttpPut formPutRequest(String url, List<NameValuePair> header, List<NameValuePair> params) throws UnsupportedEncodingException {

        HttpPut request = new HttpPut(url);
        if (header != null) {
            for (NameValuePair headerNameValue : header) {
                // addHeader keeps repeated names as separate headers, unlike the setHeader used in
                // the POST builders; both header and params may be null.
                request.addHeader(headerNameValue.getName(), headerNameValue.getValue());
            }
        }
        if (params != null)
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        return request;
    }

    private static HttpDelete formDeleteRequest(String url, List<NameValuePair> header)
            throws UnsupportedEncodingException {
        // Header list is optional, and repeated names are kept through addHeader.
        HttpDelete request = new HttpDelete(url);
        if (header != null) {
            for (NameValuePair headerNameValue : header) {
                request.addHeader(headerNameValue.getName(), headerNameValue.getValue());
            }
        }
        return request;
    }

    /**
     * True when ConnectivityManager reports an active network; that network's connection state is
     * not checked.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) PowerShareApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Joins username and password with a colon and Base64-encodes the result without line breaks;
     * for example "a" and "b" give "a:b", which becomes "Basic YTpi". The bytes come from the
     * platform default charset.
     */
    public static String generateAuthHeader(String username, String password) {
        String userAndPassword = username.concat(":" + password);
        return "Basic " + Base64.encodeToString(userAndPassword.getBytes(),
                Base64.NO_WRAP);
    }

    public static String generateAuthHeaderUsingAccessToken(String accessToken) {
        return "Bearer " + accessToken;
    }

    /**
     * Concatenates any number of Byte lists in two passes: first sum the sizes of the non-null
     * lists, then unbox each element into the array. Null lists are skipped, so lists of sizes 2,
     * null and 3 give a 5-byte array.
     */
    public static byte[] toByteArray(ArrayList<Byte>... list) {
        int len = 0;
        for (ArrayList<Byte> l : list) {
            if (l != null) {
                len += l.size();
            }
        }
        byte[] result = new byte[len];
        int index = 0;
        for (ArrayList<Byte> l : list) {
            if (l != null) {
                for (Byte b : l) {
                    result[index++] = b;
                }
            }
        }
        return result;
    }

    /**
     * Same two-pass concatenation for byte arrays, copied with System.arraycopy; null entries are
     * skipped, so {1,2}, null and {3} give {1,2,3}, and an empty list gives a zero-length array.
     */
    public static byte[] toByteArray(ArrayList<byte[]> list) {
        int len = 0;
        for (byte[] array : list) {
            if (array != null) {
                len += array.length;
            }
        }
        byte[] result = new byte[len];
        int index = 0;
        for (byte[] array : list) {
            if (array != null) {
                System.arraycopy(array, 0, result, index, array.length);
                index += array.length;
            }
        }
        return result;
    }

}
