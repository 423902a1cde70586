/*
 * Formats an integer with an explicit sign: 5 gives "+5", -3 gives "-3" and 0 gives "0".
 */
package app.util;

public class SignFormat {
	public static String toSignedString(int value) {
		if (value > 0)
			return "+" + Math.abs(value);
		else if (value < 0)
			return "-" + Math.abs(value);
		else
			return "0";
	}
}
