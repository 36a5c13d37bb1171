// Stand-in for the tracing agent.
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class TxHttpC {
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		HttpcContext hctx = new HttpcContext();
		hctx.ctx = TraceContextManager.getLocalContext();
		hctx.spec = spec;
		return hctx.ctx == null ? null : hctx;
	}

	public static void endHttpCall(HttpcContext hctx, int status, String message, Throwable error) {
		if (hctx != null) {
			MessageStep step = new MessageStep();
			step.hash = HashUtil.hash(hctx.spec.driver);
			DataTextAgent.MESSAGE.add(step.hash, hctx.spec.driver);
			step.start_time = hctx.ctx.getElapsedTime();
			step.desc = hctx.spec.url + " stepId=" + hctx.spec.stepId;
			hctx.ctx.profile.add(step);
		}
	}
}
