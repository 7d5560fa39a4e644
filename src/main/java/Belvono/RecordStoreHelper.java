/*
 * Static wrappers over RMS record stores that turn every exception into a return value: null for
 * an opened store or read record, -1 for an added record id, and false for a failed close, delete
 * or set.
 */
package Belvono;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

	// open RecordStore
	public static RecordStore openStore(String storeName) {
		RecordStore rs;
		try {
			// The true flag creates the store when it does not yet exist.
			rs = RecordStore.openRecordStore(storeName, true);
		} catch (Exception ex) {
			rs = null;
		}
		return rs;
	}

	// close RecordStore
	public static boolean closeStore(RecordStore rs) {
		try {
			rs.closeRecordStore();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	
	public static boolean deleteRecord(RecordStore rs, int recordId){
		try {
			rs.deleteRecord(recordId);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	// add Record
	public static int addRecord(RecordStore rs, byte[] data) {
		try {
			// The whole array is stored; a null array throws inside the try and also yields -1.
			return rs.addRecord(data, 0, data.length);
		} catch (Exception ex) {
			return -1;
		}
	}

	// update Record
	public static boolean setRecord(RecordStore rs, byte[] data, int recordId) {
		try {
			rs.setRecord(recordId, data, 0, data.length);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	// get Record
	public static byte[] getRecord(RecordStore rs, int recordId) {
		byte[] data;
		try {
			data = rs.getRecord(recordId);
		} catch (Exception ex) {
			data = null;
		}
		return data;
	}

}
