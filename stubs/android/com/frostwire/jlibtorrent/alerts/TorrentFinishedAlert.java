// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert: 
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class TorrentFinishedAlert extends TorrentAlert<TorrentFinishedAlert> {
    public TorrentFinishedAlert(TorrentHandle handle) {
        super(handle);
    }

    @Override
    public AlertType type() {
        return AlertType.TORRENT_FINISHED;
    }
}
