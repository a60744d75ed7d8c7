/*
 * Runs the whole game on one canvas: the UI thread only queues key codes, and a loop thread drains
 * that queue, advances the current state and repaints at a fixed rate. Key handling and ticking
 * happen inside one hold of a private lock, and paint takes the same lock, so a frame is never
 * drawn halfway through a tick. Many steps release the script interpreter by setting
 * ScriptRunner.scriptState to 1, while a choice menu or score list holds it at 2 until a key
 * answers. Battles run as a phase machine: 0 command menu, 1 target pick, 2 skill menu, 3 pause
 * after a hit, 4 enemies act. Saves go to the record store in the order partyStats gives, and
 * loadGame reads them back in that same order.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one screen of the game. A loop thread takes the queued keys, ticks the state in gameState
 * and repaints. States: 0 title, 1 sound question, 2 help or about, 8/9 talk pages, 10 message,
 * 11 camera move, 15 battle command, 16 transition, 18 walking the map, 24 battle start, -1 left
 * the game.
 */
public final class BattleCanvas extends Canvas implements Runnable
{
	/**
	 * Frame period in milliseconds. run sleeps away whatever part of it a frame did not use, and a
	 * timed message loses TICK from messageTime each frame, so a 1000 ms message closes after 25
	 * ticks.
	 */
	private static final int TICK = 40;
	/**
	 * Lines per talk page. turnPage advances lineIndex by this many, and pageLength and drawTalk
	 * read at most this many lines from lineIndex.
	 */
	private static final int PAGE_LINES = 4;

	/**
	 * draw clips to and clears this area before each frame.
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int viewX = 0;
	public static int viewY = 0;
	public static int viewWidth = 240;
	public static int viewHeight = 320;
	/**
	 * Counts ticks. animateUnits steps a frame on every third tick, and drawMap changes sprite
	 * frames every fourth tick.
	 */
	public static int blinkTick;
	public static int gameOverCount;
	public static Image adImage;
	public static Image effectImage;
	public static Image backgroundImage;
	public static Image[] iconImages = new Image[6];
	/**
	 * Hero index or enemy type index whose hit effect shows. hurtEnemy sets it to enemy.index and
	 * enemyAct to member.index; drawBattle compares it with member.index.
	 */
	public static int activeIcon = -1;
	/**
	 * 0 means no hit effect. Otherwise it runs 1 to 10, one step per battle tick, and drawBattle
	 * draws cell iconFrame - 1 of a 10-cell strip.
	 */
	public static int iconFrame;

	public static int gameState;
	/**
	 * closeMessage returns to this state.
	 */
	public static int returnGameState;

	/**
	 * The open message box. While it is non-null in state 10, draw paints it, and battleTick holds
	 * off endBattle until it is gone.
	 */
	public static Menu messageMenu;
	public static String[] messageLines;
	/**
	 * Milliseconds left on a timed message. At 0 or below the message waits for a confirm key or
	 * key 7.
	 */
	public static int messageTime;
	/**
	 * MessageTask objects waiting behind the open message; closeMessage shows the first one next.
	 */
	public static Vector eventQueue = new Vector();
	public static MessageTask activeMessage;
	public static int cursorX;
	public static boolean clearBackground;
	public static boolean battleEnded;

	public static String footerText;
	/**
	 * Lines of the running talk. lineIndex is the first line of the page, and charIndex counts
	 * characters typed so far across the whole page, two more each tick.
	 */
	public static String[] pageTexts;
	public static int charIndex;
	public static int lineIndex;
	public static int pageFlipState;
	public static boolean flashOn;
	public static boolean cameraFollow;
	public static int encounterUnitId;
	public static int encounterIndex;
	public static int encounterStep;

	/**
	 * openGameMenu fills all five labels, and showChoiceMenu copies the first menuItemCount of
	 * them.
	 */
	public static String[] menuLabels = new String[5];
	public static int menuItemCount;
	public static String currentFile;

	/**
	 * Pack of the current map. loadGame builds it, and endBattle loads the after-battle script
	 * from it.
	 */
	public static GameContext mapPack;
	/**
	 * The common pack. newGame runs /start.s from it.
	 */
	public static GameContext coPack;
	public static String mapPath;
	/**
	 * Empty for a new game. packNumber takes the digits between the first character and the first
	 * '.', so "/3.pak" gives map index 3.
	 */
	public static String packPath = "";
	public static String mapName;
	public int mapIndex;
	/**
	 * Name of the script that built the current map. saveGame stores it so loadGame can replay it.
	 */
	public static String saveName;
	/**
	 * The party. followLeader places every element after the first on the leader's trail, and
	 * battles use it in order with one BuffState per element.
	 */
	public static Vector actorList = new Vector();
	public static int nextUnitId;
	public static int lastTileIndex;
	public static boolean tileBlocked;
	public static boolean blocked;
	public static int bossTypeId = -1;
	public static int targetAmount;

	/**
	 * Length of the parallel sprite arrays. spriteCount says how many entries are in use, and
	 * drawMap draws only those.
	 */
	public static int spriteCapacity = 20;
	public static String[] spriteNames = new String[spriteCapacity];
	public static int[] spriteCellX = new int[spriteCapacity];
	public static int[] spriteCellY = new int[spriteCapacity];
	public static int[] spriteOffsetX = new int[spriteCapacity];
	public static int[] spriteOffsetY = new int[spriteCapacity];
	public static int[] spriteFrames = new int[spriteCapacity];
	public static Image[] spriteImages = new Image[spriteCapacity];
	public static int spriteCount;
	/**
	 * stringCache and imageCache are parallel, and cacheCount entries of each are in use;
	 * unloadAnimation keeps them packed at the front.
	 */
	public static int cacheSize = 10;
	public static String[] stringCache = new String[cacheSize];
	public static Image[] imageCache = new Image[cacheSize];
	public static int cacheCount;

	/**
	 * While true, every tick calls walkActorSlots, whatever the state.
	 */
	public static boolean autoBattle;
	/**
	 * True while the script waits on an animation, camera move or scroll. Each of those clears it
	 * when it finishes.
	 */
	public static boolean scriptWaiting;
	/**
	 * Target tile column and row of the camera move in state 11, and the pixels it scrolls per
	 * tick.
	 */
	public static int moveX;
	public static int moveY;
	public static int moveStep;

	public static MonsterTable spriteTable;
	public static ItemTable armory;
	public static DataTable skills;
	/**
	 * Hero stats, each indexed by a party member's index from 0 to 4. Skills spend baseDefense and
	 * useItem refills it up to defense. strike scales baseHp and enemyAct scales heroLuck, and the
	 * save label shows heroBaseStat.
	 */
	public static int[] allyHp = new int[5];
	public static int[] allyMaxHp = new int[5];
	public static int[] baseDefense = new int[5];
	public static int[] defense = new int[5];
	public static int[] baseHp = new int[5];
	public static int[] heroLuck = new int[5];
	public static int[] attack = new int[5];
	public static int[] heroSpd = new int[5];
	public static int[] heroBaseStat = new int[5];
	public static long[] expProgress = new long[5];
	public static long[] expThreshold = new long[5];
	public static long[] heroExpCap = new long[5];
	/**
	 * Skill ids per hero, -1 for an empty entry. lastSkillIndex is the highest entry onCommand
	 * reads, and -1 means none.
	 */
	public static byte[][] heroSkills = new byte[5][20];
	public static byte[] lastSkillIndex = new byte[5];
	/**
	 * Five equipment slots per hero, each holding an item id or -1.
	 */
	public static byte[][] heroEquipment = new byte[5][5];
	/**
	 * Owned count per item id; refreshItemCounts fills displayCounts with owned less equipped.
	 */
	public static int[] itemCounts;
	public static int[] displayCounts;
	public static int money;

	public GameMenu sceneManager;
	/**
	 * Nonzero while a battle screen is up. draw then picks drawBattle, and useItem counts the item
	 * as the turn's action; endBattle, newGame and loadGame set it back to 0.
	 */
	public static int cursorIndex;

