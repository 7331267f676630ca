/*
 * Keeps the last capacity ints in a circular array, overwriting the oldest once full. mode and
 * certain look for a value that most samples agree with within a tolerance. save and load write
 * and replay the samples oldest first, so their order survives.
 */
package com.taltanex.ledger;

import java.util.Arrays;

/** Fixed-size ring of recent ints; index 0 is the newest. */
public final class IntRing {
    private final int[] data;
    private int head;
    private int size;

    public IntRing(int capacity) {
        this.data = new int[capacity];
    }

    public void add(int v) {
        data[head] = v;
        // With capacity 3, adding 1, 2, 3, 4 leaves data [4, 2, 3], head 1 and size 3; get(0) is 4
        // and get(2) is 2.
        head = (head + 1) % data.length;
        size = Math.min(data.length, size + 1);
    }

    public int size() { return size; }

    public int get(int i) {
        return data[Math.floorMod(head - 1 - i, data.length)];
    }

    public int[] values() {
        int[] out = new int[size];
        for (int i = 0; i < size; i++) out[i] = get(i);
        return out;
    }

    /** The value with the most others within tolerance of it, and that count. */
    public int[] mode(int tolerance) {
        int best = 0, bestCount = 0;
        // Each sample counts itself, and the strict > keeps the newest value on ties; an empty
        // ring gives {0, 0}.
        for (int i = 0; i < size; i++) {
            int v = get(i);
            int c = 0;
            for (int j = 0; j < size; j++) {
                if (Math.abs(get(j) - v) <= tolerance) c++;
            }
            if (c > bestCount) { bestCount = c; best = v; }
        }
        return new int[]{best, bestCount};
    }

    public boolean certain(int tolerance) {
        if (size < 5) return false;
        // Needs at least five samples; with 6, ceil(4.5) = 5 must agree.
        return mode(tolerance)[1] >= Math.ceil(size * 0.75);
    }

    public double mean() {
        if (size == 0) return 0;
        return Arrays.stream(values()).average().orElse(0);
    }

    public int[] save() {
        int[] out = new int[size + 1];
        out[0] = size;
        int[] v = values();
        // Reversed so out[1] is the oldest: newest-first 9, 7, 5 saves as [3, 5, 7, 9] and loads
        // back with 9 at index 0.
        for (int i = 0; i < size; i++) out[i + 1] = v[size - 1 - i];
        return out;
    }

    public void load(int[] saved) {
        if (saved.length == 0) return;
        // Clamped to the entries present; loading adds to any current contents, and a smaller ring
        // keeps only the newest.
        int n = Math.min(saved[0], saved.length - 1);
        for (int i = 0; i < n; i++) add(saved[i + 1]);
    }
}
