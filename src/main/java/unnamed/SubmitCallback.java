package unnamed;

/**
 * Signals a failure, or submits the help text in each language: en, ru, es, uk, pt and fr.
 */
public interface SubmitCallback {
  void onFailure();
  void onSubmitted(String en, String ru, String es, String uk,
                   String pt, String fr);
}
