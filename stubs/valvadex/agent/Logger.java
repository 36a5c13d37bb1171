// Stand-in for the tracing agent.
package valvadex.agent;

public class Logger {
	public static void println(String id, int n, Throwable t) {
		System.err.println(id + " " + t);
	}
}
