/**
 * Panel constants from ScreenSize: x 160, width 90, inner width 154 and half height 120.
 */
interface PanelLayout
{
	static final int PANEL_X = ScreenSize.CENTER_W;
	static final int PANEL_W = (ScreenSize.SCREEN_H - 150);
	static final int PANEL_W_INNER = (ScreenSize.CENTER_W - 6);
	static final int PANEL_H_HALF = (ScreenSize.SCREEN_H >> 1);
}
