/*
 * Validates speeds by rounding the entry to the nearest multiple of 1.25, then to a whole number,
 * before clamping. For example, 52 becomes 42 steps, which is 52.5, which becomes 53. Unparsable
 * text reverts to the previous value.
 */
import javax.swing.JTextField;

public class SpeedValidator extends TextFieldValidator{
    int min;
    int max;

    public String validateText(String orig, String newStr){
	int val;

	try{
	    val = Integer.parseInt(newStr);
	}catch(Exception e){
	    return orig;
	}

	val = (int)((int)(val / 1.25f + .5f) * 1.25f + .5f);
	if(val < min) val = min;
	else if(val > max) val = max;

	return Integer.toString(val);
    }

    public SpeedValidator(JTextField field) {
	// The default range is 0 to 999.
	this(field, 0, 999);
    }
    
    public SpeedValidator(JTextField field, int min, int max){
	super(field);

	this.min = min;
	this.max = max;
    }
}
