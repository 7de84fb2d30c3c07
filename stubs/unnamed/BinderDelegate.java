// Stand-in for the outside binder library's transaction hook that RemoteInterfaceStub keeps a field
// of. Nothing sets or calls the hook, so it has no members.
package unnamed;

interface BinderDelegate {
}