	/**
	 * Ten slot labels for the continue menu, filled by refreshSaveSlot.
	 */
	public static String[] saveInfos = new String[10];
	public static String playerName = "至尊宝";
	public static boolean hasSave;

	/**
	 * Empty outside a battle.
	 */
	public static BattleUnit[] enemies = new BattleUnit[0];
	/**
	 * Enemy type ids for the next battle, -1 for an empty place. buildBattle checks by reference
	 * whether it is the scene's boss list.
	 */
	public static int[] bossStage = new int[3];
	public static Menu mainMenu;
	public static boolean allyAttacking;
	public static boolean hitPending;
	public static boolean allyTurnActive;
	public static boolean enemyAttacking;
	public static boolean enemyTurnActive;
	public static boolean allyOrder;
	public static boolean enemyOrder;
	public static int actionCount;
	public static int rewardAccumulator;
	/**
	 * Random battles set it; when it is false, the escape command only shows a refusal.
	 */
	public static boolean canEscape;
	public static boolean randomEncounter;
	public static String levelName;
	public static String scriptName;
	public static String enemyText;
	public static int coinCount2;
	public static int endTurn;
	public static boolean showOptions;
	/**
	 * setScreenState keeps the leader's draw position, screen offset, facing and the camera here
	 * while a battle lasts.
	 */
	public static int heroX;
	public static int heroY;
	public static int heroW;
	public static int heroH;
	public static byte heroDir;
	public static int savedX;
	public static int savedY;
	/**
	 * walk rolls for random battles only while this is true.
	 */
	public static boolean battleInProgress;
	public static boolean dialogDone;
	public static int roundStart;
	/**
	 * Random battles come after roundStart steps plus up to randomRange - 1 more.
	 */
	public static int randomRange;

	/**
	 * Counts up to 12 in state 16 while endingText shows, and goes back to 0 once the map is
	 * ready.
	 */
	public static int introFrames;
	public static BackgroundPainter splashScreen = new BackgroundPainter();
	/**
	 * While non-null, draw writes it wrapped over the background; it is cleared when the map
	 * becomes ready.
	 */
	public static String endingText;
	public static int endingLine;
	public static int[] bestScores;
	public int pendingValue;
	public static String heroName;
	public static int bonusA;
	public static int bonusB;
	public static int bonusC;
	public static int bonusD;
	public static boolean sceneFlag;
	public static int sceneValue;
	public static int comboCount;
	public static boolean cheatEnabled;
	public static boolean godMode;
	public static boolean fadeOffset;
	public static boolean dialogOpen;

	private Menu titleMenu;
	private Menu soundMenu;
	private Menu choiceMenu;
	private Menu slotMenu;
	private CreditsScroller scroller;
	private CreditsScroller scriptScroller;
	private boolean scoresShown;
	/**
	 * False through state 16 and true once a map has loaded, whether by script or by loadGame.
	 * turnPage returns to state 18 or 16 by it, and draw shows the map only when it holds.
	 */
	private boolean mapReady;
	/**
	 * Steps since the last random battle, and the random extra steps before the next one.
	 */
	private int encounterSteps;
	private int encounterRoll;
	/**
	 * One BuffState per element of actorList, built by buildBattle.
	 */
	private BuffState[] buffs;
	/**
	 * Index in actorList of the member choosing a command; -1 before the first.
	 */
	private int actor;
	private int phase;
	private int waitTicks;
	private int targetIndex;
	private int chosenSkill;
	private int enemyActing;
	/**
	 * 0 while the battle lasts, then 1 won, 2 lost, 3 fled.
	 */
	private int battleOver;
	private Menu skillMenu;
	/**
	 * Skill ids that run parallel to the entries of skillMenu.
	 */
	private byte[] skillIds;
	private Image battleBackground;
	private Vector keyQueue = new Vector();
	/**
	 * Key held since its last press. tick repeats a walk with it, and keyReleased clears it.
	 */
	private int heldKey;
	private int heldTicks;
	/**
	 * The thread that should be looping. run exits once this no longer refers to it.
	 */
	private Thread loop;
	private final Object lock = new Object();

	/**
	 * Item arrays are sized by armory.count, so item ids run from 0 to count - 1.
	 */
	public BattleCanvas()
	{
		setFullScreenMode(true);
		spriteTable = new MonsterTable(openData("/data/role.dat"));
		armory = new ItemTable(openData("/data/item.dat"));
		skills = new DataTable(openData("/data/skill.dat"));
		itemCounts = new int[armory.count];
		displayCounts = new int[armory.count];
		adImage = GraphicsUtil.loadImage("/fa.png");
		coPack = new GameContext("/co.pak");
		sceneManager = new GameMenu();
	}

	// The loop runs while the canvas is shown
	protected final void showNotify()
	{
		// Both menus are null only before the sound question has been answered, so the question
		// comes once per start.
		if (soundMenu == null && titleMenu == null)
		{
			showSoundQuestion();
		}
		// A new thread on each show. hideNotify nulls loop, so the old thread ends after its
		// current frame.
		loop = new Thread(this);
		loop.start();
	}

	protected final void hideNotify()
	{
		loop = null;
	}

	private static DataInputStream openData(String path)
	{
		return new DataInputStream(BattleCanvas.class.getResourceAsStream(path));
	}

	// The answer kept in the record store is the one offered first
	private void showSoundQuestion()
	{
		soundMenu = new Menu(new String[] { "是", "否" }, 0, 0, 2, 1, 60);
		byte[] stored = RecordStoreUtil.load("dahua2_music", 1);
		if (stored != null && stored[0] == 0)
		{
			soundMenu.handleKey(2);
		}
		soundMenu.centerX();
		soundMenu.y = 160;
		gameState = 1;
	}

	/**
	 * State 0 rebuilds the title menu and drops the script state, pending messages, choice menu
	 * and music. Any other state is only set.
	 */
	public final void changeState(int state)
	{
		if (state == 0)
		{
			titleMenu = new Menu(new String[] { "新游戏", "继续游戏", "帮助", "关于", "退出" }, 0, 0, 5, 1, 80);
			titleMenu.centerX();
			titleMenu.centerY();
			ScriptRunner.scriptState = 0;
			messageMenu = null;
			choiceMenu = null;
			eventQueue.removeAllElements();
			GameCore.musicPlayer.stopTrack();
		}
		gameState = state;
	}

	public static boolean isConfirmKey(int key)
	{
		// keyPressed takes the absolute value, so a negative code such as -5 arrives as 5 and
		// matches here.
		return key == 5 || key == 6 || key == 53;
	}

	public static void drawFrame(Graphics graphics, int x, int y, int width, int height)
	{
		BoxDrawer.drawBox(graphics, x, y, width, height, 2894932);
	}

	public final void run()
	{
		while (loop == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			try
			{
				// Draining the keys and ticking under the lock paint uses keeps draw from seeing
				// state between these steps.
				synchronized (lock)
				{
					while (keyQueue.size() > 0)
					{
						int key = ((Integer)keyQueue.elementAt(0)).intValue();
						keyQueue.removeElementAt(0);
						handleKey(key);
					}
					tick();
				}
			}
			catch (Exception e)
			{
				// A failing frame is only printed, and the loop carries on to repaint.
				e.printStackTrace();
			}
			repaint();
			long spent = System.currentTimeMillis() - start;
			// Sleeps what is left of the tick, for example 25 ms after a 15 ms frame; a frame of
			// 40 ms or more still sleeps 1 ms.
			GraphicsUtil.sleepMillis(spent < TICK ? TICK - spent : 1);
		}
	}

	/**
	 * Called on the UI thread. It only records the key, and the loop thread acts on it later.
	 */
	protected final void keyPressed(int keyCode)
	{
		int key = Math.abs(keyCode);
		heldKey = key;
		heldTicks = 0;
		keyQueue.addElement(new Integer(key));
	}

	protected final void keyReleased(int keyCode)
	{
		heldKey = 0;
	}

