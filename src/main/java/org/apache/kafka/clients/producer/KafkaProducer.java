/*
 * Records each send as an outbound call step on the record's topic, and when the record carries a
 * nonzero txid it also opens a separate transaction linked through the record's mtid, txid and
 * stepId. Before the send, KafkaProfile.sendKafkaHeader adds propagation headers and returns the
 * step id that goes into the call spec. When a linked transaction exists, the returned future is
 * wrapped in MyFuture, which ends that transaction on get or cancel.
 */
package org.apache.kafka.clients.producer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.kafka.client2_4.KafkaProfile;

@Weaving
public abstract class KafkaProducer<K, V> implements Producer<K, V> {
	public Future<RecordMetadata> send(final ProducerRecord<K, V> record, final Callback callback) {

		TraceContext sCtx = null;
		// A zero txid skips the linked transaction and leaves sCtx null, so the future is returned
		// unwrapped.
		if (record.txid != 0) {
			// action
			sCtx = TxTrace.startTx("[reactor-kafka-scheduler] "+ record.topic());
			// trace
			if (sCtx != null) {
				sCtx.mtid = record.mtid;
				sCtx.mcaller_txid = record.txid;
				sCtx.mcaller_stepId = record.stepId;

			}
		}

		Headers header = record.headers();
		String uri = record.topic();

		HttpCallSpec spec = new HttpCallSpec();
		spec.driver = ConfTrace.trace_kafka_name_producer;
		spec.host = "";
		spec.port = 0;
		spec.url = uri;

		// This must run before startHttpCall and the send, so the headers are already on the
		// record when it goes out.
		spec.stepId = KafkaProfile.sendKafkaHeader(header);
		HttpcContext ctx = TxHttpC.startHttpCall(spec);
		Future<RecordMetadata> out = null;
		try{
			out = (Future<RecordMetadata>) OriginMethod.call();
			if (sCtx != null) {
				out = new MyFuture(out, sCtx);
			}
			return out;
		}finally {
			TxHttpC.endHttpCall(ctx, 0, null, null);
			// sCtx is ended here as soon as send returns, and MyFuture also passes the same
			// context to endTx later on get or cancel.
			TxTrace.endTx(sCtx, null);
		}
	}

	/**
	 * Passes every Future call through to the wrapped send future; get and cancel also end the
	 * stored context and then clear it, so any later call passes null to endTx.
	 */
	public static class MyFuture implements Future<RecordMetadata> {

		Future<RecordMetadata> out;
		TraceContext sCtx;

		public MyFuture(Future<RecordMetadata> out, TraceContext sCtx) {
			this.out = out;
			this.sCtx = sCtx;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			try {
				return out.cancel(mayInterruptIfRunning);
			} finally {
				TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}

		@Override
		public boolean isCancelled() {
			return out.isCancelled();
		}

		@Override
		public boolean isDone() {
			return out.isDone();
		}

		@Override
		public RecordMetadata get() throws InterruptedException, ExecutionException {
			try {
				return out.get();
			} finally {
				TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}

		@Override
		public RecordMetadata get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException {
			try {
				return out.get(timeout, unit);
			} finally {
				TxTrace.endTx(sCtx, null);
				sCtx = null;
			}
		}

	}

}
