/*
 * Integration tests for Kafka tracing, run against the broker that start brings up once through
 * Example. TxTrace.ENDED is shared by all tests, so each test counts relative to its size or takes
 * the last entry. Some tests change static config and leave it changed: "secret" stays ignored and
 * mtrace_rate stays at 50.
 */
package valvadex.kafka.client2_4;

import static org.junit.Assert.*;

import java.util.Collections;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.internals.ConsumerInterceptors;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.*;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.*;
import valvadex.agent.trace.TraceContext;

public class KafkaProfileTest {
	@BeforeClass
	public static void start() throws Exception {
		Example.startBroker();
		Example.traceAll();
	}

	static TraceContext last() {
		// Throws when no transaction has ended yet.
		return TxTrace.ENDED.get(TxTrace.ENDED.size() - 1);
	}

	@Test
	public void producedRecordsAreTracedAndLinked() throws Exception {
		// Earlier tests have already added entries, so indexes are taken relative to this size.
		int ended = TxTrace.ENDED.size();
		TraceContext tx = Example.produce("t1");
		Example.consume("t1", 1);
		// the producer's, the scheduler's once, then the consumer's
		assertEquals(ended + 3, TxTrace.ENDED.size());
		TraceContext s = TxTrace.ENDED.get(ended + 1), c = last();
		assertEquals("[reactor-kafka-scheduler] t1", s.name);
		assertEquals(tx.mtid, s.mtid);
		assertEquals(tx.txid, s.mcaller_txid);
		assertNotEquals(0, s.mcaller_stepId);
		assertEquals(1, s.profile.size());
		assertEquals("[kafka-consumer] t1 (example-group)", c.name);
		assertTrue(c.profile.get(0).desc.contains("x-custom-trace-id=custom-42\n"));
		assertEquals(tx.mtid, c.mtid);
		assertEquals(tx.txid, c.mcaller_txid);
		// The step id recorded in the producer's step must equal the caller step id the consumer
		// received.
		assertEquals("t1 stepId=" + c.mcaller_stepId, tx.profile.get(0).desc);
		assertEquals(TraceContext.transferPOID(), c.mcaller_poid);
		assertEquals("example-producer", c.mcaller_spec);
		assertEquals("custom-42", c.customid);
	}

	@Test
	public void emptyBatchIsUnknownAndLinksNothing() {
		// An empty batch with no interceptors still yields a consumer transaction, named Unknown.
		new ConsumerInterceptors<>(Collections.emptyList()).onConsume(ConsumerRecords.empty());
		assertTrue(last().name.startsWith("[kafka-consumer] Unknown"));
		assertNull(last().mcaller_poid);
	}

	@Test
	public void headerStepHidesIgnoredKeysAndCutsLongValues() {
		ConfTrace.trace_http_header_ignore_keys.add("secret");
		RecordHeaders headers = new RecordHeaders();
		headers.add("secret", "s".getBytes());
		// A 1025-byte value is expected to be cut to 1024 bytes, compared as 1024 NUL characters.
		headers.add("long", new byte[1025]);
		TraceContext ctx = new TraceContext();
		KafkaProfile.recvKafkaHeader(ctx, "t", headers);
		String desc = ctx.profile.get(0).desc;
		// An ignored key's value is replaced by "#".
		assertTrue(desc.contains("secret=#\n"));
		assertTrue(desc.contains("long=" + new String(new byte[1024]) + "\n"));
	}

	@Test
	public void createIdFollowsRate() {
		// traceAll has turned alltx on, yet a rate of 0 must still give 0.
		ConfMTrace.mtrace_rate = 0;
		assertEquals(0, KafkaProfile.createId());
		ConfMTrace.mtrace_rate = 50;
		assertNotEquals(0, KafkaProfile.createId());
		// With alltx off, roughly half of 100 ids at rate 50 should be non-zero. The 10 to 90
		// range allows for randomness.
		ConfMTrace.mtrace_alltx_enabled = false;
		int sampled = 0;
		for (int i = 0; i < 100; i++) {
			sampled += KafkaProfile.createId() == 0 ? 0 : 1;
		}
		ConfMTrace.mtrace_alltx_enabled = true;
		assertTrue(sampled > 10 && sampled < 90);
	}

	@Test
	public void recordSentTwiceInItsThreadIsLoggedAndTraced() throws Exception {
		TraceContext tx = TxTrace.startTx("twice");
		// Setting mtid directly makes the transaction count as sampled.
		tx.mtid = 1;
		ProducerRecord<String, String> record = new ProducerRecord<>("t3", "v");
		Example.producer.send(record).get();
		Example.producer.send(record).get();
		TxTrace.endTx(tx, null);
		// The second send of the same record is expected to record stepId 0.
		assertEquals("t3 stepId=0", tx.profile.get(1).desc);
	}
}
