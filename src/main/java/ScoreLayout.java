/**
 * The score row, 20 above the vertical middle: 120 - 20 = 100.
 */
interface ScoreLayout
{
	static final int SCORE_Y = (ScreenLayout.HEIGHT_2 - 20);
}
