import javax.microedition.lcdui.Graphics;

/**
 * Moves and draws one animation through a SoundChannel, keeping the position in step.
 */
public final class Sprite
{
	private int offsetX = 0;
	private int offsetY = 0;
	private SoundChannel channel;
	private int[] frameBuffer = new int[4];

	public Sprite()
	{
		channel = new SoundChannel();
	}

	/**
	 * x and y are not used; the position stays 0 until setPosition.
	 */
	public Sprite(Animation target, int x, int y)
	{
		channel = new SoundChannel(target, 0, 0);
	}

	public final void draw()
	{
		int[] rect = new int[4];
		rect[0] = Game.getClipX(Game.graphics);
		rect[1] = Game.getClipY(Game.graphics);
		rect[2] = Game.getClipWidth(Game.graphics);
		rect[3] = Game.getClipHeight(Game.graphics);
		Graphics g = Game.graphics;
		channel.draw();
	}

	public final void step(int elapsedTime)
	{
		int sequenceId = channel.sequenceId;
		int frameIndex = channel.frameIndex;
		if (frameIndex >= 0 && sequenceId >= 0)
		{
			// Bounds come back as corners; subtracting turns the last two into width and height.
			channel.target.getFrameBounds(frameBuffer, sequenceId, frameIndex, offsetX, offsetY, 0);
			frameBuffer[2] = frameBuffer[2] - frameBuffer[0];
			frameBuffer[3] = frameBuffer[3] - frameBuffer[1];
		}
		// Bounds are read before advancing, so they describe the frame shown before this step.
		channel.advance(elapsedTime);
	}

	public final void start(int sequenceId, int loops)
	{
		channel.setSequence(sequenceId, loops);
	}

	public final boolean isFinished()
	{
		return channel.isFinished();
	}

	public final void setTarget(Animation target)
	{
		channel.setTarget(target);
	}

	public final Animation getTarget()
	{
		return channel.target;
	}

	public final void setPosition(int x, int y)
	{
		offsetX = x;
		offsetY = y;
		channel.posX = offsetX;
		channel.posY = offsetY;
	}

	public final int getX()
	{
		return offsetX;
	}

	public final int getY()
	{
		return offsetY;
	}

	public final void addFlags(int flags)
	{
		channel.facing |= flags;
	}

	/**
	 * Returns the frame count of the current sequence, or -1 when there is none.
	 */
	public final int getFacing()
	{
		return channel.getFrameCount();
	}
}
