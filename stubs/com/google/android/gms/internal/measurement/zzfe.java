// Stand-in for an outside measurement library's internal message type that HitData holds in field
// 44. Its fields are unknown here, so a message is kept as its encoded bytes; merging appends the
// encodings, which is how protobuf merges two encodings of one message.
package com.google.android.gms.internal.measurement;

import java.util.Arrays;

public final class zzfe {

    private zzfe() {
    }

    public static final class zzb {
        private final byte[] bytes;

        public zzb(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] toByteArray() {
            // Gives the held array itself, unlike protobuf's toByteArray, which makes a new array
            // on each call.
            return bytes;
        }

        /** A builder that starts from this message. */
        public Builder toBuilder() {
            return new Builder(bytes);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof zzb && Arrays.equals(bytes, ((zzb) o).bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }

        public static final class Builder {
            private byte[] bytes;

            Builder(byte[] bytes) {
                this.bytes = bytes;
            }

            /** Merges other into this builder's message. */
            public Builder mergeFrom(zzb other) {
                byte[] merged = Arrays.copyOf(bytes, bytes.length + other.bytes.length);
                System.arraycopy(other.bytes, 0, merged, bytes.length, other.bytes.length);
                bytes = merged;
                return this;
            }

            public zzb build() {
                return new zzb(bytes);
            }
        }
    }
}
