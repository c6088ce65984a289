package com.lannenix.free.ringtonenokia3310;

/**
 * A stream server's status: whether it is online, its listeners, bitrate and current song.
 */
public class StreamInfo {

    private static final StreamInfo NONE = new StreamInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * @return the one empty result, given when the status could not be read
     */
    public static StreamInfo none() {
        return NONE;
    }

    /**
     * Parses a status line "current,status,peak,max,unique,bitrate,song title".
     *
     * @throws IllegalArgumentException when the line has another form
     */
    static StreamInfo parse(String line) {
        String[] fields = line.split(",", 7);
        if (fields.length != 7) {
            throw new IllegalArgumentException("Not a stream status line: " + line);
        }
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
