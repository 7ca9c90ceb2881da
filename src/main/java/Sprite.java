/*
 * Draws animated sprites assembled from rectangular parts of a source image. Six consecutive data
 * blocks are read, from which part rectangles, hitboxes, per-frame part lists and animation
 * sequences are kept. The image comes from the block after those six or from a given index.
 * drawMapped turns a sequence and step into a frame number, and drawFrame places each part of that
 * frame under the requested whole-sprite transform. drawRegionTransformed then draws each part,
 * with MIDP drawRegion or, when useRegionDraw is off, with Nokia DirectGraphics. A shared static
 * clip rectangle, along with GameScreen's offsetX and screen size, bounds all drawing.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * When true, parts are drawn with drawRegion; otherwise the whole image is drawn with
     * DirectGraphics and clipped down to the part.
     */
    public static boolean useRegionDraw;
    /**
     * Slots 0–3 hold the current clip x, y, width and height, and slots 4–7 keep the one before
     * it.
     */
    private static int[] clipState;
    /**
     * Stores four shorts per part rectangle: x, y, width and height in the source image.
     */
    public short[] partRects;
    public short[][] hitboxes;
    public short[][] frameParts;
    /**
     * Each sequence is a list of frame numbers, read as values from 0 to 255.
     */
    public short[][] sequences;
    public int sequenceCount;
    public int frameCount;
    public Image image;
    public Image[] images;
    public boolean useImageArray;
    /**
     * The row is the whole-sprite transform, the column is the part's own transform, and the entry
     * is the transform actually drawn; row 0 leaves every part unchanged.
     */
    private static final byte[][] transforms;
    
    static {
        Sprite.useRegionDraw = true;
        Sprite.clipState = new int[8];
        transforms = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 6, 7, 4, 5 }, { 2, 3, 0, 1, 5, 4, 7, 6 }, { 3, 2, 1, 0, 7, 6, 5, 4 }, { 4, 5, 6, 7, 0, 1, 2, 3 }, { 5, 4, 7, 6, 2, 3, 0, 1 }, { 6, 7, 4, 5, 1, 0, 3, 2 }, { 7, 6, 5, 4, 3, 2, 1, 0 } };
    }
    
    public Sprite(final ResourceReader resourceReader, final int baseIndex) {
        this.image = null;
        this.useImageArray = false;
        this.loadParts(resourceReader, baseIndex);
        // Reads blocks baseIndex to baseIndex+5 and then baseIndex+6, in the ascending order
        // ResourceReader requires.
        this.setImage(resourceReader.getImage(baseIndex + 5 + 1));
    }
    
    public Sprite(final ResourceReader resourceReader, final int baseIndex, final int imageIndex) {
        this.image = null;
        this.useImageArray = false;
        // The image is read before the part blocks, so with the forward-only reader, imageIndex
        // must lie below baseIndex.
        final Image image = resourceReader.getImage(imageIndex);
        this.loadParts(resourceReader, baseIndex);
        this.setImage(image);
    }
    
    private static boolean intersects(final int x, final int y, final int width, final int height, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        // Edges are inclusive, so rectangles that only touch count as overlapping.
        return clipY + clipHeight >= y && clipY <= y + height && clipX + clipWidth >= x && clipX <= x + width;
    }
    
    /**
     * Only one earlier clip is kept, so a second push overwrites it.
     */
    public static void pushClip(final int x, final int y, final int width, final int height) {
        Sprite.clipState[4] = Sprite.clipState[0];
        Sprite.clipState[5] = Sprite.clipState[1];
        Sprite.clipState[6] = Sprite.clipState[2];
        Sprite.clipState[7] = Sprite.clipState[3];
        Sprite.clipState[0] = x;
        Sprite.clipState[1] = y;
        Sprite.clipState[2] = width;
        Sprite.clipState[3] = height;
    }
    
    private int sequenceFrame(final int sequence, final int index) {
        if (sequence >= 0 && sequence < this.sequenceCount) {
            if (index < 0 || this.sequences[sequence].length == 0) {
                return -1;
            }
            // Steps past the end wrap around: sequence {3, 5, 9} at index 4 uses 4 % 3 = 1, which
            // is frame 5. The -1 returned for a bad sequence, a negative index or an empty
            // sequence makes drawFrame draw nothing.
            return this.sequences[sequence][(index >= this.sequences[sequence].length) ? (index % this.sequences[sequence].length) : index] & 0xFF;
        }
        else {
            return -1;
        }
    }
    
    private void setImage(final Image image) {
        this.image = null;
        this.images = null;
        this.image = image;
    }
    
    public final void drawFrame(final int srcX, final int srcY, final int frame, final int transform, final Graphics graphics) {
        // The clip is reset to the full screen on every call, before the frame and transform are
        // checked.
        Sprite.clipState[4] = Sprite.clipState[0];
        Sprite.clipState[5] = Sprite.clipState[1];
        Sprite.clipState[6] = Sprite.clipState[2];
        Sprite.clipState[7] = Sprite.clipState[3];
        Sprite.clipState[0] = 0;
        Sprite.clipState[1] = 0;
        Sprite.clipState[2] = GameScreen.screenWidth;
        Sprite.clipState[3] = GameScreen.screenHeight;
        if (frame < 0 || frame >= this.frameCount || transform < 0 || transform > 7) {
            return;
        }
        final short[] array = this.frameParts[frame];
        // Each part: rectangle index, part transform, x offset, y offset.
        for (int length = array.length, i = 0; i < length; i += 4) {
            short regionX = 0;
            int regionY = 0;
            // The rectangle index is multiplied by 4 to address partRects, and the image array
            // gets the plain index back through >> 2.
            final int partIndex = array[i + 0] << 2;
            final short partTransform = array[i + 1];
            final short partX = array[i + 2];
            final short partY = array[i + 3];
            int width;
            int height;
            if (this.useImageArray) {
                regionX = 0;
                regionY = 0;
                width = this.images[partIndex >> 2].getWidth();
                height = this.images[partIndex >> 2].getHeight();
            }
            else {
                regionX = this.partRects[partIndex + 0];
                regionY = this.partRects[partIndex + 1];
                width = this.partRects[partIndex + 2];
                height = this.partRects[partIndex + 3];
            }
            short drawTransform = partTransform;
            if (transform != 0) {
                drawTransform = Sprite.transforms[transform][partTransform];
            }
            // Transforms 4 and above swap the part's on-screen width and height.
            final int drawWidth = (drawTransform >= 4) ? height : width;
            final int drawHeight = (drawTransform >= 4) ? width : height;
            int drawX;
            int drawY;
            // Each case places the part's transformed box relative to the anchor. For example,
            // transform 2 with partX 5 and width 10 gives drawX = srcX - 15, putting the part on
            // the other side of srcX. Cases 4–7 swap the roles of the x and y offsets.
            switch (transform) {
                case 1: {
                    drawX = srcX + partX;
                    drawY = srcY - partY - drawHeight;
                    break;
                }
                case 2: {
                    drawX = srcX - partX - drawWidth;
                    drawY = srcY + partY;
                    break;
                }
                case 3: {
                    drawX = srcX - partX - drawWidth;
                    drawY = srcY - partY - drawHeight;
                    break;
                }
                case 4: {
                    drawX = srcX + partY;
                    drawY = srcY + partX;
                    break;
                }
                case 5: {
                    drawX = srcX - partY - drawHeight;
                    drawY = srcY + partX;
                    break;
                }
                case 6: {
                    drawX = srcX + partY;
                    drawY = srcY - partX - drawWidth;
                    break;
                }
                case 7: {
                    drawX = srcX - partY - drawHeight;
                    drawY = srcY - partX - drawWidth;
                    break;
                }
                default: {
                    drawX = srcX + partX;
                    drawY = srcY + partY;
                    break;
                }
            }
            // Parts outside the shared clip are skipped, and offsetX shifts every screen x
            // coordinate.
            if (intersects(drawX, drawY, drawWidth, drawHeight, Sprite.clipState[0], Sprite.clipState[1], Sprite.clipState[2], Sprite.clipState[3])) {
                graphics.setClip(Sprite.clipState[0] + GameScreen.offsetX, Sprite.clipState[1], Sprite.clipState[2], Sprite.clipState[3]);
                if (this.useImageArray) {
                    drawRegionTransformed(graphics, this.images[partIndex >> 2], 0, 0, width, height, drawTransform, drawX, drawY);
                }
                else {
                    drawRegionTransformed(graphics, this.image, regionX, regionY, width, height, drawTransform, drawX, drawY);
                }
            }
            // The full-screen clip is restored after each part, because drawRegionTransformed
            // narrows it with clipRect.
            graphics.setClip(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }
    
    public final void drawMapped(final int x, final int y, final int sequence, final int frame, final int transform, final Graphics graphics) {
        this.drawFrame(x, y, this.sequenceFrame(sequence, frame), transform, graphics);
    }
    
    private static void drawRegionTransformed(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, int transform, final int x, final int y) {
        if (transform < -40 || transform > GameScreen.screenWidth + 40) {
            return;
        }
        if (transform < 4) {
            // clipRect intersects with the current clip, narrowing drawing to the part's box,
            // whose dimensions are swapped for transforms 4 and above.
            graphics.clipRect(x + GameScreen.offsetX, y, width, height);
        }
        else {
            graphics.clipRect(x + GameScreen.offsetX, y, height, width);
        }
        if (Sprite.useRegionDraw) {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x + GameScreen.offsetX, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // Draws the whole image with Nokia's flip/rotate flags, shifted so the region lands at (x, y).
            final int rightGap = image.getWidth() - width - srcX;
            final int bottomGap = image.getHeight() - height - srcY;
            int drawX;
            int drawY;
            switch (transform) {
                case 1: {
                    drawX = x - srcX;
                    drawY = y - bottomGap;
                    transform = 16384;
                    break;
                }
                case 2: {
                    drawX = x - rightGap;
                    drawY = y - srcY;
                    transform = 8192;
                    break;
                }
                case 3: {
                    drawX = x - rightGap;
                    drawY = y - bottomGap;
                    transform = 180;
                    break;
                }
                case 4: {
                    drawX = x - srcY;
                    drawY = y - srcX;
                    transform = 16474;
                    break;
                }
                case 5: {
                    drawX = x - bottomGap;
                    drawY = y - srcX;
                    transform = 270;
                    break;
                }
                case 6: {
                    drawX = x - srcY;
                    drawY = y - rightGap;
                    transform = 90;
                    break;
                }
                case 7: {
                    drawX = x - bottomGap;
                    drawY = y - rightGap;
                    transform = 8282;
                    break;
                }
                default: {
                    // Transform 0 keeps the value 0, so the image is drawn unflipped with its
                    // pixel (srcX, srcY) at (x, y).
                    drawX = x - srcX;
                    drawY = y - srcY;
                    break;
                }
            }
            DirectUtils.getDirectGraphics(graphics).drawImage(image, drawX + GameScreen.offsetX, drawY, Graphics.TOP | Graphics.LEFT, transform);
        }
    }
    
    private void loadParts(final ResourceReader resourceReader, final int baseIndex) {
        // Reads the six blocks in ascending order, as ResourceReader requires.
        this.setData(resourceReader.getShorts(baseIndex + 0), resourceReader.getShortArrays(baseIndex + 1), resourceReader.getShortArrays(baseIndex + 2), resourceReader.getShortArrays(baseIndex + 3), resourceReader.getShorts(baseIndex + 4), resourceReader.getShortArrays(baseIndex + 5));
    }
    
    private void setData(final short[] partRects, final short[][] hitboxes, final short[][] frameParts, final short[][] sequences, final short[] extraShorts, final short[][] extraShortArrays) {
        this.partRects = partRects;
        this.hitboxes = hitboxes;
        this.frameParts = frameParts;
        this.sequences = sequences;
        // A missing block leaves its count unchanged, which is zero for a new sprite; drawFrame
        // and sequenceFrame then reject every index.
        if (this.frameParts != null) {
            this.frameCount = this.frameParts.length;
        }
        if (this.sequences != null) {
            this.sequenceCount = this.sequences.length;
        }
    }
}
