/*
 * Checks the start-up sound question and the help screen: each start answers with a key, waits for
 * the title at state 0 and reads the volume, and the help test reads private scroll state by
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void soundAnswerIsStoredAndOfferedOnTheNextStart()
	{
		Player.start();
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.await("the title menu", () -> BattleCanvas.gameState == 0);
		assertEquals(0, GameCore.musicPlayer.volume[0]);
		// The answer is also written to the first byte of record 1 in the music store.
		assertEquals(0, RecordStoreUtil.load("dahua2_music", 1)[0]);

		// Confirming at once on the next start gives the stored answer again
		Player.start();
		Player.press(Player.FIRE);
		Player.await("the title menu", () -> BattleCanvas.gameState == 0);
		assertEquals(0, GameCore.musicPlayer.volume[0]);

		Player.start();
		// UP picks the other answer, which gives volume 50.
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.await("the title menu", () -> BattleCanvas.gameState == 0);
		assertEquals(50, GameCore.musicPlayer.volume[0]);
	}

	@Test
	public void helpScrollsAndBackReturnsToTitle() throws Exception
	{
		Player.toTitle();
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.await("help", () -> BattleCanvas.gameState == 2);
		// The scroller and its scrollY are private, so reflection reads them to show that the text
		// moves up over time.
		java.lang.reflect.Field scroller = BattleCanvas.class.getDeclaredField("scroller");
		scroller.setAccessible(true);
		java.lang.reflect.Field scrollY = CreditsScroller.class.getDeclaredField("scrollY");
		scrollY.setAccessible(true);
		Object shown = scroller.get(Player.screen());
		int top = scrollY.getInt(shown);
		Player.pause(300);
		assertTrue(scrollY.getInt(shown) < top);
		Player.press(Player.RIGHT_SOFT);
		Player.await("the title menu", () -> BattleCanvas.gameState == 0);
	}
}
