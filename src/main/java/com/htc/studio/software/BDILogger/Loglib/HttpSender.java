package com.htc.studio.software.BDILogger.Loglib;

import com.htc.studio.software.BDILogger.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The HttpSender class responds to sending a single http post/get connection to remote server.
 */
class HttpSender {

    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    private static final String ACCEPT_ENCODING_GZIP = "gzip";

    private static final String CONTENT_ENCODING_GZIP = "gzip";

    protected String hostPort = null;

    protected int timeout = 10000;

    protected int requestPacketSize = 0; // Total packet size in bytes at request

    protected int responsePacketSize = 0; // Total packet size in bytes at response

    // Controls whether the HttpClient's connections are kept after a request. Each request builds
    // its own client, which nothing uses again, so they are shut down.
    private boolean reuseConnection = false;

    /**
     * Hidden so every instance is built with a target URL and a timeout.
     */
    private HttpSender() {
    }

    /**
     * <p>
     * Use this to construct the object.
     * </p>
     * @param hostPort
     *            Server IP address and port number. E.g. "http://xxx.xxx.xxx.xxx:8080"
     * @param timeout
     *            HttpSender Timeout value.
     */
    public HttpSender(String hostPort, int timeout) {
        this.hostPort = hostPort;
        // A timeout of zero or less keeps the 10000 ms default. The value is used for both
        // connecting and reading.
        if (timeout > 0) {
            this.timeout = timeout;
        }
    }

    /**
     * Posts the request and waits for the response.
     * @param binaryBits
     *            The binary data to POST.
     * @param headers
     *            Customized headers
     * @return An instance of HttpSenderResult.
     */
    public HttpSenderResult connectByPost(byte[] binaryBits, Header[] headers, boolean doCompress) {

        byte[] sentbytearray = binaryBits;
        if (doCompress) {
            Log.vDebug("[HttpSender] gzip compress the data in connectByPost().");
            sentbytearray = ZipUtil.gzipCompress(binaryBits);
        } else {
            Log.vDebug("[HttpSender] Didn't gzip compress the data in connectByPost().");
        }

        // Build HTTP Post with byte array by sentbytearray.
        HttpPost httpPostMethod = new HttpPost(hostPort);
        ByteArrayEntity paramsArrayEntity = new ByteArrayEntity(sentbytearray);
        // The gzip content encoding is declared only when the body really was compressed.
        if (doCompress) {
            paramsArrayEntity.setContentType("application/octet-stream");
            paramsArrayEntity.setContentEncoding(CONTENT_ENCODING_GZIP);
        }
        httpPostMethod.setEntity(paramsArrayEntity);

        return this.connect(httpPostMethod, headers);
    }

    /**
     * Sends a GET request via HTTP_GET and wait for response.
     * @param headers
     *            Customized headers.
     * @return An instance of HttpSenderResult.
     */
    public HttpSenderResult connectByGet(Header[] headers) {
        HttpGet httpGetMethod = new HttpGet(hostPort);

        return this.connect(httpGetMethod, headers);
    }

