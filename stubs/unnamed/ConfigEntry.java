// Stand-in for a message type of the outside measurement library that ExperimentConfig holds in field 3 (see OpaqueMessage).
package unnamed;

public final class ConfigEntry extends OpaqueMessage<ConfigEntry> {
    private static final ConfigEntry[] EMPTY = new ConfigEntry[0];

    public static ConfigEntry[] emptyArray() {
        return EMPTY;
    }
}
