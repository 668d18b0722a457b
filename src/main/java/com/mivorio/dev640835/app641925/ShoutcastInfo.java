package com.mivorio.dev640835.app641925;

/**
 * The figures of a Shoutcast 1 status page (7.html), whose body is one comma-separated line:
 * current listeners, server status, peak listeners, max listeners, unique listeners, bitrate and
 * the current song. The song comes last and may itself contain commas.
 */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String currentSong;

    private ShoutcastInfo(final int currentListeners, final int serverStatus, final int peakListeners, final int maxListeners,
            final int uniqueListeners, final int bitrate, final String currentSong) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * Parses a status page such as "<html><body>3,1,7,32,2,128,Artist - Song</body></html>".
     * Returns null when the text is not a status line: fewer than seven fields, or a figure that
     * is not a number.
     */
    public static ShoutcastInfo create(final String html) {
        if (html == null) {
            return null;
        }
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The one "no data" marker; callers recognize it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song the stream is playing, or "" when the server names none.
     */
    public String getCurrentSong() {
        return this.currentSong;
    }
}
