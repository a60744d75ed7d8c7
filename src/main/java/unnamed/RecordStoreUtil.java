/*
 * Saves and loads byte records in MIDP record stores named by the caller, opening and closing the
 * store on every call. The numbered save pads the store so that the chosen record id exists, and
 * each method turns a failure into no effect, null or zero.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Record store access by store name. Errors are printed and read as "nothing stored".
 */
public final class RecordStoreUtil
{
	// Sets record id, adding empty records until it exists
	public static void save(String name, int id, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Record ids start at 1. For an empty store and id 2, this adds records 1 and 2, and
			// setRecord then overwrites record 2.
			while (store.getNextRecordID() <= id)
			{
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void save(String name, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static byte[] load(String name, int id)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = null;
			// An id the store has not issued yet gives null instead of an exception.
			if (id < store.getNextRecordID())
			{
				data = store.getRecord(id);
			}
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static int size(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			int count = store.getNumRecords();
			store.closeRecordStore();
			return count;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
