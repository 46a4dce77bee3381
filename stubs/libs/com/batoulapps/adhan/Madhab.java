// Stand-in for Adhan's Madhab: the Asr shadow factor, with the names the settings screen shows.
package com.batoulapps.adhan;

public enum Madhab {
    SHAFI("Shafi (Earlier Asr Time)", 1),
    HANAFI("Hanafi (Later Asr Time)", 2);

    private final String label;
    /** Asr begins when a stick's shadow is this many times its length plus its noon shadow. */
    final int shadowLength;

    Madhab(String label, int shadowLength) {
        this.label = label;
        this.shadowLength = shadowLength;
    }

    public String getName() {
        return label;
    }
}
