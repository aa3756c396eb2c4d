/*
 * Ranks a set of ints by their sorted order and replays those ranks in the order the values were
 * given, returning -1 for unknown values or positions.
 */
package com.torvazo.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class IndexMap {

    public final int [] values;

    private final Map<Integer, Integer> rankByValue;
    private final Map<Integer, Integer> rankByPosition;

    private int cursor;

    public IndexMap(int ... values) {
        rankByValue    = new HashMap<>();
        rankByPosition = new HashMap<>();
        cursor         = 0;

        this.values = Arrays.copyOf(values, values.length);
        Arrays.sort(this.values);

        for (int i = 0; i < this.values.length; i++) {
            // With duplicate values the later index overwrites, so a value's rank is the last
            // sorted position it holds.
            rankByValue.put(this.values[i], i);
        }

        for (int i = 0; i < values.length; i++) {
            rankByPosition.put(i, rankOf(values[i]));
        }
    }

    public int rankOf(int value) {
        Integer rank = rankByValue.get(value);
        return rank != null ? rank.intValue() : -1;
    }

    public int rankAt(int position) {
        Integer rank = rankByPosition.get(position);
        return rank != null ? rank.intValue() : -1;
    }

    /**
     * Returns ranks in input order, e.g. 30, 10, 20 yields 2, 0, 1, then -1 once positions run
     * out.
     */
    public int next() {
        return rankAt(cursor++);
    }
}
