package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Android's AndroidHttpClient, which API 35 no longer has. Each request goes out
 * through the JDK's HttpURLConnection with the given User-Agent; like the original it follows no
 * redirects, and the answer comes back as an Apache HttpResponse whose entity streams the body.
 */
public final class AndroidHttpClient {
    private final String userAgent;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * Unlike Android's class, this never sends a request's body, sets no 60-second timeouts and
     * does not refuse calls from the main thread.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(request.getMethod());
        connection.setRequestProperty("User-Agent", userAgent);
        for (Header header : request.getAllHeaders()) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }
        int status = connection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(
                new BasicStatusLine(HttpVersion.HTTP_1_1, status, connection.getResponseMessage()));
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() == null) continue;
            for (String value : field.getValue()) response.addHeader(field.getKey(), value);
        }
        InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(body != null ? body : new ByteArrayInputStream(new byte[0]));
        entity.setContentLength(connection.getContentLengthLong());
        response.setEntity(entity);
        return response;
    }

    /**
     * Android's close shuts down its connection manager; this one does nothing.
     */
    public void close() {
    }
}
