/**
 * Table edges from the screen width: left 294 and top 320, which OffsetLayout builds on.
 */
interface TableLayout
{
	static final int TABLE_LEFT = (ScreenLayout.WIDTH - 26);
	static final int TABLE_TOP = ScreenLayout.WIDTH;
}
