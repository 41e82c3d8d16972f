// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.FileStorage: a torrent's files (paths relative to the save
// path, paths inside the torrent's folder, sizes), laid end to end in piece space.
package com.frostwire.jlibtorrent;

import java.util.List;

public class FileStorage {
    private final List<String> paths;
    private final List<String> inner;
    private final List<Long> sizes;

    FileStorage(List<String> paths, List<String> inner, List<Long> sizes) {
        this.paths = paths;
        this.inner = inner;
        this.sizes = sizes;
    }

    public int numFiles() {
        return paths.size();
    }

    public String filePath(int index) {
        return paths.get(index);
    }

    public long fileSize(int index) {
        return sizes.get(index);
    }

    /** The path inside the torrent's folder (a multi-file torrent's path without its name). */
    String innerPath(int index) {
        return inner.get(index);
    }

    long fileOffset(int index) {
        long offset = 0;
        for (int i = 0; i < index; i++) offset += sizes.get(i);
        return offset;
    }

    long totalSize() {
        return fileOffset(sizes.size());
    }
}
