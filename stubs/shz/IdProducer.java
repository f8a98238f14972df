package shz;

/**
 * Stand-in for the maker's core library: gives ids of type ID, for a T (an entity, say).
 */
public interface IdProducer<T, ID> {
	ID next(T t);
}
