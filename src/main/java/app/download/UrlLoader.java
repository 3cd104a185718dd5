/*
 * Fetches one page on a worker thread and hands the result to the UI thread. On success, the body
 * and the fetcher's finalUrl go to the page listener. On failure, the loading dialog is closed and
 * an error dialog shows the exception message. The fetcher's context has to be an Activity and its
 * listener a MainActivity.PageLoadListener, since both are cast.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;

import com.cyvazo.zeusdownloader.MainActivity;
import com.cyvazo.zeusdownloader.R;

public class UrlLoader implements Runnable
{
    public final HttpFetcher fetcher;
    public final String url;
    public UrlLoader(final HttpFetcher fetcher, final String url)
    {
        this.fetcher = fetcher;
        this.url = url;
    }

    @Override
    public void run()
    {
        try
        {
            // Any exception from the fetch, including a missing body, ends up in the catch below;
            // finalUrl is read only after this returns, so it belongs to this request.
            final String body = fetcher.fetchBody(url);
            ((Activity)fetcher.context).runOnUiThread(new Runnable(){
                @Override
                public void run()
                {
                    ((MainActivity.PageLoadListener) fetcher.listener).onLoaded(body, fetcher.finalUrl);
                }
            });
        } catch(final Exception e)
        {
            ((Activity)fetcher.context).runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    MainActivity.PageLoadListener pageLoadListener = (MainActivity.PageLoadListener) fetcher.listener;
                    pageLoadListener.loadingDialog.cancel();
                    new AlertDialog.Builder(fetcher.context, R.style.Dialog).setTitle("Error")
                            .setMessage("No se pudo conectar: " + e.getLocalizedMessage())
                            .setPositiveButton("Aceptar", null).show();
                }
            });
        }
    }
}
