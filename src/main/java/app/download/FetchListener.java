/*
 * Marker type with no methods; code that needs callbacks casts it to a concrete listener, as
 * UrlLoader does with MainActivity.PageLoadListener.
 */
package app.download;

public interface FetchListener
{
}
