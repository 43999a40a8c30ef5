package car;

import java.io.IOException;

/**
 * Being an IOException, it needs no extra throws clauses in the port-handling code.
 */
public class NotSupportedException extends IOException {

    /**
     * Constructs an <code>NotSupportedException</code> with 
     * no specified detail message.
     */
    public NotSupportedException() {
		super();
	}

    /**
     * Constructs an <code>NotSupportedException</code> with 
     * the specified detail message.
     *
     * @param   s   the detail message.
     */
    public NotSupportedException(String s) {
		super(s);
	}

}
