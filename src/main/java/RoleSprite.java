/*
 * Holds one role read from the shared role table and draws it either as a map sprite or in battle.
 * The constructor reads a fixed record of 16-bit stats and sizes through readWord, loads the frame
 * sheet, then calls setMode(0) and resetState. During play, advance and moveBy change the
 * position, setDirection and setAnimState pick the facing, and setMode swaps sprite sheets, sizes
 * and hit boxes for the small, flying, water and battle forms. drawSprite renders the map view and
 * drawRole the battle view, both reading static GameScreen and BaseCanvas data such as images,
 * gauges and HP tables.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoleSprite {
    static int nextId = 0;
    private int tick;
    /**
     * Screen anchors shared by every instance: drawRole places an enemy at (enemyX, enemyY) and a
     * party member at (partyX, partyY), each plus the offsets passed in.
     */
    public static int enemyX = 56;
    public static int partyX = 185;
    public static int partyY = 56;
    public static int enemyY = 57;
    /**
     * Chooses the party layout (true) or the enemy layout (false) in drawRole.
     */
    public boolean fightView = false;
    public boolean showLabel = false;
    /**
     * Counts up while showLabel is set and wraps after 1000; its value mod 6 jitters the target
     * marker sideways.
     */
    private int labelTick;
    public int unitTick;
    public int cooldown = 0;
    public boolean selected;
    // 位置和尺寸
    int posX;
    int posY;
    int width;
    int height;
    boolean visible;
    byte animState;
    /**
     * Two direction codes in advance's numbering (1 up, 2 right, 3 down, 4 left) for the diagonal
     * facings; filled by setAnimState and setDirection.
     */
    public byte[] directionKeys = new byte[2];
    Image[] frames;
    /**
     * Moved together with posX/posY by advance but not by moveBy, and shifted along with the
     * position when setMode changes the form.
     */
    int pivotX;
    int pivotY;
    int autoX;
    int autoY;
    /**
     * setMode modes 0 and 1 reload frames only when state differs from lastState; state 2 also
     * hides the shadow in drawSprite and selects the water sheet in modes 8 and 13.
     */
    public byte lastState = 0;
    public byte state = 0;
    /**
     * Set by setMode(7) and cleared by setMode(8); while set, setMode modes 0 and 1 return at
     * once, so the battle frames are not replaced by a field sheet.
     */
    private boolean loading;
    /**
     * Index into frames for the battle view; a value of 0 also gates the bubble icon and the
     * target marker.
     */
    public int frameIndex = 0;
    private int actionType;
    int hpMax;
    int mpMax;
    int attack;
    int defense;
    int speedStat;
    int hitRate;
    int dodgeRate;
    int critRate;
    int luck;
    int gold;
    int magicAttack;
    int magicDefense;
    /**
     * Frames per direction row; drawSprite uses it as the row stride, so it has to match the
     * loaded sheet.
     */
    private int frameCount;
    /**
     * Battle shake magnitude; drawRole flips its sign on odd values and shrinks it by one per
     * call.
     */
    private int shakeOffset;
    String roleName;
    String imagePath;
    String altPath;
    String fallbackPath;
    int exp;
    int roleIndex;
    public int mode = 0;
    boolean idle;
    /**
     * Set by setMode: 50 in mode 4, 6 in modes 5 and 6, 0 in mode 10.
     */
    public int stateTimer;
    /**
     * Read cursor into GameScreen.roleTable; each readWord call moves it forward by two bytes.
     */
    private int dataPos;
    public int hurtBoxX;
    public int hurtBoxY;
    /**
     * Status counters: drawRole shows an effect's icon or label while its counter is above 0, and
     * setMode(7) zeroes all of them.
     */
    public int bubbled;
    public int slowed;
    public int frozen;
    public int magicSealed;
    public int stunned;
    public int physDefDown;
    public int magicDefDown;
    public int physAtkDown;
    public int magicAtkDown;
    public int physDefUp;
    public int physAtkUp;
    public int magicDefUp;
    public int magicAtkUp;
    public int speedUp;
    /**
     * Written by setMode 5 and 6 and restored by 2 and 3, so the facing survives the 32x32
     * transition frames.
     */
    private byte savedAnimState;
    int animTick;
    /**
     * Position at the end of the previous drawSprite call; a difference from the current position
     * means the sprite moved and should animate.
     */
    private int lastX;
    private int lastY;
    public boolean small = false;
    public boolean altSkin = false;
    public boolean flying = false;
    /**
     * Above 0 it counts down once per drawSprite call; -1 keeps the emote showing indefinitely; 0
     * shows nothing.
     */
    public int emoteTimer;
    public Image emoteImage;
    int offsetX;
    int offsetY;
    int hitWidth;
    int hitHeight;
    public int speed;
    /**
     * Pixels per step for advance and moveBy; starts at speed, becomes 4 in the small form and
     * goes back to speed in modes 3, 11 and 12.
     */
    int curSpeed;
    int roleType;
    /**
     * Sizes, offsets and hit box as read from the role record, kept so setMode can put them back
     * after a form change overwrites the live values.
     */
    private int baseWidth;
    private int baseHeight;
    private int baseOffsetX;
    private int baseOffsetY;
    private int baseHitWidth;
    private int baseHitHeight;
    int weight;
    private Image[] savedFrames;
    private Random random;

    public RoleSprite(int index, int type) {
        this.random = new Random();
        this.roleType = type;
        this.roleIndex = index;
        this.roleName = GameScreen.spriteNames[this.roleIndex];
        // Each role owns a fixed-length record after a 2-byte header; for example, with a record
        // length of 62, role 3 starts at byte 2 + 3*62 = 188.
        this.dataPos = 2 + this.roleIndex * GameScreen.roleRecordLength;
        // The order of these reads is the record layout; the first and sixth words are read only
        // to move the cursor past them, so no read may be moved or dropped.
        readWord();
        this.hpMax = readWord();
        this.mpMax = readWord();
        this.attack = readWord();
        this.defense = readWord();
        readWord();
        this.magicAttack = readWord();
        this.magicDefense = readWord();
        this.speedStat = readWord();
        this.hitRate = readWord();
        this.dodgeRate = readWord();
        this.critRate = readWord();
        this.luck = readWord();
        this.exp = readWord();
        this.gold = readWord();
        this.width = readWord();
        this.baseWidth = this.width;
        this.height = readWord();
        this.baseHeight = this.height;
        this.actionType = readWord();
        this.frameCount = readWord();
        this.speed = readWord();
        this.curSpeed = this.speed;
        this.offsetX = readWord();
        this.baseOffsetX = this.offsetX;
        this.offsetY = readWord();
        this.baseOffsetY = this.offsetY;
        this.hitWidth = readWord();
        this.baseHitWidth = this.hitWidth;
        this.hitHeight = readWord();
        this.baseHitHeight = this.hitHeight;
        this.hurtBoxX = readWord();
        this.hurtBoxY = readWord();
        this.weight = readWord();
        // Roles 0 to 2 take their sheets from the useplay folder, every other role from the
        // resource root.
        if (index >= 0 && index <= 2) {
            this.imagePath = "/useplay/" + GameScreen.spriteFiles[this.roleIndex];
        } else {
            this.imagePath = "/" + GameScreen.spriteFiles[this.roleIndex];
        }
        this.frames = GameScreen.loadImages(null, this.imagePath, this.width, this.height);
        // frames ends up holding the result of this second call, which passes
        // GameScreen.frameCache.
        this.frames = GameScreen.loadImages(GameScreen.frameCache, this.imagePath, this.width, this.height);
        // On a new object state equals lastState, so setMode(0) only records lastState and loads
        // nothing; resetState then places the role.
        this.setMode(0);
        this.resetState();
    }

    /**
     * Puts the role at the origin, idle and visible, with pivotY at 10; animState is set to 7
     * directly rather than through setAnimState, so directionKeys keep their previous values.
     */
    public final void resetState() {
        this.posX = 0;
        this.posY = 0;
        this.pivotX = 0;
        this.pivotY = 10;
        this.animState = 7;
        this.idle = true;
        this.visible = true;
    }

    /**
     * Draws the role in battle: with fightView set it draws a party member plus its HP/MP panel,
     * gauge, face and status icons, otherwise an enemy with a shadow, icons and text labels. Each
     * call advances tick and steps shakeOffset one frame toward zero.
     */
    public final void drawRole(Graphics g, int offsetX, int offsetY) {
        // tick wraps after 1000 and animTick after 10000, keeping the modulo-based bobbing and
        // blinking working for any length of battle.
        if (this.animTick > 10000) {
            this.animTick = 0;
        }
        if (this.tick > 1000) {
            this.tick = 0;
        }
        ++this.tick;
        g.setColor(0);
        // An odd offset flips sign before drawing, so a shake alternates sides; the end of the
        // method restores the magnitude and decrements it.
        if (this.shakeOffset % 2 == 1) {
            this.shakeOffset = -this.shakeOffset;
        }
        if (this.fightView) {
            int hpBarWidth = 0;
            int mpBarWidth = 0;
            int bubbleX;
            // For role 0 on frame 0 the bubble anchor starts 20 px left and is moved back by 20
            // before the bubble is drawn, so both branches end at the same x.
            if (this.roleIndex == 0 && this.frameIndex == 0) {
                bubbleX = partyX + offsetX + this.shakeOffset - 20;
                BaseCanvas.drawImage(g, this.frames[this.frameIndex], partyX + offsetX + this.shakeOffset, partyY + offsetY);
            } else {
                bubbleX = partyX + offsetX + this.shakeOffset;
                BaseCanvas.drawImage(g, this.frames[this.frameIndex], partyX + offsetX + this.shakeOffset, partyY + offsetY);
            }
            // The clip is reset to the full screen here; the gauge below narrows it and restores
            // it right after.
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            g.setColor(0);
            g.setColor(255, 255, 255);
            // Each party slot sits one bar width plus 20 px further right, starting at x = 18; HP
            // is drawn at y 285 and MP at y 305.
            BaseCanvas.drawImage(g, GameScreen.hpBarImage, this.roleIndex * (GameScreen.hpBarImage.getWidth() + 20) + 18, 285);
            BaseCanvas.drawImage(g, GameScreen.mpBarImage, this.roleIndex * (GameScreen.hpBarImage.getWidth() + 20) + 18, 305);
            // Scales the gauge to 0..38 px; for example gauge 30 of gaugeMax 60 gives 19. gaugeMax
            // has to be nonzero or the division throws.
            int gaugeH = GameScreen.gauge * 38 / GameScreen.gaugeMax;
            // The band's bottom edge is fixed and its top rises as gaugeH grows, so the gauge
            // image shows as filling from the bottom.
            g.setClip(0, 23 + (GameScreen.gaugeImage.getWidth() - gaugeH), 40, gaugeH);
            // Below full the plain gauge image shows; at full one of two gaugeFullFrames is picked
            // at random on each call, which makes it flicker.
            if (GameScreen.gauge < GameScreen.gaugeMax) {
                BaseCanvas.drawImage(g, GameScreen.gaugeImage, 5, 21);
            } else {
                BaseCanvas.drawImage(g, GameScreen.gaugeFullFrames[Math.abs(this.random.nextInt() % 2)], 6, 19);
            }
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            // Role 0's face sits at x 12; roles 1 and 2 are spaced by their face width plus 6 px.
            if (this.roleIndex == 0) {
                BaseCanvas.drawImage(g, GameScreen.faceFrames[0], 12 + this.roleIndex * GameScreen.hpBarImage.getWidth(), 246);
            } else if (this.roleIndex == 1) {
                BaseCanvas.drawImage(g, GameScreen.faceFrames[1], 12 + this.roleIndex * (GameScreen.faceFrames[1].getWidth() + 6), 246);
            } else if (this.roleIndex == 2) {
                BaseCanvas.drawImage(g, GameScreen.faceFrames[2], 12 + this.roleIndex * (GameScreen.faceFrames[2].getWidth() + 6), 246);
            }
            // Filled width out of 54 px; for example 45 of 60 HP gives 45*54/60 = 40. The hpMax
            // and mpMax entries for this role have to be nonzero.
            hpBarWidth = GameScreen.hpCurrent[this.roleIndex] * 54 / GameScreen.hpMax[this.roleIndex];
            mpBarWidth = GameScreen.mpCurrent[this.roleIndex] * 54 / GameScreen.mpMax[this.roleIndex];
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            g.setColor(0);
            // A black strip 54 minus the filled width wide covers the right end of the bar; with
            // 40 filled it is 14 px wide and ends at the bar image's right edge.
            g.fillRect(18 + GameScreen.hpBarImage.getWidth() + this.roleIndex * (GameScreen.hpBarImage.getWidth() + 20) - (54 - hpBarWidth), 285, 54 - hpBarWidth, 6);
            g.fillRect(18 + GameScreen.mpBarImage.getWidth() + this.roleIndex * (GameScreen.hpBarImage.getWidth() + 20) - (54 - mpBarWidth), 305, 54 - mpBarWidth, 6);
            // Prints current over maximum above each bar, for example 45/60.
            BaseCanvas.drawNumber(g, GameScreen.bigDigitImage, GameScreen.hpCurrent[this.roleIndex] + "/" + GameScreen.hpMax[this.roleIndex], 14 + this.roleIndex * (GameScreen.hpBarImage.getWidth() + 20), 277, 7, 0);
            BaseCanvas.drawNumber(g, GameScreen.bigDigitImage, GameScreen.mpCurrent[this.roleIndex] + "/" + GameScreen.mpMax[this.roleIndex], 14 + this.roleIndex * (GameScreen.hpBarImage.getWidth() + 20), 295, 7, 0);
            // The bubble icon is drawn only on frame 0 and bobs by tick % 5, so it cycles through
            // five heights.
            if (this.frameIndex == 0) {
                if (this.roleIndex == 0) {
                    bubbleX += 20;
                }
                if (this.bubbled > 0) {
                    BaseCanvas.drawImage(g, GameScreen.statusIcons[1], bubbleX + 10, partyY + offsetY + this.tick % 5 - 10);
                }
            }
            // All these icons share one spot per slot (37 + roleIndex*88, 268), so with several
            // effects active the one checked last stays visible on top, physAtkUp having the final
            // say.
            if (this.slowed > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[2], 37 + this.roleIndex * 88, 268);
            }
            if (this.magicAtkDown > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[6], 37 + this.roleIndex * 88, 268);
            }
            if (this.magicSealed > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[13], 37 + this.roleIndex * 88, 268);
            }
            if (this.magicDefDown > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[3], 37 + this.roleIndex * 88, 268);
            }
            if (this.physDefDown > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[4], 37 + this.roleIndex * 88, 268);
            }
            if (this.physAtkDown > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[5], 37 + this.roleIndex * 88, 268);
            }
            if (this.speedUp > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[11], 37 + this.roleIndex * 88, 268);
            }
            if (this.magicDefUp > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[7], 37 + this.roleIndex * 88, 268);
            }
            if (this.magicAtkUp > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[8], 37 + this.roleIndex * 88, 268);
            }
            if (this.physDefUp > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[9], 37 + this.roleIndex * 88, 268);
            }
            if (this.physAtkUp > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[10], 37 + this.roleIndex * 88, 268);
            }
            // The target marker is hidden while GameScreen.busy or effectsPlaying is set, and sits
            // right of the sprite, a quarter of its height down, jittering by labelTick % 6.
            if (this.showLabel) {
                ++this.labelTick;
                if (this.labelTick > 1000) {
                    this.labelTick = 0;
                }
                if (!GameScreen.busy && !GameScreen.effectsPlaying && this.frameIndex == 0) {
                    BaseCanvas.drawImage(g, GameScreen.targetImage, partyX + offsetX + this.width + this.labelTick % 6, partyY + offsetY + (this.height >> 2));
                }
            }
        } else {
            // Enemy shadow: an ellipse over the hit box, moved down by 2 px and made 2 px shorter.
            g.fillArc(enemyX + offsetX + this.shakeOffset + this.offsetX, enemyY + offsetY + this.offsetY + 2, this.hitWidth, this.hitHeight - 2, 0, 360);
            // bx toggles between 0 and 1 every 4 ticks and by is random in 1..5, so on alternate
            // four-tick spans the icons jump up by up to 5 px on top of the tick % 5 bob.
            int bx = this.tick / 4 % 2;
            int by = Math.abs(GameScreen.random.nextInt() % 5) + 1;
            // setMode(11) leaves frames null for roles whose roleType is not 0, so the sprite is
            // skipped while the shadow and icons still draw.
            if (this.frames != null) {
                BaseCanvas.drawImage(g, this.frames[0], enemyX + offsetX + this.shakeOffset, enemyY + offsetY);
            }
            if (this.bubbled > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[1], offsetX + this.shakeOffset + 30, offsetY + enemyY - bx * by + this.tick % 5 - 8);
            }
            if (this.frozen > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[0], offsetX + this.shakeOffset + 30, offsetY + enemyY - bx * by + this.tick % 5 - 8);
            }
            if (this.stunned > 0) {
                BaseCanvas.drawImage(g, GameScreen.statusIcons[12], offsetX + this.shakeOffset + 30, offsetY + enemyY - bx * by + this.tick % 5 - 8);
            }
            if (this.slowed > 0) {
                // Every enemy status label is drawn at the same point, so with overlapping effects
                // the one checked last ends up on top.
                GameScreen.drawOutlinedString(g, "减速", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.physDefDown > 0) {
                GameScreen.drawOutlinedString(g, "物防降", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.magicDefDown > 0) {
                GameScreen.drawOutlinedString(g, "魔防降", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.physAtkDown > 0) {
                GameScreen.drawOutlinedString(g, "物攻降", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.magicAtkDown > 0) {
                GameScreen.drawOutlinedString(g, "魔攻降", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.magicSealed > 0) {
                GameScreen.drawOutlinedString(g, "封魔", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.physDefUp > 0) {
                GameScreen.drawOutlinedString(g, "物防加", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.physAtkUp > 0) {
                GameScreen.drawOutlinedString(g, "物攻加", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.magicDefUp > 0) {
                GameScreen.drawOutlinedString(g, "魔防加", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.magicAtkUp > 0) {
                GameScreen.drawOutlinedString(g, "魔攻加", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.speedUp > 0) {
                GameScreen.drawOutlinedString(g, "加速", offsetX, offsetY + enemyY + this.shakeOffset, 0, GameScreen.colorStatus);
            }
            if (this.showLabel) {
                ++this.labelTick;
                if (this.labelTick > 1000) {
                    this.labelTick = 0;
                }
                // The name is drawn 20 px left of the enemy image, and the target marker only on
                // frame 0.
                GameScreen.drawOutlinedString(g, this.roleName, enemyX + offsetX + this.shakeOffset - 20, enemyY + offsetY, 0, GameScreen.colorText);
                if (this.frameIndex == 0) {
                    BaseCanvas.drawImage(g, GameScreen.targetImage, enemyX + offsetX + this.width + this.labelTick % 6, enemyY + offsetY + (this.height >> 2));
                }
            }
        }
        // Converting back to a positive magnitude and stepping toward zero, together with the flip
        // at the top, makes a shake of 3 draw at -3, +2, -1 and then 0.
        if (Math.abs(this.shakeOffset) > 0) {
            this.shakeOffset = Math.abs(this.shakeOffset);
            --this.shakeOffset;
        }
    }

    /**
     * Starts a shake of magnitude 3 only when none is running, so calls during a shake do not
     * restart it.
     */
    public final void shake(int duration) {
        if (this.shakeOffset <= 0) {
            this.shakeOffset = 3;
        }
    }

    /**
     * Draws the map view at posX+cx, posY+cy: a shadow, one frame chosen from the facing row and
     * movement, and any emote above the head, then records the position for the next call's motion
     * check.
     */
    public final void drawSprite(Graphics g, int cx, int cy) {
        // Flying roles other than roleType 0 have no frames after setMode(11) and are not drawn at
        // all.
        if (this.flying && this.roleType != 0) {
            return;
        }
        if (this.animTick > 9999) {
            this.animTick = 0;
        }
        // 水中不画阴影
        if (this.small || this.state != 2) {
            // The shadow sits half the hit box height below the hit box top, then another 2 px
            // lower and 2 px shorter; it is skipped in water unless the role is small.
            int sx = this.posX + cx + this.offsetX;
            int sy = this.posY + cy + this.offsetY + (this.hitHeight >> 1);
            g.setColor(0);
            g.fillArc(sx, sy + 2, this.hitWidth, this.hitHeight - 2, 0, 360);
        }
        // Drawing is skipped for an idle role with actionType 4 and a single frame in scene 11;
        // lastX and lastY are still updated below.
        if (!this.idle || this.actionType != 4 || this.frameCount != 1 || GameScreen.sceneId != 11) {
            int frame = 0;
            // A role that moved since the last call cycles through its frames; for example
            // animTick 7 with 4 frames gives frame 3, while a still role stays on frame 0.
            if (this.lastX != this.posX || this.lastY != this.posY) {
                frame = this.animTick % this.frameCount;
            }
            // Three-frame sheets step through GameScreen.walkSequence with a cycle of 4 entries
            // instead, and drop back to frame 0 when standing still.
            if (this.frameCount == 3) {
                frame = GameScreen.walkSequence[this.animTick % (this.frameCount + 1)];
                if (this.lastX == this.posX && this.lastY == this.posY) {
                    frame = 0;
                }
            }
            // A non-idle role other than 1 and 2 is pinned to frame 1 unless GameScreen.dirty is
            // set.
            if (!this.idle && !GameScreen.dirty && this.roleIndex != 1 && this.roleIndex != 2) {
                frame = 1;
            }

            // animState 1 to 4 picks a row of frameCount frames, row = animState - 1; for example
            // state 3 with 3 frames and frame 2 gives index 8. States 5 to 8 fall through to index
            // 0.
            int frameIdx = 0;
            switch (this.animState) {
                default: break;
                case 1: {
                    frameIdx = frame + 0;
                    break;
                }
                case 2: {
                    frameIdx = 1 * this.frameCount + frame;
                    break;
                }
                case 3: {
                    frameIdx = 2 * this.frameCount + frame;
                    break;
                }
                case 4: {
                    frameIdx = 3 * this.frameCount + frame;
                    break;
                }
            }
            // Clamps to the last frame when the sheet holds fewer frames than the row arithmetic
            // expects.
            if (frameIdx >= this.frames.length) {
                frameIdx = this.frames.length - 1;
            }
            if (this.frames != null) {
                BaseCanvas.drawImage(g, this.frames[frameIdx], this.posX + cx, this.posY + cy);
            }
            // The emote image cycles with the timer; for example timer 5 with 3 images shows image
            // 2, and -1 always shows image 1 of a set larger than one.
            if (this.emoteTimer > 0 || this.emoteTimer == -1) {
                int emoteWidth = GameScreen.emoteImages[0].getWidth();
                int emoteHeight = GameScreen.emoteImages[0].getHeight();
                // Centred on the sprite's width and placed 2 px above its top edge.
                int emoteX = this.posX + cx + this.width / 2 - emoteWidth / 2;
                int emoteY = this.posY + cy - 2 - emoteHeight;
                BaseCanvas.drawImage(g, GameScreen.emoteImages[Math.abs(this.emoteTimer % GameScreen.emoteImages.length)], emoteX, emoteY);
                if (this.emoteTimer > 0 && --this.emoteTimer < 0) {
                    this.emoteTimer = 0;
                }
            }
        }
        // Saved last so the next call can tell whether posX or posY changed in between.
        this.lastX = this.posX;
        this.lastY = this.posY;
    }

    /**
     * Steps one curSpeed in a direction, 1 up, 2 right, 3 down, 4 left (screen y grows downward),
     * moving the pivot as well as the position; any other value changes nothing.
     */
    public final void advance(int dir) {
        switch (dir) {
            case 1: { this.pivotY -= this.curSpeed; break; }
            case 2: { this.pivotX += this.curSpeed; break; }
            case 3: { this.pivotY += this.curSpeed; break; }
            case 4: { this.pivotX -= this.curSpeed; break; }
        }
        this.moveBy(dir);
    }

    /**
     * The same step as advance, but pivotX and pivotY stay put, so position and pivot no longer
     * move in step.
     */
    public final void moveBy(int dir) {
        switch (dir) {
            case 1: { this.posY -= this.curSpeed; break; }
            case 2: { this.posX += this.curSpeed; break; }
            case 3: { this.posY += this.curSpeed; break; }
            case 4: { this.posX -= this.curSpeed; break; }
        }
    }

    /**
     * Hit test against the box at (posX+offsetX, posY+offsetY) of hitWidth by hitHeight, inclusive
     * at both edges; with posX 100, offsetX 4 and hitWidth 10, x from 104 to 114 hits. Hidden
     * roles never hit.
     */
    public final boolean contains(int x, int y) {
        if (!this.visible) {
            return false;
        }
        if (x >= this.posX + this.offsetX && y >= this.posY + this.offsetY && x <= this.posX + this.offsetX + this.hitWidth && y <= this.posY + this.offsetY + this.hitHeight) {
            return true;
        }
        return false;
    }

    /**
     * Stores facings 1 to 4 as they are; diagonals 5 to 8 also store their two component
     * directions in advance's numbering: 5 up-left, 6 up-right, 7 down-left, 8 down-right. Other
     * values change nothing.
     */
    public final void setAnimState(int state) {
        switch (state) {
            case 1: { this.animState = 1; break; }
            case 2: { this.animState = 2; break; }
            case 3: { this.animState = 3; break; }
            case 4: { this.animState = 4; break; }
            case 5: { this.animState = 5; this.directionKeys[0] = 1; this.directionKeys[1] = 4; break; }
            case 6: { this.animState = 6; this.directionKeys[0] = 1; this.directionKeys[1] = 2; break; }
            case 7: { this.animState = 7; this.directionKeys[0] = 3; this.directionKeys[1] = 4; break; }
            case 8: { this.animState = 8; this.directionKeys[0] = 3; this.directionKeys[1] = 2; break; }
        }
    }

    /**
     * Turns a movement direction into a facing: up (1) gives row 3, right (2) row 4, down (3) row
     * 1, left (4) row 2, and the diagonals map 5 to 8, 6 to 7, 7 to 6 and 8 to 5.
     */
    public final void setDirection(int dir) {
        switch (dir) {
            case 1: { this.setAnimState(3); break; }
            case 2: { this.setAnimState(4); break; }
            case 3: { this.setAnimState(1); break; }
            case 4: { this.setAnimState(2); break; }
            // The keys are overwritten after setAnimState, so they follow the movement direction
            // rather than the facing; for example dir 5 first gets keys 3,2 from state 8 and then
            // 1,4.
            case 5: { this.setAnimState(8); this.directionKeys[0] = 1; this.directionKeys[1] = 4; break; }
            case 6: { this.setAnimState(7); this.directionKeys[0] = 1; this.directionKeys[1] = 2; break; }
            case 7: { this.setAnimState(6); this.directionKeys[0] = 3; this.directionKeys[1] = 4; break; }
            case 8: { this.setAnimState(5); this.directionKeys[0] = 3; this.directionKeys[1] = 2; break; }
        }
    }

    /**
     * Switches the role's sprite form: each case loads a sheet and sets size, hit box, speed or
     * status to match. Cases 2, 3, 4, 8, 12 and 13, and 11 for roleType 0, set mode back to 0; the
     * others leave the requested value.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 0:
            case 1: {
                boolean pending = true;
                // Modes 0 and 1 reload only when state changed since the last reload, and not
                // while the battle frames from mode 7 are loaded.
                if (this.state != this.lastState) {
                    if (this.loading) {
                        return;
                    }
                    while (pending) {
                        // Walking (state 1), or returning to state 0 from water (lastState 2),
                        // loads the three-frame walk sheet, the zz variant when altSkin is set;
                        // roles 0, 1 and 2 use widths 23, 22 and 22.
                        if (this.state == 1 || this.state == 0 && this.lastState == 2) {
                            this.imagePath = "/useplay/r" + this.roleIndex + ".i";
                            if (this.altSkin) {
                                this.imagePath = "/useplay/r" + this.roleIndex + "zz.i";
                            }
                            this.frameCount = 3;
                            this.frames = null;
                            this.width = this.baseWidth;
                            if (this.roleIndex == 0) {
                                this.width = 23;
                            }
                            if (this.roleIndex == 1) {
                                this.width = 22;
                            }
                            if (this.roleIndex == 2) {
                                this.width = 22;
                            }
                            if (this.frames == null) {
                                this.frames = GameScreen.loadImages(null, this.imagePath, this.width, this.height);
                            }
                            this.savedFrames = null;
                        }
                        // Water (state 2) loads the two water sheets through
                        // GameScreen.loadImages; frames itself keeps its current value.
                        if (this.state == 2) {
                            GameScreen.loadImages(null, "/useplay/wugui.i", 37, 37);
                            GameScreen.loadImages(null, "/useplay/shuihua.i", 45, 44);
                        }
                        // lastState is recorded and the loop ends only once frames is non-null.
                        if (this.frames == null) continue;
                        this.lastState = this.state;
                        pending = false;
                    }
                }
                if (this.state == 0) {
                    this.lastState = this.state;
                    return;
                }
                return;
            }
            case 2: {
                // Small form: restores the facing saved by mode 5 or 6, so one of those has to run
                // first, then loads the 19x20 sheet.
                this.animState = this.savedAnimState;
                this.small = true;
                this.state = 0;
                this.lastState = 0;
                this.imagePath = "/useplay/haozi" + this.roleIndex + ".i";
                if (this.altSkin) {
                    this.imagePath = "/useplay/haozi" + this.roleIndex + ".i";
                }
                this.width = 19;
                this.height = 20;
                this.frames = GameScreen.loadImages(null, this.imagePath, this.width, this.height);
                // The current offsets are folded into position and pivot before the small values
                // replace them; for example offsetX 5 moves posX right by 5 before offsetX becomes
                // 3.
                this.posX += this.offsetX;
                this.posY += this.offsetY - 2;
                this.pivotX += this.offsetX;
                this.pivotY += this.offsetY - 2;
                // The small form moves a fixed 4 px per step, with a 4x1 hit box and 4 frames per
                // row.
                this.curSpeed = 4;
                this.offsetX = 3;
                this.offsetY = 8;
                this.hitWidth = 4;
                this.hitHeight = 1;
                this.frameCount = 4;
                this.mode = 0;
                return;
            }
            case 3: {
                this.imagePath = "/useplay/r" + this.roleIndex + ".i";
                if (this.altSkin) {
                    this.imagePath = "/useplay/r" + this.roleIndex + "zz.i";
                }
                // Normal form again: height is taken from baseHeight and then forced to 37, and
                // roles 0 to 2 get their fixed walk widths.
                this.animState = this.savedAnimState;
                this.small = false;
                this.width = this.baseWidth;
                this.height = this.baseHeight;
                if (this.roleIndex == 0) {
                    this.width = 23;
                }
                if (this.roleIndex == 1) {
                    this.width = 22;
                }
                if (this.roleIndex == 2) {
                    this.width = 22;
                }
                this.height = 37;
                this.frames = GameScreen.loadImages(null, this.imagePath, this.width, this.height);
                // Position and pivot move back by the base offsets, Y by baseOffsetY - 5; for
                // example baseOffsetY 12 lifts posY by 7.
                this.posX -= this.baseOffsetX;
                this.posY -= this.baseOffsetY - 5;
                this.pivotX -= this.baseOffsetX;
                this.pivotY -= this.baseOffsetY - 5;
                this.offsetX = this.baseOffsetX;
                this.offsetY = this.baseOffsetY;
                this.curSpeed = this.speed;
                this.hitWidth = this.baseHitWidth;
                this.hitHeight = this.baseHitHeight;
                this.frameCount = 3;
                this.mode = 0;
                return;
            }
            // Loads four battle images; a failed load is swallowed and leaves that entry null.
            // stateTimer starts at 50 and frameIndex at 0.
            case 4: {
                this.altSkin = true;
                this.imagePath = "/useplay/r" + this.roleIndex + "zz.i";
                this.frames = new Image[4];
                try {
                    this.frames[0] = Image.createImage("/useplay/rolefight_s" + this.roleIndex + ".i");
                    this.frames[1] = Image.createImage("/useplay/rolefight_s" + this.roleIndex + "q.i");
                    this.frames[2] = Image.createImage("/useplay/rolefight_s" + this.roleIndex + "h.i");
                    this.frames[3] = Image.createImage("/useplay/rolefight_s" + this.roleIndex + "z.i");
                }
                catch (Exception exception) {
                }
                this.stateTimer = 50;
                this.frameIndex = 0;
                this.mode = 0;
                return;
            }
            case 5: {
                this.imagePath = "/useplay/yan.i";
                this.frames = GameScreen.loadImages(null, "/useplay/yan.i", 32, 32);
                this.savedAnimState = this.animState;
                this.stateTimer = 6;
                return;
            }
            case 6: {
                this.frames = GameScreen.loadImages(null, "/useplay/yan.i", 32, 32);
                this.savedAnimState = this.animState;
                this.stateTimer = 6;
                return;
            }
            // Clears every status counter so drawRole shows no icons, then loads three battle
            // frames; loading stays true until mode 8, which keeps modes 0 and 1 from reloading.
            case 7: {
                this.bubbled = 0;
                this.frozen = 0;
                this.slowed = 0;
                this.physDefDown = 0;
                this.magicDefDown = 0;
                this.physAtkDown = 0;
                this.magicAtkDown = 0;
                this.magicSealed = 0;
                this.stunned = 0;
                this.physDefUp = 0;
                this.physAtkUp = 0;
                this.magicDefUp = 0;
                this.magicAtkUp = 0;
                this.speedUp = 0;
                this.frames = new Image[3];
                this.frameIndex = 0;
                this.loading = true;
                if (this.altSkin) {
                    try {
                        this.frames[0] = Image.createImage("/useplay/rolefight_s" + this.roleIndex + "z.i");
                        this.frames[1] = Image.createImage("/useplay/rolefight_w" + this.roleIndex + "z.i");
                        this.frames[2] = Image.createImage("/useplay/rolefight_a" + this.roleIndex + "z.i");
                    }
                    catch (Exception exception) {
                    }
                } else {
                    try {
                        this.frames[0] = Image.createImage("/useplay/rolefight_s" + this.roleIndex + ".i");
                        this.frames[1] = Image.createImage("/useplay/rolefight_w" + this.roleIndex + ".i");
                        this.frames[2] = Image.createImage("/useplay/rolefight_a" + this.roleIndex + ".i");
                    }
                    catch (Exception exception) {
                    }
                }
                return;
            }
            // Leaves battle: clears loading and reloads the field sheet for the current form,
            // small, water or normal, at the current width and height. The normal path repeats
            // skin, so altSkin gives the zz sheet and otherwise the plain one.
            case 8: {
                String skin = "";
                this.loading = false;
                if (this.altSkin) {
                    skin = "z";
                }
                if (this.small) {
                    this.imagePath = "/useplay/r" + this.roleIndex + "Small" + skin + ".i";
                } else if (this.state == 2) {
                    this.imagePath = "/useplay/r" + this.roleIndex + "water" + skin + ".i";
                } else {
                    this.imagePath = "/useplay/r" + this.roleIndex + skin + skin + ".i";
                }
                this.frames = GameScreen.loadImages(null, this.imagePath, this.width, this.height);
                this.mode = 0;
                return;
            }
            // Enters state 3 and records it as lastState so modes 0 and 1 do not reload; the sheet
            // is 30 px wide, 24 for role 0 and 25 for role 1, and GameScreen.element picks water
            // (1) or fire (2), any other value loading nothing.
            case 10: {
                this.lastState = 3;
                this.state = 3;
                try {
                    int frameWidth = 30;
                    if (this.roleIndex == 0) {
                        frameWidth = 24;
                    }
                    if (this.roleIndex == 1) {
                        frameWidth = 25;
                    }
                    if (GameScreen.element == 1) {
                        if (this.altSkin) {
                            this.imagePath = "/useplay/r" + this.roleIndex + "waterz.i";
                        } else {
                            this.imagePath = "/useplay/r" + this.roleIndex + "water.i";
                        }
                        GameScreen.loadImages(null, this.imagePath, frameWidth, this.height);
                    } else if (GameScreen.element == 2) {
                        if (this.altSkin) {
                            this.imagePath = "/useplay/r" + this.roleIndex + "firez.i";
                        } else {
                            this.imagePath = "/useplay/r" + this.roleIndex + "fire.i";
                        }
                        GameScreen.loadImages(null, this.imagePath, frameWidth, this.height);
                    }
                }
                catch (Exception exception) {
                }
                this.stateTimer = 0;
                return;
            }
            case 11: {
                // Only roleType 0 gets the 50x48 flying sheet, with offsets raised by 11 and 20
                // and 2 frames per row; other types are flagged flying with no frames, which
                // drawSprite skips.
                if (this.roleType == 0) {
                    this.imagePath = "/useplay/fly.i";
                    this.small = false;
                    this.flying = true;
                    this.width = 50;
                    this.height = 48;
                    this.frames = GameScreen.loadImages(null, this.imagePath, this.width, this.height);
                    // Same position and pivot shift as mode 3; mode 12 applies the opposite shift
                    // when landing.
                    this.posX -= this.baseOffsetX;
                    this.posY -= this.baseOffsetY - 5;
                    this.pivotX -= this.baseOffsetX;
                    this.pivotY -= this.baseOffsetY - 5;
                    this.offsetX = this.baseOffsetX + 11;
                    this.offsetY = this.baseOffsetY + 20;
                    this.curSpeed = this.speed;
                    this.hitWidth = this.baseHitWidth;
                    this.hitHeight = this.baseHitHeight;
                    this.frameCount = 2;
                    this.mode = 0;
                    return;
                }
                this.flying = true;
                this.frames = null;
                return;
            }
            case 12: {
                // Lands from flying: size, speed and hit box return to the base values and
                // position moves by the base offsets in the direction opposite to mode 11.
                this.imagePath = "/useplay/r" + this.roleIndex + ".i";
                if (this.altSkin) {
                    this.imagePath = "/useplay/r" + this.roleIndex + "zz.i";
                }
                this.flying = false;
                this.width = this.baseWidth;
                this.height = this.baseHeight;
                this.frames = GameScreen.loadImages(null, this.imagePath, this.width, this.height);
                this.posX += this.baseOffsetX;
                this.posY += this.baseOffsetY - 5;
                this.pivotX += this.baseOffsetX;
                this.pivotY += this.baseOffsetY - 5;
                this.offsetX = this.baseOffsetX;
                this.offsetY = this.baseOffsetY;
                this.curSpeed = this.speed;
                this.hitWidth = this.baseHitWidth;
                this.hitHeight = this.baseHitHeight;
                this.frameCount = 3;
                this.mode = 0;
                return;
            }
            case 13: {
                // Like mode 8, except loading is left as it is and the normal form always loads
                // the zz sheet.
                String skin = "";
                if (this.altSkin) {
                    skin = "z";
                }
                if (this.small) {
                    this.imagePath = "/useplay/r" + this.roleIndex + "Small" + skin + ".i";
                } else if (this.state == 2) {
                    this.imagePath = "/useplay/r" + this.roleIndex + "water" + skin + ".i";
                } else {
                    this.imagePath = "/useplay/r" + this.roleIndex + "zz.i";
                }
                this.frames = GameScreen.loadImages(null, this.imagePath, this.width, this.height);
                this.mode = 0;
                return;
            }
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value and advances dataPos by 2; for example bytes 0x01
     * 0x2C give 256 + 44 = 300. Results range from 0 to 65535, so no stat read here is negative.
     */
    private int readWord() {
        int h = GameScreen.roleTable[this.dataPos] & 0xFF;
        ++this.dataPos;
        int l = GameScreen.roleTable[this.dataPos] & 0xFF;
        ++this.dataPos;
        return h << 8 | l;
    }
}
