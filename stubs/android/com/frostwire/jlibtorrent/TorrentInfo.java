// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.TorrentInfo: a torrent's metadata read from its bencoded
// form ({info: {name, piece length, pieces, length | files}}); the infohash is the SHA-1 of the bencoded info.
package com.frostwire.jlibtorrent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TorrentInfo {
    private final Sha1Hash infoHash;
    private final int pieceLength;
    private final int numPieces;
    private final FileStorage files;

    public TorrentInfo(byte[] data) {
        Map<?, ?> info = (Map<?, ?>) ((Map<?, ?>) Bencode.decode(data)).get("info");
        if (info == null) throw new IllegalArgumentException("Torrent has no info dictionary");
        try {
            infoHash = new Sha1Hash(MessageDigest.getInstance("SHA-1").digest(Bencode.encode(info)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        pieceLength = ((Long) info.get("piece length")).intValue();
        numPieces = ((byte[]) info.get("pieces")).length / 20;
        String name = text(info.get("name"));
        List<String> paths = new ArrayList<>();
        List<String> inner = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        if (info.get("files") == null) {
            paths.add(name);
            inner.add(name);
            sizes.add((Long) info.get("length"));
        } else {
            for (Object entry : (List<?>) info.get("files")) {
                StringBuilder path = new StringBuilder();
                for (Object part : (List<?>) ((Map<?, ?>) entry).get("path")) path.append(path.length() == 0 ? "" : "/").append(text(part));
                paths.add(name + "/" + path);
                inner.add(path.toString());
                sizes.add((Long) ((Map<?, ?>) entry).get("length"));
            }
        }
        files = new FileStorage(paths, inner, sizes);
    }

    private static String text(Object bytes) {
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    public Sha1Hash infoHash() {
        return infoHash;
    }

    public FileStorage files() {
        return files;
    }

    public int numFiles() {
        return files.numFiles();
    }

    public long totalSize() {
        return files.totalSize();
    }

    public int pieceLength() {
        return pieceLength;
    }

    public int numPieces() {
        return numPieces;
    }

    /** Where byte offset of file index lies: its piece and the start within that piece. */
    public PeerRequest mapFile(int file, long offset, int size) {
        long global = files.fileOffset(file) + offset;
        // size is not used, so the result has only the piece and the start within it, whereas
        // jlibtorrent's map_file result also carries a length.
        return new PeerRequest((int) (global / pieceLength), global % pieceLength);
    }
}
