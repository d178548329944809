/**
 * Info area constants reusing HudLayout values: x 180, top 160, bottom 140.
 */
interface InfoLayout
{
	static final int INFO_X = (ScreenLayout.WIDTH_2 + 20);
	static final int INFO_TOP = HudLayout.HUD_CENTER_Y;
	static final int INFO_BOTTOM = HudLayout.HUD_LABEL_Y;
}
