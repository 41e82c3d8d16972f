// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.swig.torrent_flags_t: a set of torrent flag bits.
package com.frostwire.jlibtorrent.swig;

public class torrent_flags_t {
    private final long bits;

    public torrent_flags_t() {
        this(0L);
    }

    torrent_flags_t(long bits) {
        this.bits = bits;
    }

    public torrent_flags_t or_(torrent_flags_t other) {
        return new torrent_flags_t(bits | other.bits);
    }

    public boolean contains(torrent_flags_t other) {
        return (bits & other.bits) == other.bits && other.bits != 0L;
    }
}
