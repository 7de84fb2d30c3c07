/*
 * Holds one protobuf-nano message with an int index, two nested ExperimentConfig messages named
 * condition and action, and a boolean inverted. Each of these stays null until it is set or
 * parsed. mergeFrom fills the fields from wire tags, and writeTo emits the set ones in
 * field-number order. computeSerializedSize has to count exactly the bytes writeTo produces,
 * because an enclosing message takes its length prefix from that size. equals and hashCode cover
 * every field plus any stored unknown fields.
 */
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class Branch extends ExtendableMessageNano<Branch> {
    /**
     * Shared zero-length array handed out by emptyArray. It is volatile so that a thread which
     * sees it non-null also sees the fully built array.
     */
    private static volatile Branch[] emptyCache;
    public Integer index = null;
    public ExperimentConfig condition = null;
    public ExperimentConfig action = null;
    public Boolean inverted = null;

    /**
     * Returns the one shared empty array and creates it at most once. The second null check, made
     * inside the library lock, stops two racing threads from each storing their own array.
     */
    public static Branch[] emptyArray() {
        if (emptyCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyCache == null) {
                    emptyCache = new Branch[0];
                }
            }
        }
        return emptyCache;
    }

    public Branch() {
        // A cachedSize of -1 marks the serialized size as not yet computed, so the first size
        // request runs computeSerializedSize.
        unknownFieldData = null;
        cachedSize = -1;

    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Branch)) {
            return false;
        }
        Branch other;
        other = (Branch) o;
        if (this.index == null) {
            if (other.index != null) {
                return false;
            }
        } else if (!this.index.equals(other.index)) {
            return false;
        }
        if (this.condition == null) {
            if (other.condition != null) {
                return false;
            }
        } else if (!this.condition.equals(other.condition)) {
            return false;
        }
        if (this.action == null) {
            if (other.action != null) {
                return false;
            }
        } else if (!this.action.equals(other.action)) {
            return false;
        }
        if (this.inverted == null) {
            if (other.inverted != null) {
                return false;
            }
        } else if (!this.inverted.equals(other.inverted)) {
            return false;
        }
        // A null unknown-field store and an empty one count as equal, so a parsed message that met
        // no unknown tags equals a freshly built one with the same values.
        if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
            return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
        }
        return this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        // The hash is seeded with the class name, so messages of other types with the same field
        // values hash apart. Each field is folded in with factor 31, with null as 0. Unknown
        // fields follow the same null-or-empty rule as equals, so equal messages get equal hashes.
        int i = 527 + getClass().getName().hashCode();
        i = 31 * i + (this.index == null ? 0 : this.index.hashCode());
        i = 31 * i + (this.condition == null ? 0 : this.condition.hashCode());
        i = 31 * i + (this.action == null ? 0 : this.action.hashCode());
        i = 31 * i + (this.inverted == null ? 0 : this.inverted.hashCode());
        i = 31 * i + ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty()) ? 0 : this.unknownFieldData.hashCode());
        return i;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output)throws IOException {
        // Field numbers are index 1, condition 2, action 3 and inverted 4, and unset fields write
        // no bytes. Unknown fields kept from parsing are written last by super.writeTo.
        if (this.index != null) {
            output.writeInt32(1, this.index.intValue());
        }
        if (this.condition != null) {
            output.writeMessage(2, this.condition);
        }
        if (this.action != null) {
            output.writeMessage(3, this.action);
        }
        if (this.inverted != null) {
            output.writeBool(4, this.inverted.booleanValue());
        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        int i = super.computeSerializedSize();
        if (this.index != null) {
            i += CodedOutputByteBufferNano.computeInt32Size(1, this.index.intValue());
        }
        if (this.condition != null) {
            i += CodedOutputByteBufferNano.computeMessageSize(2, this.condition);
        }
        if (this.action != null) {
            i += CodedOutputByteBufferNano.computeMessageSize(3, this.action);
        }
        if (this.inverted != null) {
            this.inverted.booleanValue();
            // A bool always encodes as a one-byte varint, so it costs the tag size plus 1. For
            // field 4 the tag takes one byte, which gives 2 bytes.
            i += CodedOutputByteBufferNano.computeTagSize(4) + 1;
        }
        return i;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input)throws IOException {
        do {
            // Each tag is the field number times 8 plus the wire type. So 8 is field 1 as a
            // varint, 18 and 26 are fields 2 and 3 length-delimited, and 32 is field 4 as a
            // varint.
            int i = input.readTag();
            switch (i) {
                default:
                    // unknown tag: keep it, or stop when it cannot be stored
                    if (super.storeUnknownField(input, i)) {
                        break;
                    }
                // readTag returns 0 when the input is used up, which ends the parse with this
                // message as the result.
                case 0:
                    return this;
                case 8:
                    this.index = Integer.valueOf(input.readInt32());
                    break;
                case 18:
                    // An existing nested message is reused, so a second field 2 merges into it
                    // instead of replacing it. Scalar fields keep only the last value read.
                    if (this.condition == null) {
                        this.condition = new ExperimentConfig();
                    }
                    input.readMessage(this.condition);
                    break;
                case 26:
                    if (this.action == null) {
                        this.action = new ExperimentConfig();
                    }
                    input.readMessage(this.action);
                    break;
                case 32:
                    // The last case needs no break, because control leaves the switch and the loop
                    // reads the next tag.
                    this.inverted = Boolean.valueOf(input.readBool());
            }
        }
        while (true);
    }
}
