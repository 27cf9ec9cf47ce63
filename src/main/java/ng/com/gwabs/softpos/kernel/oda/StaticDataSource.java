package ng.com.gwabs.softpos.kernel.oda;

import java.security.MessageDigest;

/**
 * Supplies the static application data covered by a certificate or signature
 * hash, feeding it into a {@link MessageDigest}.
 *
 * <p>{@link #NONE} feeds nothing and must be used only when there is no
 * static data to bind.
 */
public interface StaticDataSource {

    /** Feed the static data bytes for this application into {@code digest}. */
    void feed(MessageDigest digest);

    /** Source that contributes no bytes. */
    StaticDataSource NONE = digest -> { };
}
