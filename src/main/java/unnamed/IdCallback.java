package unnamed;

/**
 * Reports a selected id, or an id together with its name.
 */
public interface IdCallback {
  void onIdSelected(Integer id);
  void onIdNamed(Integer id, String name);
}
