/**
 * Text position: x 60, y 320, and a baseline of half TEXT_Y plus 10, which is 170.
 */
interface TextLayout
{
	static final int TEXT_X = ScreenLayout.HEIGHT_4;
	static final int TEXT_Y = ScreenLayout.WIDTH;
	static final int TEXT_BASELINE = (0 + (TextLayout.TEXT_Y >> 1) + 10);
}
