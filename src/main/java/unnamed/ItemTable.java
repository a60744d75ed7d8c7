/*
 * Loads item records from a DataInputStream into parallel arrays indexed by record position: an
 * int count, then for each item a short id, a UTF name, eleven shorts and a UTF description. The
 * read order must match the file exactly. On IOException the trace is printed and the arrays keep
 * what was read, with the rest left zero or null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemTable
{
	private short[] rawValues;
	public int count;
	public short[] ids;
	public String[] names;
	public short[] attackValues;
	public short[] defenseValues;
	public short[] speedValues;
	public short[] mpValues;
	public short[] effectValues;
	public short[] rareValues;
	public short[] typeValues;
	public String[] descriptions;
	public short[] priceValues;
	public short[] levelValues;
	public short[] hpValues;

	public ItemTable(DataInputStream stream)
	{
		try
		{
			count = stream.readInt();
			ids = new short[count];
			names = new String[count];
			attackValues = new short[count];
			rawValues = new short[count];
			defenseValues = new short[count];
			speedValues = new short[count];
			hpValues = new short[count];
			mpValues = new short[count];
			priceValues = new short[count];
			levelValues = new short[count];
			typeValues = new short[count];
			rareValues = new short[count];
			effectValues = new short[count];
			descriptions = new String[count];

			for (int i = 0; i < count; ++i)
			{
				ids[i] = stream.readShort();
				names[i] = stream.readUTF();
				attackValues[i] = stream.readShort();
				defenseValues[i] = stream.readShort();
				// The third short comes between defense and speed and is stored only in the
				// private rawValues.
				rawValues[i] = stream.readShort();
				speedValues[i] = stream.readShort();
				hpValues[i] = stream.readShort();
				mpValues[i] = stream.readShort();
				priceValues[i] = stream.readShort();
				levelValues[i] = stream.readShort();
				typeValues[i] = stream.readShort();
				rareValues[i] = stream.readShort();
				effectValues[i] = stream.readShort();
				descriptions[i] = stream.readUTF();
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
