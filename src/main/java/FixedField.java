import javax.swing.JTextField;

/** \class FixedField.java
    A field where a string with a maximum size may be entered
 */
public class FixedField extends JTextField {
    public FixedField(int cols) {
        this(null, cols);
    }
    /**
     * The document caps the content at cols characters. Initial text longer than cols is rejected
     * whole.
     */
    public FixedField(String text, int cols) {
        super(new FixedLengthPlainDocument(cols), text, cols);
    }
}
