/*
 * Keeps settings, best times and scores for each track in a record store named "moto". Reads open
 * it with creation allowed and fill it with default records when it is empty, which fixes the
 * record ids. Writes open it without creation, so they only log an error if no read has created
 * the store. Strings are stored one byte per character. Every method closes the store before
 * returning, and errors are printed rather than thrown.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * Record layout: records 1-4 hold settings, then a name/time pair per track,
 * then a name/score pair per track.
 */
public final class RmsStorage {
	/**
	 * Text of the latest exception from initStore or readSetting, with its first 25 characters
	 * dropped.
	 */
	private static String lastError = "";
	
	/**
	 * Keeps the low 8 bits of each character. Since bytesToString sign-extends, only characters 0
	 * to 127 survive a round trip.
	 */
	private static final byte[] toBytes(String s) {
		int len = s.length();
		byte[] n = new byte[len];
		for (int i = 0; i < len; i++) {
			n[i] = (byte)s.charAt(i);
		}
		return n;
	}
	
	/**
	 * Record ids start at 1 and follow the order records are added. Settings 1 to 4 become 0, 0,
	 * 1, 0, each time pair becomes "aaa" with 59:59.99, and each score pair becomes "aaa" with
	 * "100". The number of pairs is the track count at creation time. A failure partway keeps the
	 * records added so far. Reads will not redo the setup, because the store is then no longer
	 * empty.
	 */
	private static final void initStore(RecordStore recordstore) {
		try {
			System.out.println("initializing record store");
			byte[] tmp = {0};
			for (int b = 1; b <= 2; b++) {
				recordstore.addRecord(tmp, 0, tmp.length);
			}
			byte[] one = {1};
			recordstore.addRecord(one, 0, one.length);
			
			byte[] i18 = {0};
			recordstore.addRecord(i18, 0, i18.length);
			
			byte[] namez = toBytes("aaa");
			byte[] scorez = {(byte)59,59,(byte)99};
			for (int i = 0; i < TrackRenderer.getTrackCount(); i++) {
				recordstore.addRecord(namez, 0, namez.length);
				recordstore.addRecord(scorez, 0, scorez.length);
			}
			
			byte[] nameis = toBytes("aaa");
			byte[] scoris = toBytes("100");
			for (int i = 0; i < TrackRenderer.getTrackCount(); i++) {
				recordstore.addRecord(nameis, 0, nameis.length);
				recordstore.addRecord(scoris, 0, scoris.length);
			}
			System.out.println("record store initialized");
		}
		catch (RecordStoreException recordstoreexception) {
			lastError = recordstoreexception.toString().substring(25);
			recordstoreexception.printStackTrace();
		}
	}
	
	/**
	 * For track 2, the name is record 9 and the time is record 10. The score is zeroed first. Any
	 * exception, including a missing record, is only logged, so record may end up partly filled.
	 */
	public static final void readTime(int track, ScoreRecord record) {
		RecordStore rs = null;
		record.setScore(0);
		try {
			rs = RecordStore.openRecordStore("moto", true);
			if (rs.getNumRecords() == 0) {
				initStore(rs);
			}
			byte[] name = rs.getRecord(4 + track * 2 + 1);
			byte[] time = rs.getRecord(4 + track * 2 + 2);
			record.setName(bytesToString(name));
			record.setMinutes(time[0]);
			record.setSeconds(time[1]);
			record.setHundredths(time[2]);
		}
		catch (Exception ex) {
			System.out.println(new StringBuffer().append("read time RMS error: ").append(ex.toString()).toString());
		}
		closeStore(rs);
	}
	
