package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A resource pack such as /1.pak: an int count, then for each entry a UTF name, an int length and
 * that many bytes.
 */
public final class GameContext
{
	private Hashtable entries = new Hashtable();

	public GameContext(String path)
	{
		try
		{
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
			int count = stream.readInt();
			for (int i = 0; i < count; i++)
			{
				String name = stream.readUTF();
				byte[] data = new byte[stream.readInt()];
				stream.readFully(data);
				entries.put(name, data);
			}
			stream.close();
		}
		catch (Exception e)
		{
			GameCore.log("pack not read: " + path);
		}
	}

	public final boolean hasResource(String name)
	{
		return name != null && entries.containsKey(name);
	}

	public final byte[] readResource(String name)
	{
		return (byte[])entries.get(name);
	}

	public final Image readImage(String name)
	{
		byte[] data = readResource(name);
		return Image.createImage(data, 0, data.length);
	}
}
