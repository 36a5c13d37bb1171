/*
 * Wraps the handling of a polled batch in a transaction named from the consumer label, the first
 * record's topic and the group id left by poll, if there is one. The first record's headers go to
 * KafkaProfile.recvKafkaHeader to link the trace, and the transaction ends with any error the call
 * throws.
 */
package org.apache.kafka.clients.consumer.internals;

import java.util.Iterator;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.kafka.client2_4.KafkaProfile;

@Weaving
public class ConsumerInterceptors<K, V> {

	public ConsumerRecords<K, V> onConsume(ConsumerRecords<K, V> records) {

		String uri = "Unknown";
		Headers header = null;
		String groupId = null;

		if (ConfTrace.trace_kafka_group_id_enabled) {
			groupId = KafkaProfile.KAFKA_GROUP_ID.get();
		}
		records.count();

		Iterator<ConsumerRecord<K, V>> it = records.iterator();
		// Only the first record is read, so an empty batch keeps the uri "Unknown" and null
		// headers, and the name becomes "[label] Unknown".
		if (it.hasNext()) {
			ConsumerRecord<K, V> r = it.next();
			if (r != null) {
				header = r.headers();
				uri = r.topic();
			}
		}

		// start tx
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(ConfTrace.trace_kafka_name_consumer).append("] ").append(uri);
		if (groupId != null) {
			sb.append(" (").append(groupId).append(")");
		}

		TraceContext ctx = TxTrace.startTx(sb.toString());
		// trace
		if (ctx != null) {
			KafkaProfile.recvKafkaHeader(ctx,uri, header);
		}

		Throwable error = null;
		try {
			return (ConsumerRecords<K, V>) OriginMethod.call();
		} catch (Throwable t) {
			error = t;
			// The error is rethrown after being captured, and the finally block passes ctx to
			// endTx even when startTx returned null.
			throw t;
		} finally {
			TxTrace.endTx(ctx, error);
		}

	}
}
