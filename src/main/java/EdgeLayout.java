/**
 * Edge constants that come to 160 and 170 on the 320 by 240 screen.
 */
interface EdgeLayout
{
	static final int EDGE_LEFT = ScreenLayout.WIDTH_2;
	static final int EDGE_RIGHT = (ScreenLayout.HEIGHT_2 + 50);
}
