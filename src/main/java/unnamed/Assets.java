package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of a pack entry: a UTF tile image name, shorts for tile width, tile height,
 * columns and rows, then a byte per cell for its tile and a byte per cell that is 1 where units
 * may walk.
 */
public final class Assets
{
	public static boolean loaded;
	public int tileWidth;
	public int tileHeight;
	public int columns;
	public int rows;
	public int pixelWidth;
	public int pixelHeight;
	public boolean dirty;
	private byte[] tiles;
	private byte[] walkable;
	private Image tileImage;
	private int viewWidth;
	private int viewHeight;

	public Assets(GameContext context, String name, int viewWidth, int viewHeight, boolean flag)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		try
		{
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(context.readResource(name)));
			String imageName = stream.readUTF();
			tileWidth = stream.readShort();
			tileHeight = stream.readShort();
			columns = stream.readShort();
			rows = stream.readShort();
			tiles = new byte[columns * rows];
			walkable = new byte[columns * rows];
			stream.readFully(tiles);
			stream.readFully(walkable);
			tileImage = context.hasResource(imageName) ? context.readImage(imageName) : GraphicsUtil.loadImage(imageName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		pixelWidth = columns * tileWidth;
		pixelHeight = rows * tileHeight;
		dirty = true;
	}

	public final boolean isWalkable(int tileIndex)
	{
		return tileIndex >= 0 && tileIndex < walkable.length && walkable[tileIndex] != 0;
	}

	// Sets the tile of every cell in the block
	public final void updateTiles(int col, int row, int width, int height, int tile)
	{
		for (int r = row; r < row + height && r < rows; r++)
		{
			for (int c = col; c < col + width && c < columns; c++)
			{
				tiles[r * columns + c] = (byte)tile;
			}
		}
		dirty = true;
	}

	public final void setTileFlag(int col, int row, boolean walk)
	{
		walkable[row * columns + col] = (byte)(walk ? 1 : 0);
	}

	// Draws the cells in view at the camera offsets, both 0 or below
	public final void paint(Graphics graphics)
	{
		int firstCol = -GameCore.cameraX / tileWidth;
		int firstRow = -GameCore.cameraY / tileHeight;
		for (int r = firstRow; r < rows && r <= firstRow + viewHeight / tileHeight; r++)
		{
			for (int c = firstCol; c < columns && c <= firstCol + viewWidth / tileWidth; c++)
			{
				GraphicsUtil.drawImageTile(graphics, tileImage, tiles[r * columns + c], tileWidth, tileHeight, 0, c * tileWidth + GameCore.cameraX, r * tileHeight + GameCore.cameraY);
			}
		}
		dirty = false;
	}
}
