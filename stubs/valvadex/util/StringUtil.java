// Stand-in for the tracing agent.
package valvadex.util;

public class StringUtil {
	public static String limiting(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}
}
