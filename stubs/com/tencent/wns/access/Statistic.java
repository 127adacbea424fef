/*
 * Stand-in for the statistics SDK's report row (com.tencent.wns.access.Statistic), which cannot be
 * had here: the values of one row by field index.
 */
package com.tencent.wns.access;

import java.util.TreeMap;

public class Statistic {
    private final TreeMap<Integer, Object> mValues = new TreeMap<Integer, Object>();

    public void setValue(int index, Object value) {
        mValues.put(index, value);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
