/*
 * Singleton dialog that wraps text to the screen width minus 80 and, while visible, paints it in a
 * box centred vertically. onKey hides it; keys 5 and 6 also pass the id stored by showWithId to
 * the scene manager's handleItemKey, while key 7 only hides it. show keeps the previous id.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import javax.microedition.lcdui.Graphics;

public final class MessageBox
{
	private static MessageBox instance = null;
	private String[] lines = null;
	private int boxWidth;
	private int lineCount;
	private boolean visible;
	private String pendingText;
	private String pendingTag;
	private int pendingId;

	private MessageBox()
	{
		// Reads BattleCanvas.screenWidth at the first getInstance call, so it must be set by then.
		boxWidth = BattleCanvas.screenWidth - 80;
	}

	public static MessageBox getInstance()
	{
		if (instance == null)
		{
			instance = new MessageBox();
		}

		return instance;
	}

	public final void paint(Graphics graphics)
	{
		System.out.println("msgBox paint");
		if (this.visible && lines != null)
		{
			graphics.setClip(0, 0, 240, 320);
			// For example, screenHeight 320 with 3 lines of height 16 gives (320 - 48) / 2 = 136,
			// and the box starts 10 pixels above that.
			int top = BattleCanvas.screenHeight - lines.length * GameText.fontHeight >>> 1;
			// A single line is centred horizontally; several lines are left-aligned at x 40.
			if (lineCount <= 1)
			{
				BoxDrawer.drawBox(graphics, 30, top - 10, boxWidth + 20, GameText.fontHeight + 20, 4670517);
				graphics.setColor(16777215);
				graphics.drawString(lines[0], BattleCanvas.screenWidth >> 1, top, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				BoxDrawer.drawBox(graphics, 30, top - 10, boxWidth + 20, lineCount * GameText.fontHeight + 20, 4670517);

				for (int line = 0; line < lineCount; ++line)
				{
					graphics.setColor(16777215);
					graphics.drawString(lines[line], 40, top + line * GameText.fontHeight, Graphics.TOP | Graphics.LEFT);
				}
			}

		}
	}

	public final void onKey(int key)
	{
		switch (key)
		{
		case 5:
		case 6:
			this.setVisible(false);
			CondorHeroMidlet.gameScreen.sceneManager.handleItemKey(this.pendingId);
			return;
		case 7:
			this.setVisible(false);
		default:
		}
	}

	public final void show(String text)
	{
		this.lines = GraphicsUtil.wrapText(text, this.boxWidth);
		this.lineCount = this.lines.length;
		this.setVisible(true);
	}

	public final void showWithId(String text, int id)
	{
		this.show(text);
		// The id is set after show, so it stays until the next showWithId call.
		this.pendingId = id;
	}

	private void setVisible(boolean visible)
	{
		this.visible = visible;
		if (!this.visible)
		{
			this.pendingText = null;
			this.pendingTag = null;
		}

	}

	public final boolean isVisible()
	{
		return visible;
	}
}
