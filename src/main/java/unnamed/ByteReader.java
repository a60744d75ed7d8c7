/*
 * Reads values in sequence from a byte array, moving a cursor forward: readUShort combines two
 * little-endian bytes, and readString reads a length followed by that many UTF-8 bytes.
 */
package unnamed;

final class ByteReader
{
	private byte[] data = null;
	private int position = 0;

	public ByteReader(TileSprite sprite, byte[] data)
	{
		this.data = data;
	}

	// Little-endian 16-bit value
	public final int readUShort()
	{
		// For example, bytes 1 and 2 give 1 | 2 << 8 = 513.
		int value = data[position] & 255 | (data[1 + position] & 255) << 8;
		position += 2;
		return value;
	}

	public final String readString()
	{
		int length = readUShort();
		String s = null;

		try
		{
			s = new String(data, position, length, "UTF-8");
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		// The cursor moves past the string even when decoding failed and null is returned.
		position += length;
		return s;
	}
}
