import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.FocusManager;
import javax.swing.JTextField;

/** Validate a text field as an editing is completed, either by focus change or by pressing enter */
public abstract class TextFieldValidator implements FocusListener, ActionListener
{
	JTextField textField;
	String enterText;
	int origInt;
	float origFloat;

	/**
	 * Given the text held when focus was gained and the current text, it returns the text to put
	 * back in the field.
	 */
	public abstract String validateText(String originalText, String enteredText);
	public void focusGained(FocusEvent e)
	{
		// Snapshot used to tell whether the user changed anything.
		enterText = textField.getText();
	}

	public void focusLost(FocusEvent e)
	{
		String s = textField.getText();
		// Text that has not changed is not validated again.
		if (s != null && enterText != null && !s.equals(enterText))
		{
			s = validateText(enterText, s);
			textField.setText(s);
		}
	}
	public void actionPerformed(ActionEvent e)
	{
		if (enterText == null)
			return;	/* Focus was never gained, nothing to compare against */
		String s = textField.getText();
		s = validateText(enterText, s);
		textField.setText(s);
		// Transfer focus elsewhere ...
		FocusManager.getCurrentManager().focusNextComponent(textField);
	}

	public int getValueInt()
	{
		int iv;
		try { iv = Integer.parseInt(textField.getText()); }
		catch (NumberFormatException nfe) { iv = origInt; }
		return iv;
	}
	public float getValueFloat()
	{
		float fv;
		try { fv = Float.parseFloat(textField.getText()); }
		catch (NumberFormatException nfe) { fv = origFloat; }
		return fv;
	}
	public void setValueInt(int iv)
	{
		origInt = iv;
		origFloat = iv;
		textField.setText(Integer.toString(iv));
	}
	public void setValueFloat(float fv)
	{
		// set int value to rounded int
		origInt = (int)(fv+0.5f);
		origFloat = fv;
		textField.setText(Float.toString(fv));
	}

	public TextFieldValidator(JTextField tf)
	{
		textField = tf;
	}
}
