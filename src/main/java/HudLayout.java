/**
 * HUD coordinates from ScreenLayout and ScreenSize; on a 320 by 240 screen HUD_X is 300,
 * HUD_LEFT_X 260, the row sits at 90, top and bottom at 105, icons at 215, the bar at 220.
 */
interface HudLayout
{
	static final int HUD_X = (ScreenSize.SCREEN_H + 60);
	static final int HUD_ROW_Y = (ScreenLayout.HEIGHT_2 - 30);
	static final int HUD_LEFT_X = (ScreenLayout.WIDTH - 60);
	static final int HUD_TOP_Y = (ScreenLayout.HEIGHT_2 - 15);
	static final int HUD_BOTTOM_Y = (ScreenLayout.HEIGHT_2 - 15);
	static final int HUD_ICON_Y = (ScreenLayout.HEIGHT - 25);
	static final int HUD_GAP_Y = (ScreenLayout.HEIGHT_2 - 45);
	static final int HUD_BAR_Y = (ScreenLayout.HEIGHT - 20);
	static final int HUD_CENTER_Y = ScreenLayout.WIDTH_2;
	static final int HUD_LABEL_Y = (ScreenLayout.WIDTH_2 - 20);
}
