// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.TorrentStatus: a snapshot of a torrent's transfer state.
package com.frostwire.jlibtorrent;

public class TorrentStatus {
    private final int numPeers;
    private final long downloadRate;
    private final long totalWantedDone;
    private final boolean seeding;

    TorrentStatus(int numPeers, long downloadRate, long totalWantedDone, boolean seeding) {
        this.numPeers = numPeers;
        this.downloadRate = downloadRate;
        this.totalWantedDone = totalWantedDone;
        this.seeding = seeding;
    }

    public int numPeers() {
        return numPeers;
    }

    /** Bytes per second over the last second. */
    public long downloadRate() {
        return downloadRate;
    }

    public long totalWantedDone() {
        return totalWantedDone;
    }

    public boolean isSeeding() {
        return seeding;
    }
}