	/**
	 * Minutes, seconds and hundredths are each cut to one byte.
	 */
	public static final void writeTime(int track, ScoreRecord record) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("moto", false);
			byte[] name = toBytes(record.getName());
			byte[] time = {(byte)record.getMinutes(),(byte)record.getSeconds(),(byte)record.getHundredths()};
			rs.setRecord(4 + track * 2 + 1, name, 0, name.length);
			rs.setRecord(4 + track * 2 + 2, time, 0, time.length);
		}
		catch (RecordStoreException recordstoreexception) {
			System.out.println(new StringBuffer().append("update time RMS error: ").append(recordstoreexception).toString());
		}
		closeStore(rs);
	}
	
	/**
	 * Scores follow every time pair: with 5 tracks, track 1 reads records 17 and 18. The score is
	 * stored as decimal text, and a NumberFormatException is caught with the rest.
	 */
	public static final void readScore(int track, ScoreRecord record) {
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore("moto", true);
			if (recordstore.getNumRecords() == 0) {
				initStore(recordstore);
			}
			byte[] namebytes = recordstore.getRecord(4 + TrackRenderer.getTrackCount() * 2 + track * 2 + 0 + 1);
			byte[] scorebytes = recordstore.getRecord(4 + TrackRenderer.getTrackCount() * 2 + track * 2 + 1 + 1);
			record.setName(bytesToString(namebytes));
			record.setScore(Integer.parseInt(bytesToString(scorebytes)));
		}
		catch (Exception exception) {
			System.out.println(new StringBuffer().append("read score RMS error: ").append(exception.toString()).toString());
		}
		closeStore(recordstore);
	}
	
	/**
	 * The score is written as decimal text into the same ids that readScore uses.
	 */
	public static final void writeScore(int track, ScoreRecord record) {
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore("moto", false);
			byte[] namebytes = toBytes(record.getName());
			byte[] scorebytes = toBytes(new StringBuffer().append("").append(record.getScore()).toString());
			recordstore.setRecord(4 + TrackRenderer.getTrackCount() * 2 + track * 2 + 0 + 1, namebytes, 0, namebytes.length);
			recordstore.setRecord(4 + TrackRenderer.getTrackCount() * 2 + track * 2 + 1 + 1, scorebytes, 0, scorebytes.length);
		}
		catch (RecordStoreException recordstoreexception) {
			System.out.println(new StringBuffer().append("update score RMS error: ").append(recordstoreexception).append(" ").append(track).toString());
		}
		closeStore(recordstore);
	}


	/**
	 * Turns each byte into a char. An empty array gives "".
	 */
	private static final String bytesToString(byte[] bytes) {
		int len = bytes.length;
		if (len > 0) {
			StringBuffer buffer = new StringBuffer(len);
			for (int i = 0; i < len; i++) {
				buffer.append((char)bytes[i]);
			}
			return buffer.toString();
		}
		return "";
	}
	
	/**
	 * Accepts null for a store that failed to open, and ignores errors from closing.
	 */
	private static final void closeStore(RecordStore recordstore) {
		if (recordstore != null) {
			try {
				recordstore.closeRecordStore();
			}
			catch (RecordStoreException recordstoreexception) {}
		}
	}
	
	/**
	 * Returns the first byte of record index + 1, closing the store before returning. Only
	 * RecordStoreException is caught, and in that case 1 is returned.
	 */
	private static final int readSetting(int index) {
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore("moto", true);
			if (recordstore.getNumRecords() == 0) initStore(recordstore);
			byte[] tmp = recordstore.getRecord(index + 1);
			closeStore(recordstore);
			return (int)tmp[0];
		}
		catch (RecordStoreException recordstoreexception) {
			lastError = recordstoreexception.toString().substring(25);
			System.out.println(new StringBuffer().append("read settings RMS erorr: ").append(recordstoreexception).append(" ").append(index).toString());
		}
		closeStore(recordstore);
		return 1;
	}
	
	/**
	 * Settings 0 to 3 live in records 1 to 4.
	 */
	public static final int getSetting0() {
		return readSetting(0);
	}
	
	public static final int getSetting1() {
		return readSetting(1);
	}
	
	public static final void setSetting0(int setting) {
		saveSetting(0, (byte)setting);
	}
	
	/**
	 * Replaces the record with a single byte. The caller's int has already been cut to its low 8
	 * bits.
	 */
	private static final void saveSetting(int index, byte aByte) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("moto", false);
			byte[] sett = {aByte};
			rs.setRecord(index + 1, sett, 0, sett.length);
		}
		catch (RecordStoreException recordstoreexception) {
			System.out.println(new StringBuffer().append("save settings RMS error: ").append(recordstoreexception).toString());
		}
		closeStore(rs);
	}
	
	public static final void setSetting1(int setting) {
		saveSetting(1, (byte)setting);
	}
	
	public static final int getSetting2() {
		return readSetting(2);
	}
	
	public static final int getSetting3() {
		return readSetting(3);
	}
	
	public static final void setSetting2(int setting) {
		saveSetting(2, (byte)setting);
	}
	
	public static final void setSetting3(int setting) {
		saveSetting(3, (byte)setting);
	}
}
