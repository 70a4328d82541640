package com.AlteZo;

/**
 * Status of a SHOUTcast server, as its status page /7.html gives it. empty() stands for "no
 * status": callers compare with it by reference.
 */
final class ShoutcastStatus {
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    int currentListeners;
    /** 1 while the source is connected, 0 when the stream is down. */
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static ShoutcastStatus empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
