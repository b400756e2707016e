package com.cyrevik.kholafa2;

/**
 * A live stream's status, as its SHOUTCAST server's /7.html page gives it: one comma-separated line
 * of current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate
 * and song title.
 */
public class IcyMetadata {

    private static final IcyMetadata EMPTY = new IcyMetadata();

    public int currentListeners;
    /** 1 while the stream is on the air, 0 when it is not. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /** The one instance that stands for no status. */
    public static IcyMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads the status line out of the page; null when the page holds none.
     */
    static IcyMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            IcyMetadata metadata = new IcyMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.title = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
