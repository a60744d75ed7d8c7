package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MonsterTable
{
	private int count;
	public short[] ids;
	public String[] names;
	public short[] levels;
	public short[] hpValues;
	public short[] mpValues;
	public short[] attackValues;
	public short[] defenseValues;
	public short[] speedValues;
	public short[] expValues;
	public short[] rangeValues;
	public short[] dropValues;
	public short[] moveValues;
	public short[] goldValues;
	public String[] imageNames;
	public short[] flags;
	public String[] sounds;
	public String[] animNames;
	public short[] hitYValues;
	public short[] hitWValues;
	public short[] hitHValues;

	/**
	 * Reads an int count, then for each monster: short id, UTF name, then shorts for level, hp,
	 * mp, attack, defense, speed, exp, gold, range, move and drop, then UTF image, anim and sound
	 * names, then short flags and
	 * the hit box's y, width and height. The order must match the file. On IOException the remaining entries
	 * stay null or zero.
	 */
	public MonsterTable(DataInputStream stream)
	{
		try
		{
			count = stream.readInt();
			this.ids = new short[this.count];
			this.names = new String[this.count];
			this.levels = new short[this.count];
			this.hpValues = new short[this.count];
			this.mpValues = new short[this.count];
			this.attackValues = new short[this.count];
			this.defenseValues = new short[this.count];
			this.speedValues = new short[this.count];
			this.expValues = new short[this.count];
			this.goldValues = new short[this.count];
			this.rangeValues = new short[this.count];
			this.moveValues = new short[this.count];
			this.dropValues = new short[this.count];
			this.imageNames = new String[this.count];
			this.animNames = new String[this.count];
			this.sounds = new String[this.count];
			this.flags = new short[this.count];
			this.hitYValues = new short[this.count];
			this.hitWValues = new short[this.count];
			this.hitHValues = new short[this.count];

			for (int i = 0; i < count; ++i)
			{
				this.ids[i] = stream.readShort();
				this.names[i] = stream.readUTF();
				this.levels[i] = stream.readShort();
				this.hpValues[i] = stream.readShort();
				this.mpValues[i] = stream.readShort();
				this.attackValues[i] = stream.readShort();
				this.defenseValues[i] = stream.readShort();
				this.speedValues[i] = stream.readShort();
				this.expValues[i] = stream.readShort();
				this.goldValues[i] = stream.readShort();
				this.rangeValues[i] = stream.readShort();
				this.moveValues[i] = stream.readShort();
				this.dropValues[i] = stream.readShort();
				this.imageNames[i] = stream.readUTF();
				this.animNames[i] = stream.readUTF();
				this.sounds[i] = stream.readUTF();
				this.flags[i] = stream.readShort();
				this.hitYValues[i] = stream.readShort();
				this.hitWValues[i] = stream.readShort();
				this.hitHValues[i] = stream.readShort();
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
