/*
 * Static text helpers. They format numbers to a fixed count of decimals from a table of
 * DecimalFormat objects built once at class load, convert to and parse upper-case hex, left-pad
 * integers, and encode and decode URL query text.
 */
package data;

import java.net.URLEncoder;
import java.text.DecimalFormat;

public class Formatter
{
  public static final char[] hexDigits = {
    '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
  };
    
  /**
   * places picks a cached formatter and must be from 0 to MAXPREC; format(3.14159f, 2) gives
   * "3.14".
   */
  public static String format(float f, int places)
  {
    return formatters[places].format(f);
  }

  /**
   * Only the low byte is used, so 0x1AB gives "AB".
   */
  public static String toHex2(int v) {
    return new StringBuffer()
      .append(hexDigits[(v & 0xf0) >> 4])
      .append(hexDigits[v & 0xf])
      .toString();
  }
  
  /**
   * Joins the high and low bytes of the low 16 bits, so 0x12345 gives "2345".
   */
  public static String toHex4(int v) {
    return new StringBuffer()
      .append(toHex2((v&0xff00)>>8))
      .append(toHex2(v&0xff))
      .toString();
  }
  
  public static int fromHex(String value) {
    String value2 = value.toUpperCase();
    // A leading 0x or 0X prefix is dropped only when more characters follow it.
    if (value2.length() > 2 && value2.charAt(1) == 'X') {
      value2 = value2.substring(2);
    }

    int mult = 1;
    int ret = 0, len = value2.length();
    // Digits are read right to left while mult grows by 16: "0x1f" becomes "1F", giving 15 + 1 ×
    // 16 = 31. Strings long enough to pass the int range wrap around.
    for (int i = 0; i < len; i++, mult *= 16) {
      ret += mult * fromHex(value2.charAt(len - i - 1));
    }
    
    return ret;
  }
  
  public static int fromHex(char value) {
    if (value >= '0' && value <= '9')
      return value - '0';
  
    if (value >= 'A' && value <= 'F')
      return (value-'A') + 10;
    
    // Any other character counts as 0, lower-case letters included; the string form upper-cases
    // its input first.
    return 0;
  }

  public static String pad(int base, int count)
  {
    return doPad(base, count, ' ');
  }
  	
  public static String padZero(int base, int count)
  {
    return doPad(base, count, '0');
  }
  	
  /**
   * Prepends val until the decimal text reaches count, and longer text is kept whole. padZero(42,
   * 5) gives "00042", and a minus sign ends up after the padding.
   */
  public static String doPad(int base, int count, char val)
  {
    StringBuffer sb = new StringBuffer(Integer.toString(base));
  
    if (sb.length() < count)
    {
      int diff = count - sb.length();
      
      for (int i = 0; i < diff; i++) sb.insert(0, val);
    }
  
    return sb.toString();
  }

	private static DecimalFormat formatters[];
	public static final int MAXPREC = 6;
	static {
		// Slot i holds a pattern with i zeros after the point, so slot 2 is "#0.00" and slot 0 has
		// no fraction.
		formatters = new DecimalFormat[MAXPREC+1];
		String suffix = "0";
		for (int i = 0; i <= MAXPREC; i++)
		{
			if (i == 0)
			{
				formatters[i] = new DecimalFormat("#0");
			}
			else
			{
				formatters[i] = new DecimalFormat(new StringBuffer("#0.").append(suffix).toString());
				suffix = new StringBuffer().append(suffix).append('0').toString();
			}
			formatters[i].setMinimumIntegerDigits(1);
		}
	}
    
  // Use the JDK provided URLEncoder
  public static final String URLEncode(String k) {
    return (k == null) ? null : URLEncoder.encode(k);
  }
  
  static final public String URLDecode(String s) {
    if (s == null)
      return null;
    // Decoding never makes the text longer, so an array the size of the input is enough; oi counts
    // the part in use.
    char[] out = new char[s.length()];
    int oi = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '+') {
        c = ' ';
      } else if (c == '%') {
        try {
          // The two characters after % are read as one hex byte and become a single char, so %41
          // becomes 'A'.
          c = (char)Integer.parseInt(s.substring(i+1, i+3), 16);
          i += 2;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
          /* Invalid % format in URL, leave unchanged */
          c = '%';
        }
      }
      out[oi++] = c;
    }
    return String.valueOf(out, 0, oi);
  }
}
