/*
 * Keeps the app's Settings fields in record 1 of the "NafahatDB" record store. loadSettings seeds
 * an empty store with the current Settings or reads the record back into them; saveSettings
 * overwrites it, and closeStore closes the store. Reading must follow exactly the field order that
 * serializeSettings writes.
 */
package Belvono;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ExitScreen {
    private RecordStore recordStore;

    public ExitScreen(Nafahat nafahat) {
        try {
            // The true flag creates the store if it is missing; a failure is only printed, leaving
            // recordStore null.
            this.recordStore = RecordStore.openRecordStore("NafahatDB", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout: font size byte, city short, keypad layout byte, alarm count byte plus that many
     * bytes, daylight saving flag, three alarm flags, volume byte, then dayData with no length
     * prefix. On an exception the bytes written so far are returned.
     */
    private static byte[] serializeSettings() {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        try {
            out.writeByte(Settings.fontSizeIndex);
            out.writeShort(Settings.cityIndex);
            out.writeByte(Settings.keypadLayout);
            out.writeByte(Settings.alarmTimes.length);
            out.write(Settings.alarmTimes);
            out.writeBoolean(Settings.daylightSaving);
            out.writeBoolean(Settings.alarmEnabled[0]);
            out.writeBoolean(Settings.alarmEnabled[1]);
            out.writeBoolean(Settings.alarmEnabled[2]);
            out.writeByte(Settings.volumeLevel);
            out.write(Settings.dayData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return raw.toByteArray();
    }

    /**
     * Adds a one-byte placeholder so record 1 exists for setRecord; returns true for a new store
     * and also when an exception is caught.
     */
    private boolean initRecordIfEmpty() {
        try {
            if (this.recordStore.getNumRecords() != 0) {
                return false;
            }
            byte[] blank = new byte[]{0};
            this.recordStore.addRecord(blank, 0, blank.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Always writes record 1; index is not used.
     */
    private boolean writeRecord(byte[] data, int index) {
        try {
            this.recordStore.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private byte[] readRecord(int index) {
        byte[] data = null;
        try {
            data = this.recordStore.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public final void loadSettings() {
        if (initRecordIfEmpty()) {
            writeRecord(serializeSettings(), 1);
            return;
        }
        byte[] payload = readRecord(1);
        ByteArrayInputStream raw = new ByteArrayInputStream(payload);
        DataInputStream in = new DataInputStream(raw);
        try {
            Settings.fontSizeIndex = in.readByte();
            Settings.cityIndex = in.readShort();
            Settings.keypadLayout = in.readByte();
            // alarmTimes is reallocated from the stored count, while dayData keeps its current
            // array, so its length decides how many bytes are read.
            Settings.alarmTimes = new byte[in.readByte()];
            in.read(Settings.alarmTimes);
            Settings.daylightSaving = in.readBoolean();
            Settings.alarmEnabled[0] = in.readBoolean();
            Settings.alarmEnabled[1] = in.readBoolean();
            Settings.alarmEnabled[2] = in.readBoolean();
            Settings.volumeLevel = in.readByte();
            in.read(Settings.dayData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveSettings() {
        writeRecord(serializeSettings(), 1);
    }

    public final void closeStore() {
        try {
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
