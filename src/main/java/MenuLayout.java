/**
 * Menu coordinates from ScreenLayout; on a 320 by 240 screen the menu sits at (117, 233), spans
 * 180 to 240 vertically and reaches 260 on the right.
 */
interface MenuLayout
{
	static final int MENU_X = (ScreenLayout.WIDTH_2 - 43);
	static final int MENU_Y = (ScreenLayout.HEIGHT - 7);
	/**
	 * Derived from MENU_X, so it is 112 and moves with any change to MENU_X.
	 */
	static final int MENU_CURSOR_Y = (MenuLayout.MENU_X - 5);
	static final int MENU_RIGHT = (ScreenLayout.WIDTH_2 + 100);
	static final int MENU_TOP = ScreenLayout.HEIGHT;
	static final int MENU_BOTTOM = (ScreenLayout.HEIGHT - 60);
	static final int MENU_CENTER_X = ScreenLayout.WIDTH_2;
	static final int MENU_ITEM_Y = (ScreenLayout.HEIGHT_2 + 60);
	static final int MENU_ITEM_END_Y = (ScreenLayout.HEIGHT_2 + 60);
}
