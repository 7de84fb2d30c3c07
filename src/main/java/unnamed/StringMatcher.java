/*
 * Holds one protobuf-nano message with a matchType int limited to 0 through 6, a text string, an
 * ignoreCase boolean and a repeated string field named values. mergeFrom hands parsing to
 * parseFields. parseFields checks matchType's range and turns an out-of-range value into an
 * unknown field, so it is written back out rather than dropped. writeTo emits each non-null entry
 * of values as its own field-4 entry. computeSerializedSize counts those entries, giving each one
 * a one-byte tag.
 */
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class StringMatcher extends ExtendableMessageNano<StringMatcher> {
    /**
     * Holds only 0 through 6 when set by parsing. A value outside that range stays in the
     * unknown-field store instead.
     */
    public Integer matchType = null;
    public String text = null;
    public Boolean ignoreCase = null;
    /**
     * Starts as the library's shared empty string array, so a message that never had values parsed
     * sees length 0 rather than null.
     */
    public String[] values = WireFormatNano.EMPTY_STRING_ARRAY;

    public StringMatcher() {
        unknownFieldData = null;
        cachedSize = -1;

    }

    @Override
    public final boolean equals(Object o) {


        if (o == this) {
            return true;
        }
        if (!(o instanceof StringMatcher)) {
            return false;
        }
        StringMatcher other;
        other = (StringMatcher) o;
        if (this.matchType == null) {
            if (other.matchType != null) {
                return false;
            }
        } else if (!this.matchType.equals(other.matchType)) {
            return false;
        }
        if (this.text == null) {
            if (other.text != null) {
                return false;
            }
        } else if (!this.text.equals(other.text)) {
            return false;
        }
        if (this.ignoreCase == null) {
            if (other.ignoreCase != null) {
                return false;
            }
        } else if (!this.ignoreCase.equals(other.ignoreCase)) {
            return false;
        }
        if (!InternalNano.equals(this.values, other.values)) {
            return false;
        }
        if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
            return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
        }
        return this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {

        int i = 527 + getClass().getName().hashCode();
        // Uses the int value directly. Integer.hashCode returns that same value, so this agrees
        // with equals.
        i = 31 * i + (this.matchType == null ? 0 : this.matchType.intValue());
        i = 31 * i + (this.text == null ? 0 : this.text.hashCode());
        i = 31 * i + (this.ignoreCase == null ? 0 : this.ignoreCase.hashCode());
        i = 31 * i + InternalNano.hashCode(this.values);
        i = 31 * i + ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty()) ? 0 : this.unknownFieldData.hashCode());
        return i;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output)throws IOException {

        if (this.matchType != null) {
            output.writeInt32(1, this.matchType.intValue());
        }
        if (this.text != null) {
            output.writeString(2, this.text);
        }
        if (this.ignoreCase != null) {
            output.writeBool(3, this.ignoreCase.booleanValue());
        }
        // Strings go out one per field-4 entry, skipping null slots; an empty string is still
        // written.
        if ((this.values != null) && (this.values.length > 0)) {
            for (int i = 0; i < this.values.length; i++) {
                String str = this.values[i];
                if (str != null) {
                    output.writeString(4, str);
                }
            }
        }

        super.writeTo(output);


    }

    @Override
    protected final int computeSerializedSize() {

        int i = super.computeSerializedSize();
        if (this.matchType != null) {
            i += CodedOutputByteBufferNano.computeInt32Size(1, this.matchType.intValue());
        }
        if (this.text != null) {
            i += CodedOutputByteBufferNano.computeStringSize(2, this.text);
        }
        if (this.ignoreCase != null) {
            this.ignoreCase.booleanValue();
            i += CodedOutputByteBufferNano.computeTagSize(3) + 1;
        }
        // Sums the string bodies in j and counts the non-null entries in k. Each entry's tag for
        // field 4 takes one byte, hence k * 1.
        if ((this.values != null) && (this.values.length > 0)) {
            int j = 0;
            int k = 0;
            for (int m = 0; m < this.values.length; m++) {
                String str = this.values[m];

                if (str != null) {
                    k++;
                    j += CodedOutputByteBufferNano.computeStringSizeNoTag(str);
                }
            }
            // For example, values {"ab", null, "c"} give k = 2 and j = 3 + 2 = 5, which adds 7
            // bytes.
            i = i + j + k * 1;
        }
        return i;

    }

    /**
     * Performs the whole merge and returns this message, reading tags until readTag yields 0 or an
     * unknown tag cannot be stored.
     */
    private final StringMatcher parseFields(CodedInputByteBufferNano input) throws IOException {

        do {
            int i = input.readTag();
            switch (i) {
                default:
                    // unknown tag: keep it, or stop when it cannot be stored
                    if (super.storeUnknownField(input, i)) {
                        break;
                    }
                case 0:
                    return this;
                case 8:
                    // Saves the position before the varint so that an out-of-range value can be
                    // read again as an unknown field.
                    int j = input.getPosition();
                    try {
                        int k = input.readInt32();
                        // Only 0 through 6 are accepted. A value such as 7 or -1 throws, and the
                        // catch below handles it, leaving matchType at its earlier value.
                        if ((k < 0) || (k > 6)) {
                            throw new IllegalArgumentException(k + " is not a valid enum MatchType");
                        }

                        this.matchType = Integer.valueOf(k);
                    } catch (IllegalArgumentException e) {
                        // out-of-range enum value is kept as an unknown field
                        input.rewindToPosition(j);
                        // After the rewind, storeUnknownField reads the varint again under tag 8
                        // into the unknown-field store, and super.writeTo writes it back out
                        // unchanged.
                        storeUnknownField(input, i);
                    }
                    break;
                case 18:
                    this.text = input.readString();
                    break;
                case 24:
                    this.ignoreCase = Boolean.valueOf(input.readBool());
                    break;
                case 34:
                    // Counts the run of consecutive tag-34 entries, including the current one, and
                    // then rewinds to its start.
                    int m = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    int n;
                    if (this.values == null) {
                        n = 0;
                    } else {
                        n = this.values.length;
                    }
                    // Old strings are copied first, then the new strings are appended. For
                    // example, 1 existing string and a run of 2 gives a length of 3.
                    String[] newValues = new String[n + m];
                    if (n != 0) {
                        System.arraycopy(this.values, 0, newValues, 0, n);
                    }

                    // Reads every new string but the last, consuming the repeated tag 34 after
                    // each one; the final read leaves the next tag for the loop.
                    while (n < -1 + newValues.length) {
                        newValues[n] = input.readString();
                        input.readTag();
                        n++;
                    }
                    newValues[n] = input.readString();
                    this.values = newValues;
            }
        }
        while (true);
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input)throws IOException {
        // Parsing is delegated unchanged, so merging into an existing message appends to values
        // and overwrites the scalar fields.
        return parseFields(input);
    }
}
