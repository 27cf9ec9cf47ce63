/*
 * Finds TLV objects by tag anywhere in a parsed tree. Both searches walk depth-first in document
 * order, testing each node before its children, so a match inside a template (84 or 9F38 inside
 * 6F/A5) is found as well as one at the top level. Constructed nodes can match too.
 */
package ng.com.gwabs.softpos.kernel.tlv;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Recursive tag search over {@link Tlv} trees. This class is pure and static. */
public final class TlvSearch {

    private TlvSearch() {}

    /** The first object with {@code tag} in depth-first order, or empty. */
    public static Optional<Tlv> first(List<Tlv> items, int tag) {
        for (Tlv t : items) {
            if (t.tag() == tag) {
                return Optional.of(t);
            }
            Optional<Tlv> nested = first(t.children(), tag);
            if (nested.isPresent()) {
                return nested;
            }
        }
        return Optional.empty();
    }

    /** Every object with {@code tag}, in depth-first order. */
    public static List<Tlv> all(List<Tlv> items, int tag) {
        List<Tlv> out = new ArrayList<>();
        collect(items, tag, out);
        return out;
    }

    private static void collect(List<Tlv> items, int tag, List<Tlv> out) {
        for (Tlv t : items) {
            if (t.tag() == tag) {
                out.add(t);
            }
            collect(t.children(), tag, out);
        }
    }
}
