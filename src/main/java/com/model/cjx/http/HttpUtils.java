/*
 * Holds one process-wide OkHttp client and posts URL-encoded forms asynchronously to a base
 * address plus a path. The client's cookie jar keeps, for each host name, the last cookie list a
 * reply set. setServerApiUri and setFormContentType must be called before postEnqueue, because the
 * URL and the body type are read from them at call time. Every call made through this client
 * shares the cookies, and clearCookie drops them all at once.
 */
package com.model.cjx.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One OkHttp client for the app, with a cookie store, posting forms to the server's API address.
 */
public class HttpUtils {

    private static HttpUtils instance;

    /**
     * Keyed by host only, so all ports and paths of a host share one list. Reads and writes lock
     * the map itself, because OkHttp calls the jar from the threads that run its calls.
     */
    private final Map<String, List<Cookie>> cookies = new HashMap<>();
    private final OkHttpClient client;
    private String serverApiUri;
    private MediaType formContentType;

    private HttpUtils() {
        client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                synchronized (cookies) {
                    // Replaces the host's whole list with this reply's cookies rather than merging
                    // into it.
                    cookies.put(url.host(), list);
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                synchronized (cookies) {
                    List<Cookie> list = cookies.get(url.host());
                    // A host with nothing stored gets a new empty list, never null.
                    return list == null ? new ArrayList<Cookie>() : list;
                }
            }
        }).build();
    }

    /**
     * Created lazily on first use; synchronized so two threads cannot build two clients.
     */
    public static synchronized HttpUtils getInstance() {
        if (instance == null) {
            instance = new HttpUtils();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void setServerApiUri(String serverApiUri) {
        this.serverApiUri = serverApiUri;
    }

    public void setFormContentType(MediaType formContentType) {
        this.formContentType = formContentType;
    }

    public void clearCookie() {
        synchronized (cookies) {
            cookies.clear();
        }
    }

    /**
     * Posts a form to the path under the API address. params alternate name and value; a null value
     * is left out.
     */
    public void postEnqueue(Callback callback, String path, String... params) {
        StringBuilder body = new StringBuilder();
        try {
            // Walks name/value pairs. The test i + 1 < length drops a trailing name that has no
            // value. For example, params ("a", null, "b", "x y", "c") skip the null pair and the
            // lone "c", and give "b=x+y".
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] == null) {
                    continue;
                }
                // The '&' goes before each written pair except the first, so skipped pairs leave
                // no stray separator.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
        // The URL is plain concatenation. With no address set, the URL starts with "null" and
        // fails to parse, and the builder throws.
        Request request = new Request.Builder().url(serverApiUri + path)
                .post(RequestBody.create(formContentType, body.toString())).build();
        // enqueue runs the call on OkHttp's dispatcher threads, so the callback runs off the main
        // thread.
        client.newCall(request).enqueue(callback);
    }
}
