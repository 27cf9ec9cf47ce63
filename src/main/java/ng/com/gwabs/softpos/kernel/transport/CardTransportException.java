/*
 * Checked exception for a failed card exchange, carrying why the link failed. EntryPoint turns
 * CARD_LOST and TIMEOUT into a TRY_AGAIN outcome and lets the other reasons propagate.
 */
package ng.com.gwabs.softpos.kernel.transport;

/** The reader link to the card failed. */
public final class CardTransportException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Why the exchange failed. */
    public enum Reason {
        /** The card left the field or the tag handle became unusable. */
        CARD_LOST,
        /** The card did not answer in time. */
        TIMEOUT,
        /** Any other I/O failure of the reader. */
        IO_ERROR,
        /** The card's answer could not be a response APDU, e.g. shorter than a status word. */
        PROTOCOL_ERROR
    }

    private final Reason reason;

    public CardTransportException(Reason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public CardTransportException(Reason reason, Throwable cause) {
        super(reason.name(), cause);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }
}
