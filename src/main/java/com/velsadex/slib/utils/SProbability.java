package com.velsadex.slib.utils;

import java.util.List;

public class SProbability {
    private static final String TAG = SProbability.class.getSimpleName();
    private static final boolean DEBUG = false;

    private List<Integer> mMembers = null;

    /**
     * <b>Constructor</b>
     * @param members a list to save the probability of each member, e.g 20 50 30 for a group of 3.
     */
    public SProbability(List<Integer> members) {
        mMembers = members;
    }

    /**
     * The chance is taken from the current millisecond modulo 100, not from a random generator. 0
     * never hits, 100 always hits, and calls within the same millisecond give the same answer.
     */
    public static boolean hit(int probability) {
        if (probability < 0 || probability > 100) {
            throw new IllegalArgumentException("Illegal argument of probability. [0, 100]");
        }

        return ((System.currentTimeMillis() % 100) < probability);
    }

    /**
     * Elect a member in the group based on its weight.
     * @return index of the elected component
     */
    public int elect() {
        // With fewer than two members, or a total weight of 0, the result is always index 0.
        if (mMembers != null && mMembers.size() > 1) {
            long now = System.currentTimeMillis();
            long weight = 0;
            for (Integer member : mMembers) {
                weight += member;
            }

            if (weight > 0) {
                // Example: weights 20, 50, 30 with a millisecond value ending in 65 give slice 65.
                // Then 65-20=45 and 45-50=-5, so the result is index 1.
                long slice = now % weight;
                for (int i = 0; i < mMembers.size(); i++) {
                    slice -= mMembers.get(i);
                    if (slice < 0) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }
}
