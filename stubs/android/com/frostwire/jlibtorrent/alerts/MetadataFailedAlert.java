// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.MetadataFailedAlert: a magnet's metadata could not be had (read as the property error).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.ErrorCode;
import com.frostwire.jlibtorrent.TorrentHandle;

public final class MetadataFailedAlert extends TorrentAlert<MetadataFailedAlert> {
    private final ErrorCode error;

    public MetadataFailedAlert(TorrentHandle handle, ErrorCode error) {
        super(handle);
        this.error = error;
    }

    public ErrorCode getError() {
        return error;
    }

    @Override
    public AlertType type() {
        return AlertType.METADATA_FAILED;
    }
}
