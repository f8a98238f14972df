package shz;

/**
 * Stand-in for the maker's core library: the unchecked exception that wraps any other.
 */
public class PRException extends RuntimeException {
	private PRException(String message, Throwable cause) {
		super(message, cause);
	}

	public static PRException of(Throwable t) {
		return t instanceof PRException ? (PRException) t : new PRException(t.getMessage(), t);
	}

	public static PRException impossible() {
		return new PRException("impossible", null);
	}
}
