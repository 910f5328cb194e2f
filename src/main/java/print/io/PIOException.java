package print.io;

/**
 * Thrown by PIO.start when the setup given by the host app cannot be used.
 */
public class PIOException extends Exception {

	/**
	 * Exception is Serializable; a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public PIOException(String message) {
		super(message);
	}
}
