/*
 * Holds one unit's timed status: three looping frame counters sized from parts 0, 2 and 3 of a
 * TileSprite, three state timers (atk, hp, def) and six bonus values, each with its own timer.
 * applyBuff starts an effect, and tickBuffs counts the timers down and clears each bonus when its
 * timer reaches zero. scaleAttack, scaleDefense and applyFlatBonus fold the current bonuses into a
 * value.
 */
package unnamed;

public final class BuffState
{
	private int slotACount;
	private int slotBCount;
	private int slotCCount;
	private int slotAIndex;
	private int slotBIndex;
	private int slotCIndex;
	private int atkBonusPct;
	private int atkBonusTimer;
	private int defBonusPct;
	private int defBonusTimer;
	private int spdBonusPct;
	private int spdBonusTimer;
	private int dodgeBonusPct;
	private int dodgeBonusTimer;
	private int fleeBonus;
	private int fleeBonusTimer;
	private int critBonus;
	private int critBonusTimer;
	private int hpPerTick;
	public int atkTimer;
	public int hpTimer;
	public int hpDelta;
	public int defTimer;

	public BuffState(TileSprite sprite)
	{
		// These timers start at -1, which tickBuffs leaves unchanged just like 0.
		atkTimer = -1;
		hpTimer = -1;
		defTimer = -1;
		slotACount = sprite.getPartCount(0);
		slotBCount = sprite.getPartCount(2);
		slotCCount = sprite.getPartCount(3);
	}

	public final int nextSlotA()
	{
		// Wraps at the part count; with 0 parts it returns 0.
		++slotAIndex;
		if (slotAIndex >= slotACount)
		{
			slotAIndex = 0;
		}

		return slotAIndex;
	}

	public final int nextSlotB()
	{
		++slotBIndex;
		if (slotBIndex >= slotBCount)
		{
			slotBIndex = 0;
		}

		return slotBIndex;
	}

	public final int nextSlotC()
	{
		++slotCIndex;
		if (slotCIndex >= slotCCount)
		{
			slotCIndex = 0;
		}

		return slotCIndex;
	}

	public final int scaleAttack(int value)
	{
		// The positive bonus (atkBonusPct) and the negative one (defBonusPct) add together; value
		// 80 with +20 and -10 gives 80 * 110 / 100 = 88, with integer division truncating.
		return value * (100 + atkBonusPct + defBonusPct) / 100;
	}

	public final int scaleDefense(int value)
	{
		// Same scheme for type 5 bonuses: spdBonusPct is positive, dodgeBonusPct negative.
		return value * (100 + spdBonusPct + dodgeBonusPct) / 100;
	}

	public final int applyFlatBonus(int value)
	{
		// Type 6 flat bonuses: positive fleeBonus plus negative critBonus.
		return value + fleeBonus + critBonus;
	}

	/**
	 * The timers, hpDelta and the bonus amounts are zeroed.
	 */
	public final void resetBuffs()
	{
		atkBonusPct = 0;
		defBonusPct = 0;
		spdBonusPct = 0;
		dodgeBonusPct = 0;
		fleeBonus = 0;
		critBonus = 0;
		atkTimer = 0;
		hpDelta = 0;
		hpTimer = 0;
		defTimer = 0;
		atkBonusTimer = 0;
		defBonusTimer = 0;
		spdBonusTimer = 0;
		dodgeBonusTimer = 0;
		fleeBonusTimer = 0;
		critBonusTimer = 0;
	}

	public final void tickBuffs()
	{
		if (atkTimer > 0)
		{
			--atkTimer;
		}

		if (hpTimer > 0)
		{
			// For example, applyBuff(30, 3, 1) gives hpPerTick 10, hpDelta 40 and hpTimer 4, and
			// four ticks bring hpDelta down to 0.
			hpDelta -= hpPerTick;
			--hpTimer;
		}

		if (defTimer > 0)
		{
			--defTimer;
		}

		if (atkBonusTimer > 0)
		{
			--atkBonusTimer;
			if (atkBonusTimer == 0)
			{
				atkBonusPct = 0;
			}
		}

		if (defBonusTimer > 0)
		{
			--defBonusTimer;
			if (defBonusTimer == 0)
			{
				defBonusPct = 0;
			}
		}

		if (spdBonusTimer > 0)
		{
			--spdBonusTimer;
			if (spdBonusTimer == 0)
			{
				spdBonusPct = 0;
			}
		}

		if (dodgeBonusTimer > 0)
		{
			--dodgeBonusTimer;
			if (dodgeBonusTimer == 0)
			{
				dodgeBonusPct = 0;
			}
		}

		if (fleeBonusTimer > 0)
		{
			--fleeBonusTimer;
			if (fleeBonusTimer == 0)
			{
				fleeBonus = 0;
			}
		}

		if (critBonusTimer > 0)
		{
			--critBonusTimer;
			if (critBonusTimer == 0)
			{
				critBonus = 0;
			}
		}

	}

	// Types below 4 are timed states; 4 to 6 are bonuses, stored apart by sign of the amount.
	public final void applyBuff(int amount, int turns, int type)
	{
		// Every timer is set to turns + 1, so an effect lasts through turns ticks and the next
		// tick clears it.
		if (type < 4)
		{
			switch (type)
			{
			case 1:
				// turns must be nonzero or this division throws; hpDelta starts one tick above
				// amount.
				hpPerTick = amount / turns;
				hpDelta = amount + hpPerTick;
				hpTimer = turns + 1;
				return;
			case 2:
				// Types 2 and 3 exclude each other: starting one ends the other's running timer.
				if (defTimer > 0)
				{
					defTimer = 0;
				}

				atkTimer = turns + 1;
				return;
			case 3:
				if (atkTimer > 0)
				{
					atkTimer = 0;
				}

				defTimer = turns + 1;
			default:
				return;
			}
		}
		else if (amount > 0)
		{
			switch (type)
			{
			case 4:
				atkBonusPct = amount;
				atkBonusTimer = turns + 1;
				return;
			case 5:
				spdBonusPct = amount;
				spdBonusTimer = turns + 1;
				return;
			case 6:
				fleeBonus = amount;
				fleeBonusTimer = turns + 1;
			default:
				return;
			}
		}
		else
		{
			// An amount of 0 also lands here and stores 0.
			switch (type)
			{
			case 4:
				defBonusPct = amount;
				defBonusTimer = turns + 1;
				return;
			case 5:
				dodgeBonusPct = amount;
				dodgeBonusTimer = turns + 1;
				return;
			case 6:
				critBonus = amount;
				critBonusTimer = turns + 1;
			default:
			}
		}
	}
}
