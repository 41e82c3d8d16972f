// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.TorrentHandle: one torrent in the stand-in session. Once it
// has metadata and a seed folder (see SessionManager), each session tick copies up to PIECES_PER_TICK wanted
// pieces from the seed into the save path: deadline pieces first, then higher priority, then lowest index when
// sequential (any order otherwise). Pieces are wanted by their piece priority, or by their files' priority
// until piece priorities are set.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.FileErrorAlert;
import com.frostwire.jlibtorrent.alerts.MetadataFailedAlert;
import com.frostwire.jlibtorrent.alerts.MetadataReceivedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentErrorAlert;
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TrackerReplyAlert;
import com.frostwire.jlibtorrent.swig.libtorrent;
import com.frostwire.jlibtorrent.swig.torrent_flags_t;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class TorrentHandle {
    static final int PIECES_PER_TICK = 2;

    private final Sha1Hash hash;
    private final File saveDir;
    private TorrentInfo info;
    private File seed;
    private boolean[] have;
    private Priority[] filePriorities;
    private Priority[] piecePriorities;
    private final Set<Integer> deadlines = new HashSet<>();
    private torrent_flags_t flags = new torrent_flags_t();
    private boolean valid = true;
    private boolean paused;
    private boolean metadataFailed;
    private boolean finished;
    private long bytesThisSecond;
    private long rate;
    private long secondStartedMs = System.currentTimeMillis();

    TorrentHandle(Sha1Hash hash, File saveDir) {
        this.hash = hash;
        this.saveDir = saveDir;
    }

    public synchronized boolean isValid() {
        return valid;
    }

    public Sha1Hash infoHash() {
        return hash;
    }

    public synchronized TorrentInfo torrentFile() {
        return info;
    }

    public synchronized void pause() {
        paused = true;
    }

    /** Added again: runs again, and a magnet whose seed was missing is looked up again. */
    public synchronized void resume() {
        paused = false;
        metadataFailed = false;
    }

    synchronized void invalidate() {
        valid = false;
    }

    public synchronized void setFlags(torrent_flags_t more) {
        flags = flags.or_(more);
    }

    public synchronized void prioritizeFiles(Priority[] priorities) {
        filePriorities = priorities.clone();
        piecePriorities = null;
        finished = false;
    }

    public synchronized void prioritizePieces(Priority[] priorities) {
        piecePriorities = priorities.clone();
    }

    public synchronized void setPieceDeadline(int piece, int deadlineMs) {
        // The deadline time is ignored: a piece with a deadline only outranks pieces without one,
        // whereas libtorrent asks for the piece by that many milliseconds from now.
        deadlines.add(piece);
    }

    public synchronized boolean havePiece(int piece) {
        return have != null && piece >= 0 && piece < have.length && have[piece];
    }

    public synchronized TorrentStatus status() {
        long done = 0;
        boolean all = have != null;
        for (int i = 0; have != null && i < have.length; i++) {
            if (have[i] && fileWanted(i)) done += pieceSize(i);
            all &= have[i];
        }
        // Peer count is 1 while a seed folder is set and the torrent is not paused, else 0, unlike
        // jlibtorrent's count of connected peers; reading status is also the only thing that rolls
        // the rate window in currentRate.
        return new TorrentStatus(seed != null && !paused ? 1 : 0, currentRate(), done, all);
    }

    synchronized void setMetadata(TorrentInfo ti, File seedFolder, SessionManager session) {
        if (info == null) {
            info = ti;
            have = new boolean[ti.numPieces()];
        }
        seed = seedFolder;
        if (seedFolder == null) {
            session.post(new TorrentErrorAlert(this, new ErrorCode(2, "No seed holds info hash " + hash.toHex())));
        }
    }

    /** One session tick: metadata for a magnet, then pieces. */
    synchronized void step(SessionManager session) {
        if (!valid || paused) return;
        if (info == null) {
            if (metadataFailed) return;
            File folder = session.seedFolder(hash);
            if (folder == null) {
                metadataFailed = true;
                session.post(new MetadataFailedAlert(this, new ErrorCode(2, "No seed holds info hash " + hash.toHex())));
                return;
            }
            setMetadata(new TorrentInfo(session.metadata(folder)), folder, session);
            session.post(new TrackerReplyAlert(this, 1));
            session.post(new MetadataReceivedAlert(this));
            return;
        }
        if (seed == null) return;
        for (int n = 0; n < PIECES_PER_TICK; n++) {
            int piece = pickPiece();
            if (piece < 0) break;
            try {
                copyPiece(piece);
            } catch (IOException e) {
                paused = true;
                session.post(new FileErrorAlert(this, new ErrorCode(3, String.valueOf(e.getMessage()))));
                return;
            }
            // The piece counts as had with no SHA-1 check against the torrent's piece hashes,
            // which libtorrent makes before a piece counts.
            have[piece] = true;
            deadlines.remove(piece);
            bytesThisSecond += pieceSize(piece);
        }
        if (!finished && allWantedFilesDone()) {
            finished = true;
            session.post(new TorrentFinishedAlert(this));
        }
    }

    private int pickPiece() {
        boolean sequential = flags.contains(libtorrent.getSequential_download());
        int best = -1;
        int bestScore = 0;
        int ties = 0;
        for (int i = 0; i < have.length; i++) {
            int priority = priority(i);
            if (have[i] || priority == 0) continue;
            int score = priority + (deadlines.contains(i) ? 100 : 0);
            if (score > bestScore) {
                best = i;
                bestScore = score;
                ties = 1;
            } else if (score == bestScore && !sequential && ThreadLocalRandom.current().nextInt(++ties) == 0) {
                best = i;
            }
        }
        return best;
    }

    private int priority(int piece) {
        if (piecePriorities != null) return piece < piecePriorities.length ? piecePriorities[piece].value : 0;
        int best = 0;
        for (int f : filesOf(piece)) best = Math.max(best, filePriorities == null ? Priority.NORMAL.value : filePriorities[f].value);
        return best;
    }

    private boolean fileWanted(int piece) {
        for (int f : filesOf(piece)) {
            if (filePriorities == null || filePriorities[f] != Priority.IGNORE) return true;
        }
        return false;
    }

    private boolean allWantedFilesDone() {
        for (int i = 0; i < have.length; i++) {
            if (!have[i] && fileWanted(i)) return false;
        }
        return true;
    }

    private long pieceSize(int piece) {
        long start = (long) piece * info.pieceLength();
        return Math.min(info.pieceLength(), info.totalSize() - start);
    }

    /** Indexes of the files that piece overlaps. */
    private int[] filesOf(int piece) {
        long start = (long) piece * info.pieceLength();
        long end = start + pieceSize(piece);
        FileStorage fs = info.files();
        return java.util.stream.IntStream.range(0, fs.numFiles())
            .filter(f -> fs.fileOffset(f) < end && fs.fileOffset(f) + fs.fileSize(f) > start && fs.fileSize(f) > 0)
            .toArray();
    }

    private void copyPiece(int piece) throws IOException {
        long start = (long) piece * info.pieceLength();
        long end = start + pieceSize(piece);
        FileStorage fs = info.files();
        for (int f : filesOf(piece)) {
            long fileStart = fs.fileOffset(f);
            long from = Math.max(start, fileStart) - fileStart;
            int length = (int) (Math.min(end, fileStart + fs.fileSize(f)) - fileStart - from);
            byte[] buffer = new byte[length];
            try (RandomAccessFile in = new RandomAccessFile(new File(seed, fs.innerPath(f)), "r")) {
                in.seek(from);
                in.readFully(buffer);
            }
            File target = new File(saveDir, fs.filePath(f));
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            try (RandomAccessFile out = new RandomAccessFile(target, "rw")) {
                out.seek(from);
                out.write(buffer);
            }
        }
    }

    private long currentRate() {
        long now = System.currentTimeMillis();
        if (now - secondStartedMs >= 1000) {
            rate = bytesThisSecond * 1000 / (now - secondStartedMs);
            bytesThisSecond = 0;
            secondStartedMs = now;
        }
        return rate;
    }
}
