// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.TrackerErrorAlert: an announce failed, timesInRow times running.
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class TrackerErrorAlert extends TorrentAlert<TrackerErrorAlert> {
    private final int timesInRow;

    public TrackerErrorAlert(TorrentHandle handle, int timesInRow) {
        super(handle);
        this.timesInRow = timesInRow;
    }

    public int timesInRow() {
        return timesInRow;
    }

    @Override
    public AlertType type() {
        return AlertType.TRACKER_ERROR;
    }
}
