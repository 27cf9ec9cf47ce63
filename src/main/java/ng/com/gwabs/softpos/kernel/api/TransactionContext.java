/*
 * Holds validated terminal-side transaction values and turns them into a new tag-to-bytes map used
 * to build DOL data. The constructors check all ranges once, so terminalData can encode the values
 * without further checks. The unpredictable number is copied on the way in and on the way out, so
 * callers cannot change the stored bytes. The AID-aware overload starts from the plain map and
 * then replaces or adds tags that depend on the application configuration.
 */
package ng.com.gwabs.softpos.kernel.api;

import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import ng.com.gwabs.softpos.kernel.util.Bcd;

/** Terminal-sourced transaction values. */
public final class TransactionContext {
    private final long amountMinor;
    private final int currencyCode;
    private final int countryCode;
    private final int merchantCategoryCode;
    private final int sequenceCounter;
    private final int currencyExponent;
    private final TransactionType type;
    private final LocalDate date;
    private final LocalTime time;
    private final byte[] unpredictableNumber;

        public TransactionContext(long amountMinor, int currencyCode, int countryCode, TransactionType type,
                                  LocalDate date, byte[] unpredictableNumber) {
        // Defaults are midnight, merchant category code 0, sequence counter 0 and currency
        // exponent 2. All of these pass the range checks of the full constructor.
        this(amountMinor, currencyCode, countryCode, type, date, unpredictableNumber,
            LocalTime.MIDNIGHT, 0, 0, 2);
        }

    public TransactionContext(long amountMinor, int currencyCode, int countryCode, TransactionType type,
                              LocalDate date, byte[] unpredictableNumber, LocalTime time,
                              int merchantCategoryCode, int sequenceCounter, int currencyExponent) {
        // The bounds allow at most 4, 8 and 1 decimal digits for the category code, sequence
        // counter and exponent. Currency and country codes are not range-checked.
        if (time == null || merchantCategoryCode < 0 || merchantCategoryCode > 9999
            || sequenceCounter < 0 || sequenceCounter > 99_999_999
            || currencyExponent < 0 || currencyExponent > 9)
            throw new IllegalArgumentException("Invalid terminal transaction data");
        this.time = time;
        this.merchantCategoryCode = merchantCategoryCode;
        this.sequenceCounter = sequenceCounter;
        this.currencyExponent = currencyExponent;
        // 999,999,999,999 is the largest 12-digit value, which matches the 6 bytes passed to
        // Bcd.encode for tag 9F02.
        if (amountMinor < 0 || amountMinor > 999_999_999_999L)
            throw new IllegalArgumentException("Amount out of range for 12 digits");
        if (type == null || date == null) throw new IllegalArgumentException("Transaction type and date are required");
        if (unpredictableNumber == null || unpredictableNumber.length != 4)
            throw new IllegalArgumentException("Unpredictable number must be 4 bytes");
        this.amountMinor = amountMinor;
        this.currencyCode = currencyCode;
        this.countryCode = countryCode;
        this.type = type;
        this.date = date;
        // Copied so that later changes to the caller's array do not alter the value given out by
        // terminalData.
        this.unpredictableNumber = unpredictableNumber.clone();
    }

    public long amountMinor() { return amountMinor; }
    public TransactionType type() { return type; }
    public LocalDate date() { return date; }

    /**
     * Builds a new map on every call, so callers such as terminalData(AidConfig) can add or
     * replace entries without affecting later calls. Amount, Other is always encoded as zero.
     */
    public Map<Integer, byte[]> terminalData() {
        Map<Integer, byte[]> map = new HashMap<>();
        map.put(0x9F02, Bcd.encode(amountMinor, 6)); // Amount, Authorised
        map.put(0x9F03, Bcd.encode(0L, 6)); // Amount, Other
        map.put(0x5F2A, Bcd.encode(currencyCode, 2)); // Transaction Currency Code
        map.put(0x9F1A, Bcd.encode(countryCode, 2)); // Terminal Country Code
        map.put(0x9C, Bcd.encode(type.code(), 1)); // Transaction Type
        // The date becomes the number YYMMDD. The time below becomes HHMMSS in the same way, so
        // 14:05:09 gives 140509 before being encoded into 3 bytes.
        map.put(0x9A, Bcd.encode((date.getYear() % 100) * 10000L
            + date.getMonthValue() * 100L + date.getDayOfMonth(), 3)); // Transaction Date
        map.put(0x9F21,
            Bcd.encode(time.getHour() * 10_000 + time.getMinute() * 100 + time.getSecond(), 3)); // Transaction Time
        map.put(0x9F15, Bcd.encode(merchantCategoryCode, 2)); // Merchant Category Code
        map.put(0x9F41, Bcd.encode(sequenceCounter, 4)); // Transaction Sequence Counter
        map.put(0x5F36, Bcd.encode(currencyExponent, 1)); // Transaction Currency Exponent
        map.put(0x9F39, new byte[] {0x07}); // POS Entry Mode
        map.put(0x9F37, unpredictableNumber.clone()); // Unpredictable Number
        return map;
    }

    public Map<Integer, byte[]> terminalData(AidConfig aid) {
        Map<Integer, byte[]> data = terminalData();
        // Mastercard balance inquiries replace the type byte with 0x30, while other kernels keep
        // the code from terminalData(). The floor limit is stored as 4 big-endian bytes of the
        // limit cast to int.
        if (type == TransactionType.BALANCE_INQUIRY && aid.kernelId() == KernelId.MASTERCARD)
            data.put(0x9C, new byte[]{0x30});
        // Terminal Floor Limit
        data.put(0x9F1B, ByteBuffer.allocate(4).putInt((int) aid.contactlessFloorLimit()).array());
        return data;
    }
}