	/**
	 * Overlays take keys first: the game menu, then the choice menu, then the slot menu, then the
	 * score list, where any key closes it and resumes the script. Only then does gameState decide.
	 */
	private void handleKey(int key)
	{
		if (sceneManager.isActive())
		{
			sceneManager.handleKey(key);
			return;
		}
		if (choiceMenu != null)
		{
			choiceMenu.handleKey(key);
			return;
		}
		if (slotMenu != null)
		{
			if (key == 7)
			{
				slotMenu = null;
				titleMenu.makeActive();
			}
			else
			{
				slotMenu.handleKey(key);
			}
			return;
		}
		if (scoresShown)
		{
			scoresShown = false;
			ScriptRunner.scriptState = 1;
			return;
		}
		switch (gameState)
		{
		case 0:
			titleMenu.handleKey(key);
			break;
		case 1:
			soundMenu.handleKey(key);
			break;
		case 2:
			if (key == 7 || isConfirmKey(key))
			{
				scroller = null;
				changeState(0);
			}
			break;
		case 8:
		case 9:
			if (isConfirmKey(key))
			{
				turnPage();
			}
			break;
		case 10:
			// Timed messages ignore keys and close themselves in tick.
			if (messageTime <= 0 && (isConfirmKey(key) || key == 7))
			{
				closeMessage();
			}
			break;
		case 15:
			battleKey(key);
			break;
		case 18:
			if (key == 7 && ScriptRunner.scriptState == 0)
			{
				openGameMenu();
			}
			else if (isConfirmKey(key) && ScriptRunner.scriptState == 0)
			{
				// canMoveTo runs with the leader's triggerCount at 1 and it is set back to 0
				// after; the result is not used here.
				GameCore.leader.triggerCount = 1;
				GameCore.scriptRunner.canMoveTo(GameCore.leader);
				GameCore.leader.triggerCount = 0;
			}
			else
			{
				walk(key);
			}
			break;
		default:
			break;
		}
	}

	private void openGameMenu()
	{
		menuLabels[0] = "返回游戏";
		menuLabels[1] = "保存进度";
		menuLabels[2] = "读取进度";
		menuLabels[3] = "返回主菜单";
		menuLabels[4] = "音量设置";
		// Resets cursorIndex to 0 as endBattle does, so draw stops choosing the battle screen.
		cursorIndex = 0;
		GameMenu.screenId = 0;
		sceneManager.setActive(true);
	}

	// 2/4/6/8 and the arrows turn the leader, who steps when nothing is in the way
	private void walk(int key)
	{
		int direction = 0;
		switch (key)
		{
		case 1:
		case 50:
			direction = -1;
			break;
		case 2:
		case 56:
			direction = 1;
			break;
		case 3:
		case 52:
			direction = -2;
			break;
		case 4:
		case 54:
			direction = 2;
			break;
		default:
			return;
		}
		// While a script runs, the key is ignored and the leader neither turns nor steps.
		if (ScriptRunner.scriptState != 0)
		{
			return;
		}
		GameCore.leader.setDirection(direction);
		if (GameCore.scriptRunner.canMoveTo(GameCore.leader))
		{
			GameCore.scriptRunner.scrollCamera(direction);
			ScriptRunner.pushTrailPosition();
			// Counts only steps that happen. With roundStart 10 and a roll of 3, the battle starts
			// on the 13th step; before the first battle the roll is 0.
			if (battleInProgress && GameData.levelIds != null && ++encounterSteps >= roundStart + encounterRoll)
			{
				startRandomBattle();
			}
		}
	}

	// Opcode 54 sets the steps between random battles: roundStart, and up to randomRange more
	private void startRandomBattle()
	{
		encounterSteps = 0;
		// >>> 1 keeps the random value non-negative, and max(1, ...) keeps the modulus above 0.
		// randomRange 5 gives 0 to 4 extra steps.
		encounterRoll = (GameCore.random.nextInt() >>> 1) % Math.max(1, randomRange);
		int[] range = GameData.stageMap[0];
		// The enemy count is drawn from range[0] to range[1] of stageMap[0] and capped at the
		// three places in team, so {1, 2} gives 1 or 2.
		int count = Math.min(3, range[0] + (GameCore.random.nextInt() >>> 1) % (range[1] - range[0] + 1));
		int[] team = { -1, -1, -1 };
		for (int i = 0; i < count; i++)
		{
			// Each place draws from levelIds on its own, so one type can appear more than once.
			team[i] = GameData.levelIds[(GameCore.random.nextInt() >>> 1) % GameData.levelIds.length];
		}
		// Clearing the held key stops the walk from repeating once the battle ends.
		heldKey = 0;
		ScriptRunner.resetBattle(0);
		bossStage = team;
		canEscape = true;
		// With no after-battle script, endBattle falls back to restoreAfterBattle.
		scriptName = null;
	}

	private void tick()
	{
		blinkTick++;
		gameOverCount++;
		if (gameState == 16)
		{
			// Holds the map hidden until the check further down sees the loaded flag.
			mapReady = false;
		}
		// A script scroller runs in every state, and when it finishes it releases the script.
		if (scriptScroller != null)
		{
			scriptScroller.updateScroll();
			if (scriptScroller.finished)
			{
				scriptScroller = null;
				scriptWaiting = false;
				ScriptRunner.scriptState = 1;
			}
		}
		if (autoBattle)
		{
			walkActorSlots();
		}
		// Runs every tick whatever the state, so unit animations and their script waits go on
		// under messages and menus.
		animateUnits();
		switch (gameState)
		{
		case 11:
			moveCamera();
			return;
		case 24:
			buildBattle();
			return;
		case 15:
			battleTick();
			return;
		case 2:
			scroller.updateScroll();
			if (scroller.finished)
			{
				scroller = null;
				changeState(0);
			}
			return;
		case 8:
		case 9:
			// drawTalk clamps each line, so charIndex may run past the page length.
			charIndex += 2;
			return;
		case 10:
			if (messageTime > 0)
			{
				messageTime -= TICK;
				if (messageTime <= 0)
				{
					closeMessage();
				}
			}
			return;
		case 16:
			if (endingText != null && introFrames < 12)
			{
				introFrames++;
			}
			// Runs the script until a map load sets Assets.loaded; the state is checked again
			// because the script can change gameState.
			GameCore.scriptRunner.advanceScript();
			if (Assets.loaded && gameState == 16)
			{
				Assets.loaded = false;
				mapReady = true;
				mapIndex = packNumber(packPath);
				endingText = null;
				introFrames = 0;
				gameState = 18;
			}
			return;
		case 18:
			if (sceneManager.isActive())
			{
				return;
			}
			// The script stands still while a choice menu waits for an answer.
			if (choiceMenu == null)
			{
				GameCore.scriptRunner.advanceScript();
			}
			// A held key walks on after two ticks
			if (heldKey != 0 && ++heldTicks > 2)
			{
				walk(heldKey);
			}
			followLeader();
			wander();
			return;
		default:
			return;
		}
	}

	/**
	 * Opcode 105: each slot's unit takes a step a tick until it has made height + 1 steps; the
	 * leader walks with the camera. The script goes on when all have arrived.
	 */
	private static void walkActorSlots()
	{
		// Stays true only when every slot is skipped. A slot whose unit is missing counts as
		// arrived.
		boolean arrived = true;
		for (int i = 0; i < ScriptRunner.actorSlots.length; i++)
		{
			ActionSlot slot = ScriptRunner.actorSlots[i];
			BattleUnit unit = GameCore.scriptRunner.getUnitById(slot.x);
			if (unit == null || slot.width > slot.height)
			{
				continue;
			}
			// width counts steps made against height; with height 2 a slot steps at width 0, 1 and
			// 2.
			slot.width++;
			arrived = false;
			if (unit == GameCore.leader)
			{
				unit.setDirection(slot.y);
				GameCore.scriptRunner.scrollCamera(slot.y);
				ScriptRunner.pushTrailPosition();
			}
			else
			{
				unit.moveStep(slot.y);
			}
		}
		if (arrived)
		{
			autoBattle = false;
			ScriptRunner.scriptState = 1;
		}
	}

