package car;

import java.io.IOException;

/**
 * An IOException subtype, so callers catching port errors also receive this one.
 */
public class InvalidStateException extends IOException {

    /**
     * Constructs an <code>InvalidStateException</code> with 
     * no specified detail message.
     */
    public InvalidStateException() {
		super();
	}

    /**
     * Constructs an <code>InvalidStateException</code> with 
     * the specified detail message.
     *
     * @param   s   the detail message.
     */
    public InvalidStateException(String s) {
		super(s);
	}

}
