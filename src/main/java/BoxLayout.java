/**
 * Box position constants from ScreenLayout; on the 320 by 240 screen they come to (160, 90) and
 * (160, 113).
 */
interface BoxLayout
{
	static final int BOX_X = ScreenLayout.WIDTH_2;
	static final int BOX_Y = (ScreenLayout.HEIGHT_2 - 30);
	static final int BOX_X_OFFSET = ScreenLayout.WIDTH_2;
	static final int BOX_Y_OFFSET = (ScreenLayout.HEIGHT_2 - 7);
}
