// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.swig.libtorrent: the torrent flag constants the app sets.
package com.frostwire.jlibtorrent.swig;

public class libtorrent {
    private static final torrent_flags_t SEQUENTIAL_DOWNLOAD = new torrent_flags_t(1L << 9);

    /** Pieces are fetched in index order instead of in any order. */
    public static torrent_flags_t getSequential_download() {
        return SEQUENTIAL_DOWNLOAD;
    }
}
