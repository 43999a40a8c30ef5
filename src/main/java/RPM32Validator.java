/*
 * Text field validator that rounds RPM entries to the nearest multiple of 32, clamped to 0–8160 by
 * default, and keeps the previous text when the input is not an integer.
 */
import javax.swing.JTextField;

public class RPM32Validator extends TextFieldValidator
{
  int minRPM, maxRPM;

  public String validateText(String previous, String input)
  {
    int n;

    try
    {
      n = Integer.parseInt(input);
    }
    catch(Exception ex)
    {
      //Ignore invalid data
      return previous;
    }

    // Round to the nearest multiple of 32
    n = (int)(n / 32.0f + 0.5f) * 32;
    // For example, 1000 becomes 992 and 1010 becomes 1024 before clamping.
    if(n < minRPM)
      n = minRPM;
    else if(n > maxRPM)
      n = maxRPM;
    return Integer.toString(n);
  }

  public RPM32Validator(JTextField field)
  {
    this(field, 0, 8160);
  }

  public RPM32Validator(JTextField field, int lo, int hi)
  {
    super(field);
    minRPM = lo;
    maxRPM = hi;
  }

}
