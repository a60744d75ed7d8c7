package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width and drawn inside a box of that width and a height.
 */
public final class MenuPanel
{
	private String[] lines;
	private int width;
	private int height;

	public MenuPanel(String text, int width, int height)
	{
		this.lines = GraphicsUtil.wrapText(text, width);
		this.width = width;
		this.height = height;
	}

	public final void paint(Graphics graphics, int x, int y, int color)
	{
		graphics.setClip(x, y, width, height);
		graphics.setFont(GameText.font);
		graphics.setColor(color);
		for (int i = 0; i < lines.length; i++)
		{
			graphics.drawString(lines[i], x, y + i * GameText.fontHeight, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, 240, 320);
	}
}
