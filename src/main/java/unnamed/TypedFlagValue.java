/*
 * Protocol buffer nano message with six optional scalar fields numbered 1 to 6: two int64, two
 * strings, a float and a double. Each field holds a reference type where null means absent, so
 * only fields that are set are written, counted in the size and compared. mergeFrom decodes each
 * field from its wire tag, a later occurrence replacing an earlier one, and keeps anything
 * unrecognised as unknown-field data for re-serialisation.
 */
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class TypedFlagValue extends ExtendableMessageNano<TypedFlagValue> {
    /**
     * Shared zero-length array returned by emptyArray, created once under the nano library's lock.
     */
    private static volatile TypedFlagValue[] cache;


    public Long primaryLong = null;
    public String primaryString = null;
    public String secondaryString = null;
    public Long secondaryLong = null;
    private Float floatValue = null;
    public Double doubleValue = null;

    public static TypedFlagValue[] emptyArray() {
        if (cache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (cache == null) {
                    cache = new TypedFlagValue[0];
                }
            }
        }
        return cache;
    }

    public TypedFlagValue() {
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TypedFlagValue)) {
            return false;
        }
        TypedFlagValue typedFlagValue = (TypedFlagValue) obj;
        // Each pair of fields is equal when both are null, or when equals on the values agrees.
        if (this.primaryLong == null) {
            if (typedFlagValue.primaryLong != null) {
                return false;
            }
        } else if (!this.primaryLong.equals(typedFlagValue.primaryLong)) {
            return false;
        }
        if (this.primaryString == null) {
            if (typedFlagValue.primaryString != null) {
                return false;
            }
        } else if (!this.primaryString.equals(typedFlagValue.primaryString)) {
            return false;
        }
        if (this.secondaryString == null) {
            if (typedFlagValue.secondaryString != null) {
                return false;
            }
        } else if (!this.secondaryString.equals(typedFlagValue.secondaryString)) {
            return false;
        }
        if (this.secondaryLong == null) {
            if (typedFlagValue.secondaryLong != null) {
                return false;
            }
        } else if (!this.secondaryLong.equals(typedFlagValue.secondaryLong)) {
            return false;
        }
        // Float.equals compares bit patterns, so NaN equals NaN while 0.0f and -0.0f differ;
        // Double.equals behaves the same way.
        if (this.floatValue == null) {
            if (typedFlagValue.floatValue != null) {
                return false;
            }
        } else if (!this.floatValue.equals(typedFlagValue.floatValue)) {
            return false;
        }
        if (this.doubleValue == null) {
            if (typedFlagValue.doubleValue != null) {
                return false;
            }
        } else if (!this.doubleValue.equals(typedFlagValue.doubleValue)) {
            return false;
        }
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            return this.unknownFieldData.equals(typedFlagValue.unknownFieldData);
        }
        if (typedFlagValue.unknownFieldData == null || typedFlagValue.unknownFieldData.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is seeded from the class name, then each field is folded in by ×31 in equals
        // order. Empty unknown-field data hashes as 0, like null.
        int hashCode = ((((((((((((((getClass().getName().hashCode() + 527) * 31) + (this.primaryLong == null ? 0 : this.primaryLong.hashCode())) * 31) + (this.primaryString == null ? 0 : this.primaryString.hashCode())) * 31) + (this.secondaryString == null ? 0 : this.secondaryString.hashCode())) * 31) + (this.secondaryLong == null ? 0 : this.secondaryLong.hashCode())) * 31) + (this.floatValue == null ? 0 : this.floatValue.hashCode())) * 31) + (this.doubleValue == null ? 0 : this.doubleValue.hashCode())) * 31) + (this.unknownFieldData == null ? 0 : !this.unknownFieldData.isEmpty() ? this.unknownFieldData.hashCode() : 0);
        return hashCode;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano writer) throws IOException {
        if (this.primaryLong != null) {
            // Fields are written in number order. An int64 is a plain varint, so a negative value
            // takes ten bytes.
            writer.writeInt64(1, this.primaryLong.longValue());
        }
        if (this.primaryString != null) {
            writer.writeString(2, this.primaryString);
        }
        if (this.secondaryString != null) {
            writer.writeString(3, this.secondaryString);
        }
        if (this.secondaryLong != null) {
            writer.writeInt64(4, this.secondaryLong.longValue());
        }
        if (this.floatValue != null) {
            // writeFloat and writeDouble emit the raw IEEE bits little-endian, 4 and 8 bytes,
            // which the fixed sizes below count.
            writer.writeFloat(5, this.floatValue.floatValue());
        }
        if (this.doubleValue != null) {
            writer.writeDouble(6, this.doubleValue.doubleValue());
        }
        super.writeTo(writer);
    }

    @Override
    protected final int computeSerializedSize() {
        int b = super.computeSerializedSize();

        if (primaryLong != null) {
            // computeInt64Size covers the one-byte tag plus the varint: 300 costs 1 + 2 = 3 bytes,
            // and -1 costs 1 + 10 = 11.
            b += CodedOutputByteBufferNano.computeInt64Size(1, primaryLong);
        }

        if (primaryString != null) {
            // computeStringSize counts the tag, the length prefix and the string's UTF-8 bytes.
            b += CodedOutputByteBufferNano.computeStringSize(2, primaryString);
        }

        if (secondaryString != null) {
            b += CodedOutputByteBufferNano.computeStringSize(3, secondaryString);
        }

        if (secondaryLong != null) {
            b += CodedOutputByteBufferNano.computeInt64Size(4, secondaryLong);
        }

        // fixed32: tag plus 4 bytes
        if (floatValue != null) {
            b += CodedOutputByteBufferNano.computeTagSize(5) + 4;
        }

        // fixed64: tag plus 8 bytes
        if (doubleValue != null) {
            b += CodedOutputByteBufferNano.computeTagSize(6) + 8;
        }
        return b;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano reader) throws IOException {
        while (true) {
            // Each tag is field × 8 + wire type.
            int tag = reader.readTag();
            if (tag == 0) {
                return this;
            } else if (tag == 8) {
                // Tag 8 is field 1 with wire type 0 (varint); tag 32 is field 4 encoded the same
                // way.
                this.primaryLong = Long.valueOf(reader.readRawVarint64());
            } else if (tag == 18) {
                // Tags 18 and 26 are fields 2 and 3 with wire type 2, a length-prefixed UTF-8
                // string.
                this.primaryString = reader.readString();
            } else if (tag == 26) {
                this.secondaryString = reader.readString();
            } else if (tag == 32) {
                this.secondaryLong = Long.valueOf(reader.readRawVarint64());
            } else if (tag == 45) {
                // Tag 45 is field 5 with wire type 5 (5 × 8 + 5): four little-endian bytes read as
                // float bits.
                this.floatValue = Float.valueOf(Float.intBitsToFloat(reader.readRawLittleEndian32()));
            } else if (tag == 49) {
                // Tag 49 is field 6 with wire type 1 (6 × 8 + 1): eight little-endian bytes read
                // as double bits.
                this.doubleValue = Double.valueOf(Double.longBitsToDouble(reader.readRawLittleEndian64()));
            } else if (!super.storeUnknownField(reader, tag)) {
                return this;
            }
        }
    }
}