    /**
     * Resets the size counters on every call. Because these are fields, one instance should not
     * run two requests at once. The status code is -1 when no request was attempted and -2 on an
     * exception; otherwise it is the HTTP status.
     */
    private HttpSenderResult connect(HttpRequestBase httpBaseMethod, final Header[] headers) {
        requestPacketSize = 0;
        responsePacketSize = 0;

        HttpSenderResult result = new HttpSenderResult();
        result.statusCode = -1; // -1 means not execute correctly.

        //
        // Exception will be thrown if hostPort is null.
        //
        if (hostPort == null) {
            return result;
        }
        // URL must be more than 7 characters. In other word, URL at lease "http://"
        if (hostPort.length() < 7) {
            return result;
        }

        DefaultHttpClient httpClient = null;
        HttpParams params = new BasicHttpParams();

        try {
            // The same timeout bounds both connection setup and each socket read.
            HttpConnectionParams.setConnectionTimeout(params, timeout);
            HttpConnectionParams.setSoTimeout(params, timeout);
            httpClient = new DefaultHttpClient(params);
            // Disable retry
            httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            // Use Interceptor to modify HTTP request header by adding the compression header.
            httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

                @Override
                public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                    // Set customized headers
                    if (headers != null) {
                        for (int i = 0; i < headers.length; i++) {
                            request.addHeader(headers[i]);
                        }
                    }
                    // Custom headers are added first, so any Accept-Encoding a caller supplies is
                    // overwritten with gzip.
                    if (request.containsHeader(HEADER_ACCEPT_ENCODING)) {
                        request.setHeader(HEADER_ACCEPT_ENCODING, ACCEPT_ENCODING_GZIP);
                    } else {
                        request.addHeader(HEADER_ACCEPT_ENCODING, ACCEPT_ENCODING_GZIP);
                    }
                    // Counts only the headers present when this interceptor runs.
                    requestPacketSize = getRequestHeaderSize(request) + getPacketHeaderSize(request);
                }
            });

            // Use Interceptor to inflate gzip-encoded response bodies.
            httpClient.addResponseInterceptor(new HttpResponseInterceptor() {

                @Override
                public void process(HttpResponse response, HttpContext context) {
                    final HttpEntity entity = response.getEntity();
                    // A response such as 204 No Content has no entity.
                    Header ceheader = entity == null ? null : entity.getContentEncoding();
                    if (ceheader != null) {
                        HeaderElement[] codecs = ceheader.getElements();
                        for (HeaderElement codec : codecs) {
                            if (codec.getName().equalsIgnoreCase(CONTENT_ENCODING_GZIP)) {
                                // Swapping the entity means resultBytes, and the downloaded size
                                // built from it, hold inflated bytes rather than wire bytes.
                                response.setEntity(new InflatingEntity(response.getEntity()));
                                return;
                            }
                        }
                    }
                }

            });

            Log.vDebug("[HttpSender] Before HttpClient.execute()");
            HttpResponse response = httpClient.execute(httpBaseMethod); // Send data to remote server
            if (httpBaseMethod.getMethod() == HttpPost.METHOD_NAME) { // The request interceptor does not count the POST body.
                // The entity wraps sentbytearray, so this counts the compressed length when gzip
                // was used, plus 3.
                requestPacketSize += ((HttpPost) httpBaseMethod).getEntity().getContentLength() + 3;
            }

            Log.vDebug("[HttpSender] After HttpClient.execute()");
            // Reads the whole response body into memory; no entity gives no bytes.
            result.resultBytes = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            result.responseHeaders = response.getAllHeaders();
            result.statusCode = response.getStatusLine().getStatusCode();
            String reasonPhrase = response.getStatusLine().getReasonPhrase();

            Log.vDebug("[HttpSender] statusCode=[" + result.statusCode + "," + reasonPhrase + "], responseBody=[" + new String(result.resultBytes) + "]");

            responsePacketSize = result.resultBytes.length + getResponseHeaderSize(response) + getPacketHeaderSize(response) + 3;
        } catch (Exception ex) {
            String ermsg = "Exception:" + ex.getMessage();
            Log.dDebug("[HttpSender] " + ermsg);
            ex.printStackTrace();
            result.statusCode = -2; // -2 means exception occurs.
        } finally {
            // Release the client's resources when connections are not reused.
            if (!this.reuseConnection) {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }

            // Runs even after an exception, so a failed call can still report a request size
            // measured before the failure.
            result.uploadedSize = requestPacketSize;
            result.downloadedSize = responsePacketSize;
        }

        Log.vDebug("[HttpSender] HttpStatus=" + result.statusCode);

        return result;
    }

    // Get the number of bytes of this HTTP packet header.
    private int getPacketHeaderSize(HttpResponse response) {
        // Example: "HTTP/1.1", "200", "OK" gives 8 + 3 + 2 + 3 = 16.
        String protocol = response.getProtocolVersion().toString();
        StatusLine statusLine = response.getStatusLine();
        String statusCode = statusLine.getStatusCode() + "";
        String reasonPhrase = statusLine.getReasonPhrase();

        return protocol.length() + statusCode.length() + reasonPhrase.length() + 3;
    }

    // Get the number of bytes of this HTTP packet header.
    private int getPacketHeaderSize(HttpRequest request) {
        // Example: "HTTP/1.1", "POST", "/log" gives 8 + 4 + 4 + 3 = 19.
        String protocol = request.getProtocolVersion().toString();
        String method = request.getRequestLine().getMethod();
        String uri = request.getRequestLine().getUri();

        return protocol.length() + method.length() + uri.length() + 3;
    }

    // Get the number of bytes of HTTP request header.
    private int getRequestHeaderSize(HttpRequest request) {

        Header[] headerFields = request.getAllHeaders();

        return getHeaderSize(headerFields);
    }

    // Get the number of bytes of HTTP response header.
    private int getResponseHeaderSize(HttpResponse response) {

        Header[] headerFields = response.getAllHeaders();

        return getHeaderSize(headerFields);
    }

    /**
     * Each non-null header counts name + value + 4. For example, "Accept-Encoding: gzip" gives 15
     * + 4 + 4 = 23. Null entries are skipped.
     */
    private int getHeaderSize(Header[] headerFields) {
        final int lineSemicolonWhitespaceSize = 2; // ': '
        final int lineCrLfSize = 2; // CR + LF
        int headerSize = 0;

        for (int i = 0; i < headerFields.length; i++) {
            if (headerFields[i] != null) {
                headerSize += headerFields[i].getName().length() + headerFields[i].getValue().length() + lineSemicolonWhitespaceSize + lineCrLfSize;
            }
        }

        return headerSize;
    }

    /**
     * This is a non-static inner class, so each result holds a reference to its sender.
     */
    public class HttpSenderResult {
        public byte[] resultBytes;

        public Header[] responseHeaders;

        public int statusCode;

        public int uploadedSize;

        public int downloadedSize;
    }

    /**
     * Decompresses a gzip response body as it is read.
     */
    private static class InflatingEntity extends HttpEntityWrapper {
        public InflatingEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException {
            // Each call wraps a fresh GZIPInputStream around the wrapped entity's content.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // The inflated length is not known in advance, and -1 marks the length as unknown.
            return -1;
        }
    }

}
