// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.MetadataReceivedAlert: a magnet's metadata was found.
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public final class MetadataReceivedAlert extends TorrentAlert<MetadataReceivedAlert> {
    public MetadataReceivedAlert(TorrentHandle handle) {
        super(handle);
    }

    @Override
    public AlertType type() {
        return AlertType.METADATA_RECEIVED;
    }
}
