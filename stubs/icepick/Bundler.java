// Stand-in for the Icepick library, which no registry serves: the type of the custom bundlers that
// generated injectors keep in their map. No caller uses a custom bundler, so it has no members.
package icepick;

public interface Bundler<T> {
}
