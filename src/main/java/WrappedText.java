/*
 * Lays out a string into drawable runs and draws them with MIDP Graphics. setText stores the text,
 * width limit and start index, then calls layout, which fills primarySegments and
 * secondarySegments with {start, length, x, line} arrays plus per-line lineBounds and lineWidths.
 * drawWithClip draws every line that falls inside a vertical band, optionally centred, and
 * drawLine draws a single line. Both use currentSegment and alignOffset as scratch fields and draw
 * secondary runs in accentColor. setText must be called before either draw method.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText {

	/**
	 * The first argument goes to highlightColor and the second to normalColor; drawWithClip
	 * chooses between them by position.
	 */
	public final void setColors(int textColor, int shadowColor){
		this.highlightColor = textColor;
		this.normalColor = shadowColor;
	}

	public WrappedText(Font font){
		primarySegments = new Vector();
		secondarySegments = new Vector();
		this.font = font;
		lineHeight = font.getHeight();
	}

	public final void setText(String string, int width, int startIndex){
		this.text = string;
		this.maxWidth = width;
		this.startPos = startIndex;
		layout();
	}

	public final boolean drawWithClip(Graphics g, int x, int y, int lineSpacing, int clipY, int clipH, int alignment){
		int offsetX = x + GameScreen.offsetX;
		boolean visible = false;
		for (int i = 0; i < primaryCount; i++) {
			currentSegment = (int[]) primarySegments.elementAt(i);
			// A primary line is drawn when its top, y + line * lineSpacing, lies strictly between
			// clipY - lineSpacing and clipY + clipH. It gets normalColor when fully inside the
			// band and highlightColor near the edges. E.g. with clipY 100 and clipH 50, a line at
			// 95 passes 105 >= 100 and 102 <= 150 and gets normalColor, while one at 88 fails 98
			// >= 100 and gets highlightColor.
			if (y + currentSegment[3] * lineSpacing > clipY - lineSpacing
					&& y + currentSegment[3] * lineSpacing < clipY + clipH) {
				if (y + currentSegment[3] * lineSpacing + 10 >= clipY
						&& y + currentSegment[3] * lineSpacing + 7 <= clipY + clipH)
					g.setColor(normalColor);
				else
					g.setColor(highlightColor);
				alignOffset = 0;
				// Alignment 1 centres each line on x by shifting it left by half its summed width
				// from lineWidths; anchor 0 is top-left in MIDP.
				if (alignment == 1)
					alignOffset = -lineWidths[currentSegment[3]] / 2;
				g.drawSubstring(text, currentSegment[0], currentSegment[1],
						offsetX + alignOffset + currentSegment[2], y
								+ currentSegment[3] * lineSpacing, 0);
				if (!visible)
					visible = true;
			}
		}
		// Secondary runs all use accentColor with no edge colouring and are drawn after the
		// primary ones.
		g.setColor(accentColor);
		for (int i = 0; i < secondaryCount; i++) {
			currentSegment = (int[]) secondarySegments.elementAt(i);
			if (y + currentSegment[3] * lineSpacing > clipY - lineSpacing
					&& y + currentSegment[3] * lineSpacing < clipY + clipH) {
				alignOffset = 0;
				if (alignment == 1)
					alignOffset = -lineWidths[currentSegment[3]] / 2;
				g.drawSubstring(text, currentSegment[0], currentSegment[1],
						offsetX + alignOffset + currentSegment[2], y
								+ currentSegment[3] * lineSpacing, 0);
				if (!visible)
					visible = true;
			}
		}

		// Leaves the clip at the full screen for whatever is drawn next.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		return visible;
	}

	public final void drawLine(Graphics g, int xOffset, int y, int i) {
		// An out-of-range line logs a message and draws nothing.
		if (i >= lineCount) {
			System.out.println("\u8d85\u8fc7\u5b57\u7b26\u4e32\u7684\u884c\u6570");
			return;
		}
		g.setColor(normalColor);
		// Segments are appended in scan order, so line numbers never decrease in either vector and
		// each loop can stop at the first later line.
		for (int j = 0; j < primaryCount; j++) {
			currentSegment = (int[]) primarySegments.elementAt(j);
			if (currentSegment[3] == i)
				g.drawSubstring(text, currentSegment[0], currentSegment[1],
						xOffset + currentSegment[2], y, 0);
			else if (currentSegment[3] > i)
				break;
		}

		g.setColor(accentColor);
		for (int k = 0; k < secondaryCount; k++) {
			currentSegment = (int[]) secondarySegments.elementAt(k);
			if (currentSegment[3] == i)
				g.drawSubstring(text, currentSegment[0], currentSegment[1],
						xOffset + currentSegment[2], y, 0);
			else if (currentSegment[3] > i)
				return;
		}

	}

	// Splits the text into segments {start, length, x, line}: '/' ends a line,
	// '=' switches between primary and secondary (accent) segments.
	private void layout(){
		// The vectors and counters are reset so that repeated setText calls do not accumulate
		// segments.
		primarySegments.removeAllElements();
		secondarySegments.removeAllElements();
		int totalLength = text.length();
		int lineStart = startPos;
		int charIndex = startPos;
		int lineWidth = 0;
		lineCount = 0;
		primaryCount = 0;
		int inAccent = 0;
		secondaryCount = 0;
		int xPos = 0;
		// E.g. "ab=cd=" with 6-pixel glyphs and a wide limit yields primary {0,2,0,0}, secondary
		// {3,2,12,0}, then an empty primary {6,0,24,0}, with lineCount 1. The '=' and '/'
		// characters never fall inside a segment.
		do {
			if (inAccent != 0) {
				if (charIndex < totalLength) {
					if (text.charAt(charIndex) == '/') {
						int segment[] = new int[4];
						segment[0] = lineStart;
						segment[1] = charIndex - lineStart;
						segment[2] = xPos;
						segment[3] = lineCount;
						secondarySegments.addElement(segment);
						++secondaryCount;
						++lineCount;
						// ++charIndex followed by charIndex-- leaves the index on the marker so
						// the shared ++charIndex below steps past it, while lineStart already
						// points after it.
						lineStart = ++charIndex;
						charIndex--;
						lineWidth = 0;
						xPos = 0;
					} else if (text.charAt(charIndex) == '=') {
						int segment[] = new int[4];
						segment[0] = lineStart;
						segment[1] = charIndex - lineStart;
						segment[2] = xPos;
						segment[3] = lineCount;
						secondarySegments.addElement(segment);
						++secondaryCount;
						inAccent = 0;
						lineStart = ++charIndex;
						charIndex--;
						// Accent text continues at the width already used on this line, because
						// '=' does not reset lineWidth.
						xPos = lineWidth;
					} else {
						int charWidth = font.charWidth(text.charAt(charIndex));
						// Overflow closes the run before this character and steps back one, so the
						// character starts the next line at x 0.
						if (lineWidth + charWidth > maxWidth) {
							int segment[] = new int[4];
							segment[0] = lineStart;
							segment[1] = charIndex - lineStart;
							segment[2] = xPos;
							segment[3] = lineCount;
							secondarySegments.addElement(segment);
							++lineCount;
							++secondaryCount;
							lineStart = charIndex;
							--charIndex;
							lineWidth = 0;
							xPos = 0;
						} else {
							lineWidth += charWidth;
						}
					}
					++charIndex;
					continue;
				}
				// End of text closes the last run, counts its line and leaves the loop; an empty
				// trailing run is still added.
				int segment[] = new int[4];
				segment[0] = lineStart;
				segment[1] = totalLength - lineStart;
				segment[2] = xPos;
				segment[3] = lineCount;
				secondarySegments.addElement(segment);
				++lineCount;
				++secondaryCount;
				break;
			}
			if (charIndex < totalLength) {
				if (text.charAt(charIndex) == '/') {
					int segment[] = new int[4];
					segment[0] = lineStart;
					segment[1] = charIndex - lineStart;
					segment[2] = xPos;
					segment[3] = lineCount;
					primarySegments.addElement(segment);
					++lineCount;
					++primaryCount;
					lineStart = ++charIndex;
					charIndex--;
					lineWidth = 0;
					xPos = 0;
				} else if (text.charAt(charIndex) == '=') {
					int segment[] = new int[4];
					segment[0] = lineStart;
					segment[1] = charIndex - lineStart;
					segment[2] = xPos;
					segment[3] = lineCount;
					primarySegments.addElement(segment);
					++primaryCount;
					inAccent = 1;
					lineStart = ++charIndex;
					charIndex--;
					xPos = lineWidth;
				} else {
					int charWidth = font.charWidth(text.charAt(charIndex));
					if (lineWidth + charWidth > maxWidth) {
						int segment[] = new int[4];
						segment[0] = lineStart;
						segment[1] = charIndex - lineStart;
						segment[2] = xPos;
						segment[3] = lineCount;
						primarySegments.addElement(segment);
						++lineCount;
						++primaryCount;
						lineStart = charIndex;
						--charIndex;
						lineWidth = 0;
						xPos = 0;
					} else {
						lineWidth += charWidth;
					}
				}
				++charIndex;
				continue;
			}
			int segment[] = new int[4];
			segment[0] = lineStart;
			segment[1] = totalLength - lineStart;
			segment[2] = xPos;
			segment[3] = lineCount;
			primarySegments.addElement(segment);
			++lineCount;
			++primaryCount;
			break;
		} while (true);
		lineBounds = new int[2][lineCount];
		for (int l = 1; l < primaryCount; l++) {
			if (lineBounds[0][((int[]) primarySegments.elementAt(l))[3]] > ((int[]) primarySegments
					.elementAt(l))[0]
					|| lineBounds[0][((int[]) primarySegments.elementAt(l))[3]] == 0)
				lineBounds[0][((int[]) primarySegments.elementAt(l))[3]] = ((int[]) primarySegments
						.elementAt(l))[0];
		}

		for (int s = 1; s < secondaryCount; s++) {
			if (lineBounds[0][((int[]) secondarySegments.elementAt(s))[3]] > ((int[]) secondarySegments
					.elementAt(s))[0]
					|| lineBounds[0][((int[]) secondarySegments.elementAt(s))[3]] == 0)
				lineBounds[0][((int[]) secondarySegments.elementAt(s))[3]] = ((int[]) secondarySegments
						.elementAt(s))[0];
		}

		lineBounds[0][0] = startPos;

		lineWidths = new int[lineCount];
		int k;
		// lineBounds[1][line] keeps the furthest end offset from that line's start. lineWidths
		// sums each run's pixel width, e.g. 12 + 0 from the primary runs and 12 from the secondary
		// run give 24 in the example above.
		for (k = 0; k < primaryCount; k++) {
			if (lineBounds[1][((int[]) primarySegments.elementAt(k))[3]] < ((int[]) primarySegments
					.elementAt(k))[0]
					+ ((int[]) primarySegments.elementAt(k))[1]
					- lineBounds[0][((int[]) primarySegments.elementAt(k))[3]])
				lineBounds[1][((int[]) primarySegments.elementAt(k))[3]] = ((int[]) primarySegments
						.elementAt(k))[0]
						+ ((int[]) primarySegments.elementAt(k))[1]
						- lineBounds[0][((int[]) primarySegments.elementAt(k))[3]];
			lineWidths[((int[]) primarySegments.elementAt(k))[3]] += font
					.substringWidth(text, ((int[]) primarySegments
							.elementAt(k))[0], ((int[]) primarySegments
							.elementAt(k))[1]);
		}

		for (k = 0; k < secondaryCount; k++) {
			if (lineBounds[1][((int[]) secondarySegments.elementAt(k))[3]] < ((int[]) secondarySegments
					.elementAt(k))[0]
					+ ((int[]) secondarySegments.elementAt(k))[1]
					- lineBounds[0][((int[]) secondarySegments.elementAt(k))[3]])
				lineBounds[1][((int[]) secondarySegments.elementAt(k))[3]] = ((int[]) secondarySegments
						.elementAt(k))[0]
						+ ((int[]) secondarySegments.elementAt(k))[1]
						- lineBounds[0][((int[]) secondarySegments.elementAt(k))[3]];
			lineWidths[((int[]) secondarySegments.elementAt(k))[3]] += font
					.substringWidth(text, ((int[]) secondarySegments
							.elementAt(k))[0], ((int[]) secondarySegments
							.elementAt(k))[1]);
		}
	}
	
	public int             maxWidth;
	public int             startPos;
	public int             lineHeight;
	public int[][]         lineBounds;
	public Vector          primarySegments;
	public Vector          secondarySegments;
	/**
	 * These counts match the sizes of the two segment vectors and bound every draw loop.
	 */
	public int             primaryCount         = 0;
	public int             secondaryCount       = 0;
	public String          text;
	public int             lineCount;
	public int[]           lineWidths;
	public Font            font;
	public int             normalColor          = 0x000000;
	public int             highlightColor       = 0x000000;
	public int             accentColor          = 0xff0000;
	public int[]           currentSegment;
	public int             alignOffset;
}
