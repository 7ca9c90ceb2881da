// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It does the drawing on plain MIDP Graphics: polygons as triangle fans, flips and
// rotations as Graphics.drawRegion over the whole image with the matching Sprite.TRANS_*.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	private static final int[] TURNED = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
	private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
		this.g.setColor(argb & 0xFFFFFF);
		for (int i = 1; i < n - 1; i++) {
			this.g.fillTriangle(xs[0] + xOff, ys[0] + yOff, xs[i] + xOff, ys[i] + yOff, xs[i + 1] + xOff, ys[i + 1] + yOff);
		}
	}

	// manipulation: 8192 flip horizontal, 16384 flip vertical, plus 90, 180 or 270 degrees
	// counter-clockwise; the rotation comes first, then the flip (as Sprite.java expects).
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int turns = (manipulation & 0x1FFF) / 90;
		boolean flipH = (manipulation & 8192) != 0;
		boolean flipV = (manipulation & 16384) != 0;
		int transform;
		if (flipH && flipV) {
			transform = TURNED[(6 - turns % 4) % 4];
		} else if (flipH) {
			transform = MIRRORED[turns % 4];
		} else if (flipV) {
			transform = MIRRORED[(turns + 2) % 4];
		} else {
			transform = TURNED[(4 - turns % 4) % 4];
		}
		this.g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
