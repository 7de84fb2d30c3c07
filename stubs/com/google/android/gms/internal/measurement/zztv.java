// Stand-in for an outside measurement library's internal encoder class that the message classes
// import: only the size of an embedded zzfe.zzb field, which HitData counts for its field 44.
package com.google.android.gms.internal.measurement;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

public final class zztv {

    private zztv() {
    }

    /** The size of the field with its tag and length prefix, as HitData writes it with writeBytes. */
    public static int c(int fieldNumber, zzfe.zzb message) {
        return CodedOutputByteBufferNano.computeBytesSize(fieldNumber, message.toByteArray());
    }
}
