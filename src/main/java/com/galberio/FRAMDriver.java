/*
 * Buffers log records in a small non-volatile memory device and copies them in bulk to a data file
 * once the buffer would reach 0x0800 bytes. A control block at offset 8120 of the device holds a
 * commit status byte, the buffer fill pointer, and the start and end offsets in the data file.
 * writeDatalogRecord moves the status from 1 to 2 to 3 to 0 while flushing. The constructor reads
 * that status and finishes an interrupted flush by falling through the same steps. Any other
 * status value is treated as a fresh device, which gets initialised control blocks and a header
 * written to the data file.
 */
package com.galberio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FRAMDriver {

    private RandomAccessFile fram;
    private RandomAccessFile datalog;
    private RandomAccessFile loglog;
    private String device = "/sys/bus/i2c/devices/0-0050/eeprom";
    private String datalogFile = "/home/ftproot/log/data";
    private byte statusCommit = 0;
    /**
     * Fill level of the buffer. A flush happens before it could reach 0x0800, so it stays below
     * 2048 and fits a short.
     */
    private short framPointer = 0;
    private long flashPointerStart = 0;
    private long flashPointerEnd = 0;
    /**
     * When start plus the buffered length would pass logLimit, the flush restarts at offset 128,
     * just after the header area, so the data file wraps.
     */
    int logLimit;
    byte[] header;

    FRAMDriver(byte[] header, int logLimit, String extension) throws Exception {

        this.logLimit = logLimit;
        this.header = header;

        datalogFile = datalogFile + extension;

        fram = new RandomAccessFile(new File(device), "rw");

        try {
        datalog = new RandomAccessFile(new File(datalogFile), "rw");
        /*
         STATUS 0 - nessuna operazione sta per essere eseguita
         STATUS 1 - sta per essere effettuato il commit del contenuto della FRAM
         STATUS 2 - la FRAM e' stata copiata sulla flash (sta per essere effettuato il commit di FlashPointerEnd)
         STATUS 3 - FlashPointerEnd e' stato effettuato (sta per essere copiato FlashPointerEnd su FlashPointerStart)
         */
        statusCommit = getStatusCommit(0);

        // Cases 1 and 2 fall through, so a flush interrupted at any step replays only the steps
        // still due and ends at status 0.
        switch (statusCommit) {
            case 0:
                System.out.println("FRAM: Avviata correttamente.");
                break;
            case 1: // rollback copia FRAM su Flash
                System.out.println("FRAM: STATUS 1, rollback.");
                framPointer = getFramPointer(0);
                flashPointerStart = getFlashPointerStart(0);
                // For example, with logLimit 100000, start 99500 and 2000 buffered bytes give
                // 101500, so the copy goes to 128 and the end becomes 2128.
                if (flashPointerStart + framPointer > logLimit) {
                    flashPointerStart = 128L;
                }
                flashPointerEnd = flashPointerStart + framPointer;

                datalog.seek(flashPointerStart);
                byte[] temp = new byte[framPointer];
                fram.seek(0);
                fram.read(temp);
                datalog.write(temp);

                setStatusCommit(0, 2);
            case 2: // commit FlashPointerEnd
                System.out.println("FRAM: STATUS 2, rollback.");
                framPointer = getFramPointer(0);
                flashPointerStart = getFlashPointerStart(0);
                // The end is recomputed from start and buffer length, not read back, with the same
                // wrap, so it matches where case 1 or the flush wrote.
                if (flashPointerStart + framPointer > logLimit) {
                    flashPointerStart = 128L;
                }
                setFlashPointerEnd(0, flashPointerStart + framPointer);
                setStatusCommit(0, 3);
            case 3: // commit FlashPointerStart
                System.out.println("FRAM: STATUS 3, commit.");
                setFlashPointerStart(0, getFlashPointerEnd(0));
                setFramPointer(0, 0);
                setStatusCommit(0, 0);
                break;
            default:
                // variabili da inizializzare per la prima accensione
                System.out.println("FRAM: Primo avvio, reset totale.");
                // A newly opened data file is positioned at 0, so the header goes at the front and
                // records start at 128. Block 1 is written only here.
                datalog.write(header);
                setFramPointer(0, 0);
                setFlashPointerStart(0, 128L);
                setFlashPointerEnd(0, 0);
                setFramPointer(1, 0x0800);
                setFlashPointerStart(1, 0);
                setFlashPointerEnd(1, 0);
                setStatusCommit(1, 0);
                setStatusCommit(0, 0);
                break;
        }
        } catch (Exception e) {
            // Closes the device before rethrowing, so a failed construction does not leave it
            // open.
            fram.close();
            throw e;
        }

    }

    /**
     * Staging buffer reused by every flush, sized to the largest possible fill.
     */
    byte[] temp = new byte[0x0800];

    public void writeDatalogRecord(byte[] record) throws Exception {
        framPointer = getFramPointer(0);
        // Because the test is >=, a record that would exactly fill the buffer also triggers a
        // flush. For example, with 2000 bytes buffered, a 48-byte record flushes those bytes, is
        // written at offset 0, and leaves the pointer at 48.
        if (framPointer + record.length >= 0x0800) {
            setStatusCommit(0, 1);
            flashPointerStart = getFlashPointerStart(0);
            if (flashPointerStart + framPointer > logLimit) {
                flashPointerStart = 128L;
            }
            flashPointerEnd = flashPointerStart + framPointer;

            datalog.seek(flashPointerStart);
            fram.seek(0);
            fram.read(temp, 0, framPointer);
            datalog.write(temp, 0, framPointer);

            // Each status value records the step just completed, so a restart at any point resumes
            // at the matching constructor case.
            setStatusCommit(0, 2);
            setFlashPointerEnd(0, flashPointerEnd);
            setStatusCommit(0, 3);
            setFlashPointerStart(0, flashPointerEnd);
            setStatusCommit(0, 0);
            framPointer = 0;


        }
        // After a flush framPointer is 0 and the record starts a new buffer. The stored fill is
        // taken from the device position after the write.
        fram.seek(framPointer);
        fram.write(record);
        setFramPointer(0, (int) fram.getFilePointer());

    }

    /**
     * Control block k starts at 8120 + 20k: the status byte, then the two-byte fill pointer at +1,
     * the start offset at +3 and the end offset at +11. Every getter and setter below uses this
     * layout.
     */
    private byte getStatusCommit(int block) throws IOException {
        fram.seek((8120 + (block * 20)));
        return fram.readByte();
    }

    private short getFramPointer(int block) throws Exception {
        fram.seek((8121 + (block * 20)));
        return fram.readShort();
    }

    private long getFlashPointerStart(int block) throws Exception {
        fram.seek((8123 + (block * 20)));
        return readLong();
    }

    private long getFlashPointerEnd(int block) throws Exception {
        fram.seek((8131 + (block * 20)));
        return readLong();
    }

    private void setStatusCommit(int block, int value) throws IOException {
        fram.seek((8120 + (block * 20)));
        fram.writeByte(value);
            
    }

    private void setFramPointer(int block, int value) throws Exception {
        fram.seek((8121 + (block * 20)));
        fram.writeShort(value);
    }

    private void setFlashPointerStart(int block, long value) throws Exception {
        fram.seek((8123 + (block * 20)));
        fram.writeLong(value);
    }

    private void setFlashPointerEnd(int block, long value) throws Exception {
        fram.seek((8131 + (block * 20)));
        fram.writeLong(value);
    }

    /**
     * Assembles eight bytes big-endian, the layout writeLong uses. At end of file read returns -1,
     * which masks to 255 instead of throwing.
     */
    public final long readLong() throws IOException {
        return (fram.read() & 0xFF) * 0x100000000000000L + (fram.read() & 0xFF) * 0x1000000000000L
                + (fram.read() & 0xFF) * 0x10000000000L + (fram.read() & 0xFF) * 0x100000000L
                + (fram.read() & 0xFF) * 0x1000000L + (fram.read() & 0xFF) * 0x10000L
                + (fram.read() & 0xFF) * 0x100L + (fram.read() & 0xFF);
    }
}
