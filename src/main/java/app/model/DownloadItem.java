/*
 * Plain data holder for one download, holding the fields that DownloadDatabase stores: id, source
 * URL, title, state code and progress.
 */
package app.model;

public class DownloadItem
{
    public String url, title, downloadId;
    public int state;
    public float progress;
    /**
     * The empty constructor leaves downloadId null, which makes DownloadDatabase.save generate
     * one.
     */
    public DownloadItem() {}
    public DownloadItem(String downloadId, String url, String title, int state, float progress) {
        this.downloadId = downloadId;
        this.url = url;
        this.title = title;
        this.state = state;
        this.progress = progress;
    }

    public float getProgress() { return progress; }
}
