/*
 * Plays whole battles through key presses against the boss beside the second map's start. The
 * tests cover a won fight with its rewards and script, a skill, an item, fleeing and defeat. Each
 * test reaches the boss through faceTheBoss, then drives the commands with fight and awaitCommand,
 * which poll the battle's static state between presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest
{
	static boolean inBattle()
	{
		// State 10 counts as battle only while it will return to 15, so a message shown inside the
		// fight keeps fight looping.
		return BattleCanvas.gameState == 15 || BattleCanvas.gameState == 24 || BattleCanvas.gameState == 10 && BattleCanvas.returnGameState == 15;
	}

	static void awaitCommand()
	{
		// Waits until state 15 has no enemy turn running and no hit pending, or until a message
		// appears or the battle ends, so that each press lands on a command.
		Player.await("a command or the end", () -> !inBattle() || BattleCanvas.gameState == 10 || BattleCanvas.gameState == 15 && !BattleCanvas.enemyTurnActive && !BattleCanvas.hitPending);
	}

	// Attacks the first standing enemy until the battle is over
	static void fight()
	{
		// The limit of 100 rounds ends the loop even if the battle never finishes. The first FIRE
		// picks attack, and if the state stays 15, the second FIRE picks the target.
		for (int i = 0; i < 100 && inBattle(); i++)
		{
			awaitCommand();
			Player.press(Player.FIRE);
			if (BattleCanvas.gameState == 15)
			{
				Player.press(Player.FIRE);
			}
		}
	}

	// The page after the boss battle, then the rest of its script
	static void afterTheBoss()
	{
		Player.await("the after-battle page", () -> BattleCanvas.gameState == 8);
		Player.readPages();
		Player.awaitScriptEnd();
	}

	// The boss stands right of the second map's start
	static void faceTheBoss()
	{
		SaveTest.onTheSecondMap();
		Player.talk(Player.RIGHT);
		Player.await("the boss battle", () -> BattleCanvas.gameState == 15);
		awaitCommand();
		assertEquals(2, BattleCanvas.enemies.length);
	}

	@Test
	public void scriptedBattleWonByAttacksRewardsAndRunsItsScript()
	{
		faceTheBoss();
		fight();
		afterTheBoss();
		assertEquals(500 + 300 + 20, BattleCanvas.money);
		assertEquals(230, BattleCanvas.expProgress[0]);
		assertEquals(3, BattleCanvas.heroBaseStat[0]);
		assertEquals("把玄铁交给村长", GameText.messages[0]);
		assertEquals(1, BattleCanvas.itemCounts[82]);
		assertEquals(48, GameCore.leader.drawY);
		assertEquals(2, ScriptRunner.units.size());
	}

	@Test
	public void skillSpendsMagicAndHurts()
	{
		faceTheBoss();
		int mp = BattleCanvas.baseDefense[0];
		int hp = BattleCanvas.enemies[0].hpMax;
		// UP moves from attack to the skill command. The three FIREs choose it, then the skill,
		// then the target. The exact asserts expect a fixed cost of 5 and exactly 30 damage.
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertEquals(mp - 5, BattleCanvas.baseDefense[0]);
		assertEquals(hp - 30, BattleCanvas.enemies[0].hpMax);
	}

	@Test
	public void itemInBattleRestoresAndEndsTheTurn()
	{
		faceTheBoss();
		// An attack first gives the enemies a turn, so the leader is hurt before the item is used.
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		awaitCommand();
		int hurt = BattleCanvas.allyHp[0];
		assertTrue(hurt < BattleCanvas.allyMaxHp[0]);
		Player.press(Player.LEFT);
		Player.press(Player.FIRE);
		assertEquals(3, GameMenu.screenId);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertEquals(0, BattleCanvas.itemCounts[52]);
		// Healed by 50, less at most the one enemy hit that the ended turn lets in
		assertTrue(BattleCanvas.allyHp[0] > hurt);
		assertFalse(Player.screen().sceneManager.isActive());
		Player.await("the enemies' turn", () -> BattleCanvas.enemyTurnActive);
	}

	@Test
	public void randomBattleCanBeFledAndScriptedOneCannot()
	{
		faceTheBoss();
		// DOWN and FIRE pick flight. The scripted battle answers with a message and returns to the
		// command with both enemies still there.
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.await("the refusal", () -> BattleCanvas.gameState == 10);
		Player.await("the command again", () -> BattleCanvas.gameState == 15);
		assertEquals(2, BattleCanvas.enemies.length);
		Player.press(Player.UP);
		fight();
		afterTheBoss();

		// Walks down and up in runs of four presses, at most 40 presses, until a random encounter
		// takes the game off the map.
		for (int i = 0; i < 40 && BattleCanvas.gameState == 18; i++)
		{
			Player.press(i / 4 % 2 == 0 ? Player.DOWN : Player.UP);
		}
		Player.await("a random battle", () -> BattleCanvas.gameState == 15);
		assertTrue(BattleCanvas.canEscape);
		awaitCommand();
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.await("the map", () -> BattleCanvas.gameState == 18);
		assertEquals(0, BattleCanvas.enemies.length);
	}

	@Test
	public void defeatReturnsToTheTitle()
	{
		faceTheBoss();
		// One HP makes the first enemy hit fatal, so fight ends in defeat.
		BattleCanvas.allyHp[0] = 1;
		fight();
		Player.await("the title", () -> BattleCanvas.gameState == 0);
	}
}
