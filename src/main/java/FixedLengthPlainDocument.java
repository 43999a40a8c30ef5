/*
 * A text document that refuses any insertion that would push its length past maxLength, beeping
 * instead of inserting.
 */
import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** \class FixedLengthPlainDocument.java
    A document that rejects text beyond a maximum length
 */
public class FixedLengthPlainDocument extends  PlainDocument {
    private int maxLength;

    public void insertString(int offs, String str, AttributeSet a)
        throws BadLocationException {

        // The whole string is rejected, not trimmed. With maxLength 4 and 3 characters present,
        // inserting "ab" gives 5 > 4, so nothing is added.
        if ( ( getLength() + str.length() ) > maxLength) {
            Toolkit.getDefaultToolkit().beep();
        }
        else
           {
               super.insertString(offs, str, a);
           }
    }

    public FixedLengthPlainDocument(int charLength)
    {
        maxLength = charLength;
    }
}
