/*
 * Protocol buffer nano message with an optional int32 number (field 1) and a repeated int64 values
 * list (field 2). A null number means the field is absent, so it is neither written nor counted in
 * the size. mergeFrom accepts field 2 both unpacked and packed and appends to existing values,
 * while writeTo always emits it unpacked. emptyArray hands out one shared zero-length array,
 * created lazily under the nano library's lock.
 */
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class NumberedValues extends ExtendableMessageNano<NumberedValues> {
    /**
     * The field is volatile so that the double-checked creation in emptyArray publishes a single
     * array to all threads.
     */
    private static volatile NumberedValues[] cache;
    public Integer number;


    public long[] values;

    public static NumberedValues[] emptyArray() {
        if (cache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (cache == null) {
                    cache = new NumberedValues[0];
                }
            }
        }
        return cache;
    }

    public NumberedValues() {
        this.number = null;
        this.values = WireFormatNano.EMPTY_LONG_ARRAY;
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NumberedValues)) {
            return false;
        }
        NumberedValues numberedValues = (NumberedValues) obj;
        // Null numbers match only each other; otherwise Integer.equals compares by value.
        if (this.number == null) {
            if (numberedValues.number != null) {
                return false;
            }
        } else if (!this.number.equals(numberedValues.number)) {
            return false;
        }
        if (!InternalNano.equals(this.values, numberedValues.values)) {
            return false;
        }
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            return this.unknownFieldData.equals(numberedValues.unknownFieldData);
        }
        if (numberedValues.unknownFieldData == null || numberedValues.unknownFieldData.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is seeded from the class name, and each field is folded in by ×31 in the order
        // equals checks them. Empty unknown-field data hashes as 0, like null.
        int hashCode = ((((((getClass().getName().hashCode() + 527) * 31) + (this.number == null ? 0 : this.number.hashCode())) * 31) + InternalNano.hashCode(this.values)) * 31) + (this.unknownFieldData == null ? 0 : !this.unknownFieldData.isEmpty() ? this.unknownFieldData.hashCode() : 0);
        return hashCode;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano writer) throws IOException {
        if (this.number != null) {
            // writeInt32 sign-extends a negative number to a ten-byte varint, and computeInt32Size
            // counts the same length.
            writer.writeInt32(1, this.number.intValue());
        }
        if (this.values != null && this.values.length > 0) {
            for (int i = 0; i < this.values.length; i++) {
                // Values are written unpacked: one tag byte and one varint per element.
                writer.writeInt64(2, this.values[i]);
            }
        }
        super.writeTo(writer);
    }

    @Override
    protected final int computeSerializedSize() {
        int b = super.computeSerializedSize();
        if (this.number != null) {
            b += CodedOutputByteBufferNano.computeInt32Size(1, this.number.intValue());
        }
        if (this.values == null || this.values.length <= 0) {
            return b;
        }
        int i2 = 0;
        for (int i3 = 0; i3 < this.values.length; i3++) {
            i2 += CodedOutputByteBufferNano.computeRawVarint64Size(this.values[i3]);
        }
        // The size is one tag byte per element plus each varint's size. For example, values {5,
        // -1} take 1 + 10 varint bytes plus 2 tag bytes, 13 in all.
        int length = i2 + b + (this.values.length * 1);
        return length;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano reader) throws IOException {
        while (true) {
            int tag = reader.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag == 8) {
                // Tag 8 is field 1 as a varint; a later occurrence overwrites an earlier one.
                this.number = Integer.valueOf(reader.readRawVarint32());
            } else if (tag == 16) {
                // Tag 16 is field 2 unpacked. The helper counts the run of consecutive tag-16
                // entries and rewinds, so the array grows only once.
                int count = WireFormatNano.getRepeatedFieldArrayLength(reader, 16);
                int length = this.values == null ? 0 : this.values.length;
                long[] newArray = new long[(count + length)];
                if (length != 0) {
                    System.arraycopy(this.values, 0, newArray, 0, length);
                }
                // The outer loop already read the first tag, so only the elements before the last
                // read a following tag; the last leaves the next tag for the outer loop.
                while (length < newArray.length - 1) {
                    newArray[length] = reader.readRawVarint64();
                    reader.readTag();
                    length++;
                }
                newArray[length] = reader.readRawVarint64();
                this.values = newArray;
            } else if (tag == 18) {
                // packed encoding: count the values first, then rewind and read them
                int limit = reader.pushLimit(reader.readRawVarint32());
                int i = reader.getPosition();
                int i2 = 0;
                // pushLimit bounds reading to the packed payload's declared length, so this
                // counting pass stops at its end; popLimit restores the outer bound.
                while (reader.getBytesUntilLimit() > 0) {
                    reader.readRawVarint64();
                    i2++;
                }
                reader.rewindToPosition(i);
                // Packed values are appended after any existing ones, so unpacked and packed
                // entries for field 2 can be mixed.
                int length2 = this.values == null ? 0 : this.values.length;
                long[] newArray2 = new long[(i2 + length2)];
                if (length2 != 0) {
                    System.arraycopy(this.values, 0, newArray2, 0, length2);
                }
                while (length2 < newArray2.length) {
                    newArray2[length2] = reader.readRawVarint64();
                    length2++;
                }
                this.values = newArray2;
                reader.popLimit(limit);
            } else if (!super.storeUnknownField(reader, tag)) {
                return this;
            }
        }
    }
}
