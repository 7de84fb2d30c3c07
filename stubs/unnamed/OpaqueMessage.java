// Shared body of the stand-ins for message types of the outside measurement library (Tag, TagEntry,
// ConfigEntry, Value): their fields are unknown here, so every field read is kept as unknown data and
// written back unchanged.
package unnamed;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;

import java.io.IOException;

abstract class OpaqueMessage<M extends OpaqueMessage<M>> extends ExtendableMessageNano<M> {

    OpaqueMessage() {
        unknownFieldData = null;
        cachedSize = -1;
    }

    /** Empty unknown data equals null, as in the other message classes. */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        OpaqueMessage<?> other = (OpaqueMessage<?>) o;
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
    @SuppressWarnings("unchecked")
    public M mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0 || !storeUnknownField(input, tag)) {
                return (M) this;
            }
        }
    }
}
