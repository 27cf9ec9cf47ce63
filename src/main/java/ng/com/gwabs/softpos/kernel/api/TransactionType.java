/*
 * The transaction types a tap can carry, each with the decimal digits that TransactionContext
 * BCD-encodes into tag 9C: 00 purchase, 20 refund, 31 balance inquiry.
 */
package ng.com.gwabs.softpos.kernel.api;

/** The EMV transaction type (tag 9C). */
public enum TransactionType {

    PURCHASE(0),

    REFUND(20),

    BALANCE_INQUIRY(31);

    private final int code;

    TransactionType(int code) {
        this.code = code;
    }

    /** The two decimal digits of tag 9C, as a number to be BCD-encoded. */
    public int code() {
        return code;
    }
}
