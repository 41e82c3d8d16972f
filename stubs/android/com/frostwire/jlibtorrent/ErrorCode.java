// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.ErrorCode: an error value (0 = no error) and its message.
package com.frostwire.jlibtorrent;

public final class ErrorCode {
    private final int value;
    private final String message;

    public ErrorCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public boolean isError() {
        return value != 0;
    }

    public String message() {
        return message;
    }
}