	/**
	 * Opcode 98: a unit plays module hp frame by frame (frame in maxHp), once or looped (alive). A
	 * looped one lets the script go on at once, so that b...,true can end it.
	 */
	private static void animateUnits()
	{
		for (int i = 0; i < ScriptRunner.units.size(); i++)
		{
			BattleUnit unit = (BattleUnit)ScriptRunner.units.elementAt(i);
			if (!unit.active || unit.animation == null)
			{
				continue;
			}
			// A looped animation releases a waiting script on each tick it runs.
			if (unit.alive && scriptWaiting)
			{
				scriptWaiting = false;
				ScriptRunner.scriptState = 1;
			}
			// The frame advances on every third tick. A unit with 4 frames shows 0 to 3 over 12
			// ticks, and then a looped unit wraps to 0 while a one-shot unit stops and releases
			// the script.
			if (blinkTick % 3 == 0 && ++unit.maxHp >= unit.animation.getPartCount(unit.hp))
			{
				unit.maxHp = 0;
				if (!unit.alive)
				{
					unit.active = false;
					scriptWaiting = false;
					ScriptRunner.scriptState = 1;
				}
			}
		}
	}

	/**
	 * Opcode 13: the camera scrolls moveStep pixels a tick toward tile (moveX, moveY) at the top
	 * left, kept inside the map, then the script goes on.
	 */
	private static void moveCamera()
	{
		Assets map = GameCore.map;
		// Camera offsets are 0 or below and no less than 240 minus the map width. With a 480-pixel
		// map of 16-pixel tiles, moveX 20 asks for -320 and gets -240.
		int targetX = Math.min(0, Math.max(240 - map.pixelWidth, -moveX * map.tileWidth));
		int targetY = Math.min(0, Math.max(320 - map.pixelHeight, -moveY * map.tileHeight));
		GameCore.cameraX = approach(GameCore.cameraX, targetX, moveStep);
		GameCore.cameraY = approach(GameCore.cameraY, targetY, moveStep);
		// Keeps the leader's on-screen offset in step with the moving camera.
		GameCore.leader.offsetX = GameCore.leader.drawX + GameCore.cameraX;
		GameCore.leader.offsetY = GameCore.leader.drawY + GameCore.cameraY;
		if (GameCore.cameraX == targetX && GameCore.cameraY == targetY)
		{
			scriptWaiting = false;
			gameState = 18;
			ScriptRunner.scriptState = 1;
		}
	}

	/**
	 * Steps toward target without passing it. From -10 to -24 with step 8 it gives -18, then -24.
	 */
	private static int approach(int value, int target, int step)
	{
		return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
	}

