// Stand-in for the outside flag library's listener that PhenotypeFlagLoader notifies after it has
// dropped its cached flags.
package unnamed;

interface ConfigChangeListener {
    void onConfigurationChanged();
}
