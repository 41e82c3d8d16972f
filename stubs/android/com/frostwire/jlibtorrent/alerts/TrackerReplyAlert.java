// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.TrackerReplyAlert: the seed folder answered for the torrent with its peer count.
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class TrackerReplyAlert extends TorrentAlert<TrackerReplyAlert> {
    private final int numPeers;

    public TrackerReplyAlert(TorrentHandle handle, int numPeers) {
        super(handle);
        this.numPeers = numPeers;
    }

    public int numPeers() {
        return numPeers;
    }

    @Override
    public AlertType type() {
        return AlertType.TRACKER_REPLY;
    }
}
