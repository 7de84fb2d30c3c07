/*
 * Holds one protobuf-nano message with a name string, two booleans named primary and negated, and
 * an int order. All four stay null until set or parsed. mergeFrom fills the fields from tags 10,
 * 16, 24 and 32, and keeps unknown tags aside. writeTo emits the set fields in number order and
 * then the kept unknown ones, while computeSerializedSize counts the same bytes. equals and
 * hashCode both include the unknown fields. Rule holds arrays of this message, starting from
 * emptyArray.
 */
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class Parameter extends ExtendableMessageNano<Parameter> {
    /**
     * Single empty array, created on first request and then shared by every caller.
     */
    private static volatile Parameter[] emptyCache;
    public String name = null;
    public Boolean primary = null;
    public Boolean negated = null;
    public Integer order = null;

    /**
     * Double-checked creation. The volatile field lets the unlocked read see a fully created
     * array, and the locked re-check stops duplicates.
     */
    public static Parameter[] emptyArray() {
        if (emptyCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyCache == null) {
                    emptyCache = new Parameter[0];
                }
            }
        }
        return emptyCache;
    }

    /**
     * Starts with no unknown fields and with cachedSize -1, meaning the size has not yet been
     * computed.
     */
    public Parameter() {
        unknownFieldData = null;
        cachedSize = -1;

    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Parameter)) {
            return false;
        }

        Parameter other;
        other = (Parameter) o;
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.primary == null) {
            if (other.primary != null) {
                return false;
            }
        } else if (!this.primary.equals(other.primary)) {
            return false;
        }
        if (this.negated == null) {
            if (other.negated != null) {
                return false;
            }
        } else if (!this.negated.equals(other.negated)) {
            return false;
        }
        if (this.order == null) {
            if (other.order != null) {
                return false;
            }
        } else if (!this.order.equals(other.order)) {
            return false;
        }
        // A message with no unknown fields, whether the store is null or empty, equals only one
        // that also has none.
        if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
            return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
        }
        return this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        // Class-name seed and factor-31 folding of name, primary, negated, order and unknown
        // fields. Null adds 0, which keeps it in step with equals.
        int i = 527 + getClass().getName().hashCode();
        i = 31 * i + (this.name == null ? 0 : this.name.hashCode());
        i = 31 * i + (this.primary == null ? 0 : this.primary.hashCode());
        i = 31 * i + (this.negated == null ? 0 : this.negated.hashCode());
        i = 31 * i + (this.order == null ? 0 : this.order.hashCode());
        i = 31 * i + ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty()) ? 0 : this.unknownFieldData.hashCode());
        return i;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output)throws IOException {
        // Field numbers are name 1, primary 2, negated 3 and order 4. A field left null writes
        // nothing, which is how an unset field differs from false or 0.
        if (this.name != null) {
            output.writeString(1, this.name);
        }
        if (this.primary != null) {
            output.writeBool(2, this.primary.booleanValue());
        }
        if (this.negated != null) {
            output.writeBool(3, this.negated.booleanValue());
        }
        if (this.order != null) {
            output.writeInt32(4, this.order.intValue());

        }
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        int i = super.computeSerializedSize();
        if (this.name != null) {
            i += CodedOutputByteBufferNano.computeStringSize(1, this.name);
        }
        // A bool is one tag byte plus one value byte, so primary and negated add 2 bytes each when
        // set.
        if (this.primary != null) {
            this.primary.booleanValue();
            i += CodedOutputByteBufferNano.computeTagSize(2) + 1;
        }
        if (this.negated != null) {
            this.negated.booleanValue();
            i += CodedOutputByteBufferNano.computeTagSize(3) + 1;

        }
        // An int32 varint grows with the value; for example order 5 takes 1 tag byte plus 1 value
        // byte, and a negative order takes 10 value bytes.
        if (this.order != null) {
            i += CodedOutputByteBufferNano.computeInt32Size(4, this.order.intValue());
        }
        return i;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input)throws IOException {
        do {
            // 10 is field 1 length-delimited, while 16, 24 and 32 are fields 2, 3 and 4 as
            // varints.
            int i = input.readTag();
            switch (i) {
                default:
                    // unknown tag: keep it, or stop when it cannot be stored
                    if (super.storeUnknownField(input, i)) {
                        break;
                    }
                // Tag 0 signals the end of input, so parsing stops and returns this message.
                case 0:
                    return this;
                case 10:
                    this.name = input.readString();
                    break;
                // A later occurrence of the same tag replaces the earlier value, so the last one
                // wins.
                case 16:
                    this.primary = Boolean.valueOf(input.readBool());
                    break;
                case 24:
                    this.negated = Boolean.valueOf(input.readBool());
                    break;
                case 32:
                    // No break is needed after the last case, because the loop reads the next tag.
                    this.order = Integer.valueOf(input.readInt32());
            }
        }
        while (true);
    }
}
