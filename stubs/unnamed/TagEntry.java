// Stand-in for a message type of the outside measurement library that HitData holds in field 2. Its fields
// are unknown here, so every field read is kept as unknown data and written back unchanged.
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;

import java.io.IOException;

public final class TagEntry extends ExtendableMessageNano<TagEntry> {
    private static volatile TagEntry[] emptyCache;

    public static TagEntry[] emptyArray() {
        if (emptyCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyCache == null) {
                    emptyCache = new TagEntry[0];
                }
            }
        }
        return emptyCache;
    }

    public TagEntry() {
        unknownFieldData = null;
        cachedSize = -1;
    }

    /** Empty unknown data equals null, as in the other message classes. */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TagEntry)) {
            return false;
        }
        TagEntry other = (TagEntry) o;
        if (unknownFieldData == null || unknownFieldData.isEmpty()) {
            return other.unknownFieldData == null || other.unknownFieldData.isEmpty();
        }
        return unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public int hashCode() {
        int i = 527 + getClass().getName().hashCode();
        return 31 * i + (unknownFieldData == null || unknownFieldData.isEmpty() ? 0 : unknownFieldData.hashCode());
    }

    @Override
    public TagEntry mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0 || !storeUnknownField(input, tag)) {
                return this;
            }
        }
    }
}
