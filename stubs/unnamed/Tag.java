// Stand-in for a message type of the outside measurement library that Rule holds in field 6 (see OpaqueMessage).
package unnamed;

public final class Tag extends OpaqueMessage<Tag> {
    private static final Tag[] EMPTY = new Tag[0];

    public static Tag[] emptyArray() {
        return EMPTY;
    }
}
