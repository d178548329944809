/**
 * Layout tables shared by GameCanvas.
 */
interface GameListener
{
	/**
	 * About screen: y offset of each text line, [page][line], same shape as GameCanvas.keyPairs.
	 * A line is drawn at itemScores + offset - 11.
	 */
	static final int[][] itemOffsets = {{0, 20, 40}, {0, 20}};

	/**
	 * Action menu in the 57x34 box at the bottom left, centred on (28, 144): label x, y for each
	 * direction, 0 up, 1 down, 2 left, 3 right.
	 */
	static final int[][] slotOffsets = {{28, 128}, {28, 151}, {11, 140}, {45, 140}};

	/**
	 * Text anchors x, y; entry 3 places text 139 on the table while an action is applied.
	 */
	static final int[][] textAnchors = {{64, 66}, {64, 66}, {64, 66}, {64, 66}};
}
