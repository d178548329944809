/**
 * Offset constants; OFFSET_Y and OFFSET_CENTER_Y follow TableLayout.TABLE_TOP and come to 260 when
 * that is 320.
 */
interface OffsetLayout
{
	static final int OFFSET_X = ScreenLayout.WIDTH_2;
	static final int OFFSET_Y = (TableLayout.TABLE_TOP - 60);
	static final int OFFSET_CENTER_X = ScreenLayout.WIDTH_2;
	static final int OFFSET_CENTER_Y = OffsetLayout.OFFSET_Y;
}
