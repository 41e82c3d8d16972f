// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.SessionParams: the settings a session starts with.
package com.frostwire.jlibtorrent;

public class SessionParams {
    private final SettingsPack settings;

    public SessionParams(SettingsPack settings) {
        this.settings = settings;
    }

    /** The stand-in always uses plain java.io files, which is what POSIX disk I/O asks for. */
    public void setPosixDiskIO() {
    }

    SettingsPack settings() {
        return settings;
    }
}
