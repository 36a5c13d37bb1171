/*
 * Before each poll, when group-id tracing is on, publishes the consumer's group id in the
 * thread-local KAFKA_GROUP_ID so onConsume on the same thread can read it.
 */
package org.apache.kafka.clients.consumer;

import java.time.Duration;
import java.util.Optional;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.kafka.client2_4.KafkaProfile;

@Weaving
public class KafkaConsumer<K, V> {

	private Optional<String> groupId;
	public ConsumerRecords<K, V> poll(final Duration timeout) {
		if (ConfTrace.trace_kafka_group_id_enabled) {
			// An empty Optional leaves whatever value the thread-local already held.
			groupId.ifPresent(KafkaProfile.KAFKA_GROUP_ID::set);
		}
		return (ConsumerRecords<K, V>) OriginMethod.call();
	}
}
