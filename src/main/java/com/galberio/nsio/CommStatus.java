/*
 * Most methods come in raise and clear pairs, such as onBattery and onLine or batteryLow and
 * batteryNotLow. Drivers call one side of a pair on every read, not only on a change:
 * SharedMemoryConsumer does this each second.
 */
package com.galberio.nsio;

/**
 * What a protocol driver reports of the UPS state. DefaultCommStatus holds it.
 */
public interface CommStatus {

	void manageAlarm(DefaultCommStatus.VUEvent event, boolean rise);

	/**
	 * SISER calls commResumed after each frame that passes its check. Protocol.commTimeout calls
	 * commLost, and so does SharedMemoryConsumer when its file was not rewritten.
	 */
	void commResumed();

	void commLost();

	void onBattery();

	void onLine();

	void batteryLow();

	void batteryNotLow();

	void batteryDepleted();

	void batteryNormal();

	void bypass();

	void inverter();

	void overtemperature();

	void normaltemperature();

	void upsOverload();

	void upsNorload();

	void upsFail();

	void upsSuccess();

	void upsLock();

	void upsSBlock();

	void powerOFF();

	void powerON();

	void alarmSENTR();

	void endalarmSENTR();

	void internalalarmSENTR();

	void endinternalalarmSENTR();

	void irmsBlackout();

	void endirmsBlackout();

	void irmsOverload();

	void endirmsOverload();

	void syncroBad();

	void syncroGood();

	void overloadT();

	void loadnormalT();

	void xtsFail();

	void xtsGood();

	void transActive();

	void transNotActive();

	void source1Bad();

	void source1Good();

	void source2Bad();

	void source2Good();

	/**
	 * SISER calls one of these per read-only data reply, by work mode 0 to 3: solarNormal for mode
	 * 1.
	 */
	void solarWait();

	void solarFault();

	void solarPermanentFault();

	void solarNormal();
}
