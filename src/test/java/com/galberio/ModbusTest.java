/*
 * Builds each Modbus register map over a VirtualUps with input voltage 231, reads registers into
 * the map's buffer, and writes registers whose commands are recorded by overriding the protocol's
 * asyncExecute. The BMS poller is served by a hand-built reply from a fake slave. The card's
 * server is then checked over real Modbus/TCP frames. The methods run in name order because of the
 * shared port. d_ relies on the BMS value left by c_, and e_ relies on the server d_ started.
 */
package com.galberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galberio.data.VirtualUps;
import com.galberio.nsio.BMS;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.GPSER;
import com.galberio.nsio.GPSER3;
import com.galberio.nsio.IRSER;
import com.galberio.setup.Configuration;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Modbus/TCP servers and the slave BMS poller. All bind port 502, so the order is fixed: the
 * variants (their servers closed at once), the BMS slave on 127.0.0.2, then the card's server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModbusTest {

	/**
	 * A synchronized list, so commands recorded by asyncExecute on other threads are kept.
	 */
	static final List<String> sent = new Vector<>();

	/**
	 * Sets the model and Modbus keys, then rebuilds NetMan.u and NetMan.cs, so each test starts
	 * from a fresh UPS with input voltage 231.
	 */
	static VirtualUps ups(String prtk) throws Exception {
		Settings.reset("device_prtk", prtk, "modbus_enable", "true", "slave_modbus_ip", "127.0.0.2", "slave_modbus_delay", "1");
		Configuration.dataUPSConf[0] = prtk.getBytes();
		NetMan.u = new VirtualUps();
		NetMan.u.INPUTVOLTAGE = 231;
		// what NetMan sets before it builds a driver; /dev/ptmx: a new pseudo-terminal each time
		NetMan.OVERRIDE_SERIAL = "";
		NetMan.serial2 = "/dev/ptmx";
		NetMan.cs = new DefaultCommStatus(NetMan.u);
		return NetMan.u;
	}

	/**
	 * Reads a big-endian 16-bit register; for example bytes 0x00, 0xE7 give 231.
	 */
	static int reg(byte[] b, int at) {
		return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
	}

	/**
	 * Sends one Modbus/TCP frame and reads the reply. Byte 5 of the header is the low byte of the
	 * length that follows it, covering the unit id and the PDU, so the reply is 6 + r[5] bytes.
	 * For function 16 (frame[7]), at most 6 bytes are read after the header. In a read reply,
	 * register 1 sits at offset 9 and register 2 at offset 11.
	 */
	static byte[] request(Socket s, int... frame) throws Exception {
		byte[] b = new byte[frame.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) frame[i];
		}
		s.getOutputStream().write(b);
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] r = new byte[6];
		in.readFully(r);
		byte[] all = new byte[6 + r[5]];
		System.arraycopy(r, 0, all, 0, 6);
		in.readFully(all, 6, Math.min(r[5], frame[7] == 16 ? 6 : r[5]));
		return all;
	}

	/**
	 * The map's server is closed at once so port 502 stays free. IOUT[2] = 7 shows in register 15.
	 * Writing 0x3103 to register 114 marks socket 3 inactive, makes register 0 read 4 and records
	 * the command text "0400".
	 */
	@Test
	public void a_irmsSocketsOn114() throws Exception {
		VirtualUps u = ups("IRSER09601RU");
		u.IOUT[2] = 7;
		NetMan.p = new IRSER("/dev/ptmx", System.out, u, 96) {
			@Override
			public void asyncExecute(byte[] cmd) {
				sent.add(new String(cmd, 2, 4));
			}
		};
		ModbusIRMS m = new ModbusIRMS(u);
		m.server.close();
		m.getRegister(15, 9);
		assertEquals(7, reg(m.buffer, 9));
		sent.clear();
		m.writeRegister(114, 0x3103); // socket 3 off
		assertTrue(u.OUTNOTACTIVE[2]);
		m.getRegister(0, 9);
		assertEquals(4, reg(m.buffer, 9));
		assertEquals("[0400]", sent.toString());
	}

	/**
	 * Registers 8 and 12 of the STS map give the input 231 and output 229. Register 0x70 there and
	 * register 112 in the PDU map are the same number, and writing 22 to each records one "TP".
	 */
	@Test
	public void b_stsAndPduMapsAndCommands() throws Exception {
		VirtualUps u = ups("GPSER39601RU");
		u.OUTPUTVOLTAGE = 229;
		NetMan.p = new GPSER3("/dev/ptmx", System.out, u, 96) {
			@Override
			public void asyncExecute(byte[] cmd) {
				sent.add(new String(cmd, 3, 2));
			}
		};
		sent.clear();
		ModbusSTS s = new ModbusSTS(u);
		s.server.close();
		s.getRegister(8, 9);
		s.getRegister(12, 11);
		assertEquals(231, reg(s.b, 9));
		assertEquals(229, reg(s.b, 11));
		s.writeRegister(0x70, 22);
		ModbusPDU p = new ModbusPDU(u);
		p.server.close();
		p.getRegister(10, 9);
		assertEquals(231, reg(p.buffer, 9));
		p.writeRegister(112, 22);
		assertEquals("[TP, TP]", sent.toString());
	}

	@Test
	public void c_bmsReadsTheSlave() throws Exception {
		ups("GPSER19601RU");
		try (ServerSocket slave = new ServerSocket(502, 1, InetAddress.getByName("127.0.0.2"))) {
			Thread t = new Thread(new BMS());
			t.setDaemon(true);
			t.start();
			Socket s = slave.accept(); // the poller waits 60 s before it connects
			byte[] q = new byte[12];
			new DataInputStream(s.getInputStream()).readFully(q);
			assertEquals(3, q[7]);
			// 29-byte reply: the 8 request bytes are copied and the length is set to 23 = 29 - 6.
			// The byte count 20 covers ten registers, and the first register is 0x1234, so
			// bmsVal[0] is expected to hold its high byte 0x12.
			byte[] r = new byte[29];
			System.arraycopy(q, 0, r, 0, 8);
			r[5] = 23;
			r[8] = 20;
			r[9] = 0x12;
			r[10] = 0x34;
			s.getOutputStream().write(r);
			Programs.waitFor(() -> BMS.bmsCommOK);
			s.close();
		}
		assertEquals(0x12, BMS.bmsVal[0]);
	}

	@Test
	public void d_serverAnswersAndTakesCommands() throws Exception {
		ups("GPSER19601RU");
		// With the slave BMS enabled, register 0x9C40 answers the 0x1234 the poller stored in c_.
		NetMan.slave_bms_enable = true;
		NetMan.p = new GPSER("/dev/ptmx", System.out, NetMan.u, 96) {
			@Override
			public void asyncExecute(byte[] cmd) {
				sent.add(new String(cmd, 3, 2));
			}
		};
		sent.clear();
		NetMan.checkEnableMODBus();
		Socket s = null;
		// Retries for up to 50 × 100 ms = 5 s while the server binds.
		for (int i = 0; i < 50 && s == null; i++) {
			try {
				s = new Socket("127.0.0.1", 502);
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		try {
			assertEquals(231, reg(request(s, 0, 1, 0, 0, 0, 6, 1, 3, 0, 11, 0, 1), 9));
			assertEquals(0x1234, reg(request(s, 0, 2, 0, 0, 0, 6, 1, 3, 0x9C, 0x40, 0, 1), 9));
			// Function 16 writes two registers from 113, with values 60 and 2 (byte count 4).
			// Reading 0x71 = 113 back must return them.
			request(s, 0, 3, 0, 0, 0, 11, 1, 16, 0, 113, 0, 2, 4, 0, 60, 0, 2);
			byte[] r = request(s, 0, 4, 0, 0, 0, 6, 1, 3, 0, 0x71, 0, 2);
			assertEquals(60, reg(r, 9));
			assertEquals(2, reg(r, 11));
			// Function 6 writes 3 to register 112, and one "CD" command is expected.
			request(s, 0, 5, 0, 0, 0, 6, 1, 6, 0, 112, 0, 3);
			assertEquals("[CD]", sent.toString());
		} finally {
			s.close();
			NetMan.slave_bms_enable = false;
		}
	}

	/**
	 * The first client connects but sends nothing, while the second is answered. The first is then
	 * still served.
	 */
	@Test
	public void e_clientNotYetAskingSurvivesASecondClient() throws Exception {
		// the card's server d_ started; the first client connects, the second asks before it
		try (Socket first = new Socket("127.0.0.1", 502); Socket second = new Socket("127.0.0.1", 502)) {
			assertEquals(231, reg(request(second, 0, 1, 0, 0, 0, 6, 1, 3, 0, 11, 0, 1), 9));
			assertEquals(231, reg(request(first, 0, 2, 0, 0, 0, 6, 1, 3, 0, 11, 0, 1), 9));
		}
	}
}
