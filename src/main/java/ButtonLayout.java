/**
 * Button coordinates taken from ScreenLayout; with a 240 high screen BUTTON_Y is 185, so the two
 * text constants derived from it come to 180 and 210.
 */
interface ButtonLayout
{
	static final int BUTTON_X = (ScreenLayout.HEIGHT - 22);
	static final int BUTTON_Y = (ScreenLayout.HEIGHT - 55);
	static final int BUTTON_CENTER_X = ScreenLayout.WIDTH_2;
	static final int BUTTON_TEXT_X = (ButtonLayout.BUTTON_Y - 5);
	static final int BUTTON_CENTER_Y = ScreenLayout.WIDTH_2;
	static final int BUTTON_TEXT_Y = (ButtonLayout.BUTTON_Y + 25);
}
