/*
 * Battle actor whose stats are copied from a row of BattleCanvas.spriteTable at construction, and
 * which tracks its screen position, facing, a hit-shake offset and animation frame counters.
 * Movement goes through slide, which keeps offsetX and offsetY within bounds and calls moveStep to
 * shift drawX and drawY by moveStepPx. hitTest, drawIcon and the effect drawing in drawHpBar all
 * read that same draw position. triggerHit starts a shake that repeated decayShake calls wind back
 * to zero. BattleCanvas.spriteTable must be loaded before any unit is built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit
{
	private int frameWidth;
	private int frameHeight;
	public TileSprite animation;
	public int index;
	public int hp;
	public int maxHp;
	public int level;
	public int attack;
	public int defense;
	public int speed;
	public byte dirY;
	public byte faceDir;
	public int dir;
	public String label;
	public boolean dead;
	public int state;
	public boolean visible;
	int offsetY;
	int offsetX;
	int drawY;
	int drawX;
	public boolean active;
	public boolean flipped;
	public boolean canMove;
	public boolean paused;
	int spawnX;
	int spawnY;
	public int typeId;
	int unitId;
	int originY;
	int hpMax;
	int mpMax;
	int dirX;
	int rangeX;
	int rangeY;
	int hitX;
	int hitY;
	int hitW;
	int hitH;
	private int shakeTimer;
	private int hitFrame;
	public boolean showBar;
	private int hitShake;
	int moveCount;
	int moveDelay;
	int moveStepsLeft;
	public int moveStepPx;
	public int stepSize;
	public int moveSpeed;
	private int animFrameA;
	int animFrameB;
	public boolean alive;
	public int turn;
	public boolean finished;
	String animName;
	String imageName;
	private boolean pendingAction;
	public int triggerCount;
	public int pathIndex;

	/**
	 * Clears the offsets and draw position and sets the facing value to 6; a unit whose table hp
	 * (hpMax) is zero or below is marked finished at once.
	 */
	public final void reset()
	{
		offsetY = 0;
		offsetX = 0;
		drawY = 0;
		drawX = 0;
		dirY = 6;
		visible = true;
		canMove = true;
		if (hpMax <= 0)
		{
			finished = true;
		}

	}

	/**
	 * index selects the row in BattleCanvas.spriteTable; several fields take columns whose names
	 * differ from theirs (spawnX from expValues, shakeTimer from dropValues, moveStepPx from
	 * flags, hitX from ids), so check the column when changing one.
	 */
	public BattleUnit(int index, int unitId)
	{
		frameWidth = 0;
		frameHeight = 0;
		paused = false;
		animFrameA = 0;
		animFrameB = 0;
		this.index = index;
		this.imageName = BattleCanvas.spriteTable.names[this.index];
		this.unitId = unitId;
		hpMax = BattleCanvas.spriteTable.hpValues[this.index];
		mpMax = BattleCanvas.spriteTable.mpValues[this.index];
		dirX = BattleCanvas.spriteTable.attackValues[this.index];
		spawnX = BattleCanvas.spriteTable.expValues[this.index];
		spawnY = BattleCanvas.spriteTable.goldValues[this.index];
		rangeX = BattleCanvas.spriteTable.rangeValues[this.index];
		rangeY = BattleCanvas.spriteTable.moveValues[this.index];
		shakeTimer = BattleCanvas.spriteTable.dropValues[this.index];
		moveStepPx = BattleCanvas.spriteTable.flags[this.index];
		hitX = BattleCanvas.spriteTable.ids[this.index];
		hitY = BattleCanvas.spriteTable.hitYValues[this.index];
		hitW = BattleCanvas.spriteTable.hitWValues[this.index];
		hitH = BattleCanvas.spriteTable.hitHValues[this.index];
		animName = BattleCanvas.spriteTable.imageNames[this.index];
		// The animation is loaded only when BattleCanvas.cursorIndex is not -1; otherwise
		// animation stays null, and nextFrameA and nextFrameB depend on it being set.
		if (BattleCanvas.cursorIndex != -1)
		{
			animation = new TileSprite("/animation", animName);
		}

		// reset runs last because it reads hpMax, which is only filled in above.
		reset();
	}

	public final void drawIcon(Graphics graphics, int x, int y)
	{
		// The icon image is a strip of ten frames side by side
		if (this.frameWidth == 0)
		{
			// The sizes are cached on the first call, so backgroundImage must be loaded by then;
			// for example, an image 200 pixels wide gives frameWidth 20.
			this.frameWidth = BattleCanvas.backgroundImage.getWidth() / 10;
			this.frameHeight = BattleCanvas.backgroundImage.getHeight();
		}

		// iconFrame counts from 1, and 0 means no icon: frame 3 draws from source x 2 *
		// frameWidth. Only the unit whose index equals activeIcon draws.
		if (this.index == BattleCanvas.activeIcon && BattleCanvas.iconFrame > 0)
		{
			GraphicsUtil.drawImageFrame(graphics, BattleCanvas.backgroundImage, (BattleCanvas.iconFrame - 1) * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, drawX + x + 8, drawY + y - 19);
		}
	}

	int nextFrameA()
	{
		// Advances and wraps the counter for animation part 0; with 4 frames, successive calls
		// return 1, 2, 3, 0, so the first call returns 1.
		if (++this.animFrameA >= this.animation.getPartCount(0))
		{
			this.animFrameA = 0;
		}

		return this.animFrameA;
	}

	int nextFrameB()
	{
		// Same as nextFrameA, but for animation part 1.
		if (++this.animFrameB >= this.animation.getPartCount(1))
		{
			this.animFrameB = 0;
		}

		return this.animFrameB;
	}

	public final void drawHpBar(Graphics graphics, int x, int y)
	{
		// Draws only while showBar is set and none of the attack, hit or turn flags on
		// BattleCanvas is set.
		if (this.showBar)
		{
			++this.hitFrame;
			if (this.hitFrame > 1000)
			{
				this.hitFrame = 0;
			}

			if (!BattleCanvas.allyAttacking && !BattleCanvas.hitPending && !BattleCanvas.allyTurnActive && !BattleCanvas.enemyAttacking && !BattleCanvas.enemyTurnActive)
			{
				// hitFrame wraps after 1000; hitFrame / 2 % 3 runs 0, 0, 1, 1, 2, 2, so the effect
				// image bobs 0, 2 or 4 pixels down and is shifted sideways by hitShake.
				graphics.drawImage(BattleCanvas.effectImage, x + this.hitShake, y - 56 - BattleCanvas.effectImage.getHeight() - 4 + 2 * (this.hitFrame / 2 % 3), Graphics.TOP | Graphics.HCENTER);
				// Units with index 5 or more also get a red bar hpMax * 30 / originY pixels wide
				// inside a white 34 x 5 outline; for example, hpMax 50 with originY 100 gives 15.
				// originY must be nonzero.
				if (this.index >= 5)
				{
					graphics.setColor(16777215);
					graphics.drawRect(x - 17, y + 3, 34, 5);
					int barWidth = this.hpMax * 30 / this.originY;
					graphics.setColor(16711680);
					graphics.fillRect(x - 17 + 2, y + 3 + 2, barWidth, 2);
				}
			}

		}
	}

	// Shrinks the shake offset each call, alternating its sign
	public final int decayShake()
	{
		// Starting from 4, successive calls return -3, 2, -1, 0, and it then stays at 0.
		if (this.hitShake == 0)
		{
			return this.hitShake;
		}
		else
		{
			this.hitShake = Math.abs(this.hitShake);
			--this.hitShake;
			if (this.hitShake % 2 == 1)
			{
				this.hitShake = -this.hitShake;
			}

			return this.hitShake;
		}
	}

	public final void triggerHit(int damage)
	{
		// The shake restarts at 4 only when the offset is zero or negative.
		if (this.hitShake <= 0)
		{
			this.hitShake = 4;
		}

	}

	public final boolean hitTest(int x, int y)
	{
		// The box is hitX, hitY from the draw position, and its edges count as inside; for
		// example, drawX 10, hitX 5 and hitW 20 accept x from 15 to 35. Invisible units never hit.
		return this.visible && x >= this.drawX + this.hitX && y >= this.drawY + this.hitY && x <= this.drawX + this.hitX + this.hitW && y <= this.drawY + this.hitY + this.hitH;
	}

	/**
	 * Codes -2 and 2 lower and raise drawX by moveStepPx, and -1 and 1 do the same to drawY; any
	 * other value still increments moveCount.
	 */
	public final void moveStep(int direction)
	{
		++this.moveCount;
		switch (direction)
		{
		case -2:
			this.drawX -= this.moveStepPx;
			return;
		case -1:
			this.drawY -= this.moveStepPx;
			return;
		case 1:
			this.drawY += this.moveStepPx;
			return;
		case 2:
			this.drawX += this.moveStepPx;
		default:
		}
	}

	/**
	 * The bound is checked before stepping, so the offset can pass 240 or 320 by part of a step:
	 * offsetX 238 with moveStepPx 4 moves to 242.
	 */
	public final void slide(int direction, int targetX, int targetY, int limitX, int limitY)
	{
		switch (direction)
		{
		case -2:
			if (this.offsetX > 0)
			{
				this.offsetX -= this.moveStepPx;
				this.moveStep(direction);
			}
			break;
		case -1:
			if (this.offsetY > 0)
			{
				this.offsetY -= this.moveStepPx;
				this.moveStep(direction);
			}
			break;
		case 1:
			if (this.offsetY < 320)
			{
				this.offsetY += this.moveStepPx;
				this.moveStep(direction);
			}
			break;
		case 2:
			if (this.offsetX < 240)
			{
				this.offsetX += this.moveStepPx;
				this.moveStep(direction);
			}
		default:
		}
	}

	/**
	 * Maps a direction to the opposite facing code, for example -2 to setFacing(2).
	 */
	public final void setDirection(int direction)
	{
		switch (direction)
		{
		case -2:
			this.setFacing(2);
			return;
		case -1:
			this.setFacing(1);
			return;
		case 1:
			this.setFacing(-1);
			return;
		case 2:
			this.setFacing(-2);
		default:
		}
	}

	/**
	 * dirY stores the given code and faceDir its negation; other values leave both unchanged.
	 */
	public final void setFacing(int direction)
	{
		switch (direction)
		{

		case -2:
			this.dirY = -2;
			this.faceDir = 2;
			return;
		case -1:
			this.dirY = -1;
			this.faceDir = 1;
			return;
		case 1:
			this.dirY = 1;
			this.faceDir = -1;
			return;
		case 2:
			this.dirY = 2;
			this.faceDir = -2;
		}

	}

	public final void clearPending()
	{
		this.pendingAction = false;
	}
}
