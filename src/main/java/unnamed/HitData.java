/*
 * Holds one protocol buffer message for the nano runtime as public nullable fields and arrays,
 * where a null boxed value means the field is absent. writeTo emits each present field in
 * ascending field-number order and then any unknown fields the base class kept.
 * computeSerializedSize must count exactly the same bytes under the same conditions, because an
 * enclosing message writes that count as this message's length prefix. mergeFrom reads tags until
 * the input ends: it overwrites scalars, appends to repeated arrays, merges the nested extension
 * value and hands unmatched tags to the base class. equals and hashCode cover every field plus the
 * unknown-field data.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzfe;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The base class supplies unknownFieldData, where unrecognised fields read by mergeFrom are kept,
 * and cachedSize, the stored result of sizing this message.
 */
public final class HitData extends ExtendableMessageNano<HitData> {
    /**
     * Field 1, varint int32. Like every boxed field here, null means not set: it is then neither
     * written nor sized, and equals treats two nulls as matching.
     */
    public Integer codeId = null;
    /**
     * Repeated message field 2. It starts as the shared zero-length array rather than null, and
     * mergeFrom appends to it instead of replacing it.
     */
    public TagEntry[] tags = TagEntry.emptyArray();
    /**
     * Repeated message field 3, appended to by mergeFrom in the same way as tags.
     */
    public TypedFlagValue[] records = TypedFlagValue.emptyArray();
    public Long firstSeenMs = null;
    public Long lastSeenMs = null;
    public Long createdMs = null;
    /**
     * Declared among the timestamps but carried as field 26, so writeTo and computeSerializedSize
     * handle it after networkType (field 25), not after createdMs.
     */
    public Long durationMs = null;
    public Long updatedMs = null;
    public String name = null;
    public String title = null;
    public String url = null;
    public String referrer = null;
    public Integer statusCode = null;
    public String userAgent = null;
    public String locale = null;
    /**
     * Field 16 is the first field here whose tag needs two bytes: (16 << 3) | 2 = 130, which is
     * above 127, so mergeFrom matches it as case 130.
     */
    public String deviceModel = null;
    public Long sentBytes = null;
    public Long receivedBytes = null;
    public String region = null;
    /**
     * Field 20, a bool. When present it always costs the tag plus exactly one value byte.
     */
    public Boolean enabled = null;
    public String country = null;
    public Long lastEventMs = null;
    public Integer priority = null;
    public String carrier = null;
    public String networkType = null;
    public Boolean optedOut = null;
    /**
     * Repeated message field 29; its full tag value is (29 << 3) | 2 = 234.
     */
    public Branch[] events = Branch.emptyArray();
    public String sourceId = null;
    public Integer pageCount = null;
    /**
     * retryCount, maxRetries (fields 32 and 33), token (38) and sampleRate (46) are private.
     * Within this class they are only set by mergeFrom and only read by the serialization,
     * equality and hash methods.
     */
    private Integer retryCount = null;
    private Integer maxRetries = null;
    public String label = null;
    public Long sizeBytes = null;
    public Long offsetBytes = null;
    public String hash = null;
    private String token = null;
    public Integer errorLevel = null;
    public String message = null;
    /**
     * Field 44 is carried on the wire as a length-delimited byte string holding this value's own
     * serialized form. A second occurrence in the input is merged into the first rather than
     * replacing it.
     */
    public zzfe.zzb extension = null;
    /**
     * Field 45, repeated int32. mergeFrom accepts both the unpacked form (tag 360) and the packed
     * form (tag 362), but writeTo always emits the unpacked form.
     */
    public int[] indexes = WireFormatNano.EMPTY_INT_ARRAY;
    private Long sampleRate = null;
    /**
     * Zero-length array shared by every emptyArray call. It is volatile so that the double-checked
     * initialisation below publishes a fully built array to other threads.
     */
    private static volatile HitData[] emptyCache;

