// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.swig.settings_pack: the boolean setting names the app sets.
package com.frostwire.jlibtorrent.swig;

public class settings_pack {
    public enum bool_types {
        enable_upnp,
        enable_natpmp,
        enable_incoming_tcp,
        enable_incoming_utp,
        enable_outgoing_utp,
        enable_outgoing_tcp,
        listen_system_port_fallback,
        prefer_udp_trackers;

        public int swigValue() {
            return ordinal();
        }
    }
}
