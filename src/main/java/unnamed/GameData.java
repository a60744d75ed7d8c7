/*
 * Static fields only: level ids, a stage map grid, the selected index and a stage count.
 */
package unnamed;

public final class GameData
{
	public static int[] levelIds;
	public static int[][] stageMap;
	public static int selected;
	public static int stageCount;
}
