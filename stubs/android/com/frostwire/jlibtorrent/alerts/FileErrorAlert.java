// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.FileErrorAlert: reading the seed or writing the save path failed; the torrent is paused.
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.ErrorCode;
import com.frostwire.jlibtorrent.TorrentHandle;

public final class FileErrorAlert extends TorrentAlert<FileErrorAlert> {
    private final ErrorCode error;

    public FileErrorAlert(TorrentHandle handle, ErrorCode error) {
        super(handle);
        this.error = error;
    }

    public ErrorCode error() {
        return error;
    }

    @Override
    public AlertType type() {
        return AlertType.FILE_ERROR;
    }
}
