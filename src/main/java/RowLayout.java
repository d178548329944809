/**
 * Row constants built from ScreenSize: each top, left and inner value copies ROW_TOP_Y, and each
 * bottom and right value comes to 270, so changing one side means changing each copy.
 */
interface RowLayout
{
	/**
	 * Quarter of the screen width less 30: 80 - 30 = 50.
	 */
	static final int ROW_TOP_Y = (ScreenSize.CENTER_W >> 1) - 30;
	static final int ROW_BOTTOM_Y = ScreenSize.SCREEN_W - (ScreenSize.CENTER_W >> 1) + 30;
	static final int ROW_LEFT_Y = RowLayout.ROW_TOP_Y;
	static final int ROW_RIGHT_Y = ScreenSize.SCREEN_W - (ScreenSize.CENTER_W >> 1) + 30;
	static final int ROW_LEFT_MID = RowLayout.ROW_TOP_Y;
	static final int ROW_RIGHT_MID = ScreenSize.SCREEN_W - (ScreenSize.CENTER_W >> 1) + 30;
	static final int ROW_LEFT_INNER = RowLayout.ROW_TOP_Y;
	static final int ROW_RIGHT_INNER = RowLayout.ROW_BOTTOM_Y;
	static final int ROW_INNER_Y = RowLayout.ROW_TOP_Y + 30;
	static final int ROW_W = ScreenSize.CENTER_W;
	/**
	 * (240 - 80) - 25 = 135; ROW_OFFSET_Y below is (320 - 140) - 4 = 176.
	 */
	static final int ROW_OFFSET_X = (ScreenSize.SCREEN_H - 80) - 25;
	static final int ROW_OFFSET_Y = (ScreenSize.SCREEN_W - 140) - 4;
}
