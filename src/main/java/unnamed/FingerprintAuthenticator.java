package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

/**
 * Starts listening for a fingerprint; the returned signal stops it.
 */
public class FingerprintAuthenticator {

  private final Context context;

  public FingerprintAuthenticator(Context context) {
    this.context = context;
  }

  /**
   * Returns null, and listens for nothing, when the fingerprint permission is not granted.
   */
  public CancellationSignal authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject,
                                         FingerprintManager.AuthenticationCallback callback) {
    // Callers must handle a null return. No listening is started, so there is nothing to cancel.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
      return null;
    }
    CancellationSignal signal = new CancellationSignal();
    // Flags should be 0. Keep the returned signal, since cancelling it is the only way to stop
    // listening before the callback ends it.
    manager.authenticate(cryptoObject, signal, 0, callback, null);
    return signal;
  }
}
