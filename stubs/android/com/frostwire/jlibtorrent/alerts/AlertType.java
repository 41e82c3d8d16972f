// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.AlertType: the kinds of alert the stand-in session posts, with the ids AlertListener.types() lists.
package com.frostwire.jlibtorrent.alerts;

public enum AlertType {
    ADD_TORRENT,
    METADATA_RECEIVED,
    METADATA_FAILED,
    TORRENT_FINISHED,
    TORRENT_ERROR,
    FILE_ERROR,
    TRACKER_REPLY,
    TRACKER_ERROR;

    public int swig() {
        return ordinal();
    }
}
