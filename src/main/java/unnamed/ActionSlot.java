/*
 * Plain holder for one slot's kind, rectangle and active flag, with no behaviour.
 */
package unnamed;

public final class ActionSlot
{
	public int kind;
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean active;
}
