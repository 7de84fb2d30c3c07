/*
 * Protocol buffer nano message with two repeated 64-bit integer fields (1 and 2) and two repeated
 * sub-messages, ConfigEntry (3) and NumberedValues (4). writeTo and computeSerializedSize must
 * agree byte for byte, because the computed size is used as the length prefix when this message is
 * nested. mergeFrom appends decoded values to whatever arrays are already set, so merging twice
 * concatenates them. Unrecognised tags are kept through the base class's unknown-field storage and
 * written back after the known fields.
 */
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ExperimentConfig extends ExtendableMessageNano<ExperimentConfig> {

    /**
     * Field 1 starts as an empty array rather than null, though every method here also accepts
     * null.
     */
    public long[] longsA = WireFormatNano.EMPTY_LONG_ARRAY;

    public long[] otherLongs = WireFormatNano.EMPTY_LONG_ARRAY;

    public ConfigEntry[] entries = ConfigEntry.emptyArray();

    public NumberedValues[] items = NumberedValues.emptyArray();

    public ExperimentConfig() {
        // Null unknown-field data and a cachedSize of -1 mark a fresh message whose size has not
        // been computed yet.
        this.unknownFieldData = null;
        this.cachedSize = -1;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ExperimentConfig)) {
            return false;
        }
        ExperimentConfig experimentConfig = (ExperimentConfig) o;
        // Arrays compare by content, and InternalNano treats a null array as equal to an empty
        // one.
        if (!InternalNano.equals(this.longsA, experimentConfig.longsA)) {
            return false;
        }

        if (!InternalNano.equals(this.otherLongs, experimentConfig.otherLongs)) {
            return false;
        }

        if (!InternalNano.equals(this.entries, experimentConfig.entries)) {
            return false;
        }

        if (!InternalNano.equals(this.items, experimentConfig.items)) {
            return false;
        }

        // Null and empty unknown-field data count as equal, so a parsed message with no extras
        // matches a freshly built one.
        if (this.unknownFieldData != null && !this.unknownFieldData.isEmpty()) {
            return this.unknownFieldData.equals(experimentConfig.unknownFieldData);
        }
        if (experimentConfig.unknownFieldData == null || experimentConfig.unknownFieldData.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is seeded from the class name, then each field is folded in by multiplying by
        // 31 and adding its hash, in the same order equals compares them.
        int hashCode = (((((((getClass().getName().hashCode() + 527) * 31) + InternalNano.hashCode(this.longsA)) * 31) + InternalNano.hashCode(this.otherLongs)) * 31) + InternalNano.hashCode(this.entries)) * 31;
        int itemsHash = InternalNano.hashCode(this.items);
        // Empty unknown-field data hashes as 0, like null, which keeps hashCode consistent with
        // equals.
        return ((itemsHash + hashCode) * 31) + (this.unknownFieldData == null ? 0 : !this.unknownFieldData.isEmpty() ? this.unknownFieldData.hashCode() : 0);
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano writer) throws IOException {
        // Fields 1 and 2 are written unpacked: one tag per element followed by its varint, in
        // array order.
        if (this.longsA != null && this.longsA.length > 0) {
            for (int i = 0; i < this.longsA.length; i++) {
                writer.writeUInt64(1, this.longsA[i]);
            }
        }
        if (this.otherLongs != null && this.otherLongs.length > 0) {
            for (int i2 = 0; i2 < this.otherLongs.length; i2++) {
                writer.writeUInt64(2, this.otherLongs[i2]);
            }
        }
        if (this.entries != null && this.entries.length > 0) {
            for (int i3 = 0; i3 < this.entries.length; i3++) {
                ConfigEntry entry = this.entries[i3];
                // Null slots in the message arrays are skipped here and in computeSerializedSize,
                // so they never reach the wire.
                if (entry != null) {
                    writer.writeMessage(3, entry);
                }
            }
        }
        if (this.items != null && this.items.length > 0) {
            for (int i4 = 0; i4 < this.items.length; i4++) {
                NumberedValues numberedValues = this.items[i4];
                if (numberedValues != null) {
                    writer.writeMessage(4, numberedValues);
                }
            }
        }
        super.writeTo(writer);
    }

    @Override
    protected final int computeSerializedSize() {
        int i;
        // The size starts from the bytes of the stored unknown fields.
        int b = super.computeSerializedSize();
        if (this.longsA == null || this.longsA.length <= 0) {
            i = b;
        } else {
            int i2 = 0;
            for (int i3 = 0; i3 < this.longsA.length; i3++) {
                i2 += CodedOutputByteBufferNano.computeRawVarint64Size(this.longsA[i3]);
            }
            // Each unpacked element costs one tag byte, because the varint tag for field 1 or 2
            // fits in one byte. For longsA of {1, 300}, the varints take 1 and 2 bytes, plus 2 tag
            // bytes, for 5 in all.
            i = b + i2 + (this.longsA.length * 1);
        }
        if (this.otherLongs != null && this.otherLongs.length > 0) {
            int i4 = 0;
            for (int i5 = 0; i5 < this.otherLongs.length; i5++) {
                i4 += CodedOutputByteBufferNano.computeRawVarint64Size(this.otherLongs[i5]);
            }
            i = i + i4 + (this.otherLongs.length * 1);
        }
        if (this.entries != null && this.entries.length > 0) {
            for (int i6 = 0; i6 < this.entries.length; i6++) {
                ConfigEntry entry = this.entries[i6];
                if (entry != null) {
                    // computeMessageSize counts the tag, the length prefix and the nested
                    // message's own size.
                    i += CodedOutputByteBufferNano.computeMessageSize(3, entry);
                }
            }
        }
        if (this.items != null && this.items.length > 0) {
            for (int i7 = 0; i7 < this.items.length; i7++) {
                NumberedValues numberedValues = this.items[i7];
                if (numberedValues != null) {
                    i += CodedOutputByteBufferNano.computeMessageSize(4, numberedValues);
                }
            }
        }
        return i;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano reader) throws IOException {
        while (true) {
            // A tag is field number × 8 + wire type, and 0 means end of input.
            int tag = reader.readTag();
            if (tag == 0) {
                return this;
            } else if (tag == 8) {
                // Tag 8 is field 1 as an unpacked varint. getRepeatedFieldArrayLength counts the
                // run of consecutive tag-8 entries, including the one already read, then rewinds,
                // so the array grows only once per run.
                int count = WireFormatNano.getRepeatedFieldArrayLength(reader, 8);
                int length = this.longsA == null ? 0 : this.longsA.length;
                long[] newArray = new long[(count + length)];
                if (length != 0) {
                    System.arraycopy(this.longsA, 0, newArray, 0, length);
                }
                // The outer loop already consumed the first tag, so each element except the last
                // is followed by reading the next repeated tag. The last value is read alone,
                // which leaves the following tag for the outer loop. Example: three new values
                // after two existing ones give a length-5 array; the loop fills slots 2 and 3, and
                // the final read fills slot 4.
                while (length < newArray.length - 1) {
                    newArray[length] = reader.readRawVarint64();
                    reader.readTag();
                    length++;
                }
                newArray[length] = reader.readRawVarint64();
                this.longsA = newArray;
            } else if (tag == 10) {
                // packed encoding: count the values first, then rewind and read them
                int limit = reader.pushLimit(reader.readRawVarint32());
                int i = reader.getPosition();
                int i2 = 0;
                // pushLimit confines reading to the packed payload's declared byte length, so
                // getBytesUntilLimit reaches 0 at its end; popLimit restores the outer bound
                // afterwards.
                while (reader.getBytesUntilLimit() > 0) {
                    reader.readRawVarint64();
                    i2++;
                }
                reader.rewindToPosition(i);
                // Packed values are appended after any values already present, including ones from
                // earlier unpacked tag-8 entries, so both encodings of field 1 can be mixed in one
                // input.
                int length2 = this.longsA == null ? 0 : this.longsA.length;
                long[] newArray2 = new long[(i2 + length2)];
                if (length2 != 0) {
                    System.arraycopy(this.longsA, 0, newArray2, 0, length2);
                }
                while (length2 < newArray2.length) {
                    newArray2[length2] = reader.readRawVarint64();
                    length2++;
                }
                this.longsA = newArray2;
                reader.popLimit(limit);
            } else if (tag == 16) {
                // Tags 16 and 18 handle field 2 exactly as tags 8 and 10 handle field 1.
                int count2 = WireFormatNano.getRepeatedFieldArrayLength(reader, 16);
                int length3 = this.otherLongs == null ? 0 : this.otherLongs.length;
                long[] newArray3 = new long[(count2 + length3)];
                if (length3 != 0) {
                    System.arraycopy(this.otherLongs, 0, newArray3, 0, length3);
                }
                while (length3 < newArray3.length - 1) {
                    newArray3[length3] = reader.readRawVarint64();
                    reader.readTag();
                    length3++;
                }
                newArray3[length3] = reader.readRawVarint64();
                this.otherLongs = newArray3;
            } else if (tag == 18) {
                // packed encoding: count the values first, then rewind and read them
                int limit2 = reader.pushLimit(reader.readRawVarint32());
                int i3 = reader.getPosition();
                int i4 = 0;
                while (reader.getBytesUntilLimit() > 0) {
                    reader.readRawVarint64();
                    i4++;
                }
                reader.rewindToPosition(i3);
                int length4 = this.otherLongs == null ? 0 : this.otherLongs.length;
                long[] newArray4 = new long[(i4 + length4)];
                if (length4 != 0) {
                    System.arraycopy(this.otherLongs, 0, newArray4, 0, length4);
                }
                while (length4 < newArray4.length) {
                    newArray4[length4] = reader.readRawVarint64();
                    length4++;
                }
                this.otherLongs = newArray4;
                reader.popLimit(limit2);
            } else if (tag == 26) {
                // Tag 26 is field 3, a length-delimited message. Each element is a new ConfigEntry
                // filled by readMessage, which reads the length prefix and parses within it.
                int count3 = WireFormatNano.getRepeatedFieldArrayLength(reader, 26);
                int length5 = this.entries == null ? 0 : this.entries.length;
                ConfigEntry[] newEntries = new ConfigEntry[(count3 + length5)];
                if (length5 != 0) {
                    System.arraycopy(this.entries, 0, newEntries, 0, length5);
                }
                while (length5 < newEntries.length - 1) {
                    newEntries[length5] = new ConfigEntry();
                    reader.readMessage(newEntries[length5]);
                    reader.readTag();
                    length5++;
                }
                newEntries[length5] = new ConfigEntry();
                reader.readMessage(newEntries[length5]);
                this.entries = newEntries;
            } else if (tag == 34) {
                // Tag 34 is field 4, decoded the same way into NumberedValues instances.
                int count4 = WireFormatNano.getRepeatedFieldArrayLength(reader, 34);
                int length6 = this.items == null ? 0 : this.items.length;
                NumberedValues[] numberedValuesArr = new NumberedValues[(count4 + length6)];
                if (length6 != 0) {
                    System.arraycopy(this.items, 0, numberedValuesArr, 0, length6);
                }
                while (length6 < numberedValuesArr.length - 1) {
                    numberedValuesArr[length6] = new NumberedValues();
                    reader.readMessage(numberedValuesArr[length6]);
                    reader.readTag();
                    length6++;
                }
                numberedValuesArr[length6] = new NumberedValues();
                reader.readMessage(numberedValuesArr[length6]);
                this.items = numberedValuesArr;
            } else if (!super.storeUnknownField(reader, tag)) {
                return this;
            }
        }
    }
}
