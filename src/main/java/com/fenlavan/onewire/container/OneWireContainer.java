package com.fenlavan.onewire.container;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * One 1-Wire device of the OWFS tree: its directory /tmp/owfs/&lt;family&gt;.&lt;id&gt;.
 * The file handles are opened and kept by OWFSAdapter, one per value it reads or writes.
 */
public class OneWireContainer {

	public RandomAccessFile readTemp;
	public RandomAccessFile getHumidity;
	public RandomAccessFile isPowerSupplied;
	public RandomAccessFile getLatchState;
	public RandomAccessFile exists;
	public RandomAccessFile getADVoltageA;
	public RandomAccessFile getADVoltageB;
	public RandomAccessFile getADVoltageC;
	public RandomAccessFile getADVoltageD;
	public FileOutputStream setLatchState;

	File dir;

	public OneWireContainer(File dir) {
		this.dir = dir;
	}

	public OneWireContainer(String family, String id) {
		this(new File("/tmp/owfs/" + family + "." + id));
	}

	public String getFilePath() {
		return dir.getPath();
	}

	/**
	 * The directory name, e.g. 28.A1B2C3D4E5F6
	 */
	public String getFileName() {
		return dir.getName();
	}

	/**
	 * The device id without the family, as stored in sensorN_id0 / sensorN_id1.
	 */
	public String getID() {
		String name = getFileName();
		return name.substring(name.indexOf('.') + 1);
	}

	public String getAddressAsString() {
		return getID();
	}

	public boolean instanceOf(String family) {
		return getFileName().startsWith(family + ".");
	}

	/**
	 * True while OWFS lists the device.
	 */
	public boolean isPresent() {
		return dir.isDirectory();
	}
}
