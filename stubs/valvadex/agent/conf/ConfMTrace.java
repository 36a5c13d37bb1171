// Stand-in for the tracing agent.
package valvadex.agent.conf;

public class ConfMTrace {
	public static boolean mtrace_enabled, mtrace_alltx_enabled, _custom_trace_header_enabled;
	public static boolean mtid_mtrace_enabled = true, stat_mtrace_enabled = true;
	public static int mtrace_rate = 10;
	public static String custom_trace_header_key = "x-custom-trace-id";
	public static String _trace_mtrace_poid_key = "x-mtrace-poid";
	public static String _trace_mtrace_caller_key = "x-mtrace-caller";
	public static String _trace_mtrace_spec_key1 = "x-mtrace-spec1";
}
