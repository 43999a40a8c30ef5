package car;

import java.io.IOException;

/**
 * Extends IOException, so it travels through the same throws clauses as port failures.
 */
public class IncompatibleException extends IOException {

    /**
     * Constructs an <code>IncompatibleException</code> with 
     * no specified detail message.
     */
    public IncompatibleException() {
		super();
	}

    /**
     * Constructs an <code>IncompatibleException</code> with 
     * the specified detail message.
     *
     * @param   s   the detail message.
     */
    public IncompatibleException(String s) {
		super(s);
	}

}
