package shz;

/**
 * Stand-in for the maker's core library: an enumerated node with a code C and a value V.
 */
public interface IEnum<C, V> {
}
