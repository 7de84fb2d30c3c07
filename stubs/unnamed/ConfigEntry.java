// Stand-in for a message type of the outside measurement library that ExperimentConfig holds in field 3. Its fields
// are unknown here, so every field read is kept as unknown data and written back unchanged.
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;

import java.io.IOException;

public final class ConfigEntry extends ExtendableMessageNano<ConfigEntry> {
    private static volatile ConfigEntry[] emptyCache;

    public static ConfigEntry[] emptyArray() {
        if (emptyCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyCache == null) {
                    emptyCache = new ConfigEntry[0];
                }
            }
        }
        return emptyCache;
    }

    public ConfigEntry() {
        unknownFieldData = null;
        cachedSize = -1;
    }

    /** Empty unknown data equals null, as in the other message classes. */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfigEntry)) {
            return false;
        }
        ConfigEntry other = (ConfigEntry) o;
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
    public ConfigEntry mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0 || !storeUnknownField(input, tag)) {
                return this;
            }
        }
    }
}
