package unnamed;

/**
 * Clears the form, or submits login credentials and related codes.
 */
public interface SubmitCallback {
  void onClear();
  void onSubmitted(String login, String password, String code, String requestCode,
                   String pwd0, String pwd1);
}
