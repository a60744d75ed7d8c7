/*
 * MIDlet entry point: the constructor stores itself and a new BattleCanvas in static fields for
 * other classes to reach, and startApp makes that canvas the current display; pause and destroy do
 * nothing.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleCanvas;

public class CondorHeroMidlet extends MIDlet
{
	public static CondorHeroMidlet instance;
	public static BattleCanvas gameScreen;
	private static Display display;

	public CondorHeroMidlet()
	{
		instance = this;
		gameScreen = new BattleCanvas();
		display = Display.getDisplay(this);
	}

	public void startApp()
	{
		display.setCurrent(gameScreen);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}
}
