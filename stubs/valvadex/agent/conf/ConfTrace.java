// Stand-in for the tracing agent.
package valvadex.agent.conf;

import java.util.HashSet;

public class ConfTrace {
	public static boolean trace_kafka_group_id_enabled;
	public static String trace_kafka_name_consumer = "kafka-consumer", trace_kafka_name_producer = "kafka-producer";
	public static KeySet trace_http_header_ignore_keys = new KeySet();

	public static class KeySet extends HashSet<String> {
		public boolean hasKey(String key) {
			return contains(key);
		}
	}
}
