package unnamed;

/**
 * The three bosses of opcode 83: their ids, key/value pairs and two parameters each.
 */
public final class BossConfig
{
	public int[] bossIds = new int[3];
	public int[][] pairKeys = new int[3][];
	public int[][] pairValues = new int[3][];
	public int[] firstParams = new int[3];
	public int[] secondParams = new int[3];
}
