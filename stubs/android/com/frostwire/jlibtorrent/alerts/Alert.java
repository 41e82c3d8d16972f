// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.alerts.Alert: a notice from the session; T is the alert's own class.
package com.frostwire.jlibtorrent.alerts;

public abstract class Alert<T> {
    public abstract AlertType type();

    public String message() {
        return type().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
    }
}
