// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.TorrentErrorAlert: a torrent cannot go on (no seed holds it).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.ErrorCode;
import com.frostwire.jlibtorrent.TorrentHandle;

public final class TorrentErrorAlert extends TorrentAlert<TorrentErrorAlert> {
    private final ErrorCode error;

    public TorrentErrorAlert(TorrentHandle handle, ErrorCode error) {
        super(handle);
        this.error = error;
    }

    public ErrorCode error() {
        return error;
    }

    @Override
    public AlertType type() {
        return AlertType.TORRENT_ERROR;
    }
}
