package car;

import java.io.IOException;

/**
 * Subclasses IOException, letting it pass wherever the serial code already declares IOException.
 */
public class NotLoadedException extends IOException {

    /**
     * Constructs an <code>NotLoadedException</code> with 
     * no specified detail message.
     */
    public NotLoadedException() {
		super();
	}

    /**
     * Constructs an <code>NotLoadedException</code> with 
     * the specified detail message.
     *
     * @param   s   the detail message.
     */
    public NotLoadedException(String s) {
		super(s);
	}

}
