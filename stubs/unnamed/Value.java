// Stand-in for a message type of the outside measurement library that Condition holds in field 3 (see OpaqueMessage).
package unnamed;

public final class Value extends OpaqueMessage<Value> {
}
