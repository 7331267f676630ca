package com.taltanex.dread;

/** The five named steps of dread, chosen by threshold. */
public enum Band {
    CALM, UNEASE, DREAD, TERROR, COLLAPSE;

    public static Band of(float dread) {
        // Each bound is exclusive, so 0.15 is already UNEASE and 0.80 is COLLAPSE. Values below
        // zero count as CALM.
        if (dread < 0.15f) return CALM;
        if (dread < 0.35f) return UNEASE;
        if (dread < 0.60f) return DREAD;
        if (dread < 0.80f) return TERROR;
        return COLLAPSE;
    }
}
