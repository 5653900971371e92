/*
 * Routes GET and POST requests through one shared async HTTP client after a connectivity check.
 * While offline, nothing is sent: is_login is set to "0" in Cache and a toast says the network is
 * unavailable.
 */
package com.peltevan.tswifi.untils;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClientHelper {
    /**
     * One shared client for the whole app. Connect and response timeouts are both 30000 ms.
     * Each request runs with its own context over the shared one, so requests that run at once
     * don't read each other's connection; the shared context still gives the cookie store.
     */
    private static AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };
    private static PersistentCookieStore cookieStore;

    static {
        client.setConnectTimeout(30000);
        client.setTimeout(30000);
    }

    public static void get(Context ctx, String url, AsyncHttpResponseHandler responseHandler) {
        // Unlike the post methods, this one has no try/catch, so an exception from the check or
        // the call reaches the caller.
        if (NetHelper.isNetworkConnected(ctx)) {
            client.get(ctx, url, responseHandler);
        } else {
            Cache.setcache(ctx, "is_login", "0");
            Toast.makeText(ctx, "网络不可用，请检查网络设置！", Toast.LENGTH_SHORT).show();
        }
    }

    public static void post(Context ctx, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        try {
            if (NetHelper.isNetworkConnected(ctx)) {
                client.post(ctx, url, params, responseHandler);
            } else {
                Cache.setcache(ctx, "is_login", "0");
                Toast.makeText(ctx, "网络不可用，请检查网络设置！", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the simpler post, but it also sends the given headers and contentType with the body.
     */
    public static void post(Context ctx, String url, Header[] headers, RequestParams params, String contentType, AsyncHttpResponseHandler responseHandler) {
        try {
            if (NetHelper.isNetworkConnected(ctx)) {
                client.post(ctx, url, headers, params, contentType, responseHandler);
            } else {
                Cache.setcache(ctx, "is_login", "0");
                Toast.makeText(ctx, "网络不可用，请检查网络设置！", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an HTTP DELETE for url through the shared client with the given handler.
     */
    public static void cancel(Context ctx, String url, AsyncHttpResponseHandler responseHandler) {
        client.delete(ctx, url, responseHandler);
    }

    public static PersistentCookieStore getCookieStore() {
        return cookieStore;
    }
}
