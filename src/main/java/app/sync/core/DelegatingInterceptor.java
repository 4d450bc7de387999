/*
 * Handles each OkHttp interception by passing the chain to TimedCallHandler.interceptWithCache,
 * with null as the first argument, and returning that call's response.
 */
package app.sync.core;

import java.io.IOException;

import app.network.ApiClient.ClientOptions;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class DelegatingInterceptor implements Interceptor {
    public DelegatingInterceptor(ClientOptions options) {
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        return TimedCallHandler.interceptWithCache(null, chain);
    }
}
