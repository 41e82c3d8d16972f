// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.SettingsPack: session settings by name. The stand-in
// session reads the listen interfaces (its listen endpoints), DHT on/off and the metadata size limit; it has
// no network, so the others are only kept.
package com.frostwire.jlibtorrent;

import java.util.HashMap;
import java.util.Map;

public class SettingsPack {
    private final Map<Object, Object> values = new HashMap<>();

    private SettingsPack set(Object key, Object value) {
        values.put(key, value);
        return this;
    }

    boolean dhtEnabled() {
        return (Boolean) values.getOrDefault("enable_dht", true);
    }

    String listenSpec() {
        return (String) values.getOrDefault("listen_interfaces", "0.0.0.0:6881");
    }

    int maxMetadataSize() {
        return (Integer) values.getOrDefault("max_metadata_size", 3 * 1024 * 1024);
    }

    public SettingsPack setEnableDht(boolean value) {
        return set("enable_dht", value);
    }

    public SettingsPack setEnableLsd(boolean value) {
        return set("enable_lsd", value);
    }

    /** Keyed by a swig.settings_pack.bool_types value. */
    public SettingsPack setBoolean(int name, boolean value) {
        // Keys here are Integer while the named setters use String keys, so a flag set this way
        // never changes what dhtEnabled reads or what a named setter stored; in jlibtorrent both
        // forms reach the same native setting.
        return set(name, value);
    }

    public SettingsPack listenInterfaces(String value) {
        return set("listen_interfaces", value);
    }

    public SettingsPack connectionsLimit(int value) {
        return set("connections_limit", value);
    }

    public SettingsPack activeLimit(int value) {
        return set("active_limit", value);
    }

    public SettingsPack activeDownloads(int value) {
        return set("active_downloads", value);
    }

    public SettingsPack activeSeeds(int value) {
        return set("active_seeds", value);
    }

    public SettingsPack activeDhtLimit(int value) {
        return set("active_dht_limit", value);
    }

    public SettingsPack maxPeerlistSize(int value) {
        return set("max_peerlist_size", value);
    }

    public SettingsPack alertQueueSize(int value) {
        return set("alert_queue_size", value);
    }

    public SettingsPack validateHttpsTrackers(boolean value) {
        return set("validate_https_trackers", value);
    }

    public SettingsPack setMaxMetadataSize(int value) {
        return set("max_metadata_size", value);
    }
}
