/*
 * Holds one protobuf-nano message with three scalars (timestamp, eventName, sequence), three
 * repeated nested messages (pairs, parameters, tags) and two more scalars (label, enabled).
 * mergeFrom reads each run of consecutive entries of a repeated field in one step: it counts the
 * run, grows the array once, and appends the new elements after any already present. writeTo emits
 * every non-null array element as a separate entry of its field number. computeSerializedSize adds
 * up the same entries so that length prefixes match. equals and hashCode compare arrays element by
 * element through InternalNano.
 */
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class Rule extends ExtendableMessageNano<Rule> {
    /**
     * Written as int64 field 1 (tag 8) when it is not null.
     */
    public Long timestamp = null;
    public String eventName = null;
    /**
     * Private, yet compared, hashed, written and parsed like the public fields; label and enabled
     * below are the same.
     */
    private Integer sequence = null;
    /**
     * Repeated fields start as shared empty arrays rather than null. Parsing replaces them with
     * new arrays and never writes into the shared ones.
     */
    public KeyValue[] pairs = KeyValue.emptyArray();
    public Parameter[] parameters = Parameter.emptyArray();
    public Tag[] tags = Tag.emptyArray();
    private String label = null;
    private Boolean enabled = null;

    /**
     * unknownFieldData starts null and cachedSize starts at -1, so the size is computed on first
     * request.
     */
    public Rule() {
        unknownFieldData = null;
        cachedSize = -1;

    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Rule)) {
            return false;
        }
        Rule other;
        other = (Rule) o;
        if (this.timestamp == null) {
            if (other.timestamp != null) {
                return false;
            }
        } else if (!this.timestamp.equals(other.timestamp)) {
            return false;
        }
        if (this.eventName == null) {
            if (other.eventName != null) {
                return false;
            }
        } else if (!this.eventName.equals(other.eventName)) {
            return false;
        }
        if (this.sequence == null) {
            if (other.sequence != null) {
                return false;
            }
        } else if (!this.sequence.equals(other.sequence)) {
            return false;
        }
        // InternalNano.equals compares the arrays entry by entry; null and empty arrays are
        // compared as the library defines.
        if (!InternalNano.equals(this.pairs, other.pairs)) {
            return false;
        }
        if (!InternalNano.equals(this.parameters, other.parameters)) {
            return false;
        }
        if (!InternalNano.equals(this.tags, other.tags)) {
            return false;
        }
        if (this.label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!this.label.equals(other.label)) {
            return false;
        }
        if (this.enabled == null) {
            if (other.enabled != null) {
                return false;
            }
        } else if (!this.enabled.equals(other.enabled)) {
            return false;
        }
        if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
            return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
        }
        return this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {

        // The class-name seed and factor-31 folding continue here. Each array adds a hash from
        // InternalNano built over its elements, so element order changes the result.
        int i = 527 + getClass().getName().hashCode();
        i = 31 * i + (this.timestamp == null ? 0 : this.timestamp.hashCode());
        i = 31 * i + (this.eventName == null ? 0 : this.eventName.hashCode());
        i = 31 * i + (this.sequence == null ? 0 : this.sequence.hashCode());
        i = 31 * i + InternalNano.hashCode(this.pairs);
        i = 31 * i + InternalNano.hashCode(this.parameters);
        i = 31 * i + InternalNano.hashCode(this.tags);
        i = 31 * i + (this.label == null ? 0 : this.label.hashCode());
        i = 31 * i + (this.enabled == null ? 0 : this.enabled.hashCode());
        i = 31 * i + ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty()) ? 0 : this.unknownFieldData.hashCode());
        return i;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output)throws IOException {
        if (this.timestamp != null) {
            output.writeInt64(1, this.timestamp.longValue());
        }
        if (this.eventName != null) {
            output.writeString(2, this.eventName);
        }
        if (this.sequence != null) {
            output.writeInt32(3, this.sequence.intValue());
        }
        // Each element becomes its own field-4 entry, not a packed block, which is the form
        // mergeFrom's tag-34 case expects.
        if ((this.pairs != null) && (this.pairs.length > 0)) {
            for (int i = 0; i < this.pairs.length; i++) {
                KeyValue pair = this.pairs[i];
                // Null slots in the array are skipped, so they are neither written nor counted in
                // the size.
                if (pair != null) {
                    output.writeMessage(4, pair);
                }
            }
        }
        if ((this.parameters != null) && (this.parameters.length > 0)) {
            for (int i = 0; i < this.parameters.length; i++) {
                Parameter parameter = this.parameters[i];
                if (parameter != null) {
                    output.writeMessage(5, parameter);
                }
            }
        }
        if ((this.tags != null) && (this.tags.length > 0)) {
            for (int i = 0; i < this.tags.length; i++) {
                Tag tag = this.tags[i];
                if (tag != null) {
                    output.writeMessage(6, tag);
                }
            }
        }
        if (this.label != null) {
            output.writeString(7, this.label);
        }
        if (this.enabled != null) {
            output.writeBool(8, this.enabled.booleanValue());
        }
        // Unknown fields kept from parsing are written after all known fields.
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        // Starts from the unknown-field size and then adds each set scalar and each non-null array
        // element, matching writeTo one entry at a time.
        int i = super.computeSerializedSize();
        if (this.timestamp != null) {
            i += CodedOutputByteBufferNano.computeInt64Size(1, this.timestamp.longValue());
        }
        if (this.eventName != null) {
            i += CodedOutputByteBufferNano.computeStringSize(2, this.eventName);
        }
        if (this.sequence != null) {
            i += CodedOutputByteBufferNano.computeInt32Size(3, this.sequence.intValue());
        }
        if ((this.pairs != null) && (this.pairs.length > 0)) {
            for (int j = 0; j < this.pairs.length; j++) {
                KeyValue pair = this.pairs[j];
                if (pair != null) {
                    // Each entry costs its tag, a length varint and the nested message's size.
                    // Computing this also caches the nested size that writeMessage later uses.
                    i += CodedOutputByteBufferNano.computeMessageSize(4, pair);
                }
            }
        }
        if ((this.parameters != null) && (this.parameters.length > 0)) {
            for (int j = 0; j < this.parameters.length; j++) {
                Parameter parameter = this.parameters[j];
                if (parameter != null) {
                    i += CodedOutputByteBufferNano.computeMessageSize(5, parameter);
                }
            }
        }
        if ((this.tags != null) && (this.tags.length > 0)) {
            for (int j = 0; j < this.tags.length; j++) {
                Tag tag = this.tags[j];
                if (tag != null) {
                    i += CodedOutputByteBufferNano.computeMessageSize(6, tag);
                }
            }
        }
        if (this.label != null) {
            i += CodedOutputByteBufferNano.computeStringSize(7, this.label);
        }
        if (this.enabled != null) {
            this.enabled.booleanValue();
            // The bool in field 8 costs its one-byte tag plus one value byte.
            i += CodedOutputByteBufferNano.computeTagSize(8) + 1;
        }
        return i;

    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input)throws IOException {
        do {
            // Tags are 8, 18, 24, 34, 42, 50, 58 and 64, which are fields 1 to 8; the repeated
            // fields 4, 5 and 6 are length-delimited (wire type 2).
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
                    // Scalar tags overwrite, so when a field appears twice the last value is kept.
                    this.timestamp = Long.valueOf(input.readInt64());
                    break;
                case 18:
                    this.eventName = input.readString();
                    break;
                case 24:
                    this.sequence = Integer.valueOf(input.readInt32());
                    break;
                case 34:
                    // Counts how many field-4 entries follow in a row, including the one whose tag
                    // was just read, and then rewinds so the elements can be read.
                    int j = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    int k;
                    if (this.pairs == null) {
                        k = 0;
                    } else {
                        k = this.pairs.length;
                    }
                    // The new array holds the old elements plus the whole run. For example, 2
                    // existing pairs and a run of 3 gives a length of 5.
                    KeyValue[] newPairs = new KeyValue[j + k];
                    if (k != 0) {
                        System.arraycopy(this.pairs, 0, newPairs, 0, k);
                    }

                    // With k starting at the old length, this loop fills every slot but the last.
                    // In the example it reads slots 2 and 3.
                    while (k < -1 + newPairs.length) {
                        newPairs[k] = new KeyValue();
                        input.readMessage(newPairs[k]);
                        // Consumes the next element's tag, which the count above showed to be 34,
                        // so the next readMessage starts at its payload.
                        input.readTag();
                        k++;
                    }
                    // The last element is read without consuming a following tag. The loop's
                    // readTag at the top then sees whatever comes next, such as slot 4 in the
                    // example.
                    newPairs[k] = new KeyValue();
                    input.readMessage(newPairs[k]);
                    this.pairs = newPairs;
                    break;
                case 42:
                    // Same count, grow and append steps as for pairs, applied to Parameter entries
                    // under tag 42.
                    int m = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                    int n;
                    if (this.parameters == null) {
                        n = 0;
                    } else {
                        n = this.parameters.length;
                    }
                    Parameter[] newParameters = new Parameter[m + n];
                    if (n != 0) {
                        System.arraycopy(this.parameters, 0, newParameters, 0, n);
                    }

                    while (n < -1 + newParameters.length) {
                        newParameters[n] = new Parameter();
                        input.readMessage(newParameters[n]);
                        input.readTag();
                        n++;
                    }
                    newParameters[n] = new Parameter();
                    input.readMessage(newParameters[n]);
                    this.parameters = newParameters;
                    break;
                case 50:
                    // Same steps again for Tag entries under tag 50. The one-shorter loop plus the
                    // final read mirrors the pairs case.
                    int i1 = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                    int i2;
                    if (this.tags == null) {
                        i2 = 0;
                    } else {
                        i2 = this.tags.length;
                    }
                    Tag[] newTags = new Tag[i1 + i2];
                    if (i2 != 0) {
                        System.arraycopy(this.tags, 0, newTags, 0, i2);
                    }

                    while (i2 < -1 + newTags.length) {
                        newTags[i2] = new Tag();
                        input.readMessage(newTags[i2]);
                        input.readTag();
                        i2++;
                    }
                    newTags[i2] = new Tag();
                    input.readMessage(newTags[i2]);
                    this.tags = newTags;
                    break;
                case 58:
                    this.label = input.readString();
                    break;
                case 64:
                    // Last case; control leaves the switch and the do-while continues with the
                    // next tag.
                    this.enabled = Boolean.valueOf(input.readBool());
            }
        }
        while (true);
    }
}
