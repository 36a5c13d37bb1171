// Stand-in for the tracing agent.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
	public TraceContext ctx;
	public HttpCallSpec spec;
}
