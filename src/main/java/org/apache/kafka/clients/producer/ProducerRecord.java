package org.apache.kafka.clients.producer;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class ProducerRecord<K, V> {
	public long txid, mtid, stepId;

	// Runs at the end of the full constructor: keeps the caller's ids for a send on another thread.
	public ProducerRecord(String topic, Integer partition, Long timestamp, K key, V value, Iterable<Header> headers) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			txid = ctx.txid;
			mtid = ctx.mtid;
			stepId = TraceContext.getNextCallerStepId();
		}
	}

	public abstract String topic();

	public abstract Headers headers();
}
