package com.pelvalia.model3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnimatedTextureTest {

	@Test
	public void playbackFollowsDelaysAndLoopCount() throws Exception {
		AnimatedTexture texture = new AnimatedTexture(0);
		texture.addFrame(new byte[] { 1 }, 1);
		texture.addFrame(new byte[] { 2 }, 100000);
		assertEquals(0, texture.getFrameIndex());

		texture.start();
		Thread.sleep(20);
		assertEquals(1, texture.getFrameIndex());
		// a new delay takes effect while playing
		texture.setFrameDelay(0, 100000);
		assertEquals(0, texture.getFrameIndex());
		texture.setFrameDelay(0, 1);
		texture.stop();
		assertEquals(0, texture.getFrameIndex());

		// played once, the 2 ms sequence is over and playback stops
		texture.setLoopCount(1);
		texture.setFrameDelay(1, 1);
		texture.start();
		Thread.sleep(20);
		assertEquals(0, texture.getFrameIndex());
		texture.setFrameDelay(1, 100000);
		assertEquals(0, texture.getFrameIndex());

		// frames without delays (as GIFs may have) loop over no time: the first frame is shown
		AnimatedTexture still = new AnimatedTexture(0);
		still.addFrame(new byte[] { 1 }, 0);
		still.start();
		Thread.sleep(2);
		assertEquals(0, still.getFrameIndex());
	}

	@Test
	public void framesAreAddedRemovedAndMoved() {
		AnimatedTexture texture = new AnimatedTexture(0);
		texture.addFrame(new byte[] { 1 }, 10);
		texture.addFrame(new byte[] { 2 }, 20);
		texture.addFrame(1, new byte[] { 3, 3 }, 30);
		texture.moveFrameUp(2);
		texture.moveFrameDown(0);
		// 1 2 3 after the insert and move up, then 2 1 3
		assertArrayEquals(new byte[] { 2 }, texture.getFrameData(0));
		assertEquals(10, texture.getFrameDelay(1));
		texture.removeFrame(1);
		assertEquals(2, texture.getFrameCount());
		assertArrayEquals(new byte[] { 3, 3 }, texture.getFrameData(1));
		assertEquals(8 + (8 + 1) + (8 + 2), texture.getSize());
	}
}
