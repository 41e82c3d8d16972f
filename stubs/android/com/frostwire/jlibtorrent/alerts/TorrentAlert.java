// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.TorrentAlert: an alert about one torrent, carrying its handle.
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public abstract class TorrentAlert<T> extends Alert<T> {
    private final TorrentHandle handle;

    protected TorrentAlert(TorrentHandle handle) {
        this.handle = handle;
    }

    public TorrentHandle handle() {
        return handle;
    }

    @Override
    public String message() {
        return super.message() + (handle == null ? "" : " " + handle.infoHash().toHex());
    }
}
