package unnamed;

import multime.MultiME;

/**
 * One download of the download manager: where it comes from and the file it is written to.
 * bytesWritten counts the bytes written so far, size the bytes in all (0 while unknown), and recordId is
 * the entry's record id in Settings (-1 until Settings.saveDownload stores it).
 */
public final class HistoryEntry {
    public String url;
    public String title;
    public String host;
    public String name;
    public String targetUrl;
    public long bytesWritten;
    public long size;
    public int recordId;

    static {
        MultiME.classLoaded("HistoryEntry");
    }

    public HistoryEntry(String url, String title, String host, String name, String targetUrl, long bytesWritten, long size, int recordId) {
        this.url = url;
        this.title = title;
        this.host = host;
        this.name = name;
        this.targetUrl = targetUrl;
        this.bytesWritten = bytesWritten;
        this.size = size;
        this.recordId = recordId;
    }

    /**
     * Two downloads are the same when they write to the same file.
     */
    public final boolean isSameLocation(HistoryEntry other) {
        return other != null && targetUrl != null && targetUrl.equals(other.targetUrl);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("HistoryEntry");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
