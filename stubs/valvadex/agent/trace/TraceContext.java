// Stand-in for the tracing agent.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.lang.step.MessageStep;
import valvadex.util.KeyGen;

public class TraceContext {
	public String name, mcaller_poid, mcaller_spec, customid;
	public long txid = KeyGen.next(), startTime = System.currentTimeMillis(), mtid, mcaller_txid, mcaller_stepId;
	public boolean mtid_build_checked;
	public List<MessageStep> profile = new CopyOnWriteArrayList<>();

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public static String transferPOID() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}

	public String transferSPEC_URL1() {
		return name;
	}

	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}

	public void setTransferMTID_CALLERTX(String value) {
		String[] ids = value.split(",");
		mtid = Long.parseLong(ids[0]);
		mtid_build_checked = true;
		mcaller_txid = Long.parseLong(ids[1]);
		mcaller_stepId = Long.parseLong(ids[2]);
	}

	public void setCallerPOID(String poid) {
		mcaller_poid = poid;
	}

	public void setTransferSPEC_URL1(String spec) {
		mcaller_spec = spec;
	}

	public void customTrace(String id) {
		customid = id;
	}
}
