/**
 * The same 320 by 240 size as ScreenLayout, with centres found by division; PanelLayout, RowLayout
 * and HudLayout read it.
 */
interface ScreenSize
{
	static final int SCREEN_W = ScreenSize.initWidth();
	static final int SCREEN_H = ScreenSize.initHeight();
	static final int CENTER_W = (ScreenSize.SCREEN_W / 2);
	static final int CENTER_H = (ScreenSize.SCREEN_H / 2);

	static int initWidth()
	{
		return 320;
	}

	static int initHeight()
	{
		return 240;
	}
}
