// Stand-in for an outside measurement library's internal exception class that the message classes
// import (their writeTo methods once named it in their throws clauses; they now declare the
// IOException of the protobuf runtime they extend).
package com.google.android.gms.internal.measurement;

import java.io.IOException;

public class zzyb extends IOException {
}
