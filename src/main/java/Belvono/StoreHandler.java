/*
 * Wraps one RMS record store and forwards each operation to static RecordStoreHelper methods,
 * turning their results into booleans or arrays. openRecord must succeed before any other call,
 * since every other method uses the store it sets; closeRecord ends its use.
 */
package Belvono;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class StoreHandler {
	private String recordName = "";
	private RecordStoreHelper recordHelper = null;
	private RecordStore recordStore;

	public StoreHandler() {
		this.recordHelper = new RecordStoreHelper();
	}

	/**
	 * The store name is the number in decimal, e.g. 7 opens "7"; a null store from the helper is
	 * reported as false.
	 */
	public final boolean openRecord(short storeNumber) {
		this.recordName = "" + storeNumber;
		this.recordStore = RecordStoreHelper.openStore(this.recordName);
		if (this.recordStore != null)
			return true;
		else {
			this.recordHelper = null;
			return false;
		}
	}

	/**
	 * A result of -1 from the helper means failure; the new record id is not returned to the
	 * caller.
	 */
	public final boolean addRecord(byte[] data) {
		int recordId;
		if ((recordId = RecordStoreHelper.addRecord(this.recordStore, data)) == -1)
			return false;
		else return true;
	}

	public final boolean updateRecord(int recordId, byte[] data) {
		boolean result = true;
		if (!RecordStoreHelper.setRecord(this.recordStore, data, recordId))
			result = false;
		return result;
	}

	public final boolean deleteRecord(int recordId) {
		boolean result = true;
		if (!RecordStoreHelper.deleteRecord(this.recordStore, recordId))
			result = false;
		return result;
	}

	public final byte[] readRecord(int recordId) {
		byte[] data = RecordStoreHelper.getRecord(this.recordStore, recordId);
		return data;
	}

	/**
	 * Lists ids with no filter or comparator by walking the enumeration forwards through
	 * nextRecordId, so their order is whatever the enumeration yields. Returns null for an
	 * empty store or on any exception; a slot stays 0 if the walk runs out early.
	 */
	public final int[] listRecordIds() {
		int[] ids = null;

		try {
			RecordEnumeration records;
			if ((records = this.recordStore.enumerateRecords(null,
					null, false)).numRecords() > 0) {
				ids = new int[records.numRecords()];

				for (int index = 0; index < ids.length; ++index) {
					if (records.hasNextElement()) {
						ids[index] = records.nextRecordId();
					}
				}
			}
		} catch (Exception e) {
			Exception error = e;
			ids = null;
			error.printStackTrace();
		}

		return ids;
	}

	/**
	 * Always returns true, whatever the helper did.
	 */
	public final boolean closeRecord() {
		RecordStoreHelper.closeStore(this.recordStore);
		return true;
	}
}
