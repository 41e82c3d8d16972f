// Stand-in for jlibtorrent's com.frostwire.jlibtorrent.Priority: download priorities of files and pieces
// (IGNORE is never downloaded; higher values are picked first).
package com.frostwire.jlibtorrent;

import java.util.Arrays;

public enum Priority {
    IGNORE(0),
    NORMAL(4),
    FIVE(5),
    SEVEN(7);

    final int value;

    Priority(int value) {
        this.value = value;
    }

    public static Priority[] array(Priority value, int size) {
        Priority[] priorities = new Priority[size];
        Arrays.fill(priorities, value);
        return priorities;
    }
}
