/*
 * Holds one protobuf-nano message with a priority int, a name string, a nested Value message and
 * two booleans, negate and ignoreCase. Each of these is null until it is set or parsed. mergeFrom
 * reads tags until the input ends and stores each known field, keeping unknown tags for
 * re-emission. writeTo and computeSerializedSize walk the same five fields in the same order and
 * must agree byte for byte. equals and hashCode treat a null unknown-field store and an empty one
 * alike.
 */
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class Condition extends ExtendableMessageNano<Condition> {
    /**
     * Lazily created zero-length array shared by every caller of emptyArray. Its length is 0, so
     * no element can ever be stored in it.
     */
    private static volatile Condition[] emptyCache;
    public Integer priority = null;
    public String name = null;
    public Value value = null;
    public Boolean negate = null;
    public Boolean ignoreCase = null;

    /**
     * Double-checked lazy init under the library's lock. The volatile read outside the lock skips
     * locking once the array exists.
     */
    public static Condition[] emptyArray() {
        if (emptyCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyCache == null) {
                    emptyCache = new Condition[0];
                }
            }
        }
        return emptyCache;
    }

    public Condition() {
        // unknownFieldData starts null until an unknown tag is stored. A cachedSize of -1 forces
        // the size to be computed on first request.
        unknownFieldData = null;
        cachedSize = -1;

    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Condition)) {
            return false;
        }
        Condition other;
        other = (Condition) o;
        if (this.priority == null) {
            if (other.priority != null) {
                return false;
            }
        } else if (!this.priority.equals(other.priority)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!this.value.equals(other.value)) {
            return false;
        }
        if (this.negate == null) {
            if (other.negate != null) {
                return false;
            }
        } else if (!this.negate.equals(other.negate)) {
            return false;
        }
        if (this.ignoreCase == null) {
            if (other.ignoreCase != null) {
                return false;
            }
        } else if (!this.ignoreCase.equals(other.ignoreCase)) {
            return false;
        }
        // Equality on unknown fields only matters when this side actually has some. Otherwise the
        // other side must also have none, or only an empty store.
        if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
            return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
        }
        return this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        // The hash mirrors equals field by field, with null as 0 and factor 31, so two messages
        // that equals accepts also hash the same.
        int i = 527 + getClass().getName().hashCode();
        i = 31 * i + (this.priority == null ? 0 : this.priority.hashCode());
        i = 31 * i + (this.name == null ? 0 : this.name.hashCode());
        i = 31 * i + (this.value == null ? 0 : this.value.hashCode());
        i = 31 * i + (this.negate == null ? 0 : this.negate.hashCode());
        i = 31 * i + (this.ignoreCase == null ? 0 : this.ignoreCase.hashCode());
        i = 31 * i + ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty()) ? 0 : this.unknownFieldData.hashCode());
        return i;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output)throws IOException {
        // Fields are written in ascending number: priority 1, name 2, value 3, negate 4,
        // ignoreCase 5. Stored unknown fields follow through super.writeTo.
        if (this.priority != null) {
            output.writeInt32(1, this.priority.intValue());
        }
        if (this.name != null) {
            output.writeString(2, this.name);
        }
        if (this.value != null) {
            output.writeMessage(3, this.value);
        }
        if (this.negate != null) {
            output.writeBool(4, this.negate.booleanValue());
        }
        if (this.ignoreCase != null) {
            output.writeBool(5, this.ignoreCase.booleanValue());
        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        int i = super.computeSerializedSize();
        if (this.priority != null) {
            i += CodedOutputByteBufferNano.computeInt32Size(1, this.priority.intValue());
        }
        if (this.name != null) {
            // A string costs its tag byte, a length varint and its UTF-8 bytes; for example "ab"
            // in field 2 takes 1 + 1 + 2 = 4 bytes.
            i += CodedOutputByteBufferNano.computeStringSize(2, this.name);
        }
        if (this.value != null) {
            i += CodedOutputByteBufferNano.computeMessageSize(3, this.value);
        }
        if (this.negate != null) {
            this.negate.booleanValue();
            // Each bool adds a one-byte tag and a one-byte value. With both booleans set, this
            // method and the next check add 4 bytes in total.
            i += CodedOutputByteBufferNano.computeTagSize(4) + 1;
        }
        if (this.ignoreCase != null) {
            this.ignoreCase.booleanValue();
            i += CodedOutputByteBufferNano.computeTagSize(5) + 1;
        }
        return i;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input)throws IOException {
        do {
            // Tags here are 8 for priority, 18 for name, 26 for value, 32 for negate and 40 for
            // ignoreCase. Each is the field number times 8 plus the wire type.
            int i = input.readTag();
            switch (i) {
                default:
                    // unknown tag: keep it, or stop when it cannot be stored
                    if (super.storeUnknownField(input, i)) {
                        break;
                    }
                // A tag of 0 means the input is used up, and the merged message is returned.
                case 0:
                    return this;
                case 8:
                    this.priority = Integer.valueOf(input.readInt32());
                    break;
                case 18:
                    this.name = input.readString();
                    break;
                case 26:
                    // The nested message is created only when absent, so several field-3 entries
                    // in one input merge into a single Value.
                    if (this.value == null) {
                        this.value = new Value();
                    }
                    input.readMessage(this.value);
                    break;
                case 32:
                    this.negate = Boolean.valueOf(input.readBool());
                    break;
                case 40:
                    // ignoreCase is the last case, so control falls out of the switch and the loop
                    // continues with the next tag.
                    this.ignoreCase = Boolean.valueOf(input.readBool());
            }
        }
        while (true);
    }
}
