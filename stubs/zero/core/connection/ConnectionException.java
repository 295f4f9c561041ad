// Stand-in for the runtime's connection failure.
package zero.core.connection;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
