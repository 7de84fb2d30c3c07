/*
 * Holds one protobuf-nano message made of two optional strings, key as field 1 and value as field
 * 2. Each is null until it is set or parsed. mergeFrom reads them by tag, writeTo and
 * computeSerializedSize emit and measure only the set ones, and unknown tags are kept and written
 * back after them. Rule stores arrays of these messages and uses emptyArray as their starting
 * value.
 */
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class KeyValue extends ExtendableMessageNano<KeyValue> {
    /**
     * Zero-length array created once and shared. Rule uses it as the starting value of its pairs
     * field.
     */
    private static volatile KeyValue[] emptyCache;
    public String key = null;
    public String value = null;

    /**
     * The inner null check under the library lock keeps two threads from each creating an array on
     * first use.
     */
    public static KeyValue[] emptyArray() {
        if (emptyCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyCache == null) {
                    emptyCache = new KeyValue[0];
                }
            }
        }
        return emptyCache;
    }

    public KeyValue() {
        unknownFieldData = null;
        cachedSize = -1;

    }

    @Override

    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof KeyValue)) {
            return false;
        }
        KeyValue other;
        other = (KeyValue) o;
        if (this.key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!this.key.equals(other.key)) {
            return false;
        }
        if (this.value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!this.value.equals(other.value)) {
            return false;
        }
        // A null unknown-field store counts the same as an empty one, matching how hashCode treats
        // them.
        if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
            return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
        }
        return this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        // Class-name seed, then key, value and unknown fields folded with factor 31, with null
        // counted as 0.
        int i = 527 + getClass().getName().hashCode();
        i = 31 * i + (this.key == null ? 0 : this.key.hashCode());
        i = 31 * i + (this.value == null ? 0 : this.value.hashCode());
        i = 31 * i + ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty()) ? 0 : this.unknownFieldData.hashCode());
        return i;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output)throws IOException {
        // An empty string is still written here, because only null is skipped.
        if (this.key != null) {
            output.writeString(1, this.key);
        }
        if (this.value != null) {
            output.writeString(2, this.value);
        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        int i = super.computeSerializedSize();
        // Each set string adds its tag, its length varint and its UTF-8 bytes; for example key "k"
        // costs 3 bytes.
        if (this.key != null) {
            i += CodedOutputByteBufferNano.computeStringSize(1, this.key);
        }
        if (this.value != null) {
            i += CodedOutputByteBufferNano.computeStringSize(2, this.value);
        }
        return i;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input)throws IOException {
        do {
            // 10 is field 1 length-delimited and 18 is field 2 length-delimited. A repeated tag
            // overwrites the earlier string.
            int i = input.readTag();
            switch (i) {
                default:
                    // unknown tag: keep it, or stop when it cannot be stored
                    if (super.storeUnknownField(input, i)) {
                        break;
                    }
                // readTag yields 0 when no input remains.
                case 0:
                    return this;
                case 10:
                    this.key = input.readString();
                    break;
                case 18:
                    // The final case falls out of the switch without break, and the loop reads the
                    // next tag.
                    this.value = input.readString();
            }
        }
        while (true);
    }
}
