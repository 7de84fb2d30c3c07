// Stand-in for a message type of the outside measurement library that HitData holds in field 2 (see OpaqueMessage).
package unnamed;

public final class TagEntry extends OpaqueMessage<TagEntry> {
    private static final TagEntry[] EMPTY = new TagEntry[0];

    public static TagEntry[] emptyArray() {
        return EMPTY;
    }
}
