// Stand-in for the tracing agent.
package valvadex.agent.api.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;

public class TxTrace {
	public static final List<TraceContext> ENDED = new CopyOnWriteArrayList<>();

	public static TraceContext startTx(String name) {
		if (TraceContextManager.local.get() != null) {
			return null;
		}
		TraceContext ctx = new TraceContext();
		ctx.name = name;
		TraceContextManager.local.set(ctx);
		return ctx;
	}

	public static synchronized void endTx(TraceContext ctx, Throwable error) {
		if (ctx == null || ENDED.contains(ctx)) {
			return;
		}
		if (TraceContextManager.local.get() == ctx) {
			TraceContextManager.local.remove();
		}
		ENDED.add(ctx);
		String text = String.format("[TX] %s txid=%d mtid=%d caller=%s/%d/%d spec=%s custom=%s error=%s", ctx.name,
				ctx.txid, ctx.mtid, ctx.mcaller_poid, ctx.mcaller_txid, ctx.mcaller_stepId, ctx.mcaller_spec, ctx.customid, error);
		for (MessageStep step : ctx.profile) {
			text += "\n  +" + step.start_time + "ms " + DataTextAgent.MESSAGE.get(step.hash) + " " + step.desc;
		}
		System.out.println(text);
	}
}
