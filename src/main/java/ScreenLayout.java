/**
 * Screen size of 320 by 240 with halves and quarters found by shifts; most other layout interfaces
 * derive their constants from these.
 */
interface ScreenLayout
{
	/**
	 * Set by method calls, so these are not compile-time constants.
	 */
	static final int WIDTH = ScreenLayout.initWidth();
	static final int WIDTH_2 = (ScreenLayout.WIDTH >> 1);
	static final int WIDTH_4 = (ScreenLayout.WIDTH >> 2);
	static final int HEIGHT = ScreenLayout.initHeight();
	static final int HEIGHT_2 = (ScreenLayout.HEIGHT >> 1);
	static final int HEIGHT_4 = (ScreenLayout.HEIGHT >> 2);

	static int initWidth()
	{
		return 320;
	}

	static int initHeight()
	{
		return 240;
	}
}
