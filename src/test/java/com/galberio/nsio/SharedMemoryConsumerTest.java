package com.galberio.nsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.NetMan;
import com.galberio.data.VirtualUps;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SharedMemoryConsumerTest {

	// what each data source thread reported, as "thread:lost" / "thread:resumed"
	static final List<String> events = Collections.synchronizedList(new ArrayList<>());
	// the sources' threads: once stopped, each ends at its next read instead of counting lost packets on
	// the NetMan.cs of the tests that follow (their COMMLOST resets NetMan.u and sets NetMan.commLost)
	static final List<Thread> sources = new ArrayList<>();
	static volatile boolean stopped;

	static Map<String, String> unlessStopped(Map<String, String> values) {
		if (stopped) {
			throw new ThreadDeath();
		}
		return values;
	}

	@AfterClass
	public static void stop() throws Exception {
		stopped = true;
		for (Thread t : sources) {
			t.join();
		}
	}

	@BeforeClass
	public static void status() {
		NetMan.u = new VirtualUps();
		NetMan.cs = new DefaultCommStatus(NetMan.u) {
			@Override
			public void commLost() {
				events.add(Thread.currentThread().getName() + ":lost");
				super.commLost();
			}

			@Override
			public void commResumed() {
				events.add(Thread.currentThread().getName() + ":resumed");
				super.commResumed();
			}
		};
	}

	/**
	 * Runs the source on its own thread while the file is written, then stops writing: the values
	 * land and comm is resumed, then comm is lost.
	 */
	static void run(Runnable source, String name, String file, String json) throws Exception {
		File f = new File(file);
		f.delete();
		Thread t = new Thread(source, name);
		sources.add(t);
		t.start();
		for (int i = 0; i < 3; i++) {
			Files.write(f.toPath(), json.getBytes());
			Thread.sleep(1000);
		}
		assertTrue(events.contains(name + ":resumed"));
		events.removeIf(e -> e.startsWith(name));
		Thread.sleep(2500);
		assertTrue(events.contains(name + ":lost"));
		f.delete();
	}

	@Test
	public void deviceJsonFillsUpsAndLosesComm() throws Exception {
		run(new SharedMemoryConsumer() {
			@Override
			Map<String, String> read(String name) throws Exception {
				return unlessStopped(super.read(name));
			}
		}, "json", SharedMemoryConsumer.FILE,
				"{\"INPUTVOLTAGE\": 231, \"INPUTFREQUENCY\": 499.5, \"BATTERYWORK\": true, \"UPSMODELJ\": \"GMI 3000\", \"NOKEY\": 1}");
		assertEquals(231, NetMan.u.INPUTVOLTAGE);
		assertEquals(499.5f, NetMan.u.INPUTFREQUENCY, 0);
		assertTrue(NetMan.u.BATTERYWORK);
		assertEquals("GMI 3000", NetMan.u.UPSMODELJ);
	}

	@Test
	public void multimeterFillsUpsAndLosesComm() throws Exception {
		run(new SharedMCMultimetro() {
			@Override
			Map<String, String> read(String name) throws Exception {
				return unlessStopped(super.read(name));
			}
		}, "multimetro", SharedMCMultimetro.FILE,
				"{\"v1\": 229, \"v3\": 232, \"i2\": 48, \"f\": 500, \"p\": 3280}");
		assertEquals(229, NetMan.u.OUTPUTVOLTAGE);
		assertEquals(232, NetMan.u.OUTPUTVOLTAGE3);
		assertEquals(48, NetMan.u.OUTPUTCURRENT2);
		assertEquals(500f, NetMan.u.OUTPUTFREQUENCY, 0);
		assertEquals(3280, NetMan.u.OUTPUTPOWER);
	}
}
