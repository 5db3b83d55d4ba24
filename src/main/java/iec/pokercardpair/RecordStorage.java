/*
 * Keeps one RMS store open at a time and saves int arrays as records, packing each int into five
 * bytes in base 128, low digit first. Every public call goes through openStore first, which reuses
 * the open store when the name matches and otherwise closes it and opens or creates the named one.
 * Alternating between names therefore reopens a store on each call. Records use RMS ids from 1,
 * and loadRecord and loadAll each decode two ints per record.
 */
package iec.pokercardpair;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 基于RMS的记录存储工具，每个int按base进制编码为digits个字节。
 *
 */
public final class RecordStorage
{

	private javax.microedition.rms.RecordStore store;
	private String storeName = "";
	private int base = 128;
	private int digits = 5;

	RecordStorage()
	{
	}

	/**
	 * 如果该store存在，打开这个存储RecordStore，否则创建新的
	 * @param name
	 */
	private javax.microedition.rms.RecordStore openStore(String name)
	{
		// The match ignores case; after closeStore, storeName is empty, so the next call reopens.
		if (name.equalsIgnoreCase(storeName))
		{
			return store;
		}
		// else close current store
		closeStore();
		RecordStore rs = null;
		try
		{
			rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
			storeName = name;
		}
		catch (javax.microedition.rms.RecordStoreFullException e)
		{
			e.printStackTrace();
		}
		catch (javax.microedition.rms.RecordStoreNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (javax.microedition.rms.RecordStoreException e)
		{
			e.printStackTrace();
		}
		// Returns null on failure with storeName left empty; callers assign the result to the
		// store field.
		return rs;
	}

	public final void closeStore()
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (RecordStoreNotOpenException e)
			{
				e.printStackTrace();
			}
			catch (javax.microedition.rms.RecordStoreException e)
			{
				e.printStackTrace();
			}
			store = null;
		}
		// 关闭后再用同名的store要重新打开
		storeName = "";
	}

	public final boolean hasRecords(String name)
	{
		store = openStore(name);
		try
		{
			return store.getNumRecords() > 0;
		}
		catch (RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	// 将 digits 个字节按 base 进制还原为 int
	private int decodeValue(byte[] data, int index)
	{
		int ret = 0;
		int co = 1;
		for (int i = 0; i < digits; i++)
		{
			// Signed bytes bring negatives back: -300 encodes as {-44, -2, 0, 0, 0} and decodes to
			// -44 + -2 * 128 = -300.
			ret += (data[index + i] * co);
			co *= base;
		}
		return ret;
	}

	public final void saveRecord(String name, int index, int[] values)
	{
		store = openStore(name);
		if (store != null)
		{
			try
			{
				byte[] data = new byte[values.length * digits];
				for (int i = 0; i < values.length; i++)
				{
					byte[] value = setToBytes(values[i], digits);
					for (int j = 0; j < value.length; j++)
					{
						data[i * digits + j] = value[j];
					}
				}
				// Ids start at 1, so with two records index 2 overwrites record 2 and index 3
				// appends a new one.
				if (store.getNumRecords() >= index)
				{
					store.setRecord(index, data, 0, data.length);
				}
				else
				{
					store.addRecord(data, 0, data.length);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// save each int[] as its own record
	public final void saveAll(String name, Vector vec)
	{
		store = openStore(name);
		if (store != null)
		{
			for (int i = 0; i < vec.size(); i++)
			{
				// Vector element i goes to record id i + 1, overwriting ids that exist and
				// appending past the end.
				saveRecord(name, i + 1, (int[]) vec.elementAt(i));
			}
		}
	}

	public final int[] loadRecord(String name, int index, int num)
	{
		store = openStore(name);
		int[] values = new int[2];
		try
		{
			if (store != null)
			{
				for (int i = 0; i < values.length; i++)
				{
					values[i] = decodeValue(store.getRecord(index), i * digits);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return values;
	}

	public final int[][] loadAll(String name, int num)
	{
		store = openStore(name);
		int[][] all = null;
		if (store != null)
		{
			try
			{
				int size = store.getNumRecords();
				System.out.println("rs的大小是:" + size);
				// One row per record, read from ids 1 to size; if a read fails, the remaining
				// entries stay 0.
				all = new int[size][2];
				for (int i = 0; i < all.length; i++)
				{
					for (int j = 0; j < all[i].length; j++)
					{
						all[i][j] = decodeValue(store.getRecord(i + 1), j * digits);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return all;
	}

	// 将 int 按 base 进制拆成 numDigits 个字节，低位在前
	private byte[] setToBytes(int value, int numDigits)
	{
		byte[] bytes = new byte[numDigits];
		for (int i = 0; i < bytes.length; i++)
		{
			// Java's % keeps the sign; e.g. 300 gives {44, 2, 0, 0, 0}. Five digits span 128^5,
			// which is more than the int range.
			bytes[i] = (byte) (value % base);
			value /= base;
		}
		return bytes;
	}
}
