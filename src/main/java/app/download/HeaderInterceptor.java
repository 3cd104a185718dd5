/*
 * Adds fixed and caller-supplied headers to every request from its HttpFetcher, records the URL
 * the response finally came from, and copies any cookies the server sets into the WebView cookie
 * store.
 */
package app.download;

import android.webkit.CookieManager;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor
{
    public final Map headers;
    public final HttpFetcher fetcher;
    public HeaderInterceptor(final HttpFetcher fetcher, final Map headers)
    {
        this.fetcher = fetcher;
        this.headers = headers;
    }
    @Override
    public Response intercept(Chain chain) throws IOException {

        // Headers are added, not replaced, so a key already on the request is sent twice.
        Request.Builder request = chain.request().newBuilder();

        request.addHeader("x-requested-with", "XMLHttpRequest");

        if(headers != null)
            for(Object obj: headers.entrySet())
            {
                // The raw Map must hold String keys and values; other types fail with a
                // ClassCastException when passed to addHeader.
                Map.Entry<String, String> entry = (Map.Entry)obj;
                request.addHeader(entry.getKey(), entry.getValue());
            }

        Response response = chain.proceed(request.build());

        // After redirects, the response's request carries the last URL; UrlLoader reads finalUrl
        // once fetchBody has returned.
        fetcher.finalUrl = response.request().url().toString();

        if(!response.headers("Set-Cookie").isEmpty())
        {
            CookieManager cookieManager = CookieManager.getInstance();

            // Each Set-Cookie header is stored separately against that final URL.
            for (String cookies : response.headers("Set-Cookie"))
                cookieManager.setCookie(response.request().url().toString(), cookies);
        }

        return response;
    }
}
