/*
 * Runs two menus as one state machine: kind 1 offers new game, continue and settings, and kind 2
 * is reached during play and has attribute tabs, a shop (state 10) and a crafting screen (state
 * 11). render draws one frame and onKey handles one key, and both switch on the shared state
 * field, so key handling mostly sets fields that the next render shows. render is not a pure draw,
 * because it also advances animation counters and makes a few state changes. The shop and crafting
 * screens read and change the hero's gold, bag items and equipment levels through
 * midlet.gameCanvas.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is public and there is no reset method. States 8 and 9 do not reset this instance:
 * they discard it and put a fresh kind 1 menu on the canvas.
 */
public final class GameMenu {
    /**
     * Kind 1 loads the frame images and six options. Kind 2 loads the attribute, shop and crafting
     * art and four options. Any other value loads no images and leaves state at its default of 0.
     */
    public byte kind;
    public MainMidlet midlet;
    /**
     * render draws through parent in states 3 and 8. releaseParent clears it, and the menus built
     * in states 8 and 9 get null here, so such an instance must not reach states 3 or 8.
     */
    public Sprite parent;
    /**
     * Its meaning depends on state. In state 0 with kind 2, 0 is the attribute tabs and 1 is the
     * sliding panel. In state 10, 0 is the three-button row, 1 the buy grid, 2 the buy quantity
     * dialog, 3 the sell grid and 4 the sell quantity dialog.
     */
    public byte subMode;
    /**
     * Frames left to show the dialog raised when the buy grid's confirm finds too little gold.
     * render counts it down by one per frame, and the buy grid ignores every key until it reaches
     * 0, so a value of 20 blocks input for 20 frames.
     */
    public byte alertTimer;
    /**
     * Set by choosing option 1 in the sliding panel. While it is true, render moves slideX left 8
     * px per frame. After slideX reaches -64, render sets gameCanvas.gameState to 4 and clears
     * this flag.
     */
    public boolean slidingOut;
    /**
     * Selects the screen for both render and onKey. -1 clears the screen once and then becomes 0.
     * 0 is the main view, 1 the music toggle, and 2, 6 and 9 are yes/no prompts. 3 and 8 are
     * two-choice prompts drawn through parent, 4 and 5 are animated text panels, 7 is the splash
     * prompt, 10 the shop and 11 crafting.
     */
    public int state;
    /**
     * Kind 1's option row and the sliding panel treat it as 1-based, but states 3 and 8 reuse it
     * as a 0-or-1 choice.
     */
    public byte menuIndex; // current selected menu option (visible item)
    /**
     * Kind 1 sets it to 6 and kind 2 to 4. State 3 also adds it to the value it passes to
     * parent.drawMapped.
     */
    public byte optionCount; // number of menu options
    /**
     * Active attribute tab, wrapping over 0..tabCount-1 on left and right. Tab 0 shows the hero's
     * numbers, 1 the equipment icons, 2 the crafting preview (confirm opens state 11) and 3 the
     * task page.
     */
    public byte tabIndex;
    public byte tabCount;
    /**
     * One row per equipment index 0..4. Entries level*2 and level*2+1 are the two material types
     * needed to raise that level, so a row of four covers levels 0 and 1. For example, row 0 at
     * level 1 needs types 11 and 2.
     */
    public int[][] recipeTable;
    /**
     * Slot 0 holds the bonus item type or -1; only type 4 is ever stored. Slot 1 holds its bag
     * index, which the craft step decrements when a lower bag slot is removed.
     */
    public int[] bonusMaterials; // includes item index and inventory slot index
    /**
     * Indices 0 and 1 hold item types or -1, and indices 2 and 3 hold the matching bag slots. The
     * bag picker never lets both type slots hold the same type.
     */
    public int[] selectedMaterials; // 2 regular materials + 2 corresponding inventory slot indices
    /**
     * Equipment index chosen in craftMode 0, and -1 until then. onKey sets it together with
     * secondStage, and render's second-stage view uses it to index hero.levels.
     */
    public int selectedItem;
    /**
     * Outcome drawn over the crafting screen: 0 is nothing, 1 a raised level, 2 materials that do
     * not match the recipe, 3 an empty material slot, and 4 matching materials with a failed roll.
     */
    public int craftResult;

    /**
     * Shop cursor. It runs 0..2 on the button row, and 0..11 over two rows of six in the buy and
     * sell grids.
     */
    public int itemIndex;
    /**
     * Animation phase for states 4 and 5. 0 is opening (animFrame +2 per frame), 1 is open and
     * scrollable, and 2 is closing (animFrame -1 per frame).
     */
    public int phase;
    public Image splashImage;
    /**
     * Kind 1 only. Image 0 is drawn at the origin and image 2 32 px above the bottom edge. Image 1
     * is a strip of 17-px rows, shown one row at a time through a clip.
     */
    public Image[] frameImages;
    /**
     * Kind 2 only: 21 images loaded from numbered files. Many are strips whose frames render picks
     * by clipping a window and shifting the image. For example, index 12 is a cursor whose second
     * 18-px frame is the one shown.
     */
    public Image[] attributeImages;
    /**
     * Image 0 is the sliding panel. Image 1 is loaded from the same file as attributeImages[12]
     * and serves as the panel's cursor.
     */
    public Image[] menuImages;
    /**
     * The controls text is wrapped once in the constructor, and states 4 and 5 read lineCount from
     * it and from infoText to limit scrolling.
     */
    public WrappedText controlsText;
    public WrappedText infoText;
    /**
     * First visible line of the panel text. It moves in steps of scrollStep and is set back to 0
     * whenever a panel starts closing.
     */
    public int scrollPos;
    /**
     * Size factor 0..12 for the box in states 4 and 5; the box's width and height grow linearly
     * with it.
     */
    public int animFrame;
    /**
     * Counter that kind 1's render moves toward 105; left and right keys restart it at 10.
     */
    public int animOffset;
    /**
     * Item count in the buy and sell dialogs. It starts at 1 and is reset to 1 whenever a dialog
     * closes.
     */
    public int quantity;
    /**
     * Lines per page, used both as the paging step and as the test for whether the text fits on
     * one page.
     */
    public int scrollStep;
    public String gameInfo;
    public String controlsHelp;

    /**
     * Digit image passed to gameCanvas.drawNumber for every number on the attribute and shop
     * screens.
     */
    public Image numberImage;
    /**
     * Left edge of the sliding panel: 0 when fully shown, -64 when slid out.
     */
    public int slideX;
    /**
     * Top-left position of the crafting description text. lineSpacing sets the gap to its second
     * line at cursor position 4.
     */
    public int craftTextX;
    public int craftTextY;
    public int lineSpacing;
    /**
     * Centres of craftMode 1's cursor positions 0..4, in order: two material slots, the craft
     * action, the bonus slot, then the chosen equipment.
     */
    public int[][] slotPositions;
    /**
     * Positions for the five equipment icons on attribute tab 1; render adds (24, 85) to each.
     */
    public int[][] iconPositions;
    /**
     * Centre of bag cell 0 in craftMode 2. Cells are 26 px apart across and 27 px apart down.
     */
    public int[] craftSlotOrigin;
    /**
     * Cells in this row are 36 px apart, and both the level labels and the equipment cursor are
     * placed from this origin.
     */
    public int[] levelTextOrigin; // x, y of the equipment row in the crafting menu

    /**
     * Key 8 enters mode 2 from either other mode. Key 2 on the bag's first row returns to mode 1
     * if secondStage is set, otherwise to mode 0.
     */
    public int craftMode; // 0 = equipment selection, 1 = material slots, 2 = bag selection
    /**
     * Cursor position within the current craftMode. It is clamped without wrapping to 0..4 in
     * modes 0 and 1 and to 0..11 in mode 2, and set back to 0 on every mode change.
     */
    public int cursorIndex;
    /**
     * Once set, it allows bag picks in craftMode 2 and selects which header image and slot layout
     * render draws.
     */
    public boolean secondStage; // Flag to indicate if the second stage of crafting is active

    /**
     * Fills every field with its default, loads images for the given kind, then wraps the two text
     * panels. The wrap widths come from GameScreen.screenWidth (20 px narrower for the controls
     * text, 40 px for the info text), so the screen size must be known before a menu is built. The
     * texts are never rewrapped later.
     */
    public GameMenu(Sprite parentSprite, MainMidlet midlet, byte kind) {
        int[][] positions = {{74, 196}, {120, 198}, {97, 224}, {153, 215}};
        this.slidingOut = false;
        this.slideX = 0;
        this.craftTextX = 60;
        this.craftTextY = 210;
        this.lineSpacing = 20;
        this.slotPositions = new int[][]{{56, 99}, {86, 99}, {118, 99}, {161, 99}, {200, 99}};
        this.iconPositions = new int[][]{{135, 7}, {43, 30}, {31, 70}, {148, 68}, {141, 110}};
        this.craftSlotOrigin = new int[]{67, 160};
        this.levelTextOrigin = new int[]{47, 100};
        this.craftMode = 0;
        this.cursorIndex = 0;
        this.secondStage = false;
        // -1 marks an empty entry in both selection arrays; the craft logic and render test for
        // exactly -1.
        this.selectedMaterials = new int[]{-1, -1, -1, -1};
        this.bonusMaterials = new int[]{-1, -1};
        this.selectedItem = -1;
        this.craftResult = 0;
        // For example, row 2 needs types 3 and 11 at level 0, and types 5 and 12 at level 1.
        this.recipeTable = new int[][]{{11, 7, 11, 2}, {2, 10, 7, 10}, {3, 11, 5, 12}, {7, 9, 3, 9}, {5, 11, 2, 12}};
        // Starts on the first option, since kind 1's option row and the sliding panel count from
        // 1.
        this.menuIndex = 1;
        this.tabIndex = 0;
        this.tabCount = 4;
        this.animOffset = 0;
        this.phase = 0;
        this.controlsHelp = "\u3010\u6309\u952e\u64cd\u4f5c\u3011/2\u952e\u6216\u4e0a\u952e\uff1a\u4e0a\u8df3\u8dc3/8\u952e\u6216\u4e0b\u952e\uff1a\u4e0b\u5e73\u53f0/4\u952e\u6216\u5de6\u952e\uff1a\u5411\u5de6/6\u952e\u6216\u53f3\u952e\uff1a\u5411\u53f3/5\u952e\u6216\u786e\u5b9a\u952e\uff1a\u786e\u5b9a/1\u952e\uff1a\u5de6\u8df3/3\u952e\uff1a\u53f3\u8df3/\u5de6\u8f6f\u952e\uff1a\u6253\u5f00\u6216\u5173\u95ed\u5c5e\u6027\u83dc\u5355/\u53f3\u8f6f\u952e\uff1a\u6253\u5f00\u6216\u5173\u95ed\u7cfb\u7edf\u83dc\u5355/7\u30019\u30010\u3001*\u3001#\uff1a\u6280\u80fd\u952e";
        this.gameInfo = "\u6e38\u620f\u540d\u79f0:/\u82cd\u7a79\u9010\u68a6\u4e4b\u4fee\u771f\u65e0\u53cc/\u6e38\u620f\u5f00\u53d1\u516c\u53f8:/\u793a\u4f8b\u5de5\u4f5c\u5ba4";
        this.scrollStep = 6;
        this.itemIndex = 0;
        this.quantity = 1;
        this.midlet = midlet;
        this.parent = parentSprite;
        this.kind = kind;
        // State -1 makes the first render paint the screen black before the menu is drawn.
        if(this.kind == 1) {
            this.frameImages = new Image[3];
            for(int i = 0; i < this.frameImages.length; ++i) {
                this.frameImages[i] = GameUtil.loadImage("/F" + i + ".png");
            }
            this.animOffset = 0;
            this.state = -1;
            this.optionCount = 6;
        } else if(this.kind == 2) {
            // Kind 2 opens straight onto the attribute tabs (subMode 0), without the black
            // clearing frame.
            this.state = 0;
            this.optionCount = 4;
            this.subMode = 0;
            this.attributeImages = new Image[21];
            for(int i = 0; i < this.attributeImages.length; ++i) {
                this.attributeImages[i] = GameUtil.loadImage("/UI/attributeImg" + i + ".png");
            }
            this.menuImages = new Image[2];
            this.menuImages[0] = GameUtil.loadImage("/UI/menu0.png");
            // The second menu image reuses the attributeImg12 file, the same cursor strip as
            // attributeImages[12].
            this.menuImages[1] = GameUtil.loadImage("/UI/attributeImg12.png");
            this.numberImage = GameUtil.loadImage("/aNumber.png");
        }

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        this.controlsText = new WrappedText(font);
        // Both texts use the small plain system font and the same colour pair.
        this.controlsText.setText(this.controlsHelp, GameScreen.screenWidth - 20, 0);
        this.controlsText.setColors(16777215, 16777215);
        this.infoText = new WrappedText(font);
        this.infoText.setText(this.gameInfo, GameScreen.screenWidth - 40, 0);
        this.infoText.setColors(16777215, 16777215);
    }

