package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API, which no registry serves: draws a whole image with a Nokia
 * manipulation (degrees counter-clockwise, 8192 flip horizontal, 16384 flip vertical, or their
 * sums) through MIDP's Graphics.drawRegion.
 */
public class DirectGraphics
{
	private Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		int transform;
		switch (manipulation)
		{
		case 90:
			transform = Sprite.TRANS_ROT270;
			break;
		case 180:
			transform = Sprite.TRANS_ROT180;
			break;
		case 270:
			transform = Sprite.TRANS_ROT90;
			break;
		case 8192:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 16384:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 8282:
			transform = Sprite.TRANS_MIRROR_ROT90;
			break;
		case 8462:
			transform = Sprite.TRANS_MIRROR_ROT270;
			break;
		default:
			transform = Sprite.TRANS_NONE;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
}
