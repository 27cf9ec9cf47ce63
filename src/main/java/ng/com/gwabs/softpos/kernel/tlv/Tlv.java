/*
 * Represents one TLV node. A primitive holds its value bytes; a constructed node holds an
 * unmodifiable list of children and a null value, and the null value is the only test of which
 * kind a node is. The public factories check the tag class through Tags.isConstructed and copy
 * their inputs. The package-private constructor lets TlvParser hand over freshly built child lists
 * without copying. Lengths are computed recursively from the children.
 */
package ng.com.gwabs.softpos.kernel.tlv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ng.com.gwabs.softpos.kernel.util.Bytes;

/**
 * Immutable TLV object. Primitive objects keep their value bytes; constructed objects keep their
 * parsed children. A defensive copy of the value is taken on both read and write so callers can't
 * mutate the stored buffer. Parser-internal objects store their value copy directly.<br>
 * If a primitive EMV tag needs updating, simply recreate the object with updated value.
 *
 * <p>Sensitive TLVs can be wiped after use.
 */
public final class Tlv {

  private final int tag;
  private final byte[] value; // null ⇔ constructed
  private final List<Tlv> children; // empty for primitives

  // Takes ownership of children when owned; otherwise copies the list.
  Tlv(int tag, byte[] value, List<Tlv> children, boolean owned) {
    this.tag = tag;
    this.value = value;
    // When owned is false the caller's list is copied first, so later edits to it do not reach
    // this node; in both cases callers see only a read-only view.
    this.children = Collections.unmodifiableList(owned ? children : new ArrayList<>(children));
  }

  /** Constructs a primitive object (defensive copy of {@code value}). */
  public static Tlv primitive(int tag, byte[] value) {
    if (Tags.isConstructed(tag)) {
      throw new IllegalArgumentException("Tag " + Tags.toHex(tag) + " is constructed");
    }
    // Clones value so the caller can reuse or wipe its array; a null value fails here.
    return new Tlv(tag, value.clone(), Collections.<Tlv>emptyList(), true);
  }

  /** Constructs a container object from children. */
  public static Tlv constructed(int tag, List<Tlv> children) {
    if (!Tags.isConstructed(tag)) {
      throw new IllegalArgumentException("Tag " + Tags.toHex(tag) + " is primitive");
    }
    return new Tlv(tag, null, children, false);
  }

  public int tag() {
    return tag;
  }

  public String tagHex() {
    return Tags.toHex(tag);
  }

  public boolean isConstructed() {
    return value == null;
  }

  /**
   * Whether this object's tag is one of the sensitive cardholder data tags in {@link Tags}.
   *
   * @return Boolean
   */
  public boolean isSensitive() {
    return Tags.isSensitive(tag);
  }

  /** Value length for primitives; total encoded child length for constructed. */
  public int length() {
    // For a constructed node the length is the sum of each child's full encoding, recomputed on
    // every call.
    if (value != null) return value.length;
    int n = 0;
    for (Tlv c : children) n += c.encodedSize();
    return n;
  }

  /** Tag bytes + length octets(s) + value. */
  int encodedSize() {
    int len = length();
    // One length octet covers up to 0x7F, 200 needs two (81 C8) and 300 needs three (82 01 2C).
    // Example: tag 0x9F26 with 8 value bytes gives 2 + 1 + 8 = 11.
    int lenBytes = len < 0x80 ? 1 : (len <= 0xFF ? 2 : 3);
    return Tags.byteCount(tag) + lenBytes + len;
  }

  /** Defensive copy of the value, or the re-encoded value for constructed objects. */
  public byte[] value() {
    // A constructed node stores no bytes, so its value is rebuilt by encoding all its children.
    return value != null ? value.clone() : TlvEncoder.encodeAll(children);
  }

  /**
   * Streaming form of {@link #value()}: writes the value bytes (primitive object only) into
   * {@code dest} at {@code offset}, avoiding the defensive copy; returns the offset after the
   * value.
   */
  public int copyValueTo(byte[] dest, int offset) {
    if (value == null) {
      throw new IllegalStateException("Constructed object has no value bytes");
    }
    System.arraycopy(value, 0, dest, offset, value.length);
    return offset + value.length;
  }

  /**
   * Constant time value check (primitive object only; else false).
   *
   * @param other Value to compare to
   * @return Boolean
   */
  public boolean valueEquals(byte[] other) {
    return value != null && Bytes.constantTimeEquals(value, other);
  }

  public List<Tlv> children() {
    return children;
  }

  /** Best-effort wipe; call for sensitive objects after use. */
  public void wipe() {
    Bytes.wipe(value);
    // Recurses so that every nested primitive value is wiped as well.
    for (Tlv c : children) c.wipe();
  }

  @Override
  public String toString() {
    return "Tlv{tag="
        + tagHex()
        + ", length="
        + length()
        + (isConstructed() ? ", children=" + children.size() : "")
        + "}";
  }
}
