package com.bradarex.china;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends the app's requests to its server.
 */
public class HttpRequest {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Posts the params as a form; the handler gets the answer on the calling thread's looper.
     */
    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(url, params, responseHandler);
    }
}