    /**
     * Draws one frame of the current state. Several branches also advance state: -1 becomes 0, the
     * slide and panel phases move their counters, the task text scrolls and alertTimer counts
     * down, so each call is one animation step. Many branches narrow the clip to pick one frame
     * from an image strip, then widen the clip back to the full screen.
     */
    public final void render(Graphics g) {
        switch(this.state) {
            // Paints the screen black once, then moves to state 0 so the next frame draws the
            // menu.
            case -1: {
                g.setColor(0);
                g.fillRect(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                ++this.state;
                break;
            }
            case 0: {
                if(this.kind == 1) {
                    g.drawImage(this.frameImages[0], 0, 0, 0);
                    g.drawImage(this.frameImages[2], 0, GameScreen.screenHeight - 32, 0);
                    // The 91×17 window shows one row of the frameImages[1] strip. The strip is
                    // drawn (menuIndex - 1) * 17 px higher, so menuIndex 3 lifts it 34 px and
                    // shows the third row.
                    g.setClip(GameScreen.centerX - 45, GameScreen.screenHeight - 29, 91, 17);
                    g.drawImage(this.frameImages[1], GameScreen.centerX - 45, GameScreen.screenHeight - 29 - (this.menuIndex - 1) * 17, 0);
                    // Successive frames move animOffset through 0, 32, 64, 96 and 128, and the
                    // next frame clamps it to 105. It then stays at 105 until a left or right key
                    // sets it to 10, after which it climbs 42, 74, 106 and is clamped again.
                    if(this.animOffset < 105) {
                        this.animOffset += 32;
                    } else if(this.animOffset > 105) {
                        this.animOffset = 105;
                    }
                } else if(this.kind == 2) {
                    if(this.subMode == 1) {
                        // The slide-out draws the panel at slideX 0 down to -64 in steps of 8,
                        // which takes eight frames. The frame after it reaches -64 sets gameState
                        // to 4 and ends the slide without drawing the panel.
                        if(this.slidingOut) {
                            if(this.slideX > -64) {
                                this.slideX -= 8;
                                g.drawImage(this.menuImages[0], this.slideX, GameScreen.centerY, Graphics.VCENTER | Graphics.LEFT);
                                break;
                            }
                            this.midlet.gameCanvas.gameState = 4;
                            this.slidingOut = false;
                            break;
                        }
                        // Slides the panel back in 8 px per frame. slideX only changes in steps of
                        // 8 from 0 or -64, so it lands exactly on 0.
                        if(this.slideX < 0) {
                            this.slideX += 8;
                        }
                        g.drawImage(this.menuImages[0], this.slideX, GameScreen.centerY, Graphics.VCENTER | Graphics.LEFT);
                        // The cursor appears only when the panel is fully in. Its 18×19 window
                        // moves 20 px per option, so menuIndex 1..4 puts it at centerY - 40, -20,
                        // +0 and +20.
                        if(this.slideX == 0) {
                            g.setClip(64, GameScreen.centerY - 40 + (this.menuIndex - 1) * 20, 18, 19);
                            g.drawImage(this.menuImages[1], 64, GameScreen.centerY - 40 + (this.menuIndex - 1) * 20, Graphics.TOP | Graphics.LEFT);
                        }
                        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    } else if(this.subMode == 0) {
                        // All tab pages draw over this shared background, and the tab markers are
                        // drawn after the page.
                        g.drawImage(this.attributeImages[0], GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                        if(this.tabIndex == 0) {
                            g.drawImage(this.attributeImages[1], 30, 74, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(this.attributeImages[2], 97, 77, Graphics.TOP | Graphics.LEFT);

                            for(int i = 0; i < 5; ++i) {
                                g.drawImage(this.attributeImages[3], 110, 140 + i * 25, Graphics.TOP | Graphics.LEFT);
                            }

                            // attributeImages[4] is a strip of 15-px rows. This 36×15 window shows
                            // row 0 next to the attack value.
                            g.setClip(100, 115, 36, 15);
                            g.drawImage(this.attributeImages[4], 100, 115, Graphics.TOP | Graphics.LEFT);
                            this.midlet.gameCanvas.drawNumber(g, this.numberImage, 150, 117, this.midlet.gameCanvas.hero.attack, 7, 10);
                            // Each of the five labels shows row i+1 of the same strip, because the
                            // image is drawn (i+1)*15 px above its window. For i = 2 the window is
                            // at y 190 and the image at y 145, exposing image rows 45..59.
                            for(int i = 0; i < 5; ++i) {
                                g.setClip(50, 140 + i * 25, 36, 15);
                                g.drawImage(this.attributeImages[4], 50, 140 + i * 25 - (i + 1) * 15, Graphics.TOP | Graphics.LEFT);
                            }

                            // The clip must be reset here, or the gold bar and the numbers after
                            // it would be cut to the last label's window.
                            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            g.drawImage(this.attributeImages[5], GameScreen.centerX, 270, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(16776960);
                            this.midlet.gameCanvas.drawNumber(g, this.numberImage, GameScreen.centerX + 20, 275, this.midlet.gameCanvas.hero.gold, 7, 10);
                            // These 1-px lines at x 148 separate the value pairs drawn at x 140
                            // and x 172 on the same row.
                            g.fillRect(148, 141, 1, 15);
                            this.midlet.gameCanvas.drawNumber(g, this.numberImage, 140, 145, this.midlet.gameCanvas.hero.hpMax, 7, 10);
                            this.midlet.gameCanvas.drawNumber(g, this.numberImage, 172, 145, this.midlet.gameCanvas.hero.defense, 7, 10);
                            g.fillRect(148, 166, 1, 15);
                            this.midlet.gameCanvas.drawNumber(g, this.numberImage, 140, 170, this.midlet.gameCanvas.hero.speed, 7, 10);
                            this.midlet.gameCanvas.drawNumber(g, this.numberImage, 172, 170, this.midlet.gameCanvas.hero.luck, 7, 10);
                            this.midlet.gameCanvas.drawNumber(g, this.numberImage, 150, 195, this.midlet.gameCanvas.hero.attackBonus, 7, 10);
                            this.midlet.gameCanvas.drawNumber(g, this.numberImage, 150, 220, this.midlet.gameCanvas.hero.bonusPoints, 7, 10);
                            this.midlet.gameCanvas.drawNumber(g, this.numberImage, 150, 245, this.midlet.gameCanvas.hero.exp, 7, 10);
                        } else if(this.tabIndex == 1) {
                            g.drawImage(this.attributeImages[7], GameScreen.centerX - 10, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                            // Draws one icon for each equipment whose level is above 0.
                            // attributeImages[8] is a strip of 24-px frames, and frame i shows
                            // when the strip is drawn i*24 px left of a 24×22 window at
                            // iconPositions[i] plus (24, 85). For i = 3 the window starts at (172,
                            // 153) and the strip at x 100.
                            for(int i = 0; i < this.midlet.gameCanvas.hero.levels.length; ++i) {
                                if(this.midlet.gameCanvas.hero.levels[i] > 0) {
                                    g.setClip(this.iconPositions[i][0] + 24, this.iconPositions[i][1] + 85, 24, 22);
                                    g.drawImage(this.attributeImages[8], this.iconPositions[i][0] + 24 - i * 24, this.iconPositions[i][1] + 85, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else if(this.tabIndex == 2) {
                            // The header image follows secondStage, making the same choice as the
                            // crafting screen in state 11.
                            if(this.secondStage) {
                                g.drawImage(this.attributeImages[10], GameScreen.centerX, 55, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                g.drawImage(this.attributeImages[9], GameScreen.centerX, 55, Graphics.TOP | Graphics.HCENTER);
                            }

                            g.drawImage(this.attributeImages[11], GameScreen.centerX, 130, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(this.attributeImages[13], GameScreen.centerX, 200, Graphics.TOP | Graphics.HCENTER);
                            // Bag items are laid out six per row, 26 px apart. Slot i < 6 goes at
                            // (66 + i*26, 153) and later slots on the row at y 180, so slot 7 sits
                            // at (92, 180).
                            for(int i = 0; i < this.midlet.gameCanvas.hero.itemCount; ++i) {
                                if(i < 6) {
                                    this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + i * 26, 153, this.midlet.gameCanvas.hero.items[i][0], 0, 0, g);
                                } else {
                                    this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + (i - 6) * 26, 180, this.midlet.gameCanvas.hero.items[i][0], 0, 0, g);
                                }
                            }
                        } else if(this.tabIndex == 3) {
                            // Task page: three field images and a bottom panel, then the current
                            // task's strings from taskTexts rows 1 and 2 at y 83 and y 113.
                            g.drawImage(this.attributeImages[15], GameScreen.centerX + 20, 80, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(this.attributeImages[15], GameScreen.centerX + 20, 110, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(this.attributeImages[14], GameScreen.centerX + 20, 140, Graphics.TOP | Graphics.HCENTER);
                            g.drawImage(this.attributeImages[13], GameScreen.centerX, 200, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(0);
                            // Nothing task-specific is drawn while taskIndex is negative.
                            if(this.midlet.gameCanvas.taskIndex >= 0) {
                                // task types 1 and 2 show their progress after the name
                                if(this.midlet.gameCanvas.taskTypes[this.midlet.gameCanvas.taskIndex] != 1 && this.midlet.gameCanvas.taskTypes[this.midlet.gameCanvas.taskIndex] != 2) {
                                    g.drawString(this.midlet.gameCanvas.taskTexts[1][this.midlet.gameCanvas.taskIndex], GameScreen.centerX + 20, 83, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    g.drawString(this.midlet.gameCanvas.taskTexts[1][this.midlet.gameCanvas.taskIndex] + ":" + this.midlet.gameCanvas.taskProgress + "/" + this.midlet.gameCanvas.taskTarget, GameScreen.centerX + 20, 83, Graphics.TOP | Graphics.HCENTER);
                                }

                                g.drawString(this.midlet.gameCanvas.taskTexts[2][this.midlet.gameCanvas.taskIndex], GameScreen.centerX + 20, 113, Graphics.TOP | Graphics.HCENTER);
                                // While drawWithClip returns true, the scroll offset drops by one
                                // each frame and the description moves upward. A false return sets
                                // the offset back to 0, so the text starts over; changing tabs
                                // also resets it.
                                if(this.midlet.gameCanvas.taskText.drawWithClip(g, GameScreen.centerX - 60, 230 + this.midlet.gameCanvas.taskTextScroll, 20, 225, 10, 0)) {
                                    --this.midlet.gameCanvas.taskTextScroll;
                                } else {
                                    this.midlet.gameCanvas.taskTextScroll = 0;
                                }
                            }

                            // The three field labels come from one strip, attributeImages[16],
                            // with 13-px rows. Label i is row i, shown through a 29×13 window at y
                            // 80 + i*30.
                            for(int i = 0; i < 3; ++i) {
                                g.setClip(40, 80 + i * 30, 29, 13);
                                g.drawImage(this.attributeImages[16], 40, 80 + i * 30 - i * 13, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        // Two 14×23 markers bracket the active tab, and tab slots are 56 px apart.
                        // The left marker shows the strip's first frame at x tabIndex*56, and the
                        // right marker shows its second frame at x 57 + tabIndex*56. tabIndex 2
                        // therefore puts them at 112 and 169.
                        g.setClip(this.tabIndex * 56, 8, 14, 23);
                        g.drawImage(this.attributeImages[6], this.tabIndex * 56, 8, Graphics.TOP | Graphics.LEFT);
                        g.setClip(57 + this.tabIndex * 56, 8, 14, 23);
                        g.drawImage(this.attributeImages[6], 57 + this.tabIndex * 56 - 14, 8, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            // Music setting screen: one of two strings chosen by GameScreen.musicPlaying, plus
            // corner labels matching the keys onKey handles in state 1.
            case 1: {
                g.setColor(0);
                g.fillRect(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(16514786);
                g.drawString("\u97f3\u4e50", GameScreen.centerX - 60, GameScreen.centerY, 0);
                if(GameScreen.musicPlaying) {
                    g.drawString("\u5f00", GameScreen.centerX + 60, GameScreen.centerY, 0);
                } else {
                    g.drawString("\u5173", GameScreen.centerX + 60, GameScreen.centerY, 0);
                }

                g.setColor(16777215);
                g.drawString("\u6539\u53d8", 0, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("\u8fd4\u56de", GameScreen.screenWidth, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            // Yes/no prompt. Its bottom-left label goes with key -6 and its bottom-right label
            // with key -7 in onKey.
            case 2: {
                g.setColor(0);
                g.fillRect(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(16777215);
                g.drawString("\u8fde\u63a5\u7f51\u7edc", GameScreen.centerX - 30 + GameScreen.offsetX, GameScreen.centerY - 8, 0);
                g.drawString("\u5e76\u9000\u51fa\u6e38\u620f\uff1f", GameScreen.centerX - 40 + GameScreen.offsetX, GameScreen.centerY - 8 + 30, 0);
                g.drawString("\u5426", GameScreen.offsetX, GameScreen.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("\u662f", GameScreen.screenWidth + GameScreen.offsetX, GameScreen.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            // Two-choice prompt drawn through parent. The second drawMapped call passes
            // optionCount + 3 when menuIndex is 0 and optionCount + 4 otherwise, which is 9 or 10
            // with kind 1's optionCount of 6.
            case 3: {
                if(this.menuIndex == 0) {
                    this.parent.drawMapped(GameScreen.centerX, GameScreen.centerY, 0, 11, 0, g);
                    this.parent.drawMapped(GameScreen.centerX, GameScreen.centerY, this.optionCount + 3, 0, 0, g);
                } else {
                    this.parent.drawMapped(GameScreen.centerX, GameScreen.centerY, 0, 11, 0, g);
                    this.parent.drawMapped(GameScreen.centerX, GameScreen.centerY, this.optionCount + 4, 0, 0, g);
                }
                break;
            }
            // Controls panel: a box grows around the centre as animFrame goes from 0 to 12. Width
            // is (screenWidth/2 - 30)*animFrame/6 + 40 and height is (screenHeight/2 -
            // 40)*animFrame/6. On a 240×320 screen centred at (120, 160), animFrame 6 gives a
            // 130×120 box at (55, 100), and animFrame 12 gives 220×240 at (10, 40), offsetX added
            // to x.
            case 4: {
                g.setColor(0);
                g.fillRect(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(0);
                g.setClip(GameScreen.centerX - (GameScreen.screenWidth / 2 - 30) * this.animFrame / 12 - 20 + GameScreen.offsetX, GameScreen.centerY - (GameScreen.screenHeight / 2 - 40) * this.animFrame / 12, (GameScreen.screenWidth / 2 - 30) * this.animFrame / 6 + 40, (GameScreen.screenHeight / 2 - 40) * this.animFrame / 6);
                // fillBox always paints the full-size box, and the clip set just before limits it
                // to the current animated size. The clip is then widened again so the outline and
                // the text are not cut.
                GameUtil.fillBox(g, 10 + GameScreen.offsetX, 40, GameScreen.screenWidth - 60 + 40, GameScreen.screenHeight - 80, -872415232);
                g.setClip(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(16514786);
                g.drawRect(GameScreen.centerX - (GameScreen.screenWidth / 2 - 30) * this.animFrame / 12 - 20 + GameScreen.offsetX, GameScreen.centerY - (GameScreen.screenHeight / 2 - 40) * this.animFrame / 12, (GameScreen.screenWidth / 2 - 30) * this.animFrame / 6 + 40, (GameScreen.screenHeight / 2 - 40) * this.animFrame / 6);
                // Opening takes six frames (animFrame 2, 4 … 12), and text is drawn only from
                // phase 1 on.
                if(this.phase == 0) {
                    this.animFrame += 2;
                    if(this.animFrame >= 12) {
                        this.phase = 1;
                    }
                    break;
                }
                if(this.phase == 1) {
                    g.drawString("\u8fd4\u56de", GameScreen.screenWidth + GameScreen.offsetX, GameScreen.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setClip(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    // The text moves up 20 px for every line of scrollPos, so one page of
                    // scrollStep lines moves it 120 px.
                    this.controlsText.drawWithClip(g, GameScreen.screenWidth / 2, 60 - this.scrollPos * 20, 20, 60, GameScreen.screenHeight - 120, 1);

                    // No arrows are drawn when the whole text fits in one page.
                    if(this.scrollPos == 0 && this.scrollPos + this.scrollStep >= this.controlsText.lineCount) {
                        break;
                    }

                    // Only the up arrow shows on the last page, only the down arrow on the first,
                    // and both in between. With 14 lines the pages start at 0 (down arrow), 6
                    // (both) and 12 (up arrow, since 12 >= 14 - 6).
                    if(this.scrollPos >= this.controlsText.lineCount - this.scrollStep) {
                        g.drawString("\u4e0a", 50 + GameScreen.offsetX, GameScreen.screenHeight - 24, 0);
                    } else if(this.scrollPos == 0) {
                        g.drawString("\u4e0b", 75 + GameScreen.offsetX, GameScreen.screenHeight - 24, 0);
                    } else {
                        g.drawString("\u4e0a", 50 + GameScreen.offsetX, GameScreen.screenHeight - 24, 0);
                        g.drawString("\u4e0b", 75 + GameScreen.offsetX, GameScreen.screenHeight - 24, 0);
                    }
                    break;
                }
                // Closing shrinks the box one step per frame, taking 13 frames from 12 to below 0.
                // animFrame is then pinned at 0, and the menu returns to state 0 only for kind 1
                // or for kind 2 in the sliding panel.
                if(this.phase == 2) {
                    --this.animFrame;
                    if(this.animFrame < 0) {
                        this.animFrame = 0;
                        this.phase = 0;
                        if(this.kind == 1) {
                            this.state = 0;
                        } else if(this.kind == 2 && this.subMode == 1) {
                            this.state = 0;
                        }
                    }
                }
                break;
            }
            // Same animated panel as state 4, but it shows infoText centred on centerX.
            case 5: {
                g.setColor(0);
                g.fillRect(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(0);
                g.setClip(GameScreen.centerX - (GameScreen.screenWidth / 2 - 30) * this.animFrame / 12 - 20 + GameScreen.offsetX, GameScreen.centerY - (GameScreen.screenHeight / 2 - 40) * this.animFrame / 12, (GameScreen.screenWidth / 2 - 30) * this.animFrame / 6 + 40, (GameScreen.screenHeight / 2 - 40) * this.animFrame / 6);
                GameUtil.fillBox(g, 10 + GameScreen.offsetX, 40, GameScreen.screenWidth - 60 + 40, GameScreen.screenHeight - 80, -872415232);
                g.setClip(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(16514786);
                g.drawRect(GameScreen.centerX - (GameScreen.screenWidth / 2 - 30) * this.animFrame / 12 - 20 + GameScreen.offsetX, GameScreen.centerY - (GameScreen.screenHeight / 2 - 40) * this.animFrame / 12, (GameScreen.screenWidth / 2 - 30) * this.animFrame / 6 + 40, (GameScreen.screenHeight / 2 - 40) * this.animFrame / 6);
                if(this.phase == 0) {
                    this.animFrame += 2;
                    if(this.animFrame >= 12) {
                        this.phase = 1;
                    }
                    break;
                }
                if(this.phase == 1) {
                    g.drawString("\u8fd4\u56de", GameScreen.screenWidth + GameScreen.offsetX, GameScreen.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setClip(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    this.infoText.drawWithClip(g, GameScreen.centerX, 60 - this.scrollPos * 20, 20, 60, GameScreen.screenHeight - 120, 1);

                    if(this.scrollPos == 0 && this.scrollPos + this.scrollStep >= this.infoText.lineCount) {
                        break;
                    }

                    if(this.scrollPos >= this.infoText.lineCount - this.scrollStep) {
                        g.drawString("\u4e0a", 50 + GameScreen.offsetX, GameScreen.screenHeight - 24, 0);
                    } else if(this.scrollPos == 0) {
                        g.drawString("\u4e0b", 75 + GameScreen.offsetX, GameScreen.screenHeight - 24, 0);
                    } else {
                        g.drawString("\u4e0a", 50 + GameScreen.offsetX, GameScreen.screenHeight - 24, 0);
                        g.drawString("\u4e0b", 75 + GameScreen.offsetX, GameScreen.screenHeight - 24, 0);
                    }
                    break;
                }
                if(this.phase == 2) {
                    --this.animFrame;
                    if(this.animFrame < 0) {
                        this.animFrame = 0;
                        this.phase = 0;
                        if(this.kind == 1) {
                            this.state = 0;
                        } else if(this.kind == 2 && this.subMode == 1) {
                            this.state = 0;
                        }
                    }
                }
                break;
            }
            // Exit confirmation, with the same corner-label layout as state 2.
            case 6: {
                g.setColor(0);
                g.fillRect(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(16777215);
                g.drawString("\u786e\u8ba4\u9000\u51fa", GameScreen.centerX + GameScreen.offsetX, GameScreen.centerY, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u5426", GameScreen.offsetX, GameScreen.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("\u662f", GameScreen.screenWidth + GameScreen.offsetX, GameScreen.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            // Splash prompt over splashImage. Its corner labels match keys -6 and -7 in onKey's
            // state 7.
            case 7: {
                g.drawImage(this.splashImage, 0, 0, 0);
                g.setColor(16777215);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", GameScreen.centerX, GameScreen.centerY - 20, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", GameScreen.centerX, GameScreen.centerY, Graphics.TOP | Graphics.HCENTER);
                g.drawString("wap.portal.example", GameScreen.centerX, GameScreen.centerY + 20, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u786e\u8ba4", 0, GameScreen.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("\u9000\u51fa", GameScreen.screenWidth, GameScreen.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            // Two-choice prompt drawn through parent; the choice is passed to the second
            // drawMapped call as 8 + menuIndex, that is 8 or 9.
            case 8: {
                this.parent.drawMapped(GameScreen.centerX, GameScreen.centerY, 0, 0, 0, g);
                this.parent.drawMapped(GameScreen.centerX, GameScreen.centerY, 8 + this.menuIndex, 0, 0, g);
                g.drawString("\u786e\u5b9a", 20 + GameScreen.offsetX, GameScreen.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
                break;
            }
            // Return-to-start-menu confirmation, with the same corner-label layout as state 2.
            case 9: {
                g.setColor(0);
                g.fillRect(GameScreen.offsetX, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.setColor(16777215);
                g.drawString("\u786e\u8ba4\u56de\u4e3b\u83dc\u5355", GameScreen.centerX + GameScreen.offsetX, GameScreen.centerY, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u5426", GameScreen.offsetX, GameScreen.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("\u662f", GameScreen.screenWidth + GameScreen.offsetX, GameScreen.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case 10: {
                // The three buttons share attributeImages[17], a strip of 20-px rows. Each 40×20
                // window shows row 0, 1 or 2 by drawing the strip 0, 20 or 40 px higher. The
                // cursor window sits at x 25 + itemIndex*80, so itemIndex 2 puts it at 185.
                if(this.subMode == 0) {
                    g.drawImage(this.midlet.gameCanvas.talkBubble, 0, this.midlet.gameCanvas.hudY, 0);
                    g.setClip(20, GameScreen.screenHeight - 34, 40, 20);
                    g.drawImage(this.attributeImages[17], 20, GameScreen.screenHeight - 34, 0);
                    g.setClip(100, GameScreen.screenHeight - 34, 40, 20);
                    g.drawImage(this.attributeImages[17], 100, GameScreen.screenHeight - 34 - 20, 0);
                    g.setClip(180, GameScreen.screenHeight - 34, 40, 20);
                    g.drawImage(this.attributeImages[17], 180, GameScreen.screenHeight - 34 - 40, 0);
                    g.setClip(25 + this.itemIndex * 80, GameScreen.screenHeight - 20, 18, 19);
                    g.drawImage(this.attributeImages[12], 25 + this.itemIndex * 80 - 18, GameScreen.screenHeight - 20, Graphics.TOP | Graphics.LEFT);
                } else if(this.subMode == 1) {
                    // Buy grid: the shop stock is item types 0..7, drawn by index rather than from
                    // the bag, six to a row.
                    g.drawImage(this.attributeImages[18], GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(GameScreen.centerX - 53, GameScreen.centerY - 86, 105, 23);
                    g.drawImage(this.attributeImages[19], GameScreen.centerX, GameScreen.centerY - 86 + 23, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(GameScreen.centerX - 100, GameScreen.centerY + 70, 40, 20);
                    g.drawImage(this.attributeImages[17], GameScreen.centerX - 100, GameScreen.centerY + 90 + 40, Graphics.BOTTOM | Graphics.LEFT);
                    g.setClip(GameScreen.centerX + 62, GameScreen.centerY + 70, 40, 20);
                    g.drawImage(this.attributeImages[17], GameScreen.centerX + 102, GameScreen.centerY + 90, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.drawImage(this.attributeImages[5], GameScreen.centerX, GameScreen.centerY + 90, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.attributeImages[11], GameScreen.centerX, GameScreen.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.attributeImages[13], GameScreen.centerX, GameScreen.centerY + 65, Graphics.BOTTOM | Graphics.HCENTER);
                    for(int i = 0; i < 8; ++i) {
                        if(i < 6) {
                            this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + i * 26, 126, i, 0, 0, g);
                        } else {
                            this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + (i - 6) * 26, 153, i, 0, 0, g);
                        }
                    }

                    g.setColor(16777215);
                    // The cursor can reach cells 8..11, which hold no stock, so those cells show a
                    // placeholder string instead of a name and price.
                    if(this.itemIndex < 8) {
                        g.drawString(this.midlet.gameCanvas.itemNames[this.itemIndex], 66, 175, 0);
                        g.drawString("\u4ef7\u683c\uff1a" + this.midlet.gameCanvas.itemPrices[this.itemIndex], 66, 198, 0);
                    } else {
                        g.drawString("\u65e0", 66, 180, 0);
                    }

                    // Cursor row 0 covers itemIndex 0..5 at centerY - 40, and row 1 covers 6..11
                    // at centerY - 12, with cells 25 px apart. itemIndex 7 clips at x 85.
                    if(this.itemIndex < 6) {
                        g.setClip(60 + this.itemIndex * 25, GameScreen.centerY - 40, 18, 19);
                        g.drawImage(this.attributeImages[12], 60 + this.itemIndex * 25 - 18, GameScreen.centerY - 40, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(60 + (this.itemIndex - 6) * 25, GameScreen.centerY - 12, 18, 19);
                        g.drawImage(this.attributeImages[12], 60 + (this.itemIndex - 6) * 25 - 18, GameScreen.centerY - 12, Graphics.TOP | Graphics.LEFT);
                    }
                } else if(this.subMode == 2) {
                    // Quantity dialog: redraws the buy grid, then draws the dialog image and its
                    // text on top.
                    g.drawImage(this.attributeImages[18], GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(GameScreen.centerX - 53, GameScreen.centerY - 86, 105, 23);
                    g.drawImage(this.attributeImages[19], GameScreen.centerX, GameScreen.centerY - 86 + 23, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(GameScreen.centerX - 100, GameScreen.centerY + 70, 40, 20);
                    g.drawImage(this.attributeImages[17], GameScreen.centerX - 100, GameScreen.centerY + 90 + 40, Graphics.BOTTOM | Graphics.LEFT);
                    g.setClip(GameScreen.centerX + 62, GameScreen.centerY + 70, 40, 20);
                    g.drawImage(this.attributeImages[17], GameScreen.centerX + 102, GameScreen.centerY + 90, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.drawImage(this.attributeImages[5], GameScreen.centerX, GameScreen.centerY + 90, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.attributeImages[11], GameScreen.centerX, GameScreen.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.attributeImages[13], GameScreen.centerX, GameScreen.centerY + 65, Graphics.BOTTOM | Graphics.HCENTER);
                    for(int i = 0; i < 8; ++i) {
                        if(i < 6) {
                            this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + i * 26, 126, i, 0, 0, g);
                        } else {
                            this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + (i - 6) * 26, 153, i, 0, 0, g);
                        }
                    }

                    g.setColor(0);
                    if(this.itemIndex < 8) {
                        g.drawString(this.midlet.gameCanvas.itemNames[this.itemIndex], 66, 175, 0);
                        g.drawString("\u4ef7\u683c\uff1a" + this.midlet.gameCanvas.itemPrices[this.itemIndex], 66, 198, 0);
                    } else {
                        g.drawString("\u65e0", 66, 180, 0);
                    }

                    g.drawImage(this.attributeImages[20], GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawString("\u8d2d\u4e70" + this.midlet.gameCanvas.itemNames[this.itemIndex], 70, 120, 0);
                    g.drawString(this.quantity + "", 90, 147, 0);
                    // Total cost is price times quantity, the same amount onKey deducts on
                    // confirm.
                    g.drawString(this.midlet.gameCanvas.itemPrices[this.itemIndex] * this.quantity + "", 90, 167, 0);
                } else if(this.subMode == 3) {
                    // Sell grid: shows the hero's own bag, with each stack count drawn at its
                    // icon's corner.
                    g.drawImage(this.attributeImages[18], GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(GameScreen.centerX - 53, GameScreen.centerY - 86, 105, 23);
                    g.drawImage(this.attributeImages[19], GameScreen.centerX, GameScreen.centerY - 86, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(GameScreen.centerX - 100, GameScreen.centerY + 70, 40, 20);
                    g.drawImage(this.attributeImages[17], GameScreen.centerX - 100, GameScreen.centerY + 90 + 20, Graphics.BOTTOM | Graphics.LEFT);
                    g.setClip(GameScreen.centerX + 62, GameScreen.centerY + 70, 40, 20);
                    g.drawImage(this.attributeImages[17], GameScreen.centerX + 102, GameScreen.centerY + 90, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.drawImage(this.attributeImages[5], GameScreen.centerX, GameScreen.centerY + 90, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.attributeImages[11], GameScreen.centerX, GameScreen.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.attributeImages[13], GameScreen.centerX, GameScreen.centerY + 65, Graphics.BOTTOM | Graphics.HCENTER);
                    for(int i = 0; i < this.midlet.gameCanvas.hero.itemCount; ++i) {
                        if(i < 6) {
                            this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + i * 26, 126, this.midlet.gameCanvas.hero.items[i][0], 0, 0, g);
                            GameUtil.drawOutlinedString(g, this.midlet.gameCanvas.hero.items[i][1] + "", 66 + i * 26, 126, Graphics.BOTTOM | Graphics.RIGHT, 255);
                        } else {
                            this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + (i - 6) * 26, 153, this.midlet.gameCanvas.hero.items[i][0], 0, 0, g);
                            GameUtil.drawOutlinedString(g, this.midlet.gameCanvas.hero.items[i][1] + "", 66 + (i - 6) * 26, 153, Graphics.BOTTOM | Graphics.RIGHT, 255);
                        }
                    }

                    g.setColor(16777215);
                    if(this.itemIndex < this.midlet.gameCanvas.hero.itemCount) {
                        g.drawString(this.midlet.gameCanvas.itemNames[this.midlet.gameCanvas.hero.items[this.itemIndex][0]], 66, 175, 0);
                        // Sell price is half the shop price by integer division, so a price of 25
                        // sells for 12.
                        g.drawString("\u4ef7\u683c\uff1a" + this.midlet.gameCanvas.itemPrices[this.midlet.gameCanvas.hero.items[this.itemIndex][0]] / 2, 66, 198, 0);
                    } else {
                        g.drawString("\u65e0", 66, 180, 0);
                    }

                    if(this.itemIndex < 6) {
                        g.setClip(60 + this.itemIndex * 25, GameScreen.centerY - 40, 18, 19);
                        g.drawImage(this.attributeImages[12], 60 + this.itemIndex * 25 - 18, GameScreen.centerY - 40, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(60 + (this.itemIndex - 6) * 25, GameScreen.centerY - 12, 18, 19);
                        g.drawImage(this.attributeImages[12], 60 + (this.itemIndex - 6) * 25 - 18, GameScreen.centerY - 12, Graphics.TOP | Graphics.LEFT);
                    }
                } else if(this.subMode == 4) {
                    g.drawImage(this.attributeImages[18], GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(GameScreen.centerX - 53, GameScreen.centerY - 86, 105, 23);
                    g.drawImage(this.attributeImages[19], GameScreen.centerX, GameScreen.centerY - 86, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(GameScreen.centerX - 100, GameScreen.centerY + 70, 40, 20);
                    g.drawImage(this.attributeImages[17], GameScreen.centerX - 100, GameScreen.centerY + 90 + 20, Graphics.BOTTOM | Graphics.LEFT);
                    g.setClip(GameScreen.centerX + 62, GameScreen.centerY + 70, 40, 20);
                    g.drawImage(this.attributeImages[17], GameScreen.centerX + 102, GameScreen.centerY + 90, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.drawImage(this.attributeImages[5], GameScreen.centerX, GameScreen.centerY + 90, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.attributeImages[11], GameScreen.centerX, GameScreen.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawImage(this.attributeImages[13], GameScreen.centerX, GameScreen.centerY + 65, Graphics.BOTTOM | Graphics.HCENTER);
                    for(int i = 0; i < this.midlet.gameCanvas.hero.itemCount; ++i) {
                        if(i < 6) {
                            this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + i * 26, 126, this.midlet.gameCanvas.hero.items[i][0], 0, 0, g);
                            GameUtil.drawOutlinedString(g, this.midlet.gameCanvas.hero.items[i][1] + "", 66 + i * 26, 126, Graphics.BOTTOM | Graphics.RIGHT, 255);
                        } else {
                            this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + (i - 6) * 26, 153, this.midlet.gameCanvas.hero.items[i][0], 0, 0, g);
                            GameUtil.drawOutlinedString(g, this.midlet.gameCanvas.hero.items[i][1] + "", 66 + (i - 6) * 26, 153, Graphics.BOTTOM | Graphics.RIGHT, 255);
                        }
                    }

                    g.setColor(0);
                    if(this.itemIndex < this.midlet.gameCanvas.hero.itemCount) {
                        g.drawString(this.midlet.gameCanvas.itemNames[this.midlet.gameCanvas.hero.items[this.itemIndex][0]], 66, 175, 0);
                        g.drawString("\u4ef7\u683c\uff1a" + this.midlet.gameCanvas.itemPrices[this.midlet.gameCanvas.hero.items[this.itemIndex][0]] / 2, 66, 198, 0);
                    } else {
                        g.drawString("\u65e0", 66, 180, 0);
                    }

                    g.drawImage(this.attributeImages[20], GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawString("\u51fa\u552e" + this.midlet.gameCanvas.itemNames[this.midlet.gameCanvas.hero.items[this.itemIndex][0]], 70, 120, 0);
                    // Shows the chosen quantity next to the stack size it cannot exceed.
                    g.drawString(this.quantity + "/" + this.midlet.gameCanvas.hero.items[this.itemIndex][1], 90, 147, 0);
                    // The halving happens before the multiplication, so price 25 and quantity 3
                    // give 12 * 3 = 36, the same amount onKey credits.
                    g.drawString(this.midlet.gameCanvas.itemPrices[this.midlet.gameCanvas.hero.items[this.itemIndex][0]] / 2 * this.quantity + "", 90, 167, 0);
                }

                // The dialog is drawn while alertTimer counts down by one per frame.
                if(this.alertTimer > 0) {
                    --this.alertTimer;
                    GameUtil.drawDialog(g, "\u65e0\u6cd5\u8d2d\u4e70", "\u91d1\u5e01\u4e0d\u8db3\uff01");
                }

                // The hero's gold is shown on every shop page except the three-button row.
                if(this.subMode != 0) {
                    this.midlet.gameCanvas.drawNumber(g, this.numberImage, GameScreen.centerX + 20, GameScreen.centerY + 75, this.midlet.gameCanvas.hero.gold, 7, 10);
                }

                break;
            }
            // Crafting screen: the bag, then either the equipment row or the material slots
            // depending on secondStage, then a cursor and description for craftMode, with any
            // outcome in craftResult drawn on top.
            case 11: {
                g.drawImage(this.attributeImages[0], GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                for(int i = 0; i < this.midlet.gameCanvas.hero.itemCount; ++i) {
                    if(i < 6) {
                        this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + i * 26, 153, this.midlet.gameCanvas.hero.items[i][0], 0, 0, g);
                    } else {
                        this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + (i - 6) * 26, 180, this.midlet.gameCanvas.hero.items[i][0], 0, 0, g);
                    }
                }

                g.setColor(16777215);
                if(this.itemIndex < 6) {
                    g.setClip(60 + this.itemIndex * 25, 153, 18, 19);
                    g.drawImage(this.attributeImages[12], 60 + this.itemIndex * 25 - 18, 153, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setClip(60 + (this.itemIndex - 6) * 25, 180, 18, 19);
                    g.drawImage(this.attributeImages[12], 60 + (this.itemIndex - 6) * 25 - 18, 180, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // Before equipment is chosen, each of the five equipment cells (36 px apart) shows
                // its level. Cell 2's label ends at x 47 + 72 + 16 = 135.
                if(!this.secondStage) {
                    g.drawImage(this.attributeImages[9], GameScreen.centerX, 55, Graphics.TOP | Graphics.HCENTER);
                    for(int i = 0; i < 5; ++i) {
                        GameUtil.drawOutlinedString(g, "Lv" + this.midlet.gameCanvas.hero.levels[i], this.levelTextOrigin[0] + i * 36 - 9 + 25, this.levelTextOrigin[1] + 3, Graphics.BOTTOM | Graphics.RIGHT, 255);
                    }

                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                } else {
                    // After equipment is chosen, the two material slots and the bonus slot show
                    // their selected item types, and slot 4 shows the chosen equipment's icon and
                    // level.
                    g.drawImage(this.attributeImages[10], GameScreen.centerX, 55, Graphics.TOP | Graphics.HCENTER);
                    if(this.selectedMaterials[0] != -1) {
                        this.midlet.gameCanvas.spriteCache[28].drawMapped(this.slotPositions[0][0], this.slotPositions[0][1], this.selectedMaterials[0], 0, 0, g);
                    }

                    if(this.selectedMaterials[1] != -1) {
                        this.midlet.gameCanvas.spriteCache[28].drawMapped(this.slotPositions[1][0], this.slotPositions[1][1], this.selectedMaterials[1], 0, 0, g);
                    }

                    if(this.bonusMaterials[0] != -1) {
                        this.midlet.gameCanvas.spriteCache[28].drawMapped(this.slotPositions[3][0], this.slotPositions[3][1], this.bonusMaterials[0], 0, 0, g);
                    }

                    // Frame selectedItem of the 24-px icon strip shows through the 24×22 window.
                    // For selectedItem 2 the strip is drawn at x 200 - 14 - 48 = 138.
                    g.setClip(this.slotPositions[4][0] - 14, this.slotPositions[4][1] - 22, 24, 22);
                    g.drawImage(this.attributeImages[8], this.slotPositions[4][0] - 14 - this.selectedItem * 24, this.slotPositions[4][1] - 22, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    GameUtil.drawOutlinedString(g, "Lv" + this.midlet.gameCanvas.hero.levels[this.selectedItem], this.slotPositions[4][0] + 10, this.slotPositions[4][1] + 5, Graphics.BOTTOM | Graphics.RIGHT, 255);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                }

                g.drawImage(this.attributeImages[11], GameScreen.centerX, 130, Graphics.TOP | Graphics.HCENTER);
                for(int i = 0; i < this.midlet.gameCanvas.hero.itemCount; ++i) {
                    // Counts are drawn in one colour while positive, and in another once a stack
                    // has reached 0 or below.
                    int countColor = this.midlet.gameCanvas.hero.items[i][1] > 0 ? 255 : 16711680;

                    if(i < 6) {
                        this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + i * 26, 153, this.midlet.gameCanvas.hero.items[i][0], 0, 0, g);
                        GameUtil.drawOutlinedString(g, this.midlet.gameCanvas.hero.items[i][1] + "", 66 + i * 26, 153, Graphics.BOTTOM | Graphics.RIGHT, countColor);
                    } else {
                        this.midlet.gameCanvas.spriteCache[28].drawMapped(66 + (i - 6) * 26, 180, this.midlet.gameCanvas.hero.items[i][0], 0, 0, g);
                        GameUtil.drawOutlinedString(g, this.midlet.gameCanvas.hero.items[i][1] + "", 66 + (i - 6) * 26, 180, Graphics.BOTTOM | Graphics.RIGHT, countColor);
                    }
                }

                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.drawImage(this.attributeImages[13], GameScreen.centerX, 200, Graphics.TOP | Graphics.HCENTER);
                // Equipment cursor: an 18×19 window at 47 + cursorIndex*36 - 9, so cursorIndex 2
                // sits at x 110. Below it go the equipment name and the recipe hint for its
                // current level.
                if(this.craftMode == 0) {
                    g.setClip(this.levelTextOrigin[0] + this.cursorIndex * 36 - 9, this.levelTextOrigin[1] - 9, 18, 19);
                    g.drawImage(this.attributeImages[12], this.levelTextOrigin[0] + this.cursorIndex * 36 - 18 - 9, this.levelTextOrigin[1] - 9, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    g.drawString("\u5408\u6210\uff1a" + this.midlet.gameCanvas.equipNames[this.cursorIndex], this.craftTextX, this.craftTextY, Graphics.TOP | Graphics.LEFT);
                    g.drawString(this.midlet.gameCanvas.recipes[this.cursorIndex][this.midlet.gameCanvas.hero.levels[this.cursorIndex]], this.craftTextX, this.craftTextY + 20, Graphics.TOP | Graphics.LEFT);
                } else if(this.craftMode == 1) {
                    // The slot cursor is centred on slotPositions[cursorIndex], and the text below
                    // depends on which of the five positions it is on.
                    g.setClip(this.slotPositions[this.cursorIndex][0] - 9, this.slotPositions[this.cursorIndex][1] - 9, 18, 19);
                    g.drawImage(this.attributeImages[12], this.slotPositions[this.cursorIndex][0] - 18 - 9, this.slotPositions[this.cursorIndex][1] - 9, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    if(this.cursorIndex < 2) {
                        if(this.selectedMaterials[this.cursorIndex] != -1) {
                            g.drawString(this.midlet.gameCanvas.itemNames[this.selectedMaterials[this.cursorIndex]], this.craftTextX, this.craftTextY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawString("\u65e0\u6750\u6599!", this.craftTextX, this.craftTextY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if(this.cursorIndex == 2) {
                        g.drawString("\u5408\u6210", this.craftTextX, this.craftTextY, Graphics.TOP | Graphics.LEFT);
                    } else if(this.cursorIndex == 3) {
                        // The chance shown is 50 or 100 percent, the same rule the craft step
                        // applies.
                        g.drawString("\u5408\u6210\u6982\u7387" + (this.bonusMaterials[0] == -1 ? 50 : 100) + "%", this.craftTextX, this.craftTextY, Graphics.TOP | Graphics.LEFT);
                    } else if(this.cursorIndex == 4) {
                        g.drawString("\u5408\u6210\uff1a" + this.midlet.gameCanvas.equipNames[this.selectedItem], this.craftTextX, this.craftTextY, Graphics.TOP | Graphics.LEFT);
                        g.drawString(this.midlet.gameCanvas.recipes[this.selectedItem][this.midlet.gameCanvas.hero.levels[this.selectedItem]], this.craftTextX, this.craftTextY + this.lineSpacing, Graphics.TOP | Graphics.LEFT);
                    }
                } else if(this.craftMode == 2) {
                    // Bag cursor: cursorIndex 0..5 is the first row and 6..11 the second, placed
                    // 26 px across and 27 px down from craftSlotOrigin. cursorIndex 8 is column 2,
                    // row 1, giving a window at (110, 178).
                    g.setClip(this.craftSlotOrigin[0] + (this.cursorIndex < 6 ? this.cursorIndex : this.cursorIndex - 6) * 26 - 9, this.craftSlotOrigin[1] + (this.cursorIndex < 6 ? 0 : 1) * 27 - 9, 18, 19);
                    g.drawImage(this.attributeImages[12], this.craftSlotOrigin[0] + (this.cursorIndex < 6 ? this.cursorIndex : this.cursorIndex - 6) * 26 - 18 - 9, this.craftSlotOrigin[1] + (this.cursorIndex < 6 ? 0 : 1) * 27 - 9, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    if(this.cursorIndex < this.midlet.gameCanvas.hero.itemCount) {
                        g.drawString(this.midlet.gameCanvas.itemNames[this.midlet.gameCanvas.hero.items[this.cursorIndex][0]], this.craftTextX, this.craftTextY, 0);
                    } else {
                        g.drawString("\u65e0", this.craftTextX, this.craftTextY, 0);
                    }
                }

                // Result overlay: 1 draws a bordered box naming the crafted equipment, while 2 to
                // 4 each show a GameUtil.drawDialog with its own strings.
                if(this.craftResult == 1) {
                    g.setColor(0);
                    g.fillRect(5, GameScreen.centerY - 25, GameScreen.screenWidth - 10, 70);
                    g.setColor(16777215);
                    g.drawRect(5, GameScreen.centerY - 26, GameScreen.screenWidth - 10, 72);
                    g.drawRect(10, GameScreen.centerY - 23, GameScreen.screenWidth - 20, 66);
                    GameUtil.drawOutlinedString(g, "\u5408\u6210\u6210\u529f", GameScreen.centerX, GameScreen.centerY, Graphics.BOTTOM | Graphics.HCENTER, 255);
                    g.setColor(16777215);
                    // Only equipment below index 4 has its new level appended to the name.
                    if(this.selectedItem < 4) {
                        g.drawString("\u5408\u6210\uff1a" + this.midlet.gameCanvas.equipNames[this.selectedItem] + "LV" + this.midlet.gameCanvas.hero.levels[this.selectedItem], GameScreen.centerX - 40, GameScreen.centerY + 22, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        g.drawString("\u5408\u6210\uff1a" + this.midlet.gameCanvas.equipNames[this.selectedItem], GameScreen.centerX - 40, GameScreen.centerY + 22, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else if(this.craftResult == 2) {
                    GameUtil.drawDialog(g, "\u5408\u6210\u5931\u8d25", "\u8bf7\u9009\u62e9\u6b63\u786e\u6750\u6599\uff01");
                } else if(this.craftResult == 3) {
                    GameUtil.drawDialog(g, "\u65e0\u6cd5\u5408\u6210", "\u8bf7\u5148\u9009\u62e9\u6750\u6599\uff01");
                } else if(this.craftResult == 4) {
                    GameUtil.drawDialog(g, "\u5408\u6210\u5931\u8d25", "\u6ca1\u6709\u5408\u6210\u6210\u529f\uff01");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles one key for the current state. Each direction matches both a number key and a
     * negative code: -1 with KEY_NUM2, -2 with KEY_NUM8, -3 with KEY_NUM4, -4 with KEY_NUM6 and -5
     * with KEY_NUM5. Keys -6 and -7 stand alone and match the labels render puts in the
     * bottom-left and bottom-right corners. Most branches only change fields, and the next render
     * shows the result.
     */
    public final void onKey(int key) {
        switch(this.state) {
            case 0: {
                // Up and down only move in kind 2's sliding panel, wrapping over 1..optionCount:
                // from 1, up gives 0 and then 0 + 4 = 4.
                if(key == Canvas.KEY_NUM2 || key == -1) {
                    if(this.kind != 1 && this.kind == 2 && this.subMode == 1) {
                        --this.menuIndex;
                        if(this.menuIndex < 1) {
                            this.menuIndex += this.optionCount;
                        }
                    }
                } else if(key == Canvas.KEY_NUM8 || key == -2) {
                    if(this.kind != 1 && this.kind == 2 && this.subMode == 1) {
                        ++this.menuIndex;
                        if(this.menuIndex > this.optionCount) {
                            this.menuIndex -= this.optionCount;
                        }
                    }
                } else if(key == Canvas.KEY_NUM4 || key == -3) {
                    // Left and right move kind 1's option row, wrapping over 1..6 so that 6 + 1
                    // becomes 1, and restart animOffset at 10. On kind 2's attribute tabs they
                    // change tabIndex and reset the task text scroll.
                    if(this.kind == 1) {
                        --this.menuIndex;
                        if(this.menuIndex < 1) {
                            this.menuIndex += this.optionCount;
                        }

                        if(this.kind == 1) {
                            this.animOffset = 10;
                        }
                    } else if(this.kind == 2 && this.subMode == 0) {
                        --this.tabIndex;
                        if(this.tabIndex < 0) {
                            // The cast is needed because tabCount - 1 is computed as an int.
                            this.tabIndex = (byte)(this.tabCount - 1);
                        }

                        this.midlet.gameCanvas.taskTextScroll = 0;
                    }
                } else if(key == Canvas.KEY_NUM6 || key == -4) {
                    if(this.kind == 1) {
                        ++this.menuIndex;
                        if(this.menuIndex > this.optionCount) {
                            this.menuIndex -= this.optionCount;
                        }

                        if(this.kind == 1) {
                            this.animOffset = 10;
                        }
                    } else if(this.kind == 2 && this.subMode == 0) {
                        ++this.tabIndex;
                        if(this.tabIndex >= this.tabCount) {
                            this.tabIndex = 0;
                        }

                        this.midlet.gameCanvas.taskTextScroll = 0;
                    }
                } else if(key == Canvas.KEY_NUM5 || key == -5) {
                    if(this.kind != 1) {
                        if(this.kind == 2 && this.subMode == 1) {
                            // Sliding panel choices: 1 starts the slide-out, 2 opens the music
                            // setting, 3 the controls panel, 4 the return-to-start-menu prompt and
                            // 6 the info panel. 5 does nothing.
                            if(this.menuIndex != 5) {
                                if(this.menuIndex == 1) {
                                    this.slidingOut = true;
                                } else if(this.menuIndex == 2) {
                                    this.state = 1;
                                } else if(this.menuIndex == 3) {
                                    this.state = 4;
                                } else if(this.menuIndex == 4) {
                                    this.state = 9;
                                } else if(this.menuIndex == 6) {
                                    this.state = 5;
                                }
                            }
                        } else if(this.kind == 2 && this.subMode == 0 && this.tabIndex == 2) {
                            // Confirm on the crafting preview tab opens state 11.
                            this.state = 11;
                        }
                    } else if(this.menuIndex == 1) {
                        // Kind 1 option 1 starts a new game. It builds a fresh sprite cache and a
                        // title text box with fixed text, sets sceneType 1, drops this menu from
                        // the canvas and releases old effects. setState(3) is the last step.
                        this.midlet.gameCanvas.spriteCache = new Sprite[30];
                        this.midlet.gameCanvas.titleBox = new WrappedText(this.midlet.gameCanvas.font);
                        this.midlet.gameCanvas.titleBox.setText("\u6b8b\u9b42\u9501\u6068\uff0c\u51e0 \u5ea6 \u79cb\u3002/\u51b7\u5bb6\u5e84\u4e2d\uff0c\u5b64 \u9b42 \u6e38\u3002/\u4e3a\u4fdd\u96e8\u9732\uff0c\u6000 \u4e2d \u5a74\u3002/\u5fa1\u96f7\u771f\u8bc0\uff0c\u6cea \u6b8b \u7559\u3002/\u9057\u5b40\u624b\u63e1\uff0c\u6b8b \u9b42 \u5203\u3002/\u94dc\u5cb3\u5c71\u53e3\uff0c\u6cef \u6069 \u4ec7\u3002/\u771f\u60c5\u82e5\u5316\uff0c\u7ea2 \u989c \u6cea\u3002/\u5b64\u575f\u7891\u524d\uff0c\u843d \u53f6 \u79cb\u3002", GameScreen.screenWidth - 20, 0);
                        this.midlet.gameCanvas.titleBox.setColors(16777215, 16777215);
                        this.midlet.gameCanvas.sceneType = 1;
                        this.releaseParent();
                        this.midlet.gameCanvas.menuScreen = null;
                        this.menuIndex = 0;
                        // Each effect's image is released before the array is dropped and replaced
                        // with a new 40-slot array.
                        if(this.midlet.gameCanvas.effects != null) {
                            for(int i = 0; i < this.midlet.gameCanvas.effects.length; ++i) {
                                if(this.midlet.gameCanvas.effects[i] != null) {
                                    this.midlet.gameCanvas.effects[i].releaseImage();
                                    this.midlet.gameCanvas.effects[i] = null;
                                }
                            }

                            this.midlet.gameCanvas.effects = null;
                        }

                        this.midlet.gameCanvas.lightImage = GameUtil.loadImage("/light.png");
                        this.midlet.gameCanvas.effects = new Effect[40];
                        this.midlet.gameCanvas.setState(3);
                    } else if(this.menuIndex == 3) {
                        this.state = 1;
                    } else if(this.menuIndex == 7) {
                        // If the platform request throws ConnectionNotFoundException, the stack
                        // trace is printed and the app still exits.
                        try {
                            this.midlet.platformRequest("http://portal.example/more");
                        } catch(ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }

                        this.midlet.exitApp();
                    } else if(this.menuIndex == 2) {
                        // Option 2 loads a save when one exists; with no save it runs the same
                        // setup as option 1.
                        this.midlet.gameCanvas.spriteCache = new Sprite[30];
                        if(!this.midlet.gameCanvas.saveStore.isEmpty()) {
                            // Saved settings are read by index: [0] is maxLocation, [1]
                            // currentLocation and [2] locationLevel.
                            int[] settings = this.midlet.gameCanvas.saveStore.loadSettings();
                            this.midlet.gameCanvas.maxLocation = settings[0];
                            this.midlet.gameCanvas.currentLocation = settings[1];
                            this.midlet.gameCanvas.locationLevel = settings[2];
                            this.midlet.gameCanvas.sceneType = 2;
                            this.midlet.gameCanvas.showTip();
                            this.midlet.gameCanvas.soundManager.release();
                            // The sound manager is released before /mid/1.mid is started.
                            this.midlet.gameCanvas.soundManager.playResource("/mid/1.mid", -1);
                        } else {
                            this.midlet.gameCanvas.titleBox = new WrappedText(this.midlet.gameCanvas.font);
                            this.midlet.gameCanvas.titleBox.setText("\u6b8b\u9b42\u9501\u6068\uff0c\u51e0 \u5ea6 \u79cb\u3002/\u51b7\u5bb6\u5e84\u4e2d\uff0c\u5b64 \u9b42 \u6e38\u3002/\u4e3a\u4fdd\u96e8\u9732\uff0c\u6000 \u4e2d \u5a74\u3002/\u5fa1\u96f7\u771f\u8bc0\uff0c\u6cea \u6b8b \u7559\u3002/\u9057\u5b40\u624b\u63e1\uff0c\u6b8b \u9b42 \u5203\u3002/\u94dc\u5cb3\u5c71\u53e3\uff0c\u6cef \u6069 \u4ec7\u3002/\u771f\u60c5\u82e5\u5316\uff0c\u7ea2 \u989c \u6cea\u3002/\u5b64\u575f\u7891\u524d\uff0c\u843d \u53f6 \u79cb\u3002", GameScreen.screenWidth - 20, 0);
                            this.midlet.gameCanvas.titleBox.setColors(16777215, 16777215);
                            this.midlet.gameCanvas.sceneType = 1;
                            if(this.midlet.gameCanvas.effects != null) {
                                for(int i = 0; i < this.midlet.gameCanvas.effects.length; ++i) {
                                    if(this.midlet.gameCanvas.effects[i] != null) {
                                        this.midlet.gameCanvas.effects[i].releaseImage();
                                        this.midlet.gameCanvas.effects[i] = null;
                                    }
                                }

                                this.midlet.gameCanvas.effects = null;
                            }

                            this.midlet.gameCanvas.lightImage = GameUtil.loadImage("/light.png");
                            this.midlet.gameCanvas.effects = new Effect[40];
                            this.midlet.gameCanvas.setState(3);
                        }

                        // Both branches end by dropping this menu from the canvas.
                        this.menuIndex = 0;
                        this.releaseParent();
                        this.midlet.gameCanvas.menuScreen = null;
                    } else if(this.menuIndex == 4) {
                        // Options 4, 6 and 5 open the controls panel, the exit prompt and the info
                        // panel.
                        this.state = 4;
                    } else if(this.menuIndex == 6) {
                        this.state = 6;
                    } else if(this.menuIndex == 5) {
                        this.state = 5;
                    }
                } else if(key == -7 && this.kind == 2 && this.subMode == 0) {
                    // Key -7 on the attribute tabs sets gameState 4, the same value the slide-out
                    // sets when it finishes.
                    this.midlet.gameCanvas.gameState = 4;
                }

                break;
            }
            // Key 5, -5 or -6 toggles music and pauses or resumes the sound manager to match; -7
            // goes back to state 0.
            case 1: {
                if(key != Canvas.KEY_NUM5 && key != -5 && key != -6) {
                    if(key == -7) {
                        this.state = 0;
                    }
                } else {
                    GameScreen.musicPlaying = !GameScreen.musicPlaying;
                    if(GameScreen.musicPlaying) {
                        this.midlet.gameCanvas.soundManager.resume();
                    } else {
                        this.midlet.gameCanvas.soundManager.pause();
                    }
                }

                break;
            }
            case 2: {
                // -7 opens the fixed address and exits even if the request fails; -6 cancels.
                if(key == -7) {
                    try {
                        this.midlet.platformRequest("http://portal.example/more");
                    } catch(ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }

                    this.midlet.exitApp();
                } else if(key == -6) {
                    // Kind 1 goes back through state -1 so the screen is cleared before the menu
                    // is redrawn.
                    if(this.kind == 1) {
                        this.state = -1;
                    } else {
                        this.state = 0;
                    }
                }

                break;
            }
            case 3: {
                // Up and down only act for kind 1, and each one flips menuIndex between 0 and 1.
                if(key == Canvas.KEY_NUM2 || key == -1) {
                    if(this.kind == 1) {
                        --this.menuIndex;
                        if(this.menuIndex < 0) {
                            this.menuIndex = 1;
                        }
                    }
                } else if(key == Canvas.KEY_NUM8 || key == -2) {
                    if(this.kind == 1) {
                        ++this.menuIndex;
                        if(this.menuIndex > 1) {
                            this.menuIndex = 0;
                        }
                    }
                } else if(key == Canvas.KEY_NUM5 || key == -5) {
                    this.midlet.gameCanvas.spriteCache = new Sprite[30];
                    // Confirm starts a new game unless a save exists and menuIndex is 0; in that
                    // case the saved settings are loaded instead.
                    if(this.midlet.gameCanvas.saveStore.isEmpty() || this.menuIndex != 0) {
                        this.midlet.gameCanvas.titleBox = new WrappedText(this.midlet.gameCanvas.font);
                        this.midlet.gameCanvas.titleBox.setText("\u6b8b\u9b42\u9501\u6068\uff0c\u51e0 \u5ea6 \u79cb\u3002/\u51b7\u5bb6\u5e84\u4e2d\uff0c\u5b64 \u9b42 \u6e38\u3002/\u4e3a\u4fdd\u96e8\u9732\uff0c\u6000 \u4e2d \u5a74\u3002/\u5fa1\u96f7\u771f\u8bc0\uff0c\u6cea \u6b8b \u7559\u3002/\u9057\u5b40\u624b\u63e1\uff0c\u6b8b \u9b42 \u5203\u3002/\u94dc\u5cb3\u5c71\u53e3\uff0c\u6cef \u6069 \u4ec7\u3002/\u771f\u60c5\u82e5\u5316\uff0c\u7ea2 \u989c \u6cea\u3002/\u5b64\u575f\u7891\u524d\uff0c\u843d \u53f6 \u79cb\u3002", GameScreen.screenWidth - 20, 0);
                        this.midlet.gameCanvas.titleBox.setColors(16777215, 16777215);
                        this.midlet.gameCanvas.sceneType = 1;
                        if(this.midlet.gameCanvas.effects != null) {
                            for(int i = 0; i < this.midlet.gameCanvas.effects.length; ++i) {
                                if(this.midlet.gameCanvas.effects[i] != null) {
                                    this.midlet.gameCanvas.effects[i].releaseImage();
                                    this.midlet.gameCanvas.effects[i] = null;
                                }
                            }

                            this.midlet.gameCanvas.effects = null;
                        }

                        this.midlet.gameCanvas.lightImage = GameUtil.loadImage("/light.png");
                        this.midlet.gameCanvas.effects = new Effect[40];
                        this.midlet.gameCanvas.setState(3);
                    } else {
                        // loadSettings is called once per value, reading indices 2, 1 and 0 in
                        // that order.
                        this.midlet.gameCanvas.locationLevel = this.midlet.gameCanvas.saveStore.loadSettings()[2];
                        this.midlet.gameCanvas.currentLocation = this.midlet.gameCanvas.saveStore.loadSettings()[1];
                        this.midlet.gameCanvas.maxLocation = this.midlet.gameCanvas.saveStore.loadSettings()[0];
                        this.midlet.gameCanvas.sceneType = 2;
                        this.midlet.gameCanvas.showTip();
                        this.midlet.gameCanvas.soundManager.release();
                        this.midlet.gameCanvas.soundManager.playResource("/mid/1.mid", -1);
                    }

                    // In both cases this menu's parent and its slot on the canvas are cleared.
                    this.releaseParent();
                    this.midlet.gameCanvas.menuScreen = null;
                }

                break;
            }
            case 4:
            case 5: {
                // Keys are ignored while the panel is opening or closing.
                if(this.phase == 1) {
                    if(key == -7) {
                        // -7 starts closing the panel and rewinds the text for the next opening.
                        this.phase = 2;
                        this.scrollPos = 0;
                    }

                    if(key == -2 || key == Canvas.KEY_NUM8) {
                        // Down pages forward only while scrollPos is below lineCount - scrollStep,
                        // so 14 lines allow 0, then 6, then 12.
                        if(this.state == 4 && this.scrollPos < (this.controlsText.lineCount - this.scrollStep)) {
                            this.scrollPos += this.scrollStep;
                        }

                        if(this.state == 5 && this.scrollPos < (this.infoText.lineCount - this.scrollStep)) {
                            this.scrollPos += this.scrollStep;
                        }
                    }

                    if(key == -1 || key == Canvas.KEY_NUM2) {
                        // Up pages back and clamps at 0.
                        this.scrollPos -= this.scrollStep;
                        if(this.scrollPos < 0) {
                            this.scrollPos = 0;
                        }
                    }
                }

                break;
            }
            case 6: {
                // -7 exits at once; -6 returns to state 0.
                if(key == -7) {
                    this.midlet.exitApp();
                } else if(key == -6) {
                    this.state = 0;
                }

                break;
            }
            case 7: {
                // -7 exits directly; -6 first opens the fixed address, then exits even if that
                // request fails.
                if(key == -7) {
                    this.midlet.exitApp();
                } else if(key == -6) {
                    try {
                        this.midlet.platformRequest("http://portal.example/more");
                    } catch(ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }

                    this.midlet.exitApp();
                }

                break;
            }
            case 8: {
                // Up and down both just flip menuIndex between 0 and 1.
                if(key == Canvas.KEY_NUM2 || key == -1) {
                    if(this.menuIndex <= 0) {
                        this.menuIndex = 1;
                    } else {
                        --this.menuIndex;
                    }
                } else if(key == Canvas.KEY_NUM8 || key == -2) {
                    if(this.menuIndex >= 1) {
                        this.menuIndex = 0;
                    } else {
                        ++this.menuIndex;
                    }
                } else if(key == Canvas.KEY_NUM5 || key == -5) {
                    if(this.menuIndex == 1) {
                        // Choice 1 closes the prompt: back to state 0 with menuIndex 1, a tip
                        // shown and locationChanged cleared.
                        this.state = 0;
                        this.menuIndex = 1;
                        this.midlet.gameCanvas.showTip();
                        this.midlet.gameCanvas.locationChanged = false;
                    } else {
                        // Choice 0 replaces this menu with a new kind 1 menu that has no parent
                        // and switches the canvas to state 1. It then releases canvas resources
                        // and restarts /mid/0.mid, resuming playback only when music is on.
                        this.midlet.gameCanvas.menuScreen = new GameMenu(null, this.midlet, ((byte)1));
                        this.midlet.gameCanvas.setState(1);
                        this.midlet.gameCanvas.release();
                        this.midlet.gameCanvas.soundManager.release();
                        this.midlet.gameCanvas.soundManager.playResource("/mid/0.mid", -1);
                        if(GameScreen.musicPlaying) {
                            this.midlet.gameCanvas.soundManager.resume();
                        }
                    }
                }

                break;
            }
            case 9: {
                if(key == -7) {
                    // -7 installs a new kind 1 menu, starts /mid/0.mid, reloads the light image
                    // and makes a new 40-slot effects array before switching the canvas to state
                    // 1. The method returns because this instance is no longer the canvas's menu.
                    this.midlet.gameCanvas.menuScreen = new GameMenu(null, this.midlet, ((byte)1));
                    this.midlet.gameCanvas.soundManager.playResource("/mid/0.mid", -1);
                    if(GameScreen.musicPlaying) {
                        this.midlet.gameCanvas.soundManager.resume();
                    }

                    this.midlet.gameCanvas.lightImage = GameUtil.loadImage("/light.png");
                    this.midlet.gameCanvas.effects = new Effect[40];
                    this.midlet.gameCanvas.setState(1);
                    this.midlet.gameCanvas.release();
                    return;
                }

                if(key == -6) {
                    // -6 cancels back to state 0.
                    this.state = 0;
                }

                break;
            }
            case 10: {
                // Button row: left and right wrap itemIndex over 0..2, so left from 0 gives 2.
                // Confirm opens the buy grid (0), opens the sell grid (1) or leaves the shop (2),
                // and each choice resets itemIndex to 0.
                if(this.subMode == 0) {
                    if(key != Canvas.KEY_NUM4 && key != -3) {
                        if(key != Canvas.KEY_NUM6 && key != -4) {
                            if(key == Canvas.KEY_NUM5 || key == -5) {
                                if(this.itemIndex == 0) {
                                    this.subMode = 1;
                                    this.itemIndex = 0;
                                } else if(this.itemIndex == 1) {
                                    this.subMode = 3;
                                    this.itemIndex = 0;
                                } else {
                                    // Leaving the shop also sets the canvas state to 4.
                                    this.state = 0;
                                    this.itemIndex = 0;
                                    this.midlet.gameCanvas.setState(4);
                                }
                            }
                        } else {
                            ++this.itemIndex;
                            if(this.itemIndex > 2) {
                                this.itemIndex = 0;
                            }
                        }
                    } else {
                        --this.itemIndex;
                        if(this.itemIndex < 0) {
                            this.itemIndex = 2;
                        }
                    }
                } else if(this.subMode == 1) {
                    // While the gold dialog is up, every key is ignored.
                    if(this.alertTimer > 0) {
                        break;
                    }

                    if(key != Canvas.KEY_NUM4 && key != -3) {
                        if(key != Canvas.KEY_NUM6 && key != -4) {
                            if(key != Canvas.KEY_NUM2 && key != -1) {
                                if(key != Canvas.KEY_NUM8 && key != -2) {
                                    if(key == -7) {
                                        // -7 leaves the shop entirely, not just the grid.
                                        this.state = 0;
                                        this.itemIndex = 0;
                                        this.subMode = 0;
                                        this.midlet.gameCanvas.setState(4);
                                    } else if((key == Canvas.KEY_NUM5 || key == -5 || key == -6) && this.itemIndex < 8) {
                                        // Confirm works only on stocked cells 0..7. With too
                                        // little gold for price times quantity (1 at this point),
                                        // the 20-frame alert starts instead of the dialog.
                                        if(this.midlet.gameCanvas.hero.gold >= this.midlet.gameCanvas.itemPrices[this.itemIndex] * this.quantity) {
                                            this.subMode = 2;
                                        } else {
                                            this.alertTimer = 20;
                                        }
                                    }
                                } else {
                                    // Down moves to the second row (3 becomes 9) and does nothing
                                    // when already there; up mirrors this from the second row.
                                    if(this.itemIndex >= 6) {
                                        break;
                                    }

                                    this.itemIndex += 6;
                                }
                            } else {
                                if(this.itemIndex < 6) {
                                    break;
                                }

                                this.itemIndex -= 6;
                            }
                        } else {
                            // Right and left wrap over all 12 cells: 11 + 1 becomes 0 and 0 - 1
                            // becomes 11.
                            ++this.itemIndex;
                            if(this.itemIndex > 11) {
                                this.itemIndex = 0;
                            }
                        }
                    } else {
                        --this.itemIndex;
                        if(this.itemIndex < 0) {
                            this.itemIndex = 11;
                        }
                    }
                } else if(this.subMode == 2) {
                    if(key == -7) {
                        // -7 cancels the dialog and resets quantity to 1.
                        this.subMode = 1;
                        this.quantity = 1;
                    } else if(key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
                        // A bought item joins the first bag stack of the same type. Only when no
                        // such stack exists is a new one added through hero.addItem.
                        int found = 0;
                        for(int slot = 0; slot < this.midlet.gameCanvas.hero.itemCount; ++slot) {
                            if(this.midlet.gameCanvas.hero.items[slot][0] == this.itemIndex) {
                                this.midlet.gameCanvas.hero.items[slot][1] += this.quantity;
                                found = 1;
                                break;
                            }
                        }

                        if(found == 0) {
                            this.midlet.gameCanvas.hero.addItem(this.itemIndex, this.quantity);
                        }

                        // Gold cannot go negative here. Entry into the dialog required gold >=
                        // price, and right only raises quantity while the new total still fits.
                        this.midlet.gameCanvas.hero.gold -= this.midlet.gameCanvas.itemPrices[this.itemIndex] * this.quantity;
                        this.subMode = 1;
                        this.quantity = 1;
                    } else if(key == Canvas.KEY_NUM4 || key == -3) {
                        if(this.quantity > 1) {
                            --this.quantity;
                        }
                    } else if((key == Canvas.KEY_NUM6 || key == -4) && this.midlet.gameCanvas.itemPrices[this.itemIndex] * (this.quantity + 1) <= this.midlet.gameCanvas.hero.gold) {
                        ++this.quantity;
                    }
                } else if(this.subMode == 3) {
                    // Same navigation as the buy grid; confirm opens the sell dialog only on an
                    // occupied bag slot.
                    if(key != Canvas.KEY_NUM4 && key != -3) {
                        if(key != Canvas.KEY_NUM6 && key != -4) {
                            if(key != Canvas.KEY_NUM2 && key != -1) {
                                if(key != Canvas.KEY_NUM8 && key != -2) {
                                    if(key == -7) {
                                        // -7 leaves the shop entirely.
                                        this.state = 0;
                                        this.itemIndex = 0;
                                        this.midlet.gameCanvas.setState(4);
                                        this.subMode = 0;
                                    } else if((key == Canvas.KEY_NUM5 || key == -5 || key == -6) && this.itemIndex < this.midlet.gameCanvas.hero.itemCount) {
                                        this.subMode = 4;
                                    }
                                } else {
                                    if(this.itemIndex >= 6) {
                                        break;
                                    }

                                    this.itemIndex += 6;
                                }
                            } else {
                                if(this.itemIndex < 6) {
                                    break;
                                }

                                this.itemIndex -= 6;
                            }
                        } else {
                            ++this.itemIndex;
                            if(this.itemIndex > 11) {
                                this.itemIndex = 0;
                            }
                        }
                    } else {
                        --this.itemIndex;
                        if(this.itemIndex < 0) {
                            this.itemIndex = 11;
                        }
                    }
                } else if(this.subMode == 4) {
                    if(key == -7) {
                        // -7 returns to the sell grid with quantity reset to 1.
                        this.subMode = 3;
                        this.quantity = 1;
                    } else if(key == Canvas.KEY_NUM5 || key == -5 || key == -6) {
                        // Selling removes quantity from the stack and credits half price per item,
                        // halved first: price 25 and quantity 3 pay 36. A stack that reaches 0 is
                        // removed from the bag.
                        this.midlet.gameCanvas.hero.items[this.itemIndex][1] -= this.quantity;
                        this.midlet.gameCanvas.hero.gold += this.midlet.gameCanvas.itemPrices[this.midlet.gameCanvas.hero.items[this.itemIndex][0]] / 2 * this.quantity;
                        if(this.midlet.gameCanvas.hero.items[this.itemIndex][1] <= 0) {
                            this.midlet.gameCanvas.hero.removeItem(this.itemIndex);
                        }

                        this.subMode = 3;
                        this.quantity = 1;
                    } else if(key == Canvas.KEY_NUM4 || key == -3) {
                        if(this.quantity > 1) {
                            --this.quantity;
                        }
                    } else if((key == Canvas.KEY_NUM6 || key == -4) && this.quantity < this.midlet.gameCanvas.hero.items[this.itemIndex][1]) {
                        ++this.quantity;
                    }
                }

                break;
            }
            case 11: {
                if(key == -5 || key == Canvas.KEY_NUM5) {
                    if(this.craftMode == 0) {
                        // Only equipment below level 2 can be picked, which also keeps level*2 + 1
                        // within the four entries of a recipeTable row.
                        if(this.midlet.gameCanvas.hero.levels[this.cursorIndex] < 2) {
                            this.craftMode = 1;
                            this.secondStage = true;
                            this.selectedItem = this.cursorIndex;
                            this.cursorIndex = 0;
                        }
                    } else if(this.craftMode == 1) {
                        // The craft action is cursor position 2, and it checks the level cap
                        // again.
                        if(this.cursorIndex == 2 && this.midlet.gameCanvas.hero.levels[this.selectedItem] < 2) {
                            // If a material slot is empty, the result is 3 and the current
                            // selections are kept.
                            if(this.selectedMaterials[0] == -1 || this.selectedMaterials[1] == -1) {
                                this.craftResult = 3;
                            } else {
                                int craftChance = 50; // Base success chance
                                if(this.bonusMaterials[0] != -1) {
                                    craftChance = 100; // Guaranteed success with bonus material
                                }

                                // Each chosen type must equal one of the two recipe types for the
                                // current level, in either order. Row 0 at level 0 lists 11 and 7,
                                // so 7 with 11 passes, while 7 with 5 gives result 2 and consumes
                                // nothing.
                                if((this.recipeTable[this.selectedItem][this.midlet.gameCanvas.hero.levels[this.selectedItem] * 2] != this.selectedMaterials[0] && this.recipeTable[this.selectedItem][this.midlet.gameCanvas.hero.levels[this.selectedItem] * 2 + 1] != this.selectedMaterials[0]) || (this.recipeTable[this.selectedItem][this.midlet.gameCanvas.hero.levels[this.selectedItem] * 2] != this.selectedMaterials[1] && this.recipeTable[this.selectedItem][this.midlet.gameCanvas.hero.levels[this.selectedItem] * 2 + 1] != this.selectedMaterials[1])) {
                                    this.craftResult = 2;
                                } else {
                                    // A value from GameUtil.randomInRange(0, 100) below
                                    // craftChance counts as a success.
                                    if(GameUtil.randomInRange(0, 100) < craftChance) {
                                        // Success raises the level by one. Reaching level 2 also
                                        // adds 2 to that equipment's skillDamage, and equipment
                                        // other than index 0 adds 2 bonus points.
                                        this.midlet.gameCanvas.hero.levels[this.selectedItem] += 1;
                                        if(this.midlet.gameCanvas.hero.levels[this.selectedItem] > 1) {
                                            this.midlet.gameCanvas.hero.skillDamage[this.selectedItem] += 2;
                                        }

                                        if(this.selectedItem > 0) {
                                            this.midlet.gameCanvas.hero.bonusPoints += 2;
                                        }

                                        this.craftResult = 1;
                                    } else {
                                        this.craftResult = 4;
                                    }

                                    // Materials are used up on a failed roll as well as on
                                    // success: one item from each chosen stack.
                                    --this.midlet.gameCanvas.hero.items[this.selectedMaterials[2]][1];
                                    if(this.midlet.gameCanvas.hero.items[this.selectedMaterials[2]][1] == 0) {
                                        this.midlet.gameCanvas.hero.removeItem(this.selectedMaterials[2]);
                                        // When a stack is removed, stored bag indices above it are
                                        // decremented. With materials in slots 1 and 4 and the
                                        // bonus in slot 6, emptying slot 1 turns them into 3 and
                                        // 5.
                                        if(this.selectedMaterials[2] < this.selectedMaterials[3]) {
                                            --this.selectedMaterials[3];
                                        }

                                        if(this.selectedMaterials[2] < this.bonusMaterials[1]) {
                                            --this.bonusMaterials[1];
                                        }
                                    }

                                    // The second material is used up next, and the bonus index is
                                    // adjusted the same way if its stack empties.
                                    --this.midlet.gameCanvas.hero.items[this.selectedMaterials[3]][1];
                                    if(this.midlet.gameCanvas.hero.items[this.selectedMaterials[3]][1] == 0) {
                                        this.midlet.gameCanvas.hero.removeItem(this.selectedMaterials[3]);
                                        if(this.selectedMaterials[3] < this.bonusMaterials[1]) {
                                            --this.bonusMaterials[1];
                                        }
                                    }

                                    // The bonus item is used up only when one was chosen.
                                    if(this.bonusMaterials[0] != -1) {
                                        --this.midlet.gameCanvas.hero.items[this.bonusMaterials[1]][1];
                                        if(this.midlet.gameCanvas.hero.items[this.bonusMaterials[1]][1] == 0) {
                                            this.midlet.gameCanvas.hero.removeItem(this.bonusMaterials[1]);
                                        }
                                    }
                                }

                                // Every attempt with both slots filled clears all selections,
                                // including an attempt that failed the recipe check.
                                this.selectedMaterials[0] = -1;
                                this.selectedMaterials[1] = -1;
                                this.selectedMaterials[2] = -1;
                                this.selectedMaterials[3] = -1;
                                this.bonusMaterials[0] = -1;
                                this.bonusMaterials[1] = -1;
                            }
                        } else if((this.cursorIndex == 0 || this.cursorIndex == 1)) {
                            // Confirm on a filled material slot clears it along with its bag
                            // index; cursor position 3 likewise clears the bonus slot.
                            if(this.selectedMaterials[this.cursorIndex] != -1) {
                                this.selectedMaterials[this.cursorIndex] = -1;
                                this.selectedMaterials[this.cursorIndex + 2] = -1;
                            }
                        } else if(this.cursorIndex == 3 && this.bonusMaterials[0] != -1) {
                            this.bonusMaterials[0] = -1;
                            this.bonusMaterials[1] = -1;
                        }
                    } else if(this.craftMode == 2 && this.secondStage) {
                        // item type 4 is the bonus material that guarantees success
                        if(this.midlet.gameCanvas.hero.items[this.cursorIndex][0] == 4) {
                            // A type 4 item goes into the bonus slot only while that slot is
                            // empty.
                            if(this.bonusMaterials[0] == -1) {
                                this.bonusMaterials[0] = this.midlet.gameCanvas.hero.items[this.cursorIndex][0];
                                this.bonusMaterials[1] = this.cursorIndex;
                            }
                        } else if(this.midlet.gameCanvas.hero.items[this.cursorIndex][0] != -1) {
                            if(this.selectedMaterials[0] == -1) {
                                if(this.selectedMaterials[1] != this.midlet.gameCanvas.hero.items[this.cursorIndex][0]) {
                                    this.selectedMaterials[0] = this.midlet.gameCanvas.hero.items[this.cursorIndex][0];
                                    this.selectedMaterials[2] = this.cursorIndex;
                                }
                            } else if(this.selectedMaterials[1] == -1 && this.selectedMaterials[0] != this.midlet.gameCanvas.hero.items[this.cursorIndex][0]) {
                                this.selectedMaterials[1] = this.midlet.gameCanvas.hero.items[this.cursorIndex][0];
                                this.selectedMaterials[3] = this.cursorIndex;
                            }
                        }
                    }
                } else if(key == Canvas.KEY_NUM6 || key == -4) {
                    // Right clamps without wrapping: at 4 in modes 0 and 1, and at 11 in the bag.
                    ++this.cursorIndex;
                    if(this.craftMode == 0) {
                        if(this.cursorIndex > 4) {
                            this.cursorIndex = 4;
                        }
                    } else if(this.craftMode == 1) {
                        if(this.cursorIndex > 4) {
                            this.cursorIndex = 4;
                        }
                    } else if(this.craftMode == 2 && this.cursorIndex > 11) {
                        this.cursorIndex = 11;
                    }
                } else if(key == Canvas.KEY_NUM4 || key == -3) {
                    // Left clamps at 0 in every mode.
                    --this.cursorIndex;
                    if(this.craftMode == 0) {
                        if(this.cursorIndex < 0) {
                            this.cursorIndex = 0;
                        }
                    } else if(this.craftMode == 1) {
                        if(this.cursorIndex < 0) {
                            this.cursorIndex = 0;
                        }
                    } else if(this.craftMode == 2 && this.cursorIndex < 0) {
                        this.cursorIndex = 0;
                    }
                } else if(key == Canvas.KEY_NUM8 || key == -2) {
                    // Down from the equipment row or the slots enters the bag at cell 0. Inside
                    // the bag it moves from row 0 to row 1, so 2 becomes 8.
                    if(this.craftMode != 2) {
                        this.craftMode = 2;
                        this.cursorIndex = 0;
                    } else if(this.cursorIndex < 6) {
                        this.cursorIndex += 6;
                    }
                } else if(key == Canvas.KEY_NUM2 || key == -1) {
                    // Up from the bag's first row returns to the slots if equipment is chosen,
                    // otherwise to the equipment row; from row 1 it moves up by 6.
                    if(this.craftMode == 2) {
                        if(this.cursorIndex < 6) {
                            if(this.secondStage) {
                                this.craftMode = 1;
                            } else {
                                this.craftMode = 0;
                            }

                            this.cursorIndex = 0;
                        } else {
                            this.cursorIndex -= 6;
                        }
                    }
                } else if(key == -7) {
                    // -7 leaves crafting for the attribute tabs, dropping secondStage and both
                    // selections so the next visit starts at the equipment row.
                    this.craftMode = 0;
                    this.state = 0;
                    this.secondStage = false;
                    this.cursorIndex = 0;
                    this.selectedMaterials = new int[]{-1, -1, -1, -1};
                    this.bonusMaterials = new int[]{-1, -1};
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Drops the reference to parent. States 3 and 8 draw through parent, so this menu must not
     * enter them after this call.
     */
    public final void releaseParent() {
        if(this.parent != null) {
            this.parent = null;
        }
    }
}
