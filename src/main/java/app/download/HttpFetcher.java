/*
 * Wraps an OkHttp client for one-off page fetches; the interceptor writes finalUrl back into this
 * object during each call, so it holds the last URL of the latest request.
 */
package app.download;

import android.content.Context;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpFetcher
{
    public OkHttpClient client;
    public FetchListener listener;
    public Context context;
    public String finalUrl;
    public HttpFetcher(final Context context, final FetchListener listener, final Map<String, String> headers)
    {
        this.listener = listener;
        this.context = context;
        client = new OkHttpClient().newBuilder()
                .addInterceptor(new HeaderInterceptor(this, headers)).build();
    }

    public final String fetchBody(final String url) throws Exception
    {
        final Request request = new Request.Builder().url(url).build();
        // The call is synchronous, so it runs off the UI thread, as UrlLoader does; non-2xx
        // responses still return their body text.
        return client.newCall(request).execute().body().string();
    }
}
