/*
 * Pairs a SocketRecord with an index and orders the pairs by the record's lastActiveStamp,
 * earliest first.
 */
package com.alberio.apm.agent.impl.socket;

public final class SortedSocketEntry implements Comparable {
    SocketRecord record;
    int index;

    private SortedSocketEntry(int index, SocketRecord records) {
        this.index = index;
        record = records;
    }

    private int compareStamp(SortedSocketEntry o) {
        return (int) (record.lastActiveStamp - o.record.lastActiveStamp);
    }

    @Override
    public final int compareTo(Object o) {
        SortedSocketEntry other = (SortedSocketEntry) o;
        // Compares with < and > rather than by subtracting, so stamps far apart still give the
        // right sign.
        return record.lastActiveStamp < other.record.lastActiveStamp ? -1
                : (record.lastActiveStamp > other.record.lastActiveStamp ? 1 : 0);
    }
}
