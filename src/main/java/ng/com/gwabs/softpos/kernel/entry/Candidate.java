/*
 * Immutable value pairing a directory ADF name with the terminal AID configuration it matched, its
 * Application Priority and the pre-processing indicators computed for the transaction amount; the
 * name array is copied on the way in and on the way out, so holders cannot change it.
 */
package ng.com.gwabs.softpos.kernel.entry;

import ng.com.gwabs.softpos.kernel.api.AidConfig;
import ng.com.gwabs.softpos.kernel.api.PreProcessingIndicators;

/** One matched, amount-bound application. */
public final class Candidate {
    /** Used when a directory entry carries no usable Application Priority. */
    static final int NO_PRIORITY = 0x10;

    private final byte[] adfName;
    private final AidConfig config;
    private final int priority;
    private final PreProcessingIndicators indicators;

    Candidate(byte[] adfName, AidConfig config, int priority, PreProcessingIndicators indicators) {
        this.adfName = adfName.clone();
        this.config = config;
        this.priority = priority;
        this.indicators = indicators;
    }

    public byte[] adfName() {
        return adfName.clone();
    }

    public AidConfig config() {
        return config;
    }

    /** Priority nibble; lower is higher priority. */
    public int priority() {
        // Ranges from 1 to 15 when taken from the directory, or 16 (NO_PRIORITY), which sorts
        // after every real priority.
        return priority;
    }

    public PreProcessingIndicators indicators() {
        return indicators;
    }
}
