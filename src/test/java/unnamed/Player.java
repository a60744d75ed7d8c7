package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import org.junit.Assert;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM and sends it key codes as
 * a player's keys arrive at the canvas.
 */
final class Player
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition
	{
		boolean holds();
	}

	private static boolean hosted;

	static BattleCanvas screen()
	{
		return CondorHeroMidlet.gameScreen;
	}

	// A fresh start of the MIDlet, waiting at the sound question
	static synchronized void start()
	{
		if (!hosted)
		{
			hosted = true;
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device", "device/device.xml", "com.fenroto.client.CondorHeroMidlet" });
		}
		else
		{
			// The previous run leaves the screen, and its game loop ends its last tick, before the next one starts
			Thread loop = loopOf(screen());
			javax.microedition.lcdui.Display.getDisplay(CondorHeroMidlet.instance).setCurrent(new javax.microedition.lcdui.Form(""));
			await("the previous run to stop", () -> !screen().isShown() && (loop == null || !loop.isAlive()));
			new CondorHeroMidlet().startApp();
		}
		await("the sound question", () -> screen() != null && screen().isShown() && BattleCanvas.gameState == 1);
	}

	private static Thread loopOf(BattleCanvas canvas)
	{
		try
		{
			java.lang.reflect.Field loop = BattleCanvas.class.getDeclaredField("loop");
			loop.setAccessible(true);
			return (Thread) loop.get(canvas);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void toTitle()
	{
		start();
		press(FIRE);
		await("the title menu", () -> BattleCanvas.gameState == 0);
	}

	// New game, through the opening message, until the leader walks the first map
	static void newGame()
	{
		toTitle();
		press(FIRE);
		await("the opening message", () -> BattleCanvas.gameState == 10);
		press(FIRE);
		await("the first map", () -> BattleCanvas.gameState == 18 && ScriptRunner.scriptState == 0 && ScriptRunner.units.size() > 3);
	}

	// Confirms through the talk pages: the first press shows a page whole, the next turns it
	static void readPages()
	{
		while (BattleCanvas.gameState == 8 || BattleCanvas.gameState == 9)
		{
			press(FIRE);
		}
	}

	// Walks the leader to a map position, a step a press
	static void walkTo(int x, int y)
	{
		BattleUnit leader = GameCore.leader;
		for (int steps = 0; steps < 200 && (leader.drawX != x || leader.drawY != y); steps++)
		{
			press(leader.drawX < x ? RIGHT : leader.drawX > x ? LEFT : leader.drawY < y ? DOWN : UP);
		}
		Assert.assertEquals(x, leader.drawX);
		Assert.assertEquals(y, leader.drawY);
	}

	// Faces a unit next to the leader and talks until its script has ended
	static void talk(int towards)
	{
		hold(towards, 1500);
		press(FIRE);
		await("the talk", () -> BattleCanvas.gameState == 8);
		readPages();
	}

	static void awaitScriptEnd()
	{
		await("the end of the script", () -> BattleCanvas.gameState == 18 && ScriptRunner.scriptState == 0);
	}

	// The elder's gift: two swords, a medicine, 500 money and the quest
	static void helpTheElder()
	{
		walkTo(96, 64);
		talk(UP);
		await("the choice", () -> ScriptRunner.scriptState == 2 && BattleCanvas.gameState == 18);
		press(FIRE);
		await("the thanks", () -> BattleCanvas.gameState == 8);
		readPages();
		awaitScriptEnd();
	}

	// 紫霞 joins; the road costs everyone a tenth of their HP
	static void meetZixia()
	{
		walkTo(144, 64);
		talk(DOWN);
		awaitScriptEnd();
	}

	static void press(int key)
	{
		screen().keyPressed(key);
		screen().keyReleased(key);
		pause(100);
	}

	static void hold(int key, int millis)
	{
		screen().keyPressed(key);
		pause(millis);
		screen().keyReleased(key);
		pause(100);
	}

	static void await(String what, Condition condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static void pause(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
