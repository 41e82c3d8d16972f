// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.SessionManager (libtorrent with native libraries, which
// can't be had here): a plain engine that lets LocalTorrentEngine run, with metadata and pieces taken from a local
// seed folder instead of a network. The seed folder is the system property stub.torrent.seed (default
// stubs/server/data/seed, relative to the working directory) and holds one subfolder per torrent, named by its
// 40-hex infohash: stubs/server/data/seed/<40-hex infohash>/<files>. The subfolder's files form the torrent
// (one file: a single-file torrent; more: a multi-file torrent named after the folder), in 256 KiB pieces.
// A magnet's btih is looked up there; "downloading" copies the wanted pieces into the save path a few per tick
// and posts the alerts the engine waits for (add, metadata received or failed, tracker reply, file error,
// finished). There are no peers, trackers or DHT nodes.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.swig.torrent_flags_t;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionManager {
    static final int PIECE_LENGTH = 262144;
    static final long TICK_MS = 250;

    private final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Sha1Hash, TorrentHandle> torrents = new ConcurrentHashMap<>();
    /** Seed folders by the infohash of the metadata built from them (equal to the folder name for one file). */
    private final Map<Sha1Hash, File> seeds = new ConcurrentHashMap<>();
    private volatile SettingsPack settings = new SettingsPack();
    private volatile ScheduledExecutorService ticker;
    private volatile boolean dhtStarted;

    public void addListener(AlertListener listener) {
        listeners.add(listener);
    }

    public synchronized void start(SessionParams params) {
        if (ticker != null) return;
        settings = params.settings();
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jlibtorrent-stand-in");
            t.setDaemon(true);
            return t;
        });
        ticker.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    public void applySettings(SettingsPack pack) {
        settings = pack;
    }

    public void startDht() {
        dhtStarted = true;
    }

    public boolean isDhtRunning() {
        return ticker != null && dhtStarted && settings.dhtEnabled();
    }

    /** No network is reached, so the DHT never learns a node. */
    public long dhtNodes() {
        return 0;
    }

    public List<String> listenEndpoints() {
        String spec = settings.listenSpec();
        if (ticker == null || spec.isEmpty()) return Collections.emptyList();
        return Arrays.asList(spec.split(","));
    }

    /** The bencoded torrent ({info: ...}) of the magnet's seed, or null when no seed holds its infohash. */
    public byte[] fetchMagnet(String uri, int timeout, File saveDir) {
        Sha1Hash hash = magnetHash(uri);
        File seed = hash == null ? null : seedFolder(hash);
        if (seed == null) return null;
        byte[] data = metadata(seed);
        return data.length > settings.maxMetadataSize() ? null : data;
    }

    public void download(TorrentInfo ti, File saveDir) {
        TorrentHandle th = add(ti.infoHash(), saveDir);
        th.setMetadata(ti, seedFolder(ti.infoHash()), this);
    }

    public void download(String magnetUri, File saveDir, torrent_flags_t flags) {
        Sha1Hash hash = magnetHash(magnetUri);
        if (hash == null) {
            post(new AddTorrentAlert(null, new ErrorCode(1, "Invalid magnet link: no btih infohash")));
            return;
        }
        add(hash, saveDir).setFlags(flags);
    }

    public TorrentHandle find(Sha1Hash hash) {
        return torrents.get(hash);
    }

    public TorrentHandle find(TorrentInfo ti) {
        return find(ti.infoHash());
    }

    public synchronized void stop() {
        ScheduledExecutorService t = ticker;
        ticker = null;
        if (t != null) t.shutdownNow();
        for (TorrentHandle th : torrents.values()) th.invalidate();
        torrents.clear();
        dhtStarted = false;
    }

    /** Adding a torrent the session already has returns that torrent, resumed. */
    private TorrentHandle add(Sha1Hash hash, File saveDir) {
        TorrentHandle th = torrents.computeIfAbsent(hash, h -> new TorrentHandle(h, saveDir));
        th.resume();
        post(new AddTorrentAlert(th, new ErrorCode(0, "")));
        return th;
    }

    private void tick() {
        try {
            for (TorrentHandle th : torrents.values()) th.step(this);
        } catch (Throwable ignored) {
            // A failed tick must not stop the schedule; the next tick tries again.
        }
    }

    void post(Alert<?> alert) {
        ScheduledExecutorService t = ticker;
        if (t == null) return;
        t.execute(() -> {
            for (AlertListener listener : listeners) {
                int[] types = listener.types();
                boolean wanted = types == null;
                for (int i = 0; types != null && i < types.length; i++) wanted |= types[i] == alert.type().swig();
                if (wanted) {
                    try {
                        listener.alert(alert);
                    } catch (Throwable ignored) {
                        // One listener's failure does not keep the alert from the others.
                    }
                }
            }
        });
    }

    File seedFolder(Sha1Hash hash) {
        File root = new File(System.getProperty("stub.torrent.seed", "stubs/server/data/seed"));
        File dir = new File(root, hash.toHex());
        return dir.isDirectory() ? dir : seeds.get(hash);
    }

    /** Builds the torrent {info: {name, piece length, pieces, length | files}} from the seed folder's files. */
    byte[] metadata(File seed) {
        List<File> files = new ArrayList<>();
        collect(seed, files);
        files.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        Map<String, Object> info = new TreeMap<>();
        info.put("piece length", (long) PIECE_LENGTH);
        if (files.size() == 1 && files.get(0).getParentFile().equals(seed)) {
            info.put("name", files.get(0).getName());
            info.put("length", files.get(0).length());
        } else {
            List<Object> entries = new ArrayList<>();
            for (File f : files) {
                Map<String, Object> entry = new TreeMap<>();
                entry.put("length", f.length());
                entry.put("path", new ArrayList<Object>(Arrays.asList(
                    seed.toPath().relativize(f.toPath()).toString().split(Pattern.quote(File.separator)))));
                entries.add(entry);
            }
            info.put("name", seed.getName());
            info.put("files", entries);
        }
        info.put("pieces", pieceHashes(files));
        Map<String, Object> torrent = new TreeMap<>();
        torrent.put("info", info);
        byte[] data = Bencode.encode(torrent);
        seeds.put(new TorrentInfo(data).infoHash(), seed);
        return data;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collect(child, out);
            else if (child.isFile()) out.add(child);
        }
    }

    private static byte[] pieceHashes(List<File> files) {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int inPiece = 0;
            for (File f : files) {
                try (InputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buffer, 0, Math.min(buffer.length, PIECE_LENGTH - inPiece))) > 0) {
                        sha1.update(buffer, 0, n);
                        inPiece += n;
                        if (inPiece == PIECE_LENGTH) {
                            out.write(sha1.digest());
                            inPiece = 0;
                        }
                    }
                }
            }
            if (inPiece > 0) out.write(sha1.digest());
            return out.toByteArray();
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException("Seed could not be read: " + e.getMessage(), e);
        }
    }

    private static Sha1Hash magnetHash(String uri) {
        Matcher m = Pattern.compile("[?&]xt=urn:btih:([0-9a-fA-F]{40})(?:&|$)").matcher(uri);
        return m.find() ? new Sha1Hash(m.group(1).toLowerCase(Locale.ROOT)) : null;
    }
}
