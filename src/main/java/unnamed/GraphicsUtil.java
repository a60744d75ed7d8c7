/*
 * Static drawing and input helpers for the canvas. Each clipped draw sets a clip for its region,
 * draws, then resets the clip to the full BattleCanvas screen size, so any clip a caller set does
 * not survive these calls. wrapText splits text into lines by GameText.font widths,
 * fillTranslucent caches one ARGB row between calls, and drawScrollingText keeps its position in
 * the shared scrollOffset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
	private static int[] translucentRow;
	public static int scrollOffset;

	public static void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y)
	{
		graphics.setClip(x, y, width, height);
		// Shifting the image by -srcX, -srcY places the source region at x, y, and the clip hides
		// the rest.
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
	}

	public static void drawImageFrame(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y)
	{
		// Transform codes 4 and above get a clip with width and height swapped, matching a
		// quarter-turned region.
		if (transform < 4)
		{
			graphics.setClip(x, y, width, height);
		}
		else
		{
			graphics.setClip(x, y, height, width);
		}

		TileSprite.drawRegion(graphics, image, srcX, srcY, width, height, transform, x, y, 0);
		graphics.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
	}

	public static void drawImageTile(Graphics graphics, Image image, int tile, int tileWidth, int tileHeight, int transform, int x, int y)
	{
		int columns;
		// Tiles are numbered row by row: a 64-wide image with 16 x 16 tiles has 4 columns, so tile
		// 6 comes from (32, 16).
		drawImageFrame(graphics, image, tile % (columns = image.getWidth() / tileWidth) * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight, transform, x, y);
	}

	public static void drawImageAt(Graphics graphics, Image image, int x, int y, int transform)
	{
		// Transform 0 draws the whole image directly, without a clip.
		if (transform == 0)
		{
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			drawImageFrame(graphics, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y);
		}

	}

	public static Image loadImage(String path)
	{
		Image image = null;

		try
		{
			image = Image.createImage(path);
		}
		catch (Exception e)
		{
			// On failure the path is logged and null is returned, so callers must check for null.
			GameCore.log("加载图片路径错误 ： " + path);
		}

		return image;
	}

	public static String[] wrapText(String text, int maxWidth)
	{
		int start = 0;
		int lineEnd = 0;
		int lineWidth = 0;
		Vector lines = new Vector(90);
		int escapeIndex;

		// Turn literal "\n" escapes into real line breaks
		while ((escapeIndex = text.indexOf("\\n")) != -1)
		{
			text = text.substring(0, escapeIndex) + "\n" + text.substring(escapeIndex + 2, text.length());
		}

		// Width counting skips '[' and ']'. When the width reaches maxWidth or a newline appears,
		// the text before i becomes a line; the character at i starts the next line and its width
		// seeds lineWidth.
		for (int i = 0; i < text.length(); ++i)
		{
			if (text.charAt(i) != '[' && text.charAt(i) != ']')
			{
				lineWidth += GameText.font.charWidth(text.charAt(i));
			}

			if (lineWidth >= maxWidth || text.charAt(i) == '\n')
			{
				lineEnd = i;
				lines.addElement(new String(text.substring(start, lineEnd)));
				start = i;
				lineWidth = GameText.font.charWidth(text.charAt(i));
			}
		}

		// Adds the tail after the last break, dropping a leading newline. Text that never breaks
		// becomes one line, and empty text gives an empty array.
		if (lineEnd < text.length())
		{
			if (text.charAt(lineEnd) == '\n')
			{
				++lineEnd;
			}

			lines.addElement(new String(text.substring(lineEnd, text.length())));
		}

		String[] result = new String[lines.size()];

		for (int i = 0; i < lines.size(); ++i)
		{
			result[i] = (String)lines.elementAt(i);
			// Lines other than the last drop the newline that caused their break.
			if (i != lines.size() - 1 && result[i].length() > 0 && result[i].charAt(0) == '\n')
			{
				result[i] = result[i].substring(1, result[i].length());
			}
		}

		return result;
	}

	public static void fillTranslucent(Graphics graphics, int argb, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
		int alpha;
		// argb >>> 24 is the alpha: 0 draws nothing, 255 becomes an opaque fillRect, and other
		// values go through drawRGB with alpha processing.
		if ((alpha = argb >>> 24) == 0)
		{
			// Nothing to draw
		}
		else if (alpha == 255)
		{
			graphics.setColor(argb & 16777215);
			graphics.fillRect(x, y, width, height);
		}
		else
		{
			boolean rebuild = false;
			// The cached row is rebuilt only when the width or the colour changes.
			if (translucentRow == null || width != translucentRow.length || argb != translucentRow[0])
			{
				rebuild = true;
			}

			if (rebuild)
			{
				translucentRow = new int[width];

				for (int i = 0; i < width; ++i)
				{
					translucentRow[i] = argb;
				}
			}

			// Scan length 0 repeats the single row over the whole height
			graphics.drawRGB(translucentRow, 0, 0, x, y, width, height, true);
		}

		graphics.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
	}

	public static byte[] readAll(InputStream input) throws IOException
	{
		// Reads in 64-byte chunks until end of stream and leaves the stream open for the caller.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[64];
		int read;

		while ((read = input.read(buffer)) != -1)
		{
			output.write(buffer, 0, read);
		}

		output.flush();
		buffer = output.toByteArray();
		output.close();
		return buffer;
	}

	public static void sleepMillis(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// An interrupt is printed, and the sleep ends early.
			e.printStackTrace();
		}
	}

	public static void drawScrollingText(Graphics graphics, String text, int x, int y, int width)
	{
		int textWidth;
		// Wider text scrolls left 3 pixels per call from the right edge and restarts once the
		// offset passes -(width + textWidth); with width 100 and textWidth 150, the 85th call
		// resets it. Every caller shares this one offset.
		if ((textWidth = GameText.font.stringWidth(text)) > width)
		{
			graphics.setClip(x, y, width, GameText.fontHeight);
			graphics.drawString(text, x + scrollOffset + width, y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, BattleCanvas.screenWidth, BattleCanvas.screenHeight);
			if (scrollOffset > -(width + textWidth))
			{
				scrollOffset -= 3;
			}
			else
			{
				scrollOffset = 0;
			}
		}
		else
		{
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}

	}

	static
	{
		new Random(System.currentTimeMillis());
	}
}
