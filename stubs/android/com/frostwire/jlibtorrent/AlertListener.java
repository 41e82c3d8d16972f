// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.AlertListener: receives the alerts whose type ids are
// in types() (null: every alert) on the session's thread.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;

public interface AlertListener {
    int[] types();

    void alert(Alert<?> alert);
}
