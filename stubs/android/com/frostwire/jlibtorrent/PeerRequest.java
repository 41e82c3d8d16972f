// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.PeerRequest: a byte range in piece space (piece and
// start within the piece).
package com.frostwire.jlibtorrent;

public class PeerRequest {
    private final int piece;
    private final long start;

    PeerRequest(int piece, long start) {
        this.piece = piece;
        this.start = start;
    }

    public int piece() {
        return piece;
    }

    public long start() {
        return start;
    }
}
