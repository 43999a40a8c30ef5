/*
 * Validates a text field as an integer clamped between min and max. Unparsable text reverts to the
 * previous value, and 150 with a 0..100 range becomes 100.
 */
import javax.swing.JTextField;

public class RangeValidator extends TextFieldValidator{
    int min;
    int max;

    public String validateText(String orig, String newStr){
	int val;

	try{
	    val = Integer.parseInt(newStr);
	}catch(Exception e){
	    return orig;
	}
	
	if(val < min) val = min;
	if(val > max) val = max;

	return Integer.toString(val);
    }

    public RangeValidator(JTextField field, int min, int max){
	super(field);

	this.min = min;
	this.max = max;
    }
}