	private static int packNumber(String path)
	{
		try
		{
			// An empty path or one with no '.' or no number throws and falls back to 0.
			return Integer.parseInt(path.substring(1, path.indexOf('.')));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// Followers stand on the leader's trail, four steps apart
	private static void followLeader()
	{
		for (int i = 1; i < actorList.size(); i++)
		{
			BattleUnit follower = (BattleUnit)actorList.elementAt(i);
			// Trail entries are x, y and facing. Follower i takes entry i * 4, clamped to the last
			// one; with 10 entries, follower 3 takes entry 9.
			int[] spot = GameCore.trail[Math.min(i * 4, GameCore.trail.length - 1)];
			follower.drawX = spot[0];
			follower.drawY = spot[1];
			follower.dirY = (byte)spot[2];
		}
	}

	/**
	 * Units with speed above 0 wait moveDelay ticks, then walk one tile in a random direction.
	 * Their minimum and extra wait were kept in defense and dir by opcode 110.
	 */
	private static void wander()
	{
		for (int i = 1; i < ScriptRunner.units.size(); i++)
		{
			BattleUnit unit = (BattleUnit)ScriptRunner.units.elementAt(i);
			// Leaves out units with no speed, flipped or paused units, and those with no step
			// size, which also keeps the division below from dividing by zero.
			if (unit.speed <= 0 || unit.flipped || unit.paused || unit.moveStepPx <= 0)
			{
				continue;
			}
			if (unit.moveStepsLeft > 0)
			{
				unit.moveStepsLeft--;
				// Blocked steps are still used up, so a blocked unit stands still for that tile.
				if (GameCore.scriptRunner.canMoveTo(unit))
				{
					unit.moveStep(-unit.dirY);
				}
			}
			else if (--unit.moveDelay <= 0)
			{
				int[] directions = { -2, -1, 1, 2 };
				unit.setFacing(directions[(GameCore.random.nextInt() >>> 1) % 4]);
				// A tile's worth of steps: a 16-pixel tile at 4 pixels a step gives 4.
				unit.moveStepsLeft = GameCore.map.tileWidth / unit.moveStepPx;
				// Waits defense ticks plus 0 to dir more, at least 1. Defense 20 and dir 10 give
				// 20 to 30 ticks.
				unit.moveDelay = Math.max(1, unit.defense + (GameCore.random.nextInt() >>> 1) % (unit.dir + 1));
			}
		}
	}

	private void turnPage()
	{
		// The first confirm shows the rest of the page at once, and only the next one turns the
		// page.
		if (charIndex < pageLength())
		{
			charIndex = pageLength();
			return;
		}
		lineIndex += PAGE_LINES;
		charIndex = 0;
		// With 10 lines, pages start at 0, 4 and 8; at 12 the talk ends and the script resumes.
		if (lineIndex >= pageTexts.length)
		{
			pageTexts = null;
			gameState = mapReady ? 18 : 16;
			ScriptRunner.scriptState = 1;
		}
	}

	private static int pageLength()
	{
		int length = 0;
		for (int i = lineIndex; i < lineIndex + PAGE_LINES && i < pageTexts.length; i++)
		{
			length += pageTexts[i].length();
		}
		return length;
	}

	// Closes the shown message; a queued one follows
	private static void closeMessage()
	{
		messageMenu = null;
		// Goes back before showing the next queued message, which can then set its own state.
		gameState = returnGameState;
		ScriptRunner.scriptState = 1;
		if (eventQueue.size() > 0)
		{
			MessageTask next = (MessageTask)eventQueue.elementAt(0);
			eventQueue.removeElementAt(0);
			next.showMessage();
		}
	}

	public final void showChoiceMenu()
	{
		String[] labels = new String[menuItemCount];
		System.arraycopy(menuLabels, 0, labels, 0, menuItemCount);
		choiceMenu = new Menu(labels, 0, 0, menuItemCount, 1, 80);
		choiceMenu.centerX();
		choiceMenu.centerY();
		// State 2 holds the script until onMenuEvent stores the answer in variable "choice".
		ScriptRunner.scriptState = 2;
	}

	public final void onMenuEvent(Menu menu, int action, int index)
	{
		// Only action 0 is handled; any other action is ignored.
		if (action != 0)
		{
			return;
		}
		if (menu == soundMenu)
		{
			// Index 0 is the "是" answer, which turns music on.
			GameCore.musicPlayer.setMusicEnabled(index == 0);
			soundMenu = null;
			changeState(0);
		}
		else if (menu == titleMenu)
		{
			onTitleChoice(index);
		}
		else if (menu == slotMenu && saveExists(index))
		{
			slotMenu = null;
			loadGame(true, index);
		}
		else if (menu == mainMenu && phase == 0)
		{
			onCommand(index);
		}
		else if (menu == skillMenu && phase == 2)
		{
			BattleUnit member = (BattleUnit)actorList.elementAt(actor);
			chosenSkill = skillIds[index];
			// The cost is checked against the member's current baseDefense. When it falls short,
			// the message shows and phase 2 stays, so another skill can be picked.
			if (baseDefense[member.index] < skills.costs[chosenSkill])
			{
				GameCore.scriptRunner.showMessage("魔法不足！", 1000, false);
			}
			else if (skills.targets[chosenSkill] == 1)
			{
				strike(-1);
			}
			else
			{
				chooseTarget();
			}
		}
		else if (menu == choiceMenu)
		{
			choiceMenu = null;
			ScriptRunner.setVariable("choice", index);
			ScriptRunner.scriptState = 1;
		}
	}

	private void onTitleChoice(int index)
	{
		switch (index)
		{
		case 0:
			newGame();
			break;
		case 1:
			// All ten labels are refreshed, and the menu shows five rows at once.
			for (int i = 0; i < 10; i++)
			{
				refreshSaveSlot(i);
			}
			slotMenu = new Menu(saveInfos, 0, 0, 5, 1, 150);
			slotMenu.centerX();
			slotMenu.centerY();
			break;
		case 2:
		case 3:
			// Index 2 shows infoTexts[0] (help) and index 3 shows infoTexts[1] (about).
			scroller = new CreditsScroller(GameText.infoTexts[index - 2], 190, 270, GameText.fontHeight, 0, GameText.font, true);
			CreditsScroller.blackBackground = false;
			gameState = 2;
			break;
		case 4:
			// Nulling loop ends the thread before the MIDlet is destroyed.
			loop = null;
			gameState = -1;
			CondorHeroMidlet.instance.notifyDestroyed();
			break;
		default:
			break;
		}
	}

	// A fresh party of the leader alone, then the opening script of the common pack
	private void newGame()
	{
		for (int i = 0; i < ScriptRunner.variableValues.length; i++)
		{
			ScriptRunner.variableValues[i] = 0;
		}
		for (int i = 0; i < ScriptRunner.counters.length; i++)
		{
			ScriptRunner.counters[i] = 0;
		}
		for (int i = 0; i < GameText.messages.length; i++)
		{
			GameText.messages[i] = null;
		}
		for (int i = 0; i < 5; i++)
		{
			for (int j = 0; j < 20; j++)
			{
				heroSkills[i][j] = -1;
			}
			for (int j = 0; j < 5; j++)
			{
				heroEquipment[i][j] = -1;
			}
			lastSkillIndex[i] = -1;
		}
		for (int i = 0; i < itemCounts.length; i++)
		{
			itemCounts[i] = 0;
		}
		money = 0;
		cursorIndex = 0;
		packPath = "";
		// With no map, draw shows nothing of the map until the start script loads one and tick
		// leaves state 16.
		GameCore.map = null;
		ScriptRunner.clearUnits();
		GameCore.leader = new BattleUnit(0, 0);
		// wander passes over flipped units.
		GameCore.leader.flipped = true;
		mapReady = false;
		gameState = 16;
		ScriptRunner.loadScript(coPack, "/start.s");
	}

	public final void paint(Graphics graphics)
	{
		// The same lock run holds while ticking, so drawing never sees a tick halfway done.
		synchronized (lock)
		{
			try
			{
				draw(graphics);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void draw(Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setFont(GameText.font);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		switch (gameState)
		{
		case 0:
			titleMenu.paint(graphics);
			if (slotMenu != null)
			{
				slotMenu.paint(graphics);
			}
			return;
		case 1:
			graphics.setColor(16777215);
			graphics.drawString("是否开启音乐？", 120, 120, Graphics.TOP | Graphics.HCENTER);
			soundMenu.paint(graphics);
			return;
		case 2:
			if (scroller != null)
			{
				scroller.paint(graphics);
			}
			return;
		default:
			break;
		}
		// && binds tighter than ||, so a message counts as battle only when it returns to state
		// 15. The map shows while it is ready or while ending text covers it.
		if (gameState == 15 || gameState == 24 || gameState == 10 && returnGameState == 15 || cursorIndex != 0)
		{
			drawBattle(graphics);
		}
		else if (GameCore.map != null && (mapReady || endingText != null))
		{
			drawMap(graphics);
		}
		if (endingText != null)
		{
			BackgroundPainter.drawBackground(graphics);
			graphics.setColor(16777215);
			String[] lines = GraphicsUtil.wrapText(endingText, 200);
			// endingLine is used as the loop counter.
			for (endingLine = 0; endingLine < lines.length; endingLine++)
			{
				graphics.drawString(lines[endingLine], 120, 150 + endingLine * GameText.fontHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (gameState == 8 || gameState == 9)
		{
			drawTalk(graphics);
		}
		if (messageMenu != null)
		{
			messageMenu.paint(graphics);
		}
		if (choiceMenu != null)
		{
			graphics.setColor(16777215);
			// currentFile is drawn as a heading 40 pixels above the choice menu.
			graphics.drawString(currentFile, 120, choiceMenu.y - 40, Graphics.TOP | Graphics.HCENTER);
			choiceMenu.paint(graphics);
		}
		if (scoresShown)
		{
			drawFrame(graphics, 50, 80, 140, 30 + bestScores.length * GameText.fontHeight);
			graphics.setColor(16777215);
			for (int i = 0; i < bestScores.length; i++)
			{
				graphics.drawString((i + 1) + "、" + bestScores[i], 120, 95 + i * GameText.fontHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (scriptScroller != null)
		{
			scriptScroller.paint(graphics);
		}
		// The game menu is drawn last, over everything else.
		if (sceneManager.isActive())
		{
			sceneManager.paint(graphics);
		}
	}

	private static void drawMap(Graphics graphics)
	{
		GameCore.map.paint(graphics);
		for (int i = 0; i < spriteCount; i++)
		{
			if (spriteImages[i] == null)
			{
				continue;
			}
			// Frames sit side by side in one strip. A 96-pixel image with 3 frames gives 32-pixel
			// frames, and at blinkTick 13 it shows frame 13 / 4 % 3 = 0.
			int frames = Math.max(1, spriteFrames[i]);
			int width = spriteImages[i].getWidth() / frames;
			int x = spriteCellX[i] * GameCore.map.tileWidth + spriteOffsetX[i] + GameCore.cameraX;
			int y = spriteCellY[i] * GameCore.map.tileHeight + spriteOffsetY[i] + GameCore.cameraY;
			GraphicsUtil.drawImageFrame(graphics, spriteImages[i], blinkTick / 4 % frames * width, 0, width, spriteImages[i].getHeight(), 0, x, y);
		}
		for (int i = 0; i < ScriptRunner.units.size(); i++)
		{
			BattleUnit unit = (BattleUnit)ScriptRunner.units.elementAt(i);
			if (unit.visible && unit.animation != null)
			{
				drawUnit(graphics, unit);
			}
		}
	}

	// Modules 0..3 face down, up, left and right; opcode 98 plays module hp instead
	private static void drawUnit(Graphics graphics, BattleUnit unit)
	{
		int module;
		int frame;
		if (unit.active)
		{
			module = unit.hp;
			frame = unit.maxHp;
		}
		else
		{
			switch (unit.dirY)
			{
			case 1:
				module = 1;
				break;
			case 2:
				module = 2;
				break;
			case -2:
				module = 3;
				break;
			default:
				module = 0;
			}
			// A walking unit's frame comes from its move count, wrapped by the number of frames in
			// the module.
			frame = unit.moveCount % Math.max(1, unit.animation.getPartCount(module));
		}
		unit.animation.drawFrame(graphics, module, frame, unit.drawX + GameCore.cameraX, unit.drawY + GameCore.cameraY);
	}

	private static void drawTalk(Graphics graphics)
	{
		BoxDrawer.drawBox(graphics, 5, 200, 230, 115, 2894932);
		graphics.setColor(16577434);
		graphics.drawString(footerText, 15, 205, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(16777215);
		int shown = charIndex;
		// shown is a budget of characters. With charIndex 7 and lines of 5 and 6 characters, the
		// first line shows in full and the second shows 2. Text rows start one row below the
		// footer.
		for (int i = lineIndex; i < lineIndex + PAGE_LINES && i < pageTexts.length && shown > 0; i++)
		{
			String line = pageTexts[i];
			graphics.drawString(line.substring(0, Math.min(shown, line.length())), 15, 205 + (i - lineIndex + 1) * (GameText.fontHeight + 2), Graphics.TOP | Graphics.LEFT);
			shown -= line.length();
		}
	}

	// Keeps the leader's place on the map while the battle lasts; opcode 25 restores it
	public final void setScreenState(int state)
	{
		BattleUnit leader = GameCore.leader;
		showOptions = true;
		heroX = leader.drawX;
		heroY = leader.drawY;
		heroW = leader.offsetX;
		heroH = leader.offsetY;
		heroDir = leader.dirY;
		savedX = GameCore.cameraX;
		savedY = GameCore.cameraY;
		messageMenu = null;
		eventQueue.removeAllElements();
		// The state is usually 24, which makes the next tick build the battle.
		gameState = state;
	}

	/**
	 * The enemies of bossStage (-1 none) from spriteTable, the party with a BuffState each, and
	 * the theme; the boss theme when opcode 83 shares its ids.
	 */
	private void buildBattle()
	{
		Vector built = new Vector();
		for (int i = 0; i < bossStage.length; i++)
		{
			if (bossStage[i] < 0)
			{
				continue;
			}
			BattleUnit enemy = new BattleUnit(bossStage[i], -1);
			enemy.animation = new TileSprite("/animation", enemy.animName);
			// Keeps the starting hpMax in originY, since hurtEnemy lowers hpMax as the enemy takes
			// damage.
			enemy.originY = enemy.hpMax;
			// Enemies stand in two columns, 50 pixels apart by row: the first at (30, 70), the
			// second at (70, 120), the third at (30, 170).
			enemy.drawX = 30 + built.size() % 2 * 40;
			enemy.drawY = 70 + built.size() * 50;
			enemy.finished = false;
			built.addElement(enemy);
		}
		enemies = new BattleUnit[built.size()];
		built.copyInto(enemies);
		buffs = new BuffState[actorList.size()];
		for (int i = 0; i < buffs.length; i++)
		{
			buffs[i] = new BuffState(((BattleUnit)actorList.elementAt(i)).animation);
		}
		if (effectImage == null)
		{
			effectImage = GraphicsUtil.loadImage("/battle/marker.png");
			backgroundImage = GraphicsUtil.loadImage("/battle/hit.png");
		}
		mainMenu = new Menu(new String[] { "攻", "技", "防", "物", "逃" }, 0, 0, 1, 1, 0);
		mainMenu.commandMode = true;
		mainMenu.showFrame = false;
		// The boss theme plays only when bossStage is the very array held in sceneData.bossIds.
		GameCore.musicPlayer.playThemeTrack(bossStage == ScriptRunner.sceneData.bossIds);
		battleOver = 0;
		allyAttacking = false;
		hitPending = false;
		enemyAttacking = false;
		enemyTurnActive = false;
		// nextMember increments actor first, so -1 starts the round at the first living member.
		actor = -1;
		nextMember();
		gameState = 15;
	}

	// The next living member commands; after the last the enemies act
	private void nextMember()
	{
		allyTurnActive = false;
		while (++actor < actorList.size())
		{
			if (!((BattleUnit)actorList.elementAt(actor)).finished)
			{
				phase = 0;
				mainMenu.makeActive();
				return;
			}
		}
		// With no member left to command, the enemies act, starting from the first.
		enemyActing = -1;
		enemyTurnActive = true;
		phase = 4;
	}

	private void battleKey(int key)
	{
		if (phase == 0)
		{
			mainMenu.handleKey(key);
		}
		else if (phase == 2)
		{
			if (key == 7)
			{
				phase = 0;
				mainMenu.makeActive();
			}
			else
			{
				skillMenu.handleKey(key);
			}
		}
		else if (phase == 1)
		{
			// Hides the old target's bar before any change, and key 7 goes back to the commands.
			enemies[targetIndex].showBar = false;
			if (key == 7)
			{
				phase = 0;
				return;
			}
			if (isConfirmKey(key))
			{
				strike(targetIndex);
				return;
			}
			// Keys 1, 3, 50 and 52 move to the previous enemy and any other key to the next. With
			// 3 enemies, going back from 0 gives (0 - 1 + 3) % 3 = 2. Finished enemies are
			// skipped.
			int step = key == 1 || key == 3 || key == 50 || key == 52 ? -1 : 1;
			do
			{
				targetIndex = (targetIndex + step + enemies.length) % enemies.length;
			}
			while (enemies[targetIndex].finished);
			enemies[targetIndex].showBar = true;
		}
	}

	private void onCommand(int cell)
	{
		BattleUnit member = (BattleUnit)actorList.elementAt(actor);
		switch (cell)
		{
		case 0:
			chosenSkill = -1;
			chooseTarget();
			break;
		case 1:
			int count = 0;
			// Reads entries 0 to lastSkillIndex. At -1 the array is empty, count stays 0 and the
			// command menu stays.
			byte[] ids = new byte[lastSkillIndex[member.index] + 1];
			for (int i = 0; i < ids.length; i++)
			{
				// Only skills of kind 0 are offered here.
				if (skills.kinds[heroSkills[member.index][i]] == 0)
				{
					ids[count++] = heroSkills[member.index][i];
				}
			}
			if (count == 0)
			{
				return;
			}
			skillIds = new byte[count];
			String[] names = new String[count];
			for (int i = 0; i < count; i++)
			{
				skillIds[i] = ids[i];
				names[i] = skills.names[ids[i]] + " " + skills.costs[ids[i]];
			}
			// Shows at most four rows, with each name followed by its cost.
			skillMenu = new Menu(names, 0, 0, Math.min(4, count), 1, 100);
			skillMenu.centerX();
			skillMenu.y = 200;
			phase = 2;
			break;
		case 2:
			// Defending uses up the member's action at once.
			buffs[actor].applyBuff(50, 1, 5);
			endAction();
			break;
		case 3:
			// Screen 3 of the game menu lists items; useItem ends the member's action through
			// itemUsedInBattle.
			GameMenu.screenId = 3;
			GameMenu.resetIndices();
			sceneManager.setActive(true);
			break;
		default:
			if (canEscape)
			{
				// battleTick ends the battle once this message has closed.
				battleOver = 3;
				GameCore.scriptRunner.showMessage("逃跑成功！", 1000, false);
			}
			else
			{
				GameCore.scriptRunner.showMessage("这场战斗无法逃跑！", 1000, false);
			}
		}
	}

	private void chooseTarget()
	{
		targetIndex = 0;
		// The loop has no bound of its own; checkBattleEnd ends the battle once no enemy stands.
		while (enemies[targetIndex].finished)
		{
			targetIndex++;
		}
		enemies[targetIndex].showBar = true;
		phase = 1;
	}

	// An attack, or the chosen skill on one enemy or on all of them by its targets
	private void strike(int target)
	{
		BattleUnit member = (BattleUnit)actorList.elementAt(actor);
		int damage;
		if (chosenSkill < 0)
		{
			// Attack is the member's scaled baseHp less the defense of the target's enemy type,
			// for example 30 - 12 = 18, and at least 1 per hit.
			damage = buffs[actor].scaleAttack(baseHp[member.index]) - spriteTable.defenseValues[enemies[target].index];
		}
		else
		{
			damage = skills.values[chosenSkill];
			baseDefense[member.index] -= skills.costs[chosenSkill];
		}
		for (int i = 0; i < enemies.length; i++)
		{
			// With target -1, i == target never holds, so an all-target skill hits only living
			// enemies through the second test.
			if (i == target || chosenSkill >= 0 && skills.targets[chosenSkill] == 1 && !enemies[i].finished)
			{
				hurtEnemy(enemies[i], Math.max(1, damage));
			}
		}
		allyAttacking = true;
		endAction();
	}

	private static void hurtEnemy(BattleUnit enemy, int damage)
	{
		// Here hpMax is the enemy's current HP, clamped at 0, and the enemy is finished at 0.
		enemy.hpMax = Math.max(0, enemy.hpMax - damage);
		enemy.finished = enemy.hpMax == 0;
		enemy.triggerHit(damage);
		activeIcon = enemy.index;
		iconFrame = 1;
	}

	private void endAction()
	{
		// allyTurnActive is true only for an action taken outside the enemy turn.
		allyTurnActive = !enemyTurnActive;
		hitPending = true;
		// The pause after each action lasts 10 ticks, which is 400 ms.
		waitTicks = 10;
		phase = 3;
	}

	// A member's items-screen choice is its action
	private void itemUsedInBattle()
	{
		sceneManager.setActive(false);
		endAction();
	}

	private void battleTick()
	{
		if (iconFrame > 0 && ++iconFrame > 10)
		{
			iconFrame = 0;
		}
		for (int i = 0; i < enemies.length; i++)
		{
			enemies[i].decayShake();
		}
		if (battleOver != 0)
		{
			// A battle that is over waits for its last message to close.
			if (messageMenu == null)
			{
				endBattle();
			}
			return;
		}
		if (phase == 3 && --waitTicks <= 0)
		{
			allyAttacking = false;
			allyTurnActive = false;
			enemyAttacking = false;
			hitPending = false;
			// Ends are checked only after the pause, so the last hit is shown first.
			if (checkBattleEnd())
			{
				return;
			}
			if (enemyTurnActive)
			{
				phase = 4;
			}
			else
			{
				nextMember();
			}
		}
		else if (phase == 4)
		{
			enemyAct();
		}
	}

	// Each living enemy hits a living member; after the last the buffs tick and a round begins
	private void enemyAct()
	{
		// Each call lets one enemy act and returns. The next enemy acts after the pause that
		// endAction starts.
		while (++enemyActing < enemies.length)
		{
			BattleUnit enemy = enemies[enemyActing];
			if (enemy.finished)
			{
				continue;
			}
			Vector living = new Vector();
			for (int i = 0; i < actorList.size(); i++)
			{
				if (!((BattleUnit)actorList.elementAt(i)).finished)
				{
					living.addElement(new Integer(i));
				}
			}
			int target = ((Integer)living.elementAt((GameCore.random.nextInt() >>> 1) % living.size())).intValue();
			BattleUnit member = (BattleUnit)actorList.elementAt(target);
			// Damage is the enemy's dirX less the target's scaled heroLuck, at least 1. The target
			// is picked at random from the living members.
			int damage = Math.max(1, enemy.dirX - buffs[target].scaleDefense(heroLuck[member.index]));
			allyHp[member.index] = Math.max(0, allyHp[member.index] - damage);
			member.finished = allyHp[member.index] == 0;
			activeIcon = member.index;
			iconFrame = 1;
			enemyAttacking = true;
			endAction();
			return;
		}
		enemyTurnActive = false;
		// After the last enemy, every buff ticks once and the round starts again from the first
		// member.
		for (int i = 0; i < buffs.length; i++)
		{
			buffs[i].tickBuffs();
		}
		actor = -1;
		nextMember();
	}

	// Victory when no enemy stands, defeat when no member does
	private boolean checkBattleEnd()
	{
		boolean enemiesOut = true;
		for (int i = 0; i < enemies.length; i++)
		{
			enemiesOut &= enemies[i].finished;
		}
		boolean partyOut = true;
		for (int i = 0; i < actorList.size(); i++)
		{
			partyOut &= ((BattleUnit)actorList.elementAt(i)).finished;
		}
		// Defeat is checked first, so a battle where both sides are out counts as lost.
		if (partyOut)
		{
			battleOver = 2;
			GameCore.scriptRunner.showMessage("全军覆没……", 0, false);
		}
		else if (enemiesOut)
		{
			battleOver = 1;
			int exp = 0;
			int gold = 0;
			for (int i = 0; i < enemies.length; i++)
			{
				// Every enemy's spawnX adds to the experience and its spawnY to the gold.
				exp += enemies[i].spawnX;
				gold += enemies[i].spawnY;
			}
			addMoney(gold);
			// Messages with time 0 stay until a key closes them.
			GameCore.scriptRunner.showMessage("战斗胜利！获得经验" + exp + "，金钱" + gold, 0, false);
			GameCore.scriptRunner.addExperience(exp);
		}
		return battleOver != 0;
	}

	/**
	 * After the last message: defeat returns to the title; otherwise the map comes back, by the
	 * after-battle script where one is given, else as opcode 25 restores it.
	 */
	private void endBattle()
	{
		enemies = new BattleUnit[0];
		allyTurnActive = false;
		enemyTurnActive = false;
		cursorIndex = 0;
		if (battleOver == 2)
		{
			changeState(0);
			return;
		}
		gameState = 18;
		GameCore.musicPlayer.playCurrentTrack();
		// Only a won battle runs the after-battle script; fleeing, or a win with no script,
		// restores the map as it was.
		if (battleOver == 1 && scriptName != null && scriptName.length() > 0)
		{
			ScriptRunner.loadScript(mapPack, scriptName);
		}
		else
		{
			GameCore.scriptRunner.restoreAfterBattle();
		}
	}

	private void drawBattle(Graphics graphics)
	{
		if (battleBackground == null)
		{
			battleBackground = GraphicsUtil.loadImage("/battle/bg.png");
		}
		graphics.drawImage(battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < enemies.length; i++)
		{
			BattleUnit enemy = enemies[i];
			if (!enemy.finished)
			{
				// decayShake's return shifts the enemy's x.
				enemy.animation.drawFrame(graphics, 3, 0, enemy.drawX + enemy.decayShake(), enemy.drawY);
				enemy.drawHpBar(graphics, enemy.drawX + 8, enemy.drawY + 28);
			}
			// The icon is drawn even for a finished enemy.
			enemy.drawIcon(graphics, 0, 19);
		}
		for (int i = 0; i < actorList.size(); i++)
		{
			BattleUnit member = (BattleUnit)actorList.elementAt(i);
			int x = 180;
			int y = 60 + i * 45;
			// Members stand at x 180, 45 pixels apart, using module 5 once finished and module 2
			// otherwise.
			member.animation.drawFrame(graphics, member.finished ? 5 : 2, 0, x, y);
			if (activeIcon == member.index && iconFrame > 0)
			{
				GraphicsUtil.drawImageFrame(graphics, backgroundImage, (iconFrame - 1) * backgroundImage.getWidth() / 10, 0, backgroundImage.getWidth() / 10, backgroundImage.getHeight(), 0, x - 2, y);
			}
			// The commanding member is highlighted only while choosing, in phases 0 to 2.
			graphics.setColor(i == actor && phase < 3 ? 16577434 : 16777215);
			// Shows the name, then allyHp, then baseDefense.
			graphics.drawString(member.imageName + " " + allyHp[member.index] + "/" + baseDefense[member.index], 235, y + 26, Graphics.TOP | Graphics.RIGHT);
		}
		if (gameState == 15 && battleOver == 0)
		{
			if (phase == 0)
			{
				mainMenu.paint(graphics);
			}
			else if (phase == 2)
			{
				skillMenu.paint(graphics);
			}
		}
	}

	// Event 0 returns to the title
	public final void runEvent(int event)
	{
		if (event == 0)
		{
			changeState(0);
		}
	}

	// The script waits until a key closes the scores
	public final void showScores()
	{
		scoresShown = true;
		ScriptRunner.scriptState = 2;
	}

	public final void showScrollText(String text, int n)
	{
		scriptScroller = new CreditsScroller(text, 190, 270, GameText.fontHeight, n, GameText.font, true);
	}

	public final void openPanel(int panel)
	{
		sceneManager.setActive(true);
		sceneManager.initForge();
	}

	// The items screen's chosen item restores HP and MP of the member chosen in the option menu
	public final void useItem()
	{
		int itemId = GameMenu.itemList[GameMenu.itemIndex];
		int hero = ((BattleUnit)actorList.elementAt(GameCore.optionMenu.selectedOption)).index;
		// HP is capped at allyMaxHp and baseDefense at defense. The member comes from the option
		// menu's selected index into actorList.
		allyHp[hero] = Math.min(allyMaxHp[hero], allyHp[hero] + armory.hpValues[itemId]);
		baseDefense[hero] = Math.min(defense[hero], baseDefense[hero] + armory.mpValues[itemId]);
		itemCounts[itemId]--;
		sceneManager.refreshItems();
		if (cursorIndex != 0)
		{
			// Inside a battle, using an item takes the member's turn.
			itemUsedInBattle();
		}
	}

	// The per-hero int stats a save keeps, in its order
	private static int[][] partyStats()
	{
		// The nine arrays in the order a save writes them. loadGame fills these same arrays, so
		// changing the order breaks saves made before.
		return new int[][] { allyHp, allyMaxHp, baseDefense, defense, baseHp, heroLuck, attack, heroSpd, heroBaseStat };
	}

	/**
	 * Slot n is record n + 1 of dahua2_save: a label, the map pack, the script that built the map,
	 * the leader's place and facing, money, the party, items, script variables, counters and quest
	 * texts.
	 */
	public final void saveGame(int slot)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The slot label is the map name followed by heroBaseStat[0]; refreshSaveSlot reads
			// only this first string.
			out.writeUTF(mapName + " 等级" + heroBaseStat[0]);
			out.writeUTF(packPath);
			out.writeUTF(saveName);
			out.writeUTF(mapName);
			out.writeInt(GameCore.leader.drawX);
			out.writeInt(GameCore.leader.drawY);
			out.writeByte(GameCore.leader.dirY);
			out.writeInt(money);
			int[][] stats = partyStats();
			for (int hero = 0; hero < 5; hero++)
			{
				for (int i = 0; i < stats.length; i++)
				{
					out.writeInt(stats[i][hero]);
				}
				out.writeLong(expProgress[hero]);
				out.writeLong(expThreshold[hero]);
				out.writeLong(heroExpCap[hero]);
				out.write(heroSkills[hero]);
				out.writeByte(lastSkillIndex[hero]);
				out.write(heroEquipment[hero]);
			}
			for (int i = 0; i < itemCounts.length; i++)
			{
				out.writeInt(itemCounts[i]);
			}
			for (int i = 0; i < ScriptRunner.variableValues.length; i++)
			{
				out.writeInt(ScriptRunner.variableValues[i]);
			}
			for (int i = 0; i < ScriptRunner.counters.length; i++)
			{
				out.writeInt(ScriptRunner.counters[i]);
			}
			for (int i = 0; i < GameText.messages.length; i++)
			{
				// Null quest texts are written as empty strings, so writeUTF always gets a string.
				out.writeUTF(GameText.messages[i] == null ? "" : GameText.messages[i]);
			}
			// Record ids start at 1 in the record store, so slot 0 goes to record 1.
			RecordStoreUtil.save("dahua2_save", slot + 1, bytes.toByteArray());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Restores a slot, rebuilds its map by the lines of its script before the first message or
	 * opcode 25, and puts the leader back where they stood.
	 */
	public final void loadGame(boolean flag, int slot)
	{
		try
		{
			// A slot with no record fails here and is only printed.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStoreUtil.load("dahua2_save", slot + 1)));
			// Skips the slot label.
			in.readUTF();
			String pack = in.readUTF();
			String script = in.readUTF();
			mapName = in.readUTF();
			int x = in.readInt();
			int y = in.readInt();
			byte facing = in.readByte();
			money = in.readInt();
			int[][] stats = partyStats();
			for (int hero = 0; hero < 5; hero++)
			{
				for (int i = 0; i < stats.length; i++)
				{
					stats[i][hero] = in.readInt();
				}
				expProgress[hero] = in.readLong();
				expThreshold[hero] = in.readLong();
				heroExpCap[hero] = in.readLong();
				in.readFully(heroSkills[hero]);
				lastSkillIndex[hero] = in.readByte();
				in.readFully(heroEquipment[hero]);
			}
			for (int i = 0; i < itemCounts.length; i++)
			{
				itemCounts[i] = in.readInt();
			}
			for (int i = 0; i < ScriptRunner.variableValues.length; i++)
			{
				ScriptRunner.variableValues[i] = in.readInt();
			}
			for (int i = 0; i < ScriptRunner.counters.length; i++)
			{
				ScriptRunner.counters[i] = in.readInt();
			}
			for (int i = 0; i < GameText.messages.length; i++)
			{
				GameText.messages[i] = in.readUTF();
			}
			cursorIndex = 0;
			messageMenu = null;
			eventQueue.removeAllElements();
			ScriptRunner.clearUnits();
			// Built after the variables are read, so "role" comes from the save.
			GameCore.leader = new BattleUnit(ScriptRunner.getVariable("role"), 0);
			GameCore.leader.flipped = true;
			packPath = pack;
			mapPack = new GameContext(pack);
			ScriptRunner.loadScript(mapPack, script);
			// Replays the saved script only while it keeps running, stopping one line short of
			// scriptPauseIndex.
			while (ScriptRunner.scriptIndex < ScriptRunner.scriptPauseIndex - 1 && ScriptRunner.scriptState == 1)
			{
				GameCore.scriptRunner.advanceScript();
			}
			// Stops the script and drops its remaining lines so nothing more of it runs after the
			// replay.
			ScriptRunner.scriptState = 0;
			ScriptRunner.scriptLines.removeAllElements();
			GameCore.scriptRunner.moveUnitTo(x, y, true);
			GameCore.leader.dirY = facing;
			for (int i = 0; i < actorList.size(); i++)
			{
				BattleUnit member = (BattleUnit)actorList.elementAt(i);
				// Members restored with no HP start out finished.
				member.finished = allyHp[member.index] <= 0;
			}
			Assets.loaded = false;
			mapReady = true;
			mapIndex = packNumber(pack);
			gameState = 18;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean saveExists(int slot)
	{
		return RecordStoreUtil.load("dahua2_save", slot + 1) != null;
	}

	public final void refreshSaveSlot(int slot)
	{
		String label = "没有存档";
		try
		{
			// An empty or unreadable slot throws, and the label stays the default. Slot 0 shows as
			// "1、" followed by the label.
			label = new DataInputStream(new ByteArrayInputStream(RecordStoreUtil.load("dahua2_save", slot + 1))).readUTF();
		}
		catch (Exception e)
		{
		}
		saveInfos[slot] = (slot + 1) + "、" + label;
	}

	// Drops the named entry of the image cache
	public static void unloadAnimation(String name)
	{
		for (int i = 0; i < cacheCount; i++)
		{
			if (name.equals(stringCache[i]))
			{
				// Moves the last entry into the hole, so entry order is not kept. With 4 entries,
				// removing index 1 puts entry 3 at 1 and leaves 3.
				cacheCount--;
				stringCache[i] = stringCache[cacheCount];
				imageCache[i] = imageCache[cacheCount];
				stringCache[cacheCount] = null;
				imageCache[cacheCount] = null;
				return;
			}
		}
	}

	public static int calcUpgradeCost(int hero)
	{
		// Level 3 costs 3 * 3 * 20 + 30 = 210.
		return heroBaseStat[hero] * heroBaseStat[hero] * 20 + 30;
	}

	// Adds (sign 1) or removes (sign -1) an item's stats; id -1 is an empty slot
	public static void addStats(int hero, int itemId, int sign)
	{
		if (itemId < 0)
		{
			return;
		}
		// An item's hp, mp, attack, defense and speed columns go into allyMaxHp, defense, baseHp,
		// heroLuck and attack. Sign -1 undoes the same item's sign 1 exactly.
		allyMaxHp[hero] += sign * armory.hpValues[itemId];
		defense[hero] += sign * armory.mpValues[itemId];
		baseHp[hero] += sign * armory.attackValues[itemId];
		heroLuck[hero] += sign * armory.defenseValues[itemId];
		attack[hero] += sign * armory.speedValues[itemId];
	}

	// Owned less worn
	public static void refreshItemCounts()
	{
		for (int i = 0; i < itemCounts.length; i++)
		{
			displayCounts[i] = itemCounts[i];
		}
		for (int hero = 0; hero < 5; hero++)
		{
			for (int slot = 0; slot < 5; slot++)
			{
				if (heroEquipment[hero][slot] >= 0)
				{
					// Owning 2 of an item that one hero wears leaves 1 to show.
					displayCounts[heroEquipment[hero][slot]]--;
				}
			}
		}
	}

	public static byte[] getActiveIndices()
	{
		// Refreshes displayCounts as well, though the ids below come from itemCounts, so worn
		// items are listed too.
		refreshItemCounts();
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++)
		{
			if (itemCounts[i] > 0)
			{
				count++;
			}
		}
		byte[] ids = new byte[count];
		count = 0;
		for (int i = 0; i < itemCounts.length; i++)
		{
			if (itemCounts[i] > 0)
			{
				ids[count++] = (byte)i;
			}
		}
		return ids;
	}

	public static void addMoney(int amount)
	{
		money += amount;
		// Copies money into script variable "money" so scripts can test it.
		ScriptRunner.setVariable("money", money);
	}
}
