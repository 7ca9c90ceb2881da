/*
 * Runs one small animated effect. Type 1 moves vertically by speed on each update and sways back
 * and forth within 20 px of its starting x. Once it passes targetY it switches itself to the inert
 * type 0. update advances this motion and the frame counter, and draw shows a 23×22 window of the
 * image strip that the counter selects. Both methods do nothing for type 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect
{
    public int type;
    public int phase;
    public int x;
    public int y;
    public int speed;
    public int targetY;
    public int frameCounter;
    public Image image;
    public int minX;
    public int maxX;
    
    /**
     * The sway limits are 20 px either side of the starting x; for example, x = 100 gives minX 80
     * and maxX 120.
     */
    public Effect(final int type, final int phase, final int x, final int y, final int speed, final int targetY, final Image image) {
        this.frameCounter = 0;
        this.image = null;
        this.minX = 20;
        this.maxX = 20;
        this.type = type;
        this.phase = phase;
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.targetY = targetY;
        this.image = image;
        this.minX = x - 20;
        this.maxX = x + 20;
    }
    
    public final void draw(final Graphics graphics) {
        switch (this.type) {
            case 0: {
                break;
            }
            case 1: {
                graphics.setClip(this.x, this.y, 23, 22);
                // frameCounter % 4 / 2 yields 0, 0, 1, 1, so the strip shifts by 0 or 23 px and
                // each of the two frames shows for two updates. For example, counter 6 gives 6 % 4
                // = 2 and 2 / 2 = 1, so the image is drawn at x - 23.
                graphics.drawImage(this.image, this.x - this.frameCounter % 4 / 2 * 23, this.y, 0);
                break;
            }
        }
    }
    
    public final void update() {
        switch (this.type) {
            case 0: {
                break;
            }
            case 1: {
                switch (this.phase) {
                    case 0: {
                        this.x += 2;
                        // The bound is tested after moving, so x can pass maxX or minX by up to 2
                        // before it turns back.
                        if (this.x > this.maxX) {
                            this.phase = 1;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        this.x -= 2;
                        if (this.x < this.minX) {
                            this.phase = 0;
                        }
                        break;
                    }
                }
                ++this.frameCounter;
                this.y -= this.speed;
                // A positive speed moves the effect up and ends it once it is above targetY. A
                // negative speed moves it down and ends it once it is below targetY. A speed of
                // zero never ends by itself.
                if (this.speed > 0 && this.y < this.targetY) {
                    this.type = 0;
                }
                if (this.speed < 0 && this.y > this.targetY) {
                    this.type = 0;
                    break;
                }
                break;
            }
        }
    }
    
    public final void releaseImage() {
        this.image = null;
    }
}
