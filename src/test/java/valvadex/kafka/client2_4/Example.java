/*
 * Starts an in-process ZooKeeper and a single Kafka broker, switches on the Kafka tracing flags,
 * then sends three records and reads them back so the agent can print the transactions.
 * startBroker fills the shared props and producer that produce and consume reuse, so it must run
 * before either of them.
 */
package valvadex.kafka.client2_4;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Executors;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.*;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.serialization.*;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.*;

import kafka.server.*;
import scala.Option;
import scala.collection.Seq;
import scala.collection.immutable.Nil$;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.*;
import valvadex.agent.trace.TraceContext;
import valvadex.util.KeyGen;

// Run under the agent, which prints the transactions.
public class Example {
	/**
	 * One Properties object carries both broker and client settings; bootstrap.servers is added
	 * only after the broker binds, so every client built afterwards can find it.
	 */
	static Properties props = new Properties();
	static KafkaProducer<String, String> producer;

	// Starts ZooKeeper and one broker on 127.0.0.1 and returns its address.
	public static String startBroker() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 lets the OS pick a free port, and getLocalPort reads it back on the next lines.
		ServerCnxnFactory zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		zk.startup(new ZooKeeperServer(dir, dir, 2000));
		props.put("zookeeper.connect", "127.0.0.1:" + zk.getLocalPort());
		// The broker also binds to port 0, and boundPort later gives the real port for
		// bootstrap.servers.
		props.put("listeners", "PLAINTEXT://127.0.0.1:0");
		props.put("log.dirs", Files.createTempDirectory("kafka").toString());
		// With a single broker, the offsets topic can hold only one replica.
		props.put("offsets.topic.replication.factor", "1");
		// A zero delay lets the consumer group form without the default wait before the first
		// rebalance.
		props.put("group.initial.rebalance.delay.ms", "0");
		// The Scala constructor takes no thread-name prefix and an empty list of metrics
		// reporters.
		KafkaServer server = new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, Option.empty(), (Seq) Nil$.MODULE$);
		server.startup();
		props.put("bootstrap.servers", "127.0.0.1:" + server.boundPort(ListenerName.normalised("PLAINTEXT")));
		props.put("group.id", "example-group");
		// Earliest lets a consumer that starts after produce still read the records that were
		// already written.
		props.put("auto.offset.reset", "earliest");
		producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
		return props.getProperty("bootstrap.servers");
	}

	/**
	 * Polls until at least the given number of records has arrived. For example, with records 3, a
	 * poll of 2 leaves 1 and a poll of 1 leaves 0. If fewer records ever arrive, it never returns.
	 */
	static void consume(String topic, int records) {
		KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
		consumer.subscribe(Collections.singleton(topic));
		while (records > 0) {
			records -= consumer.poll(Duration.ofSeconds(1)).count();
		}
		consumer.close();
	}

	static void traceAll() {
		// This switch is set as a system property, while the other switches are static fields set
		// directly.
		System.setProperty("trace_kafka_header_enabled", "true");
		ConfTrace.trace_kafka_group_id_enabled = true;
		ConfMTrace.mtrace_enabled = true;
		ConfMTrace.mtrace_alltx_enabled = true;
		ConfMTrace._custom_trace_header_enabled = true;
	}

	public static void main(String[] args) throws Exception {
		startBroker();
		traceAll();
		produce("example");
		// Three, because produce sends first, second and third to this topic.
		consume("example", 3);
		System.exit(0);
	}

	// Sends two records in a transaction, one with a custom trace id, and one made there from another thread.
	static TraceContext produce(String topic) throws Exception {
		// This name is what the consumer side later sees as the caller's spec.
		TraceContext ctx = TxTrace.startTx("example-producer");
		// as the agent does for a sampled transaction
		ctx.mtid = KeyGen.next();
		ProducerRecord<String, String> record = new ProducerRecord<>(topic, "first");
		// The custom trace id travels only on the first record.
		record.headers().add(ConfMTrace.custom_trace_header_key, "custom-42".getBytes());
		// Each get waits for the send to finish, so the sends complete in order inside the
		// transaction.
		producer.send(record).get();
		producer.send(new ProducerRecord<>(topic, "second")).get();
		// The record is built while the transaction is still open, so the woven constructor keeps
		// its txid, mtid and a new step id. It is then sent after endTx, from a thread that has no
		// context of its own.
		ProducerRecord<String, String> later = new ProducerRecord<>(topic, "third");
		TxTrace.endTx(ctx, null);
		Executors.newSingleThreadExecutor().submit(() -> producer.send(later).get()).get();
		return ctx;
	}
}
