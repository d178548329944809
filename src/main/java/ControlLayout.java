/**
 * Control area constants: position (160, 90), bottom 150, and a width of half Game.viewSize.
 */
interface ControlLayout
{
	static final int CONTROL_X = ScreenLayout.WIDTH_2;
	static final int CONTROL_Y = HudLayout.HUD_ROW_Y;
	static final int CONTROL_BOTTOM = (ScreenLayout.HEIGHT_2 + 30);
	static final int CONTROL_WIDTH = (Game.viewSize >> 1);
}
