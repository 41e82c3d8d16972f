// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.AddTorrentAlert: a torrent was added to the session (or could not be: error).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.ErrorCode;
import com.frostwire.jlibtorrent.TorrentHandle;

public final class AddTorrentAlert extends TorrentAlert<AddTorrentAlert> {
    private final ErrorCode error;

    public AddTorrentAlert(TorrentHandle handle, ErrorCode error) {
        super(handle);
        this.error = error;
    }

    public ErrorCode error() {
        return error;
    }

    @Override
    public AlertType type() {
        return AlertType.ADD_TORRENT;
    }
}
