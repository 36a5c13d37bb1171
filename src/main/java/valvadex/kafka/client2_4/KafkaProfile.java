/*
 * Carries trace identifiers across Kafka messages. The producer side writes the POID, spec and
 * caller headers into outgoing records, and the consumer side reads them back into the receiving
 * transaction's context, optionally recording all headers as a profile step. KAFKA_GROUP_ID hands
 * the group id from poll to onConsume on the same thread. createId decides whether a received
 * transaction gets a sampled multi-transaction id.
 */
package valvadex.kafka.client2_4;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {
	public static final ThreadLocal<String> KAFKA_GROUP_ID = new ThreadLocal<String>();

	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
		if (ctx == null) return;

		Configure conf = Configure.getInstance();
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);
		// Headers are collected only when header logging or mtrace is enabled, because those are
		// the only two uses of the map.
		if (trace_kafka_header_enabled == false && ConfMTrace.mtrace_enabled == false) {
			return;
		}
		Map<String, String> mapHeader = new HashMap<String, String>();
		if (headers != null) {
			headers.forEach(h -> {
				int len = 0;
				try {
					byte[] b = h.value();
					if (b == null) {
						mapHeader.put(h.key(), "null");
					} else {
						len = b.length;
						// Values over 1024 bytes are cut to their first 1024 bytes before decoding
						// with the platform charset; on a failure only the length is kept, e.g.
						// "byte[2048]", or "byte[0]" if reading the value itself failed.
						if (len > 1024) {
							mapHeader.put(h.key(), new String(b, 0, 1024));
						} else {
							mapHeader.put(h.key(), new String(b));
						}
					}
				} catch (Exception e) {
					mapHeader.put(h.key(), "byte[" + len + "]");
				}
			});
		}

		if (trace_kafka_header_enabled) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("KAFKA-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;

			StringBuilder vb = new StringBuilder();

			for (String key : mapHeader.keySet()) {
				vb.append(key).append("=");
				// Keys in trace_http_header_ignore_keys are masked as "#", and because the map is
				// a HashMap the lines come out in no fixed order.
				if (ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append("#\n");
				} else {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				}
			}
			step.desc = vb.toString();

			ctx.profile.add(step);
		}


		if (ConfMTrace.mtrace_enabled) {
			String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);

			if (poid != null) {
				ctx.setCallerPOID(poid);

				if (ConfMTrace.mtid_mtrace_enabled) {
					String caller = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
					if (caller != null) {
						ctx.setTransferMTID_CALLERTX(caller);
					}
				}

				if (ConfMTrace.stat_mtrace_enabled) {
					String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
					if (val != null && val.length() > 0) {
						ctx.setTransferSPEC_URL1(val);
					}

				}
			}

			if (ConfMTrace._custom_trace_header_enabled) {
				String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
				if (custid != null) {
					ctx.customTrace(custid);
				}
			}

			// The mtid is assigned at most once per context, guarded by mtid_build_checked.
			if (ctx.mtid_build_checked == false) {
				ctx.mtid = createId();
				ctx.mtid_build_checked = true;
			}

		}

	}

	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0) {
			return 0;
		}

		if (ConfMTrace.mtrace_alltx_enabled) {
			return KeyGen.next();
		}

		long next = KeyGen.next();
		// Sampling takes two digits from the key, 0..99, with abs covering negative keys; for
		// example rate 30 keeps only keys whose digits are below 30.
		if (Math.abs(next / 100 % 100) < ConfMTrace.mtrace_rate) {
			return next;
		}
		return 0;
	}

	public static long sendKafkaHeader(Headers headers) {
		long stepId = 0;

		// Headers are added only when mtrace is on and a local context exists, and any failure is
		// logged rather than thrown, so the send still goes ahead.
		try {
			if (ConfMTrace.mtrace_enabled == false) {
				return stepId;
			}
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				return stepId;
			}
			headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());
			if (ConfMTrace.stat_mtrace_enabled) {
				headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
			}
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				// A caller step id is allocated only when the context has an mtid; the producer
				// stores it in spec.stepId, otherwise 0 is returned.
				stepId = TraceContext.getNextCallerStepId();
				headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
			}
		} catch (Throwable e) {
			Logger.println("A134", 10, e);
		}
		return stepId;
	}
}