    /**
     * Builds the shared array lazily, once. The unsynchronised first check avoids taking the lock
     * on later calls, and the second check inside the lock keeps two racing threads from each
     * storing a different array. Sharing is harmless because a zero-length array has no elements
     * to change.
     */
    public static HitData[] emptyArray() {
        if (emptyCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyCache == null) {
                    // Assigned only while the lock is held and only when still null, so at most
                    // one array is ever stored.
                    emptyCache = new HitData[0];
                }
            }
        }

        return emptyCache;
    }

    public HitData() {
        // Starts with no unknown-field data, which equals and hashCode treat the same as an empty
        // store.
        this.unknownFieldData = null;
        // -1 marks the serialized size as not yet computed, so the first request for the cached
        // size runs computeSerializedSize.
        this.cachedSize = -1;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof HitData)) {
            return false;
        }
        HitData other = (HitData) object;
        // The same null-safe pattern repeats for every boxed field below: both null matches, one
        // null does not, and otherwise the value's own equals decides.
        if (this.codeId == null) {
            if (other.codeId != null) {
                return false;
            }
        } else if (!this.codeId.equals(other.codeId)) {
            return false;
        }
        // Repeated fields are compared by their contents through the runtime helper rather than by
        // array identity, so two separately parsed messages with the same entries can be equal.
        if (!InternalNano.equals(this.tags, other.tags)) {
            return false;
        }
        if (!InternalNano.equals(this.records, other.records)) {
            return false;
        }
        if (this.firstSeenMs == null) {
            if (other.firstSeenMs != null) {
                return false;
            }
        } else if (!this.firstSeenMs.equals(other.firstSeenMs)) {
            return false;
        }
        if (this.lastSeenMs == null) {
            if (other.lastSeenMs != null) {
                return false;
            }
        } else if (!this.lastSeenMs.equals(other.lastSeenMs)) {
            return false;
        }
        if (this.createdMs == null) {
            if (other.createdMs != null) {
                return false;
            }
        } else if (!this.createdMs.equals(other.createdMs)) {
            return false;
        }
        if (this.durationMs == null) {
            if (other.durationMs != null) {
                return false;
            }
        } else if (!this.durationMs.equals(other.durationMs)) {
            return false;
        }
        if (this.updatedMs == null) {
            if (other.updatedMs != null) {
                return false;
            }
        } else if (!this.updatedMs.equals(other.updatedMs)) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.title == null) {
            if (other.title != null) {
                return false;
            }
        } else if (!this.title.equals(other.title)) {
            return false;
        }
        if (this.url == null) {
            if (other.url != null) {
                return false;
            }
        } else if (!this.url.equals(other.url)) {
            return false;
        }
        if (this.referrer == null) {
            if (other.referrer != null) {
                return false;
            }
        } else if (!this.referrer.equals(other.referrer)) {
            return false;
        }
        if (this.statusCode == null) {
            if (other.statusCode != null) {
                return false;
            }
        } else if (!this.statusCode.equals(other.statusCode)) {
            return false;
        }
        if (this.userAgent == null) {
            if (other.userAgent != null) {
                return false;
            }
        } else if (!this.userAgent.equals(other.userAgent)) {
            return false;
        }
        if (this.locale == null) {
            if (other.locale != null) {
                return false;
            }
        } else if (!this.locale.equals(other.locale)) {
            return false;
        }
        if (this.deviceModel == null) {
            if (other.deviceModel != null) {
                return false;
            }
        } else if (!this.deviceModel.equals(other.deviceModel)) {
            return false;
        }
        if (this.sentBytes == null) {
            if (other.sentBytes != null) {
                return false;
            }
        } else if (!this.sentBytes.equals(other.sentBytes)) {
            return false;
        }
        if (this.receivedBytes == null) {
            if (other.receivedBytes != null) {
                return false;
            }
        } else if (!this.receivedBytes.equals(other.receivedBytes)) {
            return false;
        }
        if (this.region == null) {
            if (other.region != null) {
                return false;
            }
        } else if (!this.region.equals(other.region)) {
            return false;
        }
        if (this.enabled == null) {
            if (other.enabled != null) {
                return false;
            }
        } else if (!this.enabled.equals(other.enabled)) {
            return false;
        }
        if (this.country == null) {
            if (other.country != null) {
                return false;
            }
        } else if (!this.country.equals(other.country)) {
            return false;
        }
        if (this.lastEventMs == null) {
            if (other.lastEventMs != null) {
                return false;
            }
        } else if (!this.lastEventMs.equals(other.lastEventMs)) {
            return false;
        }
        if (this.priority == null) {
            if (other.priority != null) {
                return false;
            }
        } else if (!this.priority.equals(other.priority)) {
            return false;
        }
        if (this.carrier == null) {
            if (other.carrier != null) {
                return false;
            }
        } else if (!this.carrier.equals(other.carrier)) {
            return false;
        }
        if (this.networkType == null) {
            if (other.networkType != null) {
                return false;
            }
        } else if (!this.networkType.equals(other.networkType)) {
            return false;
        }
        if (this.optedOut == null) {
            if (other.optedOut != null) {
                return false;
            }
        } else if (!this.optedOut.equals(other.optedOut)) {
            return false;
        }
        if (!InternalNano.equals(this.events, other.events)) {
            return false;
        }
        if (this.sourceId == null) {
            if (other.sourceId != null) {
                return false;
            }
        } else if (!this.sourceId.equals(other.sourceId)) {
            return false;
        }
        if (this.pageCount == null) {
            if (other.pageCount != null) {
                return false;
            }
        } else if (!this.pageCount.equals(other.pageCount)) {
            return false;
        }
        // Private fields take part in equality too, so two messages that differ only in retryCount
        // are unequal.
        if (this.retryCount == null) {
            if (other.retryCount != null) {
                return false;
            }
        } else if (!this.retryCount.equals(other.retryCount)) {
            return false;
        }
        if (this.maxRetries == null) {
            if (other.maxRetries != null) {
                return false;
            }
        } else if (!this.maxRetries.equals(other.maxRetries)) {
            return false;
        }
        if (this.label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!this.label.equals(other.label)) {
            return false;
        }
        if (this.sizeBytes == null) {
            if (other.sizeBytes != null) {
                return false;
            }
        } else if (!this.sizeBytes.equals(other.sizeBytes)) {
            return false;
        }
        if (this.offsetBytes == null) {
            if (other.offsetBytes != null) {
                return false;
            }
        } else if (!this.offsetBytes.equals(other.offsetBytes)) {
            return false;
        }
        if (this.hash == null) {
            if (other.hash != null) {
                return false;
            }
        } else if (!this.hash.equals(other.hash)) {
            return false;
        }
        if (this.token == null) {
            if (other.token != null) {
                return false;
            }
        } else if (!this.token.equals(other.token)) {
            return false;
        }
        if (this.errorLevel == null) {
            if (other.errorLevel != null) {
                return false;
            }
        } else if (!this.errorLevel.equals(other.errorLevel)) {
            return false;
        }
        if (this.message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!this.message.equals(other.message)) {
            return false;
        }
        // The extension value is compared with its own equals, not by its serialized bytes.
        if (this.extension == null) {
            if (other.extension != null) {
                return false;
            }
        } else if (!this.extension.equals(other.extension)) {
            return false;
        }
        // The int[] overload of the helper compares index values position by position, so the same
        // indexes in a different order do not match.
        if (!InternalNano.equals(this.indexes, other.indexes)) {
            return false;
        }
        if (this.sampleRate == null) {
            if (other.sampleRate != null) {
                return false;
            }
        } else if (!this.sampleRate.equals(other.sampleRate)) {
            return false;
        }
        // Unknown data that is null and unknown data that is present but empty both count as
        // having no unknown fields. Only when this side actually holds entries does the store's
        // own equals decide.
        if (this.unknownFieldData == null || this.unknownFieldData.isEmpty()) {
            if (other.unknownFieldData == null || other.unknownFieldData.isEmpty()) {
                return true;
            }
            return false;
        }
        return this.unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public final int hashCode() {
        // The seed is the class name's hash plus 527 (17 * 31). For a fresh message every later
        // step multiplies by 31 and adds 0, because all boxed fields are null.
        int result = this.getClass().getName().hashCode() + 527;
        // A null field adds 0, which matches equals treating two nulls as equal.
        result = 31 * result + (this.codeId == null ? 0 : this.codeId.hashCode());
        result = 31 * result + InternalNano.hashCode(this.tags);
        result = 31 * result + InternalNano.hashCode(this.records);
        result = 31 * result + (this.firstSeenMs == null ? 0 : this.firstSeenMs.hashCode());
        result = 31 * result + (this.lastSeenMs == null ? 0 : this.lastSeenMs.hashCode());
        result = 31 * result + (this.createdMs == null ? 0 : this.createdMs.hashCode());
        result = 31 * result + (this.durationMs == null ? 0 : this.durationMs.hashCode());
        result = 31 * result + (this.updatedMs == null ? 0 : this.updatedMs.hashCode());
        result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
        result = 31 * result + (this.title == null ? 0 : this.title.hashCode());
        result = 31 * result + (this.url == null ? 0 : this.url.hashCode());
        result = 31 * result + (this.referrer == null ? 0 : this.referrer.hashCode());
        result = 31 * result + (this.statusCode == null ? 0 : this.statusCode.hashCode());
        result = 31 * result + (this.userAgent == null ? 0 : this.userAgent.hashCode());
        result = 31 * result + (this.locale == null ? 0 : this.locale.hashCode());
        result = 31 * result + (this.deviceModel == null ? 0 : this.deviceModel.hashCode());
        result = 31 * result + (this.sentBytes == null ? 0 : this.sentBytes.hashCode());
        result = 31 * result + (this.receivedBytes == null ? 0 : this.receivedBytes.hashCode());
        result = 31 * result + (this.region == null ? 0 : this.region.hashCode());
        result = 31 * result + (this.enabled == null ? 0 : this.enabled.hashCode());
        result = 31 * result + (this.country == null ? 0 : this.country.hashCode());
        result = 31 * result + (this.lastEventMs == null ? 0 : this.lastEventMs.hashCode());
        result = 31 * result + (this.priority == null ? 0 : this.priority.hashCode());
        result = 31 * result + (this.carrier == null ? 0 : this.carrier.hashCode());
        result = 31 * result + (this.networkType == null ? 0 : this.networkType.hashCode());
        result = 31 * result + (this.optedOut == null ? 0 : this.optedOut.hashCode());
        result = 31 * result + InternalNano.hashCode(this.events);
        result = 31 * result + (this.sourceId == null ? 0 : this.sourceId.hashCode());
        result = 31 * result + (this.pageCount == null ? 0 : this.pageCount.hashCode());
        result = 31 * result + (this.retryCount == null ? 0 : this.retryCount.hashCode());
        result = 31 * result + (this.maxRetries == null ? 0 : this.maxRetries.hashCode());
        result = 31 * result + (this.label == null ? 0 : this.label.hashCode());
        result = 31 * result + (this.sizeBytes == null ? 0 : this.sizeBytes.hashCode());
        result = 31 * result + (this.offsetBytes == null ? 0 : this.offsetBytes.hashCode());
        result = 31 * result + (this.hash == null ? 0 : this.hash.hashCode());
        result = 31 * result + (this.token == null ? 0 : this.token.hashCode());
        result = 31 * result + (this.errorLevel == null ? 0 : this.errorLevel.hashCode());
        result = 31 * result + (this.message == null ? 0 : this.message.hashCode());
        result = 31 * result + (this.extension == null ? 0 : this.extension.hashCode());
        result = 31 * result + InternalNano.hashCode(this.indexes);
        result = 31 * result + (this.sampleRate == null ? 0 : this.sampleRate.hashCode());
        // Mirrors equals: null and empty unknown data both contribute 0, so they hash alike just
        // as they compare alike.
        result = 31 * result + (this.unknownFieldData != null && !this.unknownFieldData.isEmpty() ? this.unknownFieldData.hashCode() : 0);
        return result;
    }

    /**
     * Emits fields in ascending field-number order and skips nulls. The fields written here must
     * be exactly those counted by computeSerializedSize, because a parent message writes that
     * count as this message's length prefix.
     */
    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (this.codeId != null) {
            // Writes the field-1 tag and then the varint; a negative value is sign-extended and
            // takes ten bytes.
            output.writeInt32(1, this.codeId.intValue());
        }
        // Each non-null element becomes its own field-2 record with its own tag and length. Null
        // elements are skipped here, and computeSerializedSize skips them too.
        if (this.tags != null && this.tags.length > 0) {
            for (int i = 0; i < this.tags.length; i++) {
                TagEntry tag = this.tags[i];
                if (tag != null) {
                    output.writeMessage(2, tag);
                }
            }
        }
        // Records are written one field-3 record per non-null element, the same way as tags.
        if (this.records != null && this.records.length > 0) {
            for (int i = 0; i < this.records.length; i++) {
                TypedFlagValue record = this.records[i];
                if (record != null) {
                    output.writeMessage(3, record);
                }
            }
        }
        if (this.firstSeenMs != null) {
            output.writeInt64(4, this.firstSeenMs.longValue());
        }
        if (this.lastSeenMs != null) {
            output.writeInt64(5, this.lastSeenMs.longValue());
        }
        if (this.createdMs != null) {
            output.writeInt64(6, this.createdMs.longValue());
        }
        // Field 7 follows createdMs here, while durationMs waits until field 26 further down.
        if (this.updatedMs != null) {
            output.writeInt64(7, this.updatedMs.longValue());
        }
        if (this.name != null) {
            output.writeString(8, this.name);
        }
        if (this.title != null) {
            output.writeString(9, this.title);
        }
        if (this.url != null) {
            output.writeString(10, this.url);
        }
        if (this.referrer != null) {
            output.writeString(11, this.referrer);
        }
        if (this.statusCode != null) {
            output.writeInt32(12, this.statusCode.intValue());
        }
        if (this.userAgent != null) {
            output.writeString(13, this.userAgent);
        }
        if (this.locale != null) {
            output.writeString(14, this.locale);
        }
        // No field 15 is written: the numbers jump from locale (14) to deviceModel (16).
        if (this.deviceModel != null) {
            output.writeString(16, this.deviceModel);
        }
        if (this.sentBytes != null) {
            output.writeInt64(17, this.sentBytes.longValue());
        }
        if (this.receivedBytes != null) {
            output.writeInt64(18, this.receivedBytes.longValue());
        }
        if (this.region != null) {
            output.writeString(19, this.region);
        }
        if (this.enabled != null) {
            output.writeBool(20, this.enabled.booleanValue());
        }
        if (this.country != null) {
            output.writeString(21, this.country);
        }
        if (this.lastEventMs != null) {
            output.writeInt64(22, this.lastEventMs.longValue());
        }
        if (this.priority != null) {
            output.writeInt32(23, this.priority.intValue());
        }
        if (this.carrier != null) {
            output.writeString(24, this.carrier);
        }
        if (this.networkType != null) {
            output.writeString(25, this.networkType);
        }
        // durationMs goes out here as field 26, which keeps the ascending field-number order.
        if (this.durationMs != null) {
            output.writeInt64(26, this.durationMs.longValue());
        }
        if (this.optedOut != null) {
            output.writeBool(28, this.optedOut.booleanValue());
        }
        // One field-29 record is written per non-null event.
        if (this.events != null && this.events.length > 0) {
            for (int i = 0; i < this.events.length; i++) {
                Branch event = this.events[i];
                if (event != null) {
                    output.writeMessage(29, event);
                }
            }
        }
        if (this.sourceId != null) {
            output.writeString(30, this.sourceId);
        }
        if (this.pageCount != null) {
            output.writeInt32(31, this.pageCount.intValue());
        }
        if (this.retryCount != null) {
            output.writeInt32(32, this.retryCount.intValue());
        }
        if (this.maxRetries != null) {
            output.writeInt32(33, this.maxRetries.intValue());
        }
        if (this.label != null) {
            output.writeString(34, this.label);
        }
        if (this.sizeBytes != null) {
            output.writeInt64(35, this.sizeBytes.longValue());
        }
        if (this.offsetBytes != null) {
            output.writeInt64(36, this.offsetBytes.longValue());
        }
        if (this.hash != null) {
            output.writeString(37, this.hash);
        }
        if (this.token != null) {
            output.writeString(38, this.token);
        }
        if (this.errorLevel != null) {
            output.writeInt32(39, this.errorLevel.intValue());
        }
        if (this.message != null) {
            output.writeString(41, this.message);
        }
        if (this.extension != null) {
            // Written as a length-delimited byte string of the value's own serialized form.
            // computeSerializedSize serialises the value again to measure the same bytes.
            output.writeBytes(44, this.extension.toByteArray());
        }
        if (this.indexes != null && this.indexes.length > 0) {
            for (int i = 0; i < this.indexes.length; i++) {
                int index = this.indexes[i];
                // unpacked: a varint tag before every value
                output.writeTag(45, 0);
                // A negative index is sign-extended to ten varint bytes, which
                // computeInt32SizeNoTag also counts.
                output.writeInt32NoTag(index);
            }
        }
        if (this.sampleRate != null) {
            output.writeInt64(46, this.sampleRate.longValue());
        }
        // Unknown fields kept from parsing are appended after all known fields, so they survive a
        // read-then-write round trip.
        super.writeTo(output);
    }

    @Override
    protected final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.codeId != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, this.codeId.intValue());
        }
        if (this.tags != null && this.tags.length > 0) {
            for (int i = 0; i < this.tags.length; i++) {
                TagEntry tag = this.tags[i];
                if (tag != null) {
                    // computeMessageSize includes the nested message's tag, length prefix and
                    // body, mirroring writeMessage.
                    size += CodedOutputByteBufferNano.computeMessageSize(2, tag);
                }
            }
        }
        if (this.records != null && this.records.length > 0) {
            for (int i = 0; i < this.records.length; i++) {
                TypedFlagValue record = this.records[i];
                if (record != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, record);
                }
            }
        }
        // Each size call must use the same encoding variant as the matching write call; a
        // different variant here would make the size disagree with the bytes actually written.
        if (this.firstSeenMs != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(4, this.firstSeenMs.longValue());
        }
        if (this.lastSeenMs != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(5, this.lastSeenMs.longValue());
        }
        if (this.createdMs != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(6, this.createdMs.longValue());
        }
        if (this.updatedMs != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(7, this.updatedMs.longValue());
        }
        if (this.name != null) {
            size += CodedOutputByteBufferNano.computeStringSize(8, this.name);
        }
        if (this.title != null) {
            size += CodedOutputByteBufferNano.computeStringSize(9, this.title);
        }
        if (this.url != null) {
            size += CodedOutputByteBufferNano.computeStringSize(10, this.url);
        }
        if (this.referrer != null) {
            size += CodedOutputByteBufferNano.computeStringSize(11, this.referrer);
        }
        if (this.statusCode != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(12, this.statusCode.intValue());
        }
        if (this.userAgent != null) {
            size += CodedOutputByteBufferNano.computeStringSize(13, this.userAgent);
        }
        if (this.locale != null) {
            size += CodedOutputByteBufferNano.computeStringSize(14, this.locale);
        }
        if (this.deviceModel != null) {
            size += CodedOutputByteBufferNano.computeStringSize(16, this.deviceModel);
        }
        if (this.sentBytes != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(17, this.sentBytes.longValue());
        }
        if (this.receivedBytes != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(18, this.receivedBytes.longValue());
        }
        if (this.region != null) {
            size += CodedOutputByteBufferNano.computeStringSize(19, this.region);
        }
        if (this.enabled != null) {
            this.enabled.booleanValue();
            // A bool varint is always one byte, so the size is the tag size plus 1 whatever the
            // value. For field 20 the tag 160 takes two bytes, giving 3.
            size += CodedOutputByteBufferNano.computeTagSize(20) + 1;
        }
        if (this.country != null) {
            size += CodedOutputByteBufferNano.computeStringSize(21, this.country);
        }
        if (this.lastEventMs != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(22, this.lastEventMs.longValue());
        }
        if (this.priority != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(23, this.priority.intValue());
        }
        if (this.carrier != null) {
            size += CodedOutputByteBufferNano.computeStringSize(24, this.carrier);
        }
        if (this.networkType != null) {
            size += CodedOutputByteBufferNano.computeStringSize(25, this.networkType);
        }
        if (this.durationMs != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(26, this.durationMs.longValue());
        }
        if (this.optedOut != null) {
            this.optedOut.booleanValue();
            // The same one-byte rule applies to field 28: tag 224 takes two bytes, for a total of
            // 3.
            size += CodedOutputByteBufferNano.computeTagSize(28) + 1;
        }
        if (this.events != null && this.events.length > 0) {
            for (int i = 0; i < this.events.length; i++) {
                Branch event = this.events[i];
                if (event != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(29, event);
                }
            }
        }
        if (this.sourceId != null) {
            size += CodedOutputByteBufferNano.computeStringSize(30, this.sourceId);
        }
        if (this.pageCount != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(31, this.pageCount.intValue());
        }
        if (this.retryCount != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(32, this.retryCount.intValue());
        }
        if (this.maxRetries != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(33, this.maxRetries.intValue());
        }
        if (this.label != null) {
            size += CodedOutputByteBufferNano.computeStringSize(34, this.label);
        }
        if (this.sizeBytes != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(35, this.sizeBytes.longValue());
        }
        if (this.offsetBytes != null) {
            size += CodedOutputByteBufferNano.computeInt64Size(36, this.offsetBytes.longValue());
        }
        if (this.hash != null) {
            size += CodedOutputByteBufferNano.computeStringSize(37, this.hash);
        }
        if (this.token != null) {
            size += CodedOutputByteBufferNano.computeStringSize(38, this.token);
        }
        if (this.errorLevel != null) {
            size += CodedOutputByteBufferNano.computeInt32Size(39, this.errorLevel.intValue());
        }
        if (this.message != null) {
            size += CodedOutputByteBufferNano.computeStringSize(41, this.message);
        }
        if (this.extension != null) {
            // Measures the same serialized bytes that writeTo emits, plus the field-44 tag and
            // length prefix.
            size += CodedOutputByteBufferNano.computeBytesSize(44, this.extension.toByteArray());
        }
        if (this.indexes != null && this.indexes.length > 0) {
            // Example: indexes {1, 300} give dataSize 1 + 2 = 3. Adding two tags of two bytes
            // each, the field adds 3 + 4 = 7 bytes.
            int dataSize = 0;
            for (int i = 0; i < this.indexes.length; i++) {
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.indexes[i]);
            }
            // every value also carries a two-byte tag for field 45
            size = size + dataSize + this.indexes.length * 2;
        }
        // Field 46 (tag 368) also needs a two-byte tag; when sampleRate is absent, the size so far
        // is returned unchanged.
        return this.sampleRate != null ? size + CodedOutputByteBufferNano.computeInt64Size(46, this.sampleRate.longValue()) : size;
    }

    @Override
    public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // readTag yields 0 when the input is exhausted, which ends the merge normally.
                case 0: {
                    return this;
                }
                case 8: {
                    // Overwrites any earlier value, so if field 1 appears twice the later value is
                    // kept.
                    this.codeId = input.readInt32();
                    continue;
                }
                case 18: {
                    // Counts this record and any field-2 records that immediately follow it, then
                    // leaves the input where it was, so the array can be sized once. Example: 2
                    // existing tags and 3 consecutive records give a length-5 array, with slots 2
                    // to 4 filled below.
                    int added = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.tags == null ? 0 : this.tags.length;
                    TagEntry[] newTags = new TagEntry[added + i];
                    // Existing entries are kept at the front, so repeated merges accumulate
                    // entries rather than replace them.
                    if (i != 0) {
                        System.arraycopy(this.tags, 0, newTags, 0, i);
                    }
                    // Every element but the last is followed by reading the next tag, which
                    // consumes the tag of the following record in the counted run. The last
                    // element skips this, leaving the next tag for the loop's own readTag.
                    for (; i < newTags.length - 1; i++) {
                        newTags[i] = new TagEntry();
                        input.readMessage(newTags[i]);
                        input.readTag();
                    }
                    // After the loop, i is the last index. At least one record is always read
                    // here, because the current tag itself was counted.
                    newTags[i] = new TagEntry();
                    input.readMessage(newTags[i]);
                    this.tags = newTags;
                    continue;
                }
                case 26: {
                    // Uses the same count-then-fill approach as tags, for field 3.
                    int added = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = this.records == null ? 0 : this.records.length;
                    TypedFlagValue[] newRecords = new TypedFlagValue[added + i];
                    if (i != 0) {
                        System.arraycopy(this.records, 0, newRecords, 0, i);
                    }
                    for (; i < newRecords.length - 1; i++) {
                        newRecords[i] = new TypedFlagValue();
                        input.readMessage(newRecords[i]);
                        input.readTag();
                    }
                    newRecords[i] = new TypedFlagValue();
                    input.readMessage(newRecords[i]);
                    this.records = newRecords;
                    continue;
                }
                case 32: {
                    this.firstSeenMs = input.readInt64();
                    continue;
                }
                case 40: {
                    this.lastSeenMs = input.readInt64();
                    continue;
                }
                case 48: {
                    this.createdMs = input.readInt64();
                    continue;
                }
                case 56: {
                    this.updatedMs = input.readInt64();
                    continue;
                }
                case 66: {
                    this.name = input.readString();
                    continue;
                }
                case 74: {
                    this.title = input.readString();
                    continue;
                }
                case 82: {
                    this.url = input.readString();
                    continue;
                }
                case 90: {
                    this.referrer = input.readString();
                    continue;
                }
                case 96: {
                    this.statusCode = input.readInt32();
                    continue;
                }
                case 106: {
                    this.userAgent = input.readString();
                    continue;
                }
                case 114: {
                    this.locale = input.readString();
                    continue;
                }
                // Case 130 is field 16, length-delimited; its tag takes two varint bytes.
                case 130: {
                    this.deviceModel = input.readString();
                    continue;
                }
                case 136: {
                    this.sentBytes = input.readInt64();
                    continue;
                }
                case 144: {
                    this.receivedBytes = input.readInt64();
                    continue;
                }
                case 154: {
                    this.region = input.readString();
                    continue;
                }
                case 160: {
                    this.enabled = input.readBool();
                    continue;
                }
                case 170: {
                    this.country = input.readString();
                    continue;
                }
                case 176: {
                    this.lastEventMs = input.readInt64();
                    continue;
                }
                case 184: {
                    this.priority = input.readInt32();
                    continue;
                }
                case 194: {
                    this.carrier = input.readString();
                    continue;
                }
                case 202: {
                    this.networkType = input.readString();
                    continue;
                }
                // Field 26 arrives here after networkType, matching the order in which writeTo
                // emits it.
                case 208: {
                    this.durationMs = input.readInt64();
                    continue;
                }
                case 224: {
                    this.optedOut = input.readBool();
                    continue;
                }
                case 234: {
                    // Uses the same count-then-fill approach for the field-29 events.
                    int added = WireFormatNano.getRepeatedFieldArrayLength(input, 234);
                    int i = this.events == null ? 0 : this.events.length;
                    Branch[] newEvents = new Branch[added + i];
                    if (i != 0) {
                        System.arraycopy(this.events, 0, newEvents, 0, i);
                    }
                    for (; i < newEvents.length - 1; i++) {
                        newEvents[i] = new Branch();
                        input.readMessage(newEvents[i]);
                        input.readTag();
                    }
                    newEvents[i] = new Branch();
                    input.readMessage(newEvents[i]);
                    this.events = newEvents;
                    continue;
                }
                case 242: {
                    this.sourceId = input.readString();
                    continue;
                }
                case 248: {
                    this.pageCount = input.readInt32();
                    continue;
                }
                case 256: {
                    this.retryCount = input.readInt32();
                    continue;
                }
                case 264: {
                    this.maxRetries = input.readInt32();
                    continue;
                }
                case 274: {
                    this.label = input.readString();
                    continue;
                }
                case 280: {
                    this.sizeBytes = input.readInt64();
                    continue;
                }
                case 288: {
                    this.offsetBytes = input.readInt64();
                    continue;
                }
                case 298: {
                    this.hash = input.readString();
                    continue;
                }
                case 306: {
                    this.token = input.readString();
                    continue;
                }
                case 312: {
                    this.errorLevel = input.readInt32();
                    continue;
                }
                case 330: {
                    this.message = input.readString();
                    continue;
                }
                case 354: {
                    // Reads the length-delimited payload as bytes and builds a new value from
                    // them.
                    zzfe.zzb parsed = new zzfe.zzb(input.readBytes());
                    if (this.extension != null) {
                        // merge the newly read message into the existing one
                        parsed = this.extension.toBuilder().mergeFrom(parsed).build();
                    }
                    // Either way the field ends up holding a single combined value, so repeated
                    // field-44 records accumulate.
                    this.extension = parsed;
                    continue;
                }
                case 360: {
                    // Unpacked form of field 45 (tag 360, varint): counts the consecutive values,
                    // then appends them after any indexes already present.
                    int added = WireFormatNano.getRepeatedFieldArrayLength(input, 360);
                    int i = this.indexes == null ? 0 : this.indexes.length;
                    int[] newIndexes = new int[added + i];
                    if (i != 0) {
                        System.arraycopy(this.indexes, 0, newIndexes, 0, i);
                    }
                    for (; i < newIndexes.length - 1; i++) {
                        // Each value but the last is followed by reading the next tag, which
                        // consumes the 360 that precedes the following value.
                        newIndexes[i] = input.readInt32();
                        input.readTag();
                    }
                    newIndexes[i] = input.readInt32();
                    this.indexes = newIndexes;
                    continue;
                }
                case 362: {
                    // packed encoding: count the values first, then rewind and read them
                    int limit = input.pushLimit(input.readInt32());
                    // start is the first value byte, since the length prefix has already been read
                    // and the limit pushed over the packed payload.
                    int start = input.getPosition();
                    int count = 0;
                    // This counting pass decodes each varint only to learn how many there are,
                    // stopping at the pushed limit. Example: the payload for 1 and 300 is three
                    // bytes and gives a count of 2.
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        count++;
                    }
                    // Rewinds to start so the second pass reads the same values into the newly
                    // sized array.
                    input.rewindToPosition(start);
                    int i = this.indexes == null ? 0 : this.indexes.length;
                    // With an empty payload the count is 0, and the new array is just a copy of
                    // the current indexes.
                    int[] newIndexes = new int[count + i];
                    if (i != 0) {
                        System.arraycopy(this.indexes, 0, newIndexes, 0, i);
                    }
                    // Unlike the unpacked case, no tag sits between values, so this loop reads
                    // every value directly, including the last.
                    for (; i < newIndexes.length; i++) {
                        newIndexes[i] = input.readInt32();
                    }
                    this.indexes = newIndexes;
                    // Restores the outer limit, so reading continues with the rest of the
                    // enclosing input.
                    input.popLimit(limit);
                    continue;
                }
                case 368: {
                    // Field 46, tag 368, varint; a later occurrence overwrites an earlier one.
                    this.sampleRate = input.readInt64();
                    continue;
                }
                default: {
                    // Any other tag, including the unused field numbers 15, 27, 40, 42 and 43,
                    // goes to the base class, which keeps it in the unknown-field data. A false
                    // return stops the merge here.
                    if (!super.storeUnknownField(input, tag)) {
                        return this;
                    }
                    continue;
                }
            }
        }
    }
}
