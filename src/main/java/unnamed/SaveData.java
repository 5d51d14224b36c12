package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Progress kept in the MIDlet's record store: one record holding values; values[2] is the highest
 * unlocked level, 0-based.
 */
public final class SaveData {

	static final String STORE_NAME = "save";

	public byte[] values = new byte[3];

	// Reads the stored record; values stay as they are when nothing has been stored yet
	public void load() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE_NAME, true);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				System.arraycopy(data, 0, values, 0, Math.min(data.length, values.length));
			}
		} catch (Exception e) {
			System.out.println("" + e);
		}
		close(rs);
	}

	// Writes values back, replacing the earlier record
	public void store() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(STORE_NAME, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, values, 0, values.length);
			} else {
				rs.addRecord(values, 0, values.length);
			}
		} catch (Exception e) {
			System.out.println("" + e);
		}
		close(rs);
	}

	private void close(RecordStore rs) {
		try {
			if (rs != null) rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("" + e);
		}
	}
}
