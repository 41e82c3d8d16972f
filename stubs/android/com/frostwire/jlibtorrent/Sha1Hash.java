// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.Sha1Hash: a torrent's 20-byte infohash, kept as 40 hex digits.
package com.frostwire.jlibtorrent;

import java.util.Locale;

public final class Sha1Hash {
    private final String hex;

    public Sha1Hash(String hex) {
        // Keeps the text lowercased with no check on its length or digits, unlike jlibtorrent,
        // which decodes the hex into 20 bytes.
        this.hex = hex.toLowerCase(Locale.ROOT);
    }

    public Sha1Hash(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        this.hex = sb.toString();
    }

    public String toHex() {
        return hex;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Sha1Hash && ((Sha1Hash) other).hex.equals(hex);
    }

    @Override
    public int hashCode() {
        return hex.hashCode();
    }

    @Override
    public String toString() {
        return hex;
    }
}
