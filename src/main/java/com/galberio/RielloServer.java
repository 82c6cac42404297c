package com.galberio;

import com.galberio.nsio.DefaultCommStatus;

/**
 * A handler of the UPS alarms. DefaultCommStatus's event thread calls each one held in
 * NetMan.servers when a flag is raised (true) or cleared (false).
 */
public interface RielloServer {

	void onBattery();

	void onLine();

	void alarm(boolean status);

	void internalAlarm(boolean status);

	void batteryBad(boolean status);

	void lowBattery(boolean status);

	void overtemperature(boolean status);

	void overLoad(boolean status);

	void upsFail(boolean status);

	void upsLock(boolean status);

	void onBypass(boolean status);

	void commLost(boolean status);

	void powerOFF(boolean status);

	void solWait(boolean status);

	void solFault(boolean status);

	void solPermanentFault(boolean status);

	void syncroBad(boolean status);

	void overloadT(boolean status);

	void xtsFail(boolean status);

	void transAct(boolean status);

	void source1Bad(boolean status);

	void source2Bad(boolean status);

	void irmsBlackout(boolean status, int phase);

	void irmsOverload(boolean status, int phase);

	void processEvent(DefaultCommStatus.VUEvent vuevent, boolean status);

	void processState(DefaultCommStatus.VUState vustate, boolean status);
}
