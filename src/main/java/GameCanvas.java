/*
 * Runs a tile-based platform game on a MIDP canvas. The first startThread call runs an intro
 * thread that shows a splash image and loads the assets behind a progress bar; later calls run a
 * game loop that calls updateGame about every frameDelay ms and then repaints. Key events become
 * bit flags in keyState, processInput turns those bits into inputDir, inputAction and
 * pendingAction, and updateGame reads them each frame to move the player against tileData, pick up
 * items, throw weapons, update monsters and animate hazard tiles. renderFrame draws the loading
 * bar, a message or end screen, or the camera-shifted background, tile layer, sprite layer and HUD
 * image. Levels come from "/l<index>.lvl" resources, whose marker bytes place the player start,
 * region fillers and monsters before every tile value is shifted down by 2.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas
 * 
 * Runs the intro, the loading of the assets, the game logic and the drawing
 * of the levels.
 */
public class GameCanvas extends Canvas implements Runnable
{

    // current layer
    Vector currentLayer;

    // all layers
    Vector layers;

    Vector pendingList;

    // preloading / loading management
    Vector loadedIds;
    /**
     * Parallel to loadedIds: entry i holds the resource type recorded for loadedIds entry i.
     */
    Vector loadedTypes;
    Hashtable resourceCache;
    /**
     * The midlet that supplies images, texts, settings, numeric offsets and the display; it must
     * be set through attachStore before any loading or input handling runs.
     */
    public GameMidlet store;
    /**
     * Lets the first gameLoop iteration call updateGame even while paused; it is cleared after
     * that first pass.
     */
    public boolean firstFrame;
    int spareInt;

    /**
     * The game loop runs only while this field refers to the running thread, so stopThread ends it
     * by setting null; renderFrame also shows the loading screen while it is null.
     */
    public Thread gameThread;

    // frame delay
    int frameDelay;

    /**
     * When true, the directional game actions set bits 22..26 instead of the bits shared with the
     * number keys.
     */
    public boolean useAltControls;
    public byte[] configBytes;

    public boolean paused;

    /**
     * Bit flags for keyState: bits 0..9 are the number keys, 10 is star, 11 is pound, 14 and 15
     * are the two configured keys in keyCodes, and 22..26 are the alternative game-action bits.
     */
    public static final int KEY_BIT_0 = 0x1;
    public static final int KEY_BIT_1 = 0x2;
    public static final int KEY_BIT_2 = 0x4;
    public static final int KEY_BIT_3 = 0x8;
    public static final int KEY_BIT_4 = 0x10;
    public static final int KEY_BIT_5 = 0x20;
    public static final int KEY_BIT_6 = 0x40;
    public static final int KEY_BIT_7 = 0x80;
    public static final int KEY_BIT_8 = 0x100;
    public static final int KEY_BIT_9 = 0x200;
    public static final int KEY_BIT_10 = 0x400;
    public static final int KEY_BIT_11 = 0x800;
    public static final int KEY_BIT_12 = 0x1000;
    public static final int KEY_BIT_13 = 0x2000;
    public static final int KEY_BIT_14 = 0x4000;
    public static final int KEY_BIT_15 = 0x8000;
    public static final int KEY_BIT_16 = 0x10000;
    public static final int KEY_BIT_17 = 0x20000;
    public static final int KEY_BIT_18 = 0x40000;
    public static final int KEY_BIT_19 = 0x80000;
    public static final int KEY_BIT_20 = 0x100000;
    public static final int KEY_BIT_21 = 0x200000;
    public static final int KEY_BIT_22 = 0x400000;
    public static final int KEY_BIT_23 = 0x800000;
    public static final int KEY_BIT_24 = 0x1000000;
    public static final int KEY_BIT_25 = 0x2000000;
    public static final int KEY_BIT_26 = 0x4000000;

    public static final int KEY_MASK_2 = 0x2;

    /**
     * The two extra key codes, read from offsets 5000 and 5001 and stored as signed 16-bit values.
     */
    public int[] keyCodes = new int[2];
    /**
     * Current key bit set: keyPressed ORs bits in and keyReleased clears them.
     */
    public long keyState;

    // intro thread
    Thread introThread = null;

    /**
     * Percentage shown by drawLoading: 1 before loading, 2..99 draws a partial bar, 100 draws the
     * saved background strip, and 0 after loading draws no bar, which handleKeys also reads as
     * loading finished.
     */
    public int loadProgress = 1;
    Image introImage = null;
    /**
     * Decides whether the next startThread call starts the intro thread (true, first call) or the
     * game thread.
     */
    public boolean startNewThread = true;

    // loading progress bar
    public int barColor = 0x0;
    /**
     * Loading bar geometry: 1 px from the left edge, 6 px above the bottom, the screen width minus
     * 2 wide and 5 px tall; the constructor sets the same values again.
     */
    int barX = 1;
    int barY = this.getHeight() - 6;
    int barWidth = this.getWidth() - 2;
    int barHeight = 5;
    int barBorderColor = 0x0;

    boolean skipIntro = false;
    boolean introShown = false;
    /**
     * Copy of the part of image 2 that lies under the loading bar; drawLoading draws it over the
     * bar once progress reaches 100.
     */
    Image introBuffer;

    static final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    boolean levelStarted;
    boolean dead;

    int spareCounter;

    /**
     * Index in layers of the sprite layer that holds the player and the thrown weapon; it stays -1
     * until loadAssets calls addLayer.
     */
    public int activeLayer = -1;
    int scoreValue;

    /**
     * The level number loadLevel is called with; resetState sets it to 1, reaching the exit tile
     * adds 1, and reaching 10 ends the game.
     */
    int stage;

    Image auxImage;
    /**
     * Off-screen image holding the map view when largeMode is on or simpleRender is off;
     * renderFrame and drawTile draw into it.
     */
    Image mapBuffer;
    long lastMillis;
    long elapsedMillis;

    // movement
    int inputDir;

    // action
    int inputAction;
    /**
     * Set to ACTION_FIRE by the throw keys and cleared only by resetInput, so a throw is requested
     * for as long as the key stays held.
     */
    int pendingAction;

    // input
    long inputBits;

    /**
     * When true, updateGame vibrates once for 20 ms and clears the flag.
     */
    boolean needsRepaint;
    /**
     * Height of the map area, the screen height minus the HUD image height; the HUD is drawn below
     * it.
     */
    int viewHeight;

    // player
    int lives;
    /**
     * Player health from 0 to 100; damage subtracts from it and item tile 42 adds 20 up to the
     * cap.
     */
    int health;
    /**
     * Makes the next updateGame call loadLevel(stage); set by resetState, by the exit tile, by
     * losing a life with lives left, and by the area choice keys.
     */
    boolean levelReloadNeeded;

    /**
     * Set by the immunityCombo key sequence; damage ignores amounts below 100 while it is true.
     */
    boolean immune;
    // ----------------------------------------
    //
    // PLAYER
    //
    // ----------------------------------------

    // states
    static final int STATE_NONE = 0;
    static final int STATE_LEFT = 0x1;

    // ticks left after losing a life
    int invulnerableTicks;

    // animation
    byte animFrame;

    // direction 0 = left ; 1 = right
    int facing;

    // x
    int speedX;

    // y
    int speedY;

    // x and y
    int playerX, playerY;

    // current frame
    int frameIndex;
    /**
     * Values of playerState, which also indexes stateFrames and stateFrameLimits: 0 and 1 walk
     * left and right, 2 is the start pose, 3 and 4 crouch (3 plus facing, where facing is 0 for
     * left and 1 for right), 5 is dying, and 6..9 are air states built as 6 + facing * 2 + 1 when
     * falling.
     */
    static final int STATE_WALK_LEFT = 0;
    static final int STATE_WALK_RIGHT = 1;
    static final int STATE_START = 2;
    static final int STATE_CROUCH = 3;

    static final int STATE_DYING = 5;
    static final int STATE_AIR = 6;
    /**
     * Value stored in pendingAction to request a throw.
     */
    static final int ACTION_FIRE = 1001;
    int playerState;

    // height
    int spriteHeight;

    // width
    int spriteWidth;

    int defaultSize;

    // frames
    byte[] stateFrames =
    {
        0, 3, 0, 6, 7, 8, 0, 2, 3, 5
    };
    /**
     * stateFrames gives the first sprite frame of each state and this table the last frame before
     * the animation restarts; e.g. dying (state 5) plays frames 8 to 11 and walking right (state
     * 1) plays frames 3 to 5.
     */
    byte[] stateFrameLimits =
    {
        2, 5, 0, 6, 7, 11, 0, 2, 3, 5
    };
    /**
     * Standing frame indexed by facing: frame 1 when facing left, frame 4 when facing right.
     */
    byte[] idleFrames =
    {
        1, 4
    };

    // view frustum
    int cameraX, cameraY;
    /**
     * Percentage of the camera offset applied to the background, which gives the parallax;
     * loadLevelData computes it from the background and map sizes.
     */
    int bgScaleY;

    int bgScaleX;

    // view frustum previous values
    int prevCameraX, prevCameraY;

    /**
     * Screen point at which the player is kept; loadAssets recomputes it so the sprite sits
     * centred in the map area.
     */
    int cameraTargetX = 64;
    int cameraTargetY = 40;

    // ----------------------------------------
    //
    // TILES
    //
    // ----------------------------------------
    static final byte TILE_FLOOR_FIRST = 1;
    static final byte TILE_ID_27 = 27;
    /**
     * Tile values after loading: 1..39 can be stood on, 25..39 are walls that also block sideways
     * and upward movement, 40..48 are items, 49..56 are animated hazards, 62 ends the level and 63
     * triggers a region filler, becoming 64 once used.
     */
    static final byte TILE_WALL_FIRST = 25;
    static final byte TILE_WALL_LAST = 39;

    static final byte TILE_STUN = 40;
    static final byte TILE_SLOW_FALL = 41;
    static final byte TILE_HEALTH = 42;

    static final byte TILE_WEAPON = 43;

    static final byte TILE_POWER = 46;
    static final byte TILE_SPEED = 47;

    static final byte TILE_ID_57 = 57;

    static final byte TILE_COIN = 48;
    static final byte TILE_HAZARD_A = 49;
    static final byte TILE_HAZARD_A_LAST = 52;
    static final byte TILE_HAZARD_B = 53;

    static final byte TILE_HAZARD_B_LAST = 56;
    static final byte TILE_EXIT = 62;
    static final byte TILE_TRIGGER = 63;
    static final byte TILE_TRIGGER_USED = 64;

    /**
     * Floor tiles 13..15 crumble once stepped on: updateGame raises the value by one per frame and
     * clears the tile after 15.
     */
    static final byte TILE_CRUMBLE_FIRST = 13;
    static final byte TILE_CRUMBLE_LAST = 15;

    Image spriteSheet;
    Image tileSheet;

    /**
     * Monsters of the current level; each frame updateGame drops any whose update call returns
     * false.
     */
    Vector monsters = new Vector();

    /**
     * RegionFiller objects keyed by the Integer cell index of their trigger tile, so stepping on
     * that tile finds its filler.
     */
    Hashtable fillers = new Hashtable();

    int weaponCount = 3;
    int thrownSpeedX;
    int thrownSpeedY;

    int thrownX;
    int thrownY;
    /**
     * Weapon currently carried, 0..2, or -1 for none; it indexes weaponDamages, carryMode,
     * weaponWidths, weaponHeights and weaponSprites, and it stays set after a throw.
     */
    int carriedType = -1;

    /**
     * Raised by item tile 46 up to 3; each level adds 2 to the throw speed before doubling, i.e. 4
     * px per frame.
     */
    int powerLevel;
    int weaponDamage;

    /**
     * One sprite per weapon, built in loadAssets from images 37, 38 and 39 with the sizes in
     * weaponWidths and weaponHeights.
     */
    Sprite[] weaponSprites;
    /**
     * A value of 2 means the weapon sprite is drawn with frame facing ^ 1, so it points the way
     * the player faces; other values always use frame 0.
     */
    byte[] carryMode =
    {
        2, 2, 1
    };
    /**
     * Weapon sizes in pixels, built in loadAssets as base sizes times scale; with scale 2 the
     * widths are 10, 12 and 8.
     */
    byte[] weaponWidths;
    byte[] weaponHeights;
    byte[] weaponDamages =
    {
        4, 8, 12
    };
    byte[][] tileMaskA;
    byte[][] tileMaskB;

    /**
     * The weapon sprite currently in flight, taken from weaponSprites; releaseThrown removes it
     * from the sprite layer and sets this to null.
     */
    Sprite thrownSprite;
    boolean throwing = false;

    // level end
    boolean restartPending = false;
    /**
     * True while the end screen is shown; lives <= 0 marks game over, otherwise the game was
     * completed. updateGame does nothing else while it is set.
     */
    boolean gameEnded = false;
    /**
     * Frames left of the faster walk speed; item tile 47 sets 120 and updateGame counts it down
     * once per frame.
     */
    int speedBoost;

    /**
     * Frames left of halved gravity; item tile 41 sets 80.
     */
    int slowFallTicks = 1;
    /**
     * Tile size, pixel scale and icon width from offsets 160, 161, 168 and 169; scale multiplies
     * most speeds and text sizes.
     */
    public int tileW;
    public int tileH;
    public int scale;
    public int iconWidth;

    int coinCount;

    /**
     * Level index whose tiles are in tileData, or -1; loading the same index again restores the
     * crumbled tiles from changedTiles instead of reading the file.
     */
    int currentLevel = -1;

    // start pos for player
    int startX, startY;
    /**
     * Saved "area" setting read by initArea; above 3 the area message is shown and keys 1 and 2
     * choose a start stage, and above 6 key 3 also does.
     */
    int areaNum;

    Image bgImage;
    /**
     * Text drawn by renderFrame while screenState is 1.
     */
    String message;

    // player: is touching ground
    boolean onGround;

    /**
     * True while the area choice message is up; processInput then reads keys 1..3 as start stage
     * choices.
     */
    boolean showMessage;
    /**
     * largeMode, simpleRender and noAreaSave come from settings 185, 186 and 187 being equal to 1;
     * largeMode draws a colour gradient instead of bgImage and end images, simpleRender draws the
     * map straight to the screen each frame, and noAreaSave turns off the saved area.
     */
    boolean largeMode;
    boolean simpleRender;
    boolean noAreaSave;

    // map var
    int mapRows;

    /**
     * Like mapRows, holds the tile count while a level is read and the pixel size after
     * loadLevelData multiplies it by the tile size.
     */
    int mapCols;

    /**
     * Map width in tiles; it stays in tiles and turns (col, row) into the cell index row *
     * mapWidth + col of tileData.
     */
    int mapWidth;

    // sprites
    Sprite playerSprite;

    public TileLayer tileMap;

    /**
     * Tile value per cell in row-major order; the level's columns times rows must fit in these
     * 2300 bytes.
     */
    byte[] tileData = new byte[2300];

    /**
     * Number of filled entries in hazardIndexes, the cell indices of animated hazard tiles.
     */
    int hazardCount;

    /**
     * indices of the animated hazard tiles, filled up to 40
     */
    int[] hazardIndexes = new int[40];

    Image tempImage;
    /**
     * Mutable copy of HUD image 48; the HUD draw methods paint health, coins, score and lives into
     * it and renderFrame draws it below the map area.
     */
    Image hudImage;

    Image endImage;

    /**
     * 0 while playing, 1 while a message text is shown, 2 after a level has loaded and is waiting
     * for key 5; updateGame does nothing while it is not 0.
     */
    int screenState = 0;

    int unusedLeft;
    int unusedRight;

    /**
     * Frames spent crouched with no direction held; beyond 5 the camera starts to drop.
     */
    int crouchTicks;
    /**
     * Set when a jump starts so that holding the jump key does not jump again on landing;
     * resetInput clears it on key release.
     */
    boolean bounceFlag = false;

    /**
     * Tile values of the two cells last tested by isSolid.
     */
    int tileTypeA, tileTypeB;

    // tiles that crumble after being stepped on
    Vector crumblingTiles = new Vector();

    /**
     * Cells changed by crumbling, each packed as original tile value << 16 plus cell index, so
     * loadLevel can restore them when the same level is entered again.
     */
    Vector changedTiles = new Vector();
    /**
     * Digit and font strips: glyphs are stacked vertically, so a glyph is drawn by clipping to one
     * cell and shifting the strip upward.
     */
    Image digitSheet;
    Image fontSheet;

    // font
    static final String FONT_CHARSET = ".,:-0123456789";

    /**
     * Set by the levelSkipCombo key sequence; the next collision pass treats it like standing on
     * the exit tile.
     */
    boolean levelEndRequest;
    /**
     * Direction of the hazard animation: animFrame runs up from 0 to 3 and back down.
     */
    boolean animReverse;
    boolean spareFlag;
    int spareValue;
    /**
     * Scratch fields updateGame reuses for the tile under the player, the feet offset, a speed
     * limit, cell indices and loop counters.
     */
    int tileAtPlayer;
    int offsetTemp;
    int tileIndex;
    int loopIndex;
    int prevState;
    long spareTimeA;
    long spareTimeB;
    byte tileByte;
    /**
     * Previous frame's onGround value; it is saved before each collision pass.
     */
    boolean prevOnGround;

    // draw text with the system font instead of the font sheet
    boolean textMode;

    /**
     * System font used when textMode is on; lineHeight and charWidth are the glyph height and
     * horizontal advance used by drawText.
     */
    Font font;
    int lineHeight, charWidth;

    /**
     * HUD positions and the health bar size from offsets 170..179, in hudImage pixels.
     */
    int healthX, healthY, healthW, healthH;
    int coinX, coinY;
    int scoreX, scoreY;
    int livesX, livesY;

    /**
     * Tells renderFrame to rebuild the buffered map view; without simpleRender it is cleared after
     * each rebuild.
     */
    boolean redrawNeeded;

    /**
     * Key sequence pound, 4, 6, 3, star, pound: each processInput call advances immunityComboIndex
     * when the pressed bits contain the next entry and resets it otherwise; completing it sets
     * immune.
     */
    int[] immunityCombo =
    {
        KEY_BIT_11, KEY_BIT_4, KEY_BIT_6, KEY_BIT_3, KEY_BIT_10, KEY_BIT_11
    };
    /**
     * Key sequence pound, 5, 8, 5, star, pound, matched the same way; completing it sets
     * levelEndRequest.
     */
    int[] levelSkipCombo =
    {
        KEY_BIT_11, KEY_BIT_5, KEY_BIT_8, KEY_BIT_5, KEY_BIT_10, KEY_BIT_11
    };
    int immunityComboIndex;
    int levelSkipComboIndex;

    /**
     * Tiles per row of the tile sheet, used by drawTile to find a tile's column and row in the
     * sheet.
     */
    int tilesPerRow;

    public void setStore(GameMidlet midlet)
    {
        this.store = midlet;
    }

    /**
     * Creates a new empty layer, makes it current and returns its index in layers; layers must
     * already exist, which the constructor ensures.
     */
    public int addLayer()
    {

        currentLayer = new Vector();
        layers.addElement(currentLayer);
        return layers.size() - 1;

    }

    public void preload(int id)
    {
        loadResource(id, false);
    }

    /**
     * Records the type of resource id the first time it is seen: it looks for "/_<ID in upper-case
     * hex>.mid" (type 3), then ".txt" (type 5), and otherwise uses type 4; e.g. id 161 probes
     * "/_A1.mid". Nothing happens before store.resourcesReady is set.
     */
    public void loadResource(int id, boolean maybeCached)
    {
        if (!store.resourcesReady)
        {
            return;
        }

        flushPending();

        Object resource = null;
        int type = 0;

        // Check if already loaded
        if (loadedIds.indexOf(new Integer(id)) > -1)
        {
            // An id seen before reuses its stored type without opening any resource.
            type = ((Integer) loadedTypes.elementAt(loadedIds.indexOf(new Integer(id))))
                    .intValue();
        }
        else
        {
            // Determine type by file extension
            InputStream probe;
            if ((probe = this.getClass().getResourceAsStream(
                    "/_" + Integer.toHexString(id).toUpperCase() + ".mid")) != null)
            {
                type = 3;
            }
            else if ((probe = this.getClass().getResourceAsStream(
                    "/_" + Integer.toHexString(id).toUpperCase() + ".txt")) != null)
            {
                type = 5;
            }
            else
            {
                type = 4;
            }

            // the stream only told that the resource exists
            if (probe != null)
            {
                try
                {
                    probe.close();
                }
                catch (IOException e)
                {
                }
            }

            // Both vectors grow together, so their indices keep matching.
            loadedIds.addElement(new Integer(id));
            loadedTypes.addElement(new Integer(type));
        }
    }

    public void flushPending()
    {
    }

    public int getLayerSize(int index)
    {

        return ((Vector) layers.elementAt(index)).size();

    }

    public void addToLayer(int index, Object item)
    {

        ((Vector) layers.elementAt(index)).addElement(item);

    }

    public void removeFromLayer(int index, Object item)
    {

        ((Vector) layers.elementAt(index)).removeElement(item);

    }

    /**
     * Positions at or past the layer's size are ignored.
     */
    public void removeFromLayerAt(int index, int position)
    {

        Vector v = (Vector) layers.elementAt(index);
        if (position < v.size())
        {
            v.removeElementAt(position);
        }

    }

    /**
     * Draws the layer from its last element to its first, so the element added first (the player
     * sprite) is painted on top; only Sprite and TileLayer elements are drawn.
     */
    public void paintLayer(int index, Graphics g, int offsetX, int offsetY)
    {

        Vector v = (Vector) layers.elementAt(index);

        for (int i = v.size() - 1; i >= 0; i--)
        {
            Object obj = v.elementAt(i);
            if (obj instanceof Sprite)
            {
                ((Sprite) obj).paintAt(g, offsetX, offsetY);
            }
            else if (obj instanceof TileLayer)
            {
                ((TileLayer) obj).paintAt(g, offsetX, offsetY);
            }
        }

    }

    /**
     * Vibrates the display for val milliseconds.
     */
    public void updateTime(long val)
    {
        store.display.vibrate((int) val);
    }

    public void setPaused(boolean state)
    {
    }

    /**
     * Binds the midlet and reads the two configured key codes; values above 32767 are turned
     * negative, e.g. 65535 becomes -1, because MIDP reports keys without a character as negative
     * codes.
     */
    public void loadConfig(GameMidlet midlet)
    {

        setStore(midlet);
        configBytes = GameMidlet.createKey(5);

        for (int i = 0; i < 2; i++)
        {
            keyCodes[i] = midlet.findOffset(5000 + i);
            if (keyCodes[i] > 32767)
            {
                keyCodes[i] -= 65536;
            }
        }

    }

    /**
     * Converts frames per second to a per-frame delay; the constructor's 8 fps gives 125 ms.
     */
    public void setFrameDelay(int fps)
    {

        frameDelay = 1000 / fps;

    }

    /**
     * Runs until stopThread or startThread replaces gameThread. Each pass updates the game unless
     * paused, repaints synchronously with serviceRepaints, then sleeps for what is left of
     * frameDelay but at least 5 ms; e.g. a 30 ms frame with a 125 ms delay sleeps 95 ms.
     */
    public void gameLoop()
    {

        long frameStart = System.currentTimeMillis();
        long frameTime = 5;

        while (Thread.currentThread() == gameThread && gameThread != null)
        {

            long now = System.currentTimeMillis();
            // Milliseconds since the previous pass; passed to updateGame.
            long delta = (int) (now - frameStart);
            frameStart = now;

            if (firstFrame || !paused)
            {
                updateGame(delta);
            }

            firstFrame = false;

            repaint();
            serviceRepaints();

            try
            {
                Thread.sleep(Math.max(5, frameDelay - (System.currentTimeMillis() - now)));
            }
            catch (Exception e)
            {
                System.out.println("ERRIR: " + e);
            }
        }

    }

    /**
     * Clears keys when the canvas is shown again, so keys held while it was hidden do not stay
     * pressed.
     */
    public void showNotify()
    {

        keyState = 0;

    }

    public void onTimeout(long val)
    {
    }

    /**
     * Sets the bit of the pressed key in keyState and sends the whole set to processInput. The
     * configured keys are tested first, then the number, star and pound keys, and only other keys
     * are mapped through getGameAction.
     */
    public void keyPressed(int key)
    {

        int ga = 0;

        if (key == keyCodes[0])
        {
            keyState |= KEY_BIT_14;
        }
        else if (key == keyCodes[1])
        {
            keyState |= KEY_BIT_15;
        }

        else if (key == Canvas.KEY_NUM0)
        {
            keyState |= KEY_BIT_0;
        }
        else if (key == Canvas.KEY_NUM1)
        {
            keyState |= KEY_BIT_1;
        }
        else if (key == Canvas.KEY_NUM2)
        {
            keyState |= KEY_BIT_2;
        }
        else if (key == Canvas.KEY_NUM3)
        {
            keyState |= KEY_BIT_3;
        }

        else if (key == Canvas.KEY_NUM4)
        {
            keyState |= KEY_BIT_4;
        }
        else if (key == Canvas.KEY_NUM5)
        {
            keyState |= KEY_BIT_5;
        }
        else if (key == Canvas.KEY_NUM6)
        {
            keyState |= KEY_BIT_6;
        }
        else if (key == Canvas.KEY_NUM7)
        {
            keyState |= KEY_BIT_7;
        }

        else if (key == Canvas.KEY_NUM8)
        {
            keyState |= KEY_BIT_8;
        }
        else if (key == Canvas.KEY_NUM9)
        {
            keyState |= KEY_BIT_9;
        }
        else if (key == Canvas.KEY_POUND)
        {
            keyState |= KEY_BIT_11;
        }
        else if (key == Canvas.KEY_STAR)
        {
            keyState |= KEY_BIT_10;
        }
        else
        {

            try
            {
                ga = this.getGameAction(key);
            }
            catch (Exception e)
            {
            }

            // without alt controls the game actions share the bits of the number keys, e.g. LEFT =
            // KEY_BIT_4 like KEY_NUM4; with alt controls they use bits 22..26
            if (ga == Canvas.LEFT)
            {

                if (useAltControls)
                {
                    keyState |= KEY_BIT_22;
                }
                else
                {
                    keyState |= KEY_BIT_4;
                }

            }
            else if (ga == Canvas.RIGHT)
            {

                if (useAltControls)
                {
                    keyState |= KEY_BIT_23;
                }
                else
                {
                    keyState |= KEY_BIT_6;
                }

            }
            else if (ga == Canvas.UP)
            {

                if (useAltControls)
                {
                    keyState |= KEY_BIT_24;
                }
                else
                {
                    keyState |= KEY_BIT_2;
                }

            }
            else if (ga == Canvas.DOWN)
            {

                if (useAltControls)
                {
                    keyState |= KEY_BIT_25;
                }
                else
                {
                    keyState |= KEY_BIT_8;
                }

            }
            else if (ga == Canvas.FIRE)
            {

                if (useAltControls)
                {
                    keyState |= KEY_BIT_26;
                }
                else
                {
                    keyState |= KEY_BIT_5;
                }

            }

        }

        // Nothing is processed when the key mapped to no bit.
        if (keyState != 0)
        {
            processInput(keyState);
        }

    }

    /**
     * Clears the released key's bit and then calls resetInput, which clears inputDir, inputAction,
     * inputBits and pendingAction, so releasing any key stops walking, crouching and throwing.
     */
    public final void keyReleased(int key)
    {

        keyState = 0;
        int ga = 0;

        try
        {
            ga = this.getGameAction(key);
        }
        catch (Exception e)
        {
        }

        if (ga == Canvas.LEFT)
        {

            if (useAltControls)
            {
                keyState &= ~KEY_BIT_22;
            }
            else
            {
                keyState &= ~KEY_BIT_4;
            }
        }
        else if (ga == Canvas.RIGHT)
        {

            if (useAltControls)
            {
                keyState &= ~KEY_BIT_23;
            }
            else
            {
                keyState &= ~KEY_BIT_6;
            }

        }
        else if (ga == Canvas.UP)
        {

            if (useAltControls)
            {
                keyState &= ~KEY_BIT_24;
            }
            else
            {
                keyState &= ~KEY_BIT_2;
            }

        }
        else if (ga == Canvas.DOWN)
        {
            if (useAltControls)
            {
                keyState &= ~KEY_BIT_25;
            }
            else
            {
                keyState &= ~KEY_BIT_8;
            }

        }
        else if (ga == Canvas.FIRE)
        {

            if (useAltControls)
            {
                keyState &= ~KEY_BIT_26;
            }
            else
            {
                keyState &= ~KEY_BIT_5;
            }

        }

        if (key == Canvas.KEY_NUM0)
        {
            keyState &= ~KEY_BIT_0;
        }
        else if (key == Canvas.KEY_NUM1)
        {
            keyState &= ~KEY_BIT_1;
        }
        else if (key == Canvas.KEY_NUM2)
        {
            keyState &= ~KEY_BIT_2;
        }
        else if (key == Canvas.KEY_NUM3)
        {
            keyState &= ~KEY_BIT_3;
        }

        else if (key == Canvas.KEY_NUM4)
        {
            keyState &= ~KEY_BIT_4;
        }
        else if (key == Canvas.KEY_NUM5)
        {
            keyState &= ~KEY_BIT_5;
        }
        else if (key == Canvas.KEY_NUM6)
        {
            keyState &= ~KEY_BIT_6;
        }
        else if (key == Canvas.KEY_NUM7)
        {
            keyState &= ~KEY_BIT_7;
        }

        else if (key == Canvas.KEY_NUM8)
        {
            keyState &= ~KEY_BIT_8;
        }
        else if (key == Canvas.KEY_NUM9)
        {
            keyState &= ~KEY_BIT_9;
        }
        else if (key == Canvas.KEY_POUND)
        {
            keyState &= ~KEY_BIT_11;
        }
        else if (key == Canvas.KEY_STAR)
        {
            keyState &= ~KEY_BIT_10;
        }

        else if (key == keyCodes[0])
        {
            keyState &= ~KEY_BIT_14;
        }
        else if (key == keyCodes[1])
        {
            keyState &= ~KEY_BIT_15;
        }

        // Also clears bounceFlag, so the next jump press can jump again.
        resetInput(keyState);

    }

    public void attachStore(GameMidlet midlet)
    {

        loadConfig(midlet);

    }

    /**
     * When the midlet's previous state is STATE_PLAY, or when the first configured key is held, it
     * opens the menu once loading has finished (loadProgress 0) and passes the value on to
     * keyReleased.
     */
    public void handleKeys(long val)
    {

        if (this.store.previousState == GameMidlet.STATE_PLAY)
        {
            if (loadProgress == 0)
            {
                this.store.showState(GameMidlet.STATE_MENU);
            }
            keyReleased((int) val);
        }
        else if ((val & KEY_BIT_14) > 0)
        {
            if (loadProgress == 0)
            {
                this.store.showState(GameMidlet.STATE_MENU);
            }
            keyReleased((int) val);
        }

    }

    /**
     * The first call starts the intro thread; every later call drops the intro thread and starts a
     * fresh game thread, and run tells the two apart by the current thread.
     */
    public void startThread()
    {

        if (startNewThread)
        {
            startNewThread = false;
            introThread = new Thread(this);
            introThread.start();
        }
        else
        {
            introThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }

    }

    /**
     * Both loops notice the change because run and gameLoop compare the current thread with these
     * fields.
     */
    public void stopThread()
    {

        gameThread = null;
        introThread = null;

    }

    public void run()
    {

        Thread current = Thread.currentThread();

        if (current == introThread)
        {

            runIntro();

        }
        else if (current == gameThread)
        {

            // The intro images are dropped before the loop starts so the collector can reclaim
            // them.
            introImage = null;
            introBuffer = null;
            System.gc();

            gameLoop();

        }

    }

    /**
     * Shows image 0 for 2 seconds the first time only, then loads image 2, copies the strip under
     * the loading bar into introBuffer and, unless the midlet says assets are already loaded, runs
     * loadAssets. Errors while showing the splash only skip the pause.
     */
    public void runIntro()
    {
        try
        {
            if (!introShown)
            {

                introImage = store.loadImage(0);
                if (introImage != null)
                {

                    repaint();
                    Thread.sleep(2000L);

                }

                introShown = true;
            }

        }
        catch (Exception e)
        {
        }

        introImage = store.loadImage(2);
        introBuffer = Image.createImage(barWidth, barHeight);

        // Draws image 2 shifted by the bar position, so the buffer holds exactly the pixels under
        // the bar.
        introBuffer.getGraphics().drawImage(introImage, -barX, -barY, ANCHOR_TOP_LEFT);
        repaint();

        // pendingInit keeps loadAssets from running again when the intro runs a second time.
        if (!store.pendingInit)
        {

            loadAssets();
            store.pendingInit = true;

        }

        System.out.println("intro komplett");
    }

    /**
     * Repaints and waits for the paint to finish, then sleeps 10 ms so the new bar is visible
     * before loading goes on.
     */
    public void setProgress(int val)
    {

        loadProgress = val;

        repaint();
        serviceRepaints();

        try
        {
            Thread.sleep(10L);
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Draws the splash once, centred on black, and then drops it; later calls only draw the bar.
     * Width example: progress 50 with a 174 px bar gives 49 * 174 / 100 = 85 px.
     */
    public void drawLoading(Graphics g)
    {
        g.setClip(0, 0, this.getWidth(), this.getHeight());

        // Nothing is drawn unless the midlet is in its play state.
        if (store.currentState == GameMidlet.STATE_PLAY)
        {

            if (introImage != null)
            {

                g.setColor(0x0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());

                g.drawImage(introImage, (this.getWidth() - introImage.getWidth()) / 2,
                        (this.getHeight() - introImage.getHeight()) / 2, ANCHOR_TOP_LEFT);

                introImage = null;

            }

            if (loadProgress == 100)
            {

                if (introBuffer != null)
                {
                    g.drawImage(introBuffer, barX, barY, ANCHOR_TOP_LEFT);
                }

            }
            else if (loadProgress > 0)
            {

                g.setColor(barColor);
                g.fillRect(barX, barY, (loadProgress - 1) * barWidth / 100, barHeight);

                g.setColor(barBorderColor);
                g.drawRect(barX, barY, barWidth - 1, barHeight - 1);

            }

        }

    }

    /**
     * Vibrates only when the midlet has vibration turned on.
     */
    public void tick(long time)
    {

        if (store.vibraOn)
        {
            updateTime(time);
        }

    }

    public void preloadSafe(int id)
    {
        if (store.resourcesReady)
        {
            preload(id);
        }
    }

    public GameCanvas(GameMidlet store)
    {
        /**
         * Gör resursinitieringen i denna konstruktor.
         *
         */
        layers = new Vector();
        // The constructor resets every field the game reads, attaches the midlet (which reads the
        // configured keys), unpauses, sets 8 fps and reads the display options; loadAssets must
        // run later before any level can load.
        pendingList = new Vector();
        loadedIds = new Vector();
        loadedTypes = new Vector();
        resourceCache = new Hashtable();

        firstFrame = true;
        gameThread = null;

        frameDelay = 0;

        useAltControls = false;
        paused = true;

        keyCodes = new int[2];

        introThread = null;
        loadProgress = 1;
        introImage = null;

        startNewThread = true;

        barColor = 0x0;

        barX = 1;
        barY = this.getHeight() - 6;
        barWidth = this.getWidth() - 2;
        barHeight = 5;

        barBorderColor = 0x0;
        skipIntro = false;
        introShown = false;
        levelStarted = false;
        dead = false;
        activeLayer = -1;
        needsRepaint = false;
        facing = 1; // direction start right player
        playerState = STATE_START;
        defaultSize = 26;
        cameraTargetX = 64;
        cameraTargetY = 40;
        monsters = new Vector();
        fillers = new Hashtable();

        weaponCount = 3;
        carriedType = -1;
        throwing = false;
        restartPending = false;
        gameEnded = false;
        slowFallTicks = 1;
        currentLevel = -1;

        tileData = new byte[2300];
        hazardIndexes = new int[40];

        bounceFlag = false;

        crumblingTiles = new Vector();
        changedTiles = new Vector();

        prevOnGround = true;
        textMode = false;
        redrawNeeded = true;

        attachStore(store);
        paused = false;

        setFrameDelay(8);

        // Settings 185..187 equal to 1 turn on largeMode, simpleRender and noAreaSave.
        largeMode = store.findOffset(185) == 1;
        simpleRender = store.findOffset(186) == 1;
        noAreaSave = store.findOffset(187) == 1;

        try
        {
            // Text 232 equal to "1" selects the system font; a missing text falls back to the font
            // sheet.
            textMode = store.getText(232).equals("1");
        }
        catch (Exception e)
        {
            textMode = false;
        }

        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Loads every image and size the game needs and reports progress from 2 to 100 through
     * setProgress; then it resets the score, lives and stage, and sets progress to 0, which ends
     * the loading screen. Any exception skips the remaining loads but still reaches the reset.
     */
    public void loadAssets()
    {
        setProgress(2);

        for (int i = 0; i < 6; i++)
        {
            preloadSafe(160 + i);
        }

        flushPending();

        // read offsets / dimensions from bitmap data (internal data)
        spriteWidth = store.findOffset(162);
        spriteHeight = store.findOffset(163);
        tileW = store.findOffset(160);
        tileH = store.findOffset(161);
        scale = store.findOffset(168);
        iconWidth = store.findOffset(169);
        healthX = store.findOffset(170);
        healthY = store.findOffset(171);
        healthW = store.findOffset(172);
        healthH = store.findOffset(173);
        coinX = store.findOffset(174);
        coinY = store.findOffset(175);
        scoreX = store.findOffset(176);
        scoreY = store.findOffset(177);
        livesX = store.findOffset(178);
        livesY = store.findOffset(179);

        // Casting to byte keeps these sizes exact only while they stay at or below 127 px.
        weaponWidths = new byte[]
        {
            (byte) (5 * scale), (byte) (6 * scale), (byte) (4 * scale)
        };

        weaponHeights = new byte[]
        {
            (byte) (3 * scale), (byte) (5 * scale), (byte) (4 * scale)
        };

        // loading
        try
        {

            activeLayer = addLayer();

            // load font sheet
            digitSheet = store.loadImage(16);
            fontSheet = store.loadImage(19);

            if (!textMode)
            {
                // The sheet holds 40 glyphs stacked vertically, so one glyph is a fortieth of its
                // height; the advance is the sheet width minus one pixel.
                lineHeight = fontSheet.getHeight() / 40;
                charWidth = fontSheet.getWidth() - 1;
            }
            else
            {
                lineHeight = font.getHeight();
                // With the system font the advance is the width of the first character of text
                // 200.
                charWidth = font.substringWidth(store.getText(200), 0, 1);
            }

            setProgress(10);

            tempImage = store.loadImage(48);
            // Loaded images can be immutable and cannot be drawn into, so the HUD is copied into a
            // mutable image that the HUD methods can update.
            hudImage = Image.createImage(tempImage.getWidth(), tempImage.getHeight());
            hudImage.getGraphics().drawImage(tempImage, 0, 0, ANCHOR_TOP_LEFT);
            viewHeight = this.getHeight() - hudImage.getHeight();
            tempImage = null;

            // The old buffer is released before the collection so its memory can be reused for the
            // new one.
            if (largeMode || !simpleRender)
            {
                mapBuffer = null;
            }

            System.gc();

            // drawTile draws into the buffer in largeMode, and without simpleRender the view is built
            // in it
            if (largeMode || !simpleRender)
            {
                mapBuffer = Image.createImage(this.getWidth(), this.getHeight()
                        - hudImage.getHeight());
            }

            setProgress(20);

            // E.g. a 176 px wide screen and a 24 px sprite give cameraTargetX = 76.
            cameraTargetY = (viewHeight + spriteHeight) / 2;
            cameraTargetX = (this.getWidth() - spriteWidth) / 2;

            setProgress(30);

            spriteSheet = store.loadImage(208);

            setProgress(35);

            playerSprite = new Sprite(spriteSheet, spriteWidth, spriteHeight);

            setProgress(40);

            tileSheet = store.loadImage(52);
            tilesPerRow = tileSheet.getWidth() / tileW;

            setProgress(45);

            weaponSprites = new Sprite[weaponCount];

            for (int i = 0; i < weaponCount; i++)
            {
                weaponSprites[i] = new Sprite(store.loadImage(37 + i), weaponWidths[i],
                        weaponHeights[i]);
                weaponSprites[i].setBounds(0, 0, weaponWidths[i], weaponHeights[i]);
            }

            // Setting 188 decides whether the archive is opened before or after the monster data
            // is loaded.
            if (store.findOffset(188) != 1)
            {
                GameMidlet.setCacheEnabled(false);
                GameMidlet.openArchive(store, "/res.raw");
            }

            System.gc();
            setProgress(50);

            Monster.loadAll(store);

            if (store.findOffset(188) == 1)
            {
                GameMidlet.setCacheEnabled(false);
                GameMidlet.openArchive(store, "/res.raw");
            }

            setProgress(85);

            // The player is the first element of the sprite layer, so paintLayer draws it last,
            // over the thrown weapon.
            addToLayer(activeLayer, playerSprite);
            playerSprite.setVisible(true);

            setProgress(100);
        }
        catch (Exception e)
        {
        }

        resetState();
        preloadSafe(160);
        setProgress(0);

    }

    public void startGame()
    {

        this.startThread();

        if (showMessage)
        {
            this.screenState = 1;
        }
    }

    public void stopGame()
    {

        this.stopThread();
        this.screenState = 0;

    }

    /**
     * Resets the game, loads the background unless largeMode is on, and reads the saved area. A
     * saved area above 3 shows text 230 (plus text 231 above 6) as a choice screen;
     * levelReloadNeeded is cleared so the choice stays until processInput picks a stage.
     */
    public void initArea()
    {

        // start in area 1
        resetState();

        // load start assets
        if (!largeMode)
        {
            bgImage = store.loadImage(210);
        }

        areaNum = 0;

        // first area?
        if (!noAreaSave)
        {
            String record = store.getSetting("area");
            if (record != null)
            {
                areaNum = Integer.parseInt(record);
                if (areaNum > 3)
                {
                    // alert area text (jump to higher level)
                    String zoneName = store.getText(230);
                    if (areaNum > 6)
                    {
                        zoneName = zoneName + store.getText(231);
                    }

                    showMessage = true;
                    setMessage(zoneName);
                    levelReloadNeeded = false;

                }

            }

        }
    }

    /**
     * Subtracts kind from health and updates the HUD bar. Amounts of 100 or more pass immunity,
     * and the first drop to 0 or below starts the dying state, which updateGame then plays out.
     */
    public void damage(int kind)
    {
        // immunity only blocks damage below 100, so the lethal tiles and falling out of the map
        // still kill
        if (immune && kind < 100)
        {
            return;
        }
        health -= kind;
        drawHealth();

        // the check keeps the death setup from running twice
        if (health <= 0 && playerState != STATE_DYING)
        {

            health = 0;
            speedX = 0;
            speedY = 0;
            playerState = STATE_DYING;
            // Starts the death animation at its first frame, 8.
            frameIndex = stateFrames[playerState];
            dead = true;
        }

    }

    /**
     * Resets the run to stage 1 with 3 lives and no coins or score; currentLevel -1 makes the next
     * loadLevel read the file.
     */
    public void resetState()
    {
        currentLevel = -1;
        stage = 1;
        lives = 3;
        coinCount = 0;

        scoreValue = 0;

        levelReloadNeeded = true;

    }

    /**
     * Sets the player's collision box from insets: index 3 uses the crouch insets 164 and 165,
     * others use 166 and 167. The side inset is taken from both sides and the top inset once, so
     * the box stays on the feet; e.g. width 24 with inset 4 gives 16.
     */
    void updateSpriteBounds(int index)
    {

        if (playerSprite == null)
        {
            return;
        }

        if (index == 3)
        {
            playerSprite.setBounds(store.findOffset(164), store.findOffset(165), spriteWidth - 2
                    * store.findOffset(164), spriteHeight - store.findOffset(165));

        }
        else
        {
            playerSprite.setBounds(store.findOffset(166), store.findOffset(167), spriteWidth - 2
                    * store.findOffset(166), spriteHeight - store.findOffset(167));
        }

    }

    /**
     * Puts the player at the start of level index with full health, no power and a stopped state.
     * Re-entering the current level only restores the crumbled tiles, while a new index reads the
     * level file; a kept weapon gets its full damage back.
     */
    public void loadLevel(int index)
    {

        if (thrownSprite != null)
        {
            releaseThrown();
        }

        updateSpriteBounds(0);
        levelReloadNeeded = false;
        showMessage = false;

        // The area setting is only raised, never lowered, and only written for indices above 3
        // while currentLevel is a multiple of 3.
        if (!noAreaSave && index > 3 && currentLevel % 3 == 0)
        {
            String record = store.getSetting("area");
            if (record == null || index > Integer.parseInt(record))
            {

                store.putSetting("area", "" + index, true);

            }

        }

        levelStarted = false;
        dead = false;

        facing = 1; // facing to the right

        health = 100;

        speedY = 0;
        speedX = 0;
        playerState = STATE_START;
        inputBits = 0;
        powerLevel = 0;

        // refill the damage of a weapon kept from the previous level
        if (carriedType > -1)
        {
            weaponDamage = weaponDamages[carriedType];
        }

        playerSprite.setVisible(true);
        playerSprite.setFrame(0);

        crumblingTiles.removeAllElements();

        if (index == currentLevel)
        {
            // restore the crumbled tiles
            for (int i = 0; i < changedTiles.size(); i++)
            {
                // Unpacks tile << 16 plus cell; e.g. 14 * 65536 + 530 = 918034 restores tile 14 at
                // cell 530.
                int v = ((Integer) changedTiles.elementAt(i)).intValue();
                int cell = v & 0xFFFF;
                tileData[cell] = (byte) ((v & 0xFF0000) >> 16);

                tileMap.setTile(cell % mapWidth, cell / mapWidth, tileData[cell]);

            }
        }
        else
        {
            // load level data
            loadLevelData(index);
        }

        // set start pos
        playerX = startX;
        playerY = startY;

        currentLevel = index;
        playerSprite.setVisible(true);

        drawHud();
    }

    /**
     * Draws upper-cased text from x, y inside maxWidth, wrapping at spaces, and returns the y just
     * below the last line. Each glyph is drawn by clipping to one cell and offsetting the glyph
     * strip, or with the system font in textMode. A null text returns 0.
     */
    public int drawText(Graphics g, String text, int x, int y, int maxWidth)
    {

        if (text == null)
        {
            return 0;
        }

        int startX = x;

        // slot is the next character; slen and gx remember the character after the last space and
        // the x of that space, for word wrap.
        int slot = 0;
        int slen = 0;

        int gx = 0;
        int xOffset = 0;

        // Upper-casing means only the font strip's digits, punctuation and capital letters are
        // needed.
        String line = text.toUpperCase();
        g.setClip(x, y, maxWidth, lineHeight * scale);

        while (slot < line.length())
        {

            char ch = line.charAt(slot);

            if (ch == '\n')
            {
                // line break
                y += (lineHeight + 1) * scale;

                x = startX;
                g.setClip(x, y, maxWidth, lineHeight * scale);

                slot++;
                continue;
            }

            if (ch == ' ')
            {
                gx = x;
                slen = slot + 1;

                // A space at the start of a line is skipped, so wrapped lines do not start with a
                // blank.
                if (x == startX)
                {
                    // remove leading space
                    slot++;
                    continue;
                }
            }

            int idx = FONT_CHARSET.indexOf(ch);

            if (idx == -1)
            {
                // Letters follow the 14 characters of FONT_CHARSET in the strip; e.g. 'C' gives 2
                // + 14 = 16.
                idx = ch - 'A' + 14;
            }

            // Vertical offset of the glyph in the strip, e.g. glyph 16 with lineHeight 6 and scale
            // 1 gives 96 px.
            xOffset = idx * (lineHeight * scale);

            if (!textMode)
            {

                // Moving the strip up by xOffset puts the chosen glyph inside the clip set for
                // this line.
                g.drawImage(fontSheet, x, y - xOffset, 0);

            }
            else
            {
                g.setColor(0x0);
                g.setFont(font);
                g.drawString(new String(new char[]
                {
                    ch
                }), x, y, ANCHOR_TOP_LEFT);
            }

            slot++;
            int prevX = x;

            x += charWidth * scale;

            // Wide letters get extra spacing: 1 * scale for N and Q, 2 * scale for W and M.
            if (ch == 'N' || ch == 'Q')
            {
                x += 1 * scale;
            }

            if (ch == 'W' || ch == 'M')
            {
                x += 2 * scale;
            }

            // Past the right edge: with a space earlier on the line the partial word is covered
            // with the background grey and drawing restarts after that space on a new line;
            // without one the last glyph is covered and drawn again on the next line.
            if (x > startX + maxWidth)
            {

                if (ch != ' ')
                {
                    if (gx != 0)
                    {

                        slot = slen;

                        g.setColor(0xCCCCCC);
                        g.fillRect(gx, y, (startX + maxWidth) - gx, lineHeight * scale);

                        g.setColor(0);

                    }
                    else
                    {
                        g.setClip(prevX, y, charWidth, lineHeight);
                        g.setColor(0xCCCCCC);
                        g.fillRect(prevX, y, charWidth, lineHeight);
                        slot--;
                    }

                    gx = 0;
                }

                // new line needed
                y += (lineHeight + 1) * scale;

                x = startX;
                g.setClip(startX, y, maxWidth, lineHeight * scale);
            }
        }
        // The returned y is where a following block of text can start.
        return y + lineHeight * scale;

    }

    /**
     * Shows s on the message screen; updateGame pauses while screenState is not 0.
     */
    public void setMessage(String s)
    {
        message = s;
        screenState = 1;
        repaint();
    }

    /**
     * Reads "/l<index>.lvl": two ints give columns and rows, then one byte per cell in row-major
     * order, followed by 17 bytes for each filler marker in the order the markers appear. Marker
     * bytes place the player start, fillers and monsters and become ordinary tiles; then the
     * TileLayer, pixel sizes and parallax factors are built.
     */
    public void loadLevelData(int index)
    {

        // Shows text 210 + index as the level's title screen while the level loads.
        setMessage(store.getText(210 + index));

        carriedType = -1;
        changedTiles.removeAllElements();

        for (int i = 0; i < monsters.size(); i++)
        {
            ((Monster) monsters.elementAt(i)).deactivate();
        }

        monsters.removeAllElements();
        fillers.clear();

        // load monsters if first level in area
        if (index % 3 == 0)
        {
            // The monster images change every third level; e.g. index 6 loads group 1.
            Monster.loadImage(store, (index / 3) - 1);
        }

        try
        {
            DataInputStream stream = new DataInputStream(store.getClass().getResourceAsStream(
                    "/l" + index + ".lvl"));

            // width / height
            mapWidth = mapCols = stream.readInt();

            mapRows = stream.readInt();

            int cell = 0;
            hazardCount = 0;
            // Filler numbering restarts at 0 for each level.
            RegionFiller.counter = 0;

            // All tile bytes are read at once, so each filler's extra fields read inside the loop
            // come from the stream after the tile block.
            stream.readFully(tileData, 0, mapCols * mapRows);

            // check the tiles for start position, fillers, monsters and animated hazards
            for (int row = 0; row < mapRows; row++)
            {
                for (int col = 0; col < mapCols; col++)
                {

                    // read byte
                    byte b = tileData[cell];

                    // Bytes from 0x72 up are markers; they are cleared to 0 unless the branch
                    // below gives them a tile.
                    if (b >= 0x72)
                    {

                        tileData[cell] = 0;

                        if (b == 0x73)
                        {
                            // player start position
                            startX = col * tileW;
                            // The start y is the bottom edge of the marker's row, where the
                            // player's feet stand.
                            startY = (row + 1) * tileH;

                        }
                        else if (b == 0x72)
                        {

                            RegionFiller filler = new RegionFiller(this, RegionFiller.counter++, col, row);
                            fillers.put(new Integer(cell), filler);

                            filler.minX = stream.readInt();
                            filler.minY = stream.readInt();
                            filler.maxX = stream.readInt();
                            filler.maxY = stream.readInt();
                            // Each filler record is four ints (the region bounds) followed by one
                            // tile byte.
                            filler.tileCode = stream.readByte();

                            // The filler's cell gets 0x41, which the shift below turns into 63,
                            // the trigger tile.
                            tileData[cell] = 0x41;

                        }
                        else if (b >= 0x76 && b < 0x80)
                        {
                            // Bytes 0x76 to 0x7F create monster types 0 to 9 at this cell.
                            Monster monster = new Monster(this, b - 0x76, col, row);
                            monsters.addElement(monster);
                        }
                    }
                    else
                    {
                        // b - 2 is the value this tile will have after the shift below; 49..56 are
                        // the animated tiles, and only 40 fit (hazardIndexes.length)
                        byte slot = (byte) (b - 2);

                        if (slot >= TILE_HAZARD_A && slot <= TILE_HAZARD_B_LAST && hazardCount < 40)
                        {
                            hazardIndexes[hazardCount++] = cell;
                        }
                    }

                    // every tile is shifted down by 2 here, so the filler marker's 0x41 ends as 63
                    // (TILE_TRIGGER) and cleared markers stay 0
                    if (tileData[cell] > 0)
                    {
                        // Tile 0 stays empty; every other value moves down 2, so the file's 51
                        // becomes hazard tile 49.
                        tileData[cell] -= 2;
                    }
                    cell++;
                }
            }

            stream.close();
        }
        catch (Exception e)
        {
            // A missing or short file returns before the tile layer is built and leaves the title
            // message on screen.
            return;
        }

        for (int i = 0; i < monsters.size(); i++)
        {
            ((Monster) monsters.elementAt(i)).place();
        }

        tileMap = new TileLayer(mapCols, mapRows, tileSheet, tileW, tileH, tileData,
                this.getWidth(), this.getHeight() - hudImage.getHeight());
        tileMap.setOffset(0, 0);
        tileMap.setEnabled(true);
        // From here mapCols and mapRows are pixel sizes, while mapWidth stays in tiles.
        mapCols *= tileW;

        mapRows *= tileH;

        if (largeMode)
        {
            bgScaleX = 0;
            // The largeMode gradient is 10 bands of 15 px, 150 px in all, so this is the share of
            // the camera range it scrolls.
            bgScaleY = ((150 - viewHeight) * 100) / (mapRows - viewHeight);
        }
        else
        {
            // E.g. a 300 px background, a 176 px screen and a 1600 px map give (124 * 100) / 1424
            // = 8, so the background moves 8% of the camera offset.
            bgScaleX = ((bgImage.getWidth() - this.getWidth()) * 100) / (mapCols - this.getWidth());
            bgScaleY = ((bgImage.getHeight() - viewHeight) * 100) / (mapRows - viewHeight);
        }

        // start level
        screenState = 2;
        // screenState 2 keeps the title up until key 5 starts play.
        System.gc();

    }

    /**
     * True when the cell or the cell directly below it (index + mapWidth) is a wall tile 25..39.
     */
    boolean isSolid(int index)
    {

        tileTypeA = tileData[index];
        tileTypeB = tileData[index + mapWidth];

        return (tileTypeA >= TILE_WALL_FIRST && tileTypeA <= TILE_WALL_LAST)
                || (tileTypeB >= TILE_WALL_FIRST && tileTypeB <= TILE_WALL_LAST);

    }

    /**
     * One game step, in this order: end-screen restart, pending level load, crumbling tiles,
     * gravity, movement and friction, map collisions and tile effects, player input, the thrown
     * weapon, timers, falling out of the map, camera, player animation and death, monsters and
     * hazard tiles. Exceptions end the step silently.
     */
    public void updateGame(long delta)
    {

        try
        {

            if (restartPending)
            {
                restartPending = false;
                // A key pressed on the end screen set restartPending; the midlet handles what
                // follows game over.
                store.onGameOver();
                return;
            }

            if (levelReloadNeeded)
            {
                loadLevel(stage);
            }

            if (screenState != 0 || gameEnded)
            {
                return;
            }

            // crumble the tiles that were stepped on
            loopIndex = 0;
            while (loopIndex < crumblingTiles.size())
            {
                tileIndex = ((Integer) crumblingTiles.elementAt(loopIndex)).intValue();

                tileByte = tileData[tileIndex];

                // Each crumbling tile moves one step per frame, e.g. 13 to 14 to 15, and is
                // cleared the frame after reaching 15; loopIndex-- makes up for the removed entry.
                if (tileByte < TILE_CRUMBLE_LAST)
                {
                    tileData[tileIndex] = (byte) (tileByte + 1);
                }
                else
                {
                    tileData[tileIndex] = 0;
                    crumblingTiles.removeElementAt(loopIndex);
                    loopIndex--;
                }

                tileMap.setTile(tileIndex % mapWidth, tileIndex / mapWidth, tileData[tileIndex]);
                loopIndex++;
            }

            // falling?
            if (!onGround && speedY < 7 * scale)
            {

                // while slowFallTicks > 0 gravity is halved; tile 41 sets 80 frames of it, and the
                // value 1 from the constructor gives a single slow frame
                if (slowFallTicks > 0)
                {
                    // slow fall
                    speedY += scale;
                }
                else
                {
                    // gravity!
                    speedY += 2 * scale;
                }

                // E.g. with scale 2 normal gravity adds 4 per frame up to 14 px per frame.
                if (speedY > 7 * scale)
                {
                    speedY = 7 * scale;
                }
            }

            // A dying player stays where it is.
            if (playerState != STATE_DYING)
            {

                playerX += speedX;
                playerY += speedY;

                // Friction only acts while speedY is 0, so sideways speed is kept in the air.
                if (speedX > 0 && speedY == 0)
                {
                    // friction
                    speedX = Math.max(0, speedX - 2 * scale);
                }

                if (speedX < 0 && speedY == 0)
                {
                    // friction
                    speedX = Math.min(0, speedX + 2 * scale);
                }

            }

            // collisions are only checked while the player is inside the map
            if (playerX >= mapCols - spriteWidth || playerY >= mapRows || playerX <= 0
                    || playerY <= 2 * tileH)
            {

                // Collision cells near the map edges would fall outside tileData, so no tile
                // checks run there and the player counts as airborne.
                onGround = false;

            }
            else
            {

                // offset of the feet within the tile
                offsetTemp = (playerY - 1) % tileW;

                prevOnGround = onGround;
                onGround = false;

                // tile at the player's feet
                tileIndex = ((playerX + spriteWidth / 2) / tileW) + ((playerY / tileH - 1) * mapWidth);

                // E.g. tile 16 px, playerX 100, sprite 24 px wide and playerY 160 give column 112
                // / 16 = 7 and row 160 / 16 - 1 = 9, so cell 9 * mapWidth + 7.
                tileAtPlayer = tileData[tileIndex];

                // level done?
                if (tileAtPlayer == TILE_EXIT || levelEndRequest)
                {

                    // tile 62 ends the level; levelEndRequest does the same from the key sequence
                    // in processInput
                    levelEndRequest = false;

                    // add bonus
                    scoreValue += stage * 500;

                    // The bonus uses the finished stage, e.g. finishing stage 4 adds 2000;
                    // reaching stage 3, 6 or 9 gives an extra life.
                    stage++;

                    if (stage % 3 == 0)
                    {
                        lives++;
                    }

                    // stage 10 ends the game; gameEnded plus a positive lives count shows the
                    // completion screen
                    if (stage == 10)
                    {
                        // bonus for finishing the game
                        scoreValue += 10000;

                        // game completed
                        bgImage = null;
                        System.gc();

                        if (!largeMode)
                        {
                            // Image 18 is the completion screen; largeMode draws a text box
                            // instead.
                            endImage = store.loadImage(18);
                        }

                        gameEnded = true;
                        dead = true;

                    }
                    else
                    {
                        levelReloadNeeded = true;
                    }
                    // play sound

                    preloadSafe(161);

                    // pause when level complete
                    // blocks the game thread for 1000 ms
                    Thread.sleep(1000);
                    // The step ends here, so the next step loads the new stage or shows the end
                    // screen.
                    return;
                }

                if (tileAtPlayer == TILE_TRIGGER)
                {
                    // The tile layer, the buffered view and tileData all get tile 64, so the
                    // filler runs only once.
                    tileMap.setTile(tileIndex % mapWidth, tileIndex / mapWidth, TILE_TRIGGER_USED);
                    drawTile(tileIndex % mapWidth, tileIndex / mapWidth, TILE_TRIGGER_USED);
                    tileData[tileIndex] = TILE_TRIGGER_USED;
                    // trigger
                    RegionFiller f = (RegionFiller) fillers.get(new Integer(tileIndex));
                    if (f != null)
                    {
                        f.fillRegion();
                    }

                    tick(50L);
                }
                // tiles 49..56 cost 100, which is the full health and is also not blocked
                // while immune
                if (tileAtPlayer >= TILE_HAZARD_A && tileAtPlayer <= TILE_HAZARD_B_LAST)
                {
                    // Hazards deal 100, which is all of health and is not blocked by immunity.
                    damage(100);
                }
                else if (tileAtPlayer > TILE_WALL_LAST && tileAtPlayer < TILE_HAZARD_A)
                {

                    // item
                    tileMap.setTile(tileIndex % mapWidth, tileIndex / mapWidth, 0);
                    // The item is removed from the tile layer, the buffer and tileData before its
                    // effect applies, so it is collected once.
                    drawTile(tileIndex % mapWidth, tileIndex / mapWidth, 0);
                    tileData[tileIndex] = 0;

                    // the coin plays its own sound only at every 50th coin
                    if (tileAtPlayer != TILE_COIN)
                    {
                        // play sound
                        preloadSafe(163);
                    }

                    // Only monsters visible at that moment switch to state 2.
                    if (tileAtPlayer == TILE_STUN)
                    {
                        // change the state of all visible monsters
                        loopIndex = 0;
                        while (loopIndex < monsters.size())
                        {
                            Monster m = (Monster) monsters.elementAt(loopIndex);
                            if (m.visible)
                            {
                                m.changeState(2);
                            }

                            loopIndex++;
                        }
                    }
                    else if (tileAtPlayer == TILE_SLOW_FALL)
                    {
                        // slow fall
                        slowFallTicks = 8 * 10;
                    }
                    else if (tileAtPlayer == TILE_HEALTH)
                    {
                        // health
                        health += 20;
                        if (health > 100)
                        {
                            health = 100;
                        }

                        drawHealth();
                    }
                    else if (tileAtPlayer >= TILE_WEAPON && tileAtPlayer <= 45)
                    {
                        // weapon
                        carriedType = tileAtPlayer - TILE_WEAPON;
                        // tiles 43..45 give weapons 0..2, which index weaponDamages, carryMode and
                        // the sprite size tables
                        weaponDamage = weaponDamages[carriedType];

                    }
                    else if (tileAtPlayer == TILE_POWER)
                    {
                        // power
                        if (powerLevel < 3)
                        {
                            powerLevel++;
                        }

                    }
                    else if (tileAtPlayer == TILE_SPEED)
                    {
                        // speed
                        speedBoost = 120;

                    }
                    else if (tileAtPlayer == TILE_COIN)
                    {
                        // coins
                        coinCount++;

                        // Every 50th coin gives a life and plays sound 165 instead of the item
                        // sound.
                        if (coinCount % 50 == 0)
                        {
                            lives++;

                            preloadSafe(165);
                        }

                        scoreValue += 10;
                        drawCoins();
                    }

                }

                // Landing is checked only while moving down or standing still; moving up checks
                // the head instead.
                if (speedY > -1)
                {

                    // The floor is tested when the feet sit on a tile boundary or will cross one
                    // this frame, i.e. the offset into the tile is less than the fall speed.
                    if (offsetTemp == 0 || offsetTemp < speedY)
                    {

                        tileIndex = ((playerX + spriteWidth / 2) / tileW)
                                + (playerY / tileH * mapWidth);

                        tileAtPlayer = tileData[tileIndex];

                        // Any tile 1..39 can be stood on, not only the walls.
                        onGround = (tileAtPlayer >= TILE_FLOOR_FIRST && tileAtPlayer <= TILE_WALL_LAST);

                        if (onGround && offsetTemp > 0)
                        {
                            // Lifts the player back onto the top of the floor tile and vibrates 50
                            // ms for the landing.
                            playerY -= offsetTemp;
                            tick(50L);
                        }

                        if (onGround)
                        {

                            speedY = 0;

                            // The indexOf check keeps a tile from being queued twice, so its
                            // original value is recorded once.
                            if (tileAtPlayer >= TILE_CRUMBLE_FIRST && tileAtPlayer <= TILE_CRUMBLE_LAST
                                    && crumblingTiles.indexOf(new Integer(tileIndex)) == -1)
                            {

                                crumblingTiles.addElement(new Integer(tileIndex));
                                changedTiles.addElement(new Integer(tileIndex + (tileAtPlayer << 16)));

                            }

                        }

                    }

                }
                else
                {

                    // jump // check against top player collision
                    if (playerY - spriteHeight - (2 * scale) > 0)
                    {

                        // The cell above the head, 2 * scale px over the sprite's top edge.
                        tileAtPlayer = tileData[(playerX + spriteWidth / 2)
                                / tileW
                                + ((playerY - spriteHeight - (2 * scale)) / tileH) * mapWidth];

                        // collide
                        if (tileAtPlayer >= TILE_WALL_FIRST && tileAtPlayer <= TILE_WALL_LAST)
                        {
                            speedY = 0;
                            // Pushes the player down below the wall tile it hit and stops the
                            // rise.
                            playerY += tileW - ((playerY - spriteHeight - (2 * scale)) % tileH);
                        }

                    }

                }

                // right
                if (speedX >= 0)
                {

                    // Cell at the sprite's right edge, in the row at scale rows above the one 2 *
                    // scale px above the feet; isSolid also checks the row below.
                    tileIndex = ((playerX + spriteWidth) / tileW)
                            + (((playerY - (2 * scale)) / tileH) - scale) * mapWidth;

                    if (isSolid(tileIndex))
                    {
                        speedX = 0;
                        // Moves the player left until its right edge is scale px clear of the
                        // tile.
                        playerX -= ((playerX + spriteWidth) % tileW) + scale;
                    }

                }

                // left
                if (speedX <= 0)
                {
                    tileIndex = (playerX / tileW)
                            + (((playerY - (2 * scale)) / tileH) - scale) * mapWidth;

                    if (isSolid(tileIndex))
                    {
                        speedX = 0;
                        // Moves the player right to the start of the next tile column.
                        playerX -= (playerX % tileW) - tileW;
                    }

                }

            }

            if (needsRepaint)
            {

                tick(20L);
                needsRepaint = false;

            }

            // player alive?
            if (health > 0)
            {

                if (onGround)
                {

                    // Jump input sets an upward speed of 9 * scale, but only once per key press
                    // because of bounceFlag.
                    if (1 == inputAction)
                    {

                        // jump
                        if (!bounceFlag)
                        {
                            speedY = -9 * scale;
                        }

                        bounceFlag = true;

                    }
                    else if (playerState >= 3 && playerState <= 4)
                    {
                        // Releasing down (inputAction 0) stands the player up again facing the
                        // same way and restores the normal collision box.
                        if (inputAction == 0)
                        {

                            // leave states 3 / 4
                            playerState = facing;
                            updateSpriteBounds(0);
                            crouchTicks = 0;

                        }
                        else if (inputDir == 0)
                        {

                            // count ticks for lowering the camera
                            crouchTicks++;
                        }
                    }
                    else if (6 == inputAction)
                    {

                        // Down with a direction turns the player before crouching.
                        if (inputDir == 2)
                        {
                            facing = 0;
                        }
                        else if (inputDir == 5)
                        {
                            facing = 1;
                        }

                        // Crouch state 3 faces left and 4 faces right, with the shorter collision
                        // box.
                        playerState = STATE_CROUCH + facing;
                        frameIndex = stateFrames[playerState];
                        updateSpriteBounds(3);
                    }

                    // walking is not possible while crouched; direction code 2 is left
                    if (playerState < 3 || playerState > 4)
                    {
                        // The cell just past the side the player moves toward is tested first, so
                        // walking into a wall adds no speed.
                        if (2 == inputDir)
                        {
                            // walk left
                            tileIndex = ((playerX - scale) / tileW)
                                    + (((playerY - (2 * scale)) / tileH) - scale) * mapWidth;

                            if (!isSolid(tileIndex))
                            {
                                speedX -= (3 * scale);
                                // Walk speed limit, raised from 6 to 8 times scale while
                                // speedBoost lasts; e.g. scale 1 gives 3 then 6 px per frame.
                                offsetTemp = -(6 * scale);

                                if (speedBoost > 0)
                                {
                                    offsetTemp = -(8 * scale);
                                }

                                if (speedX < offsetTemp)
                                {
                                    speedX = offsetTemp;
                                }

                            }

                            facing = 0;

                        }
                        else if (5 == inputDir)
                        {

                            // walk right
                            tileIndex = ((playerX + spriteWidth + scale) / tileW)
                                    + (((playerY - (2 * scale)) / tileH) - scale) * mapWidth;

                            if (!isSolid(tileIndex))
                            {
                                speedX += 3 * scale;
                                offsetTemp = 6 * scale;

                                if (speedBoost > 0)
                                {
                                    offsetTemp = 8 * scale;
                                }

                                if (speedX > offsetTemp)
                                {
                                    speedX = offsetTemp;
                                }

                            }

                            facing = 1;

                        }

                    }

                }
                else
                {

                    // steer in the air
                    if (inputDir == 2)
                    {
                        // In the air direction keys change speed by scale per frame up to 5 *
                        // scale.
                        speedX -= scale;
                        if (speedX < -5 * scale)
                        {
                            speedX = -5 * scale;
                        }

                        facing = 0;

                    }
                    else if (inputDir == 5)
                    {
                        speedX += scale;
                        if (speedX > 5 * scale)
                        {
                            speedX = 5 * scale;
                        }

                        facing = 1;

                    }

                }

                // move the thrown weapon
                if (throwing)
                {

                    // thrownSpeedX and thrownSpeedY are the thrown weapon's per-frame motion; only
                    // weapon 2 gets gravity (1 px per frame)
                    thrownX += thrownSpeedX;
                    thrownY += thrownSpeedY;

                    // Only weapon 2 falls: its vertical speed grows by 1 each frame.
                    if (carriedType == 2)
                    {
                        thrownSpeedY++;
                    }

                    thrownSprite.setPosition(thrownX, thrownY);

                    // check against map left / right
                    if (thrownX + cameraX > this.getWidth()
                            || thrownX + cameraX < -weaponWidths[carriedType])
                    {

                        // thrownX + cameraX is the screen position; leaving the screen on either
                        // side ends the throw
                        releaseThrown();

                    }

                    // test if should break
                    offsetTemp = tileData[(thrownX + weaponWidths[carriedType]) / tileW
                            + ((thrownY + weaponHeights[carriedType]) / tileH) * mapWidth];

                    // collidable tile
                    if (offsetTemp >= TILE_WALL_FIRST && offsetTemp <= TILE_WALL_LAST)
                    {
                        // Hitting a wall tile at the weapon's lower-right corner ends the throw.
                        releaseThrown();
                    }

                }

                // A new throw needs a held throw key, no weapon already in flight and a carried
                // weapon.
                if (ACTION_FIRE == pendingAction && !throwing && carriedType > -1)
                {

                    preloadSafe(164);

                    // throw
                    throwing = true;

                    thrownSprite = weaponSprites[carriedType];

                    if (carryMode[carriedType] == 2)
                    {
                        thrownSprite.setFrame(facing ^ 1);
                    }
                    else
                    {
                        thrownSprite.setFrame(0);
                    }

                    // Starts the weapon about a third of the sprite height above the feet, centred
                    // on its own height.
                    thrownY = (playerY - (spriteHeight / 3))- (weaponHeights[carriedType] / 2) + 2;

                    if (facing == 0)
                    { // facing left

                        thrownX = playerX - weaponWidths[carriedType] + 5;
                        // Speed in px per frame: e.g. facing right with power 1 and weapon 0 gives
                        // (6 + 2 - 0) * 2 = 16; heavier weapons are 2 px per frame slower per type
                        // index.
                        thrownSpeedX = (-6 - (powerLevel * 2) + carriedType) * 2;

                    }
                    else
                    { // facing right

                        thrownSpeedX = (6 + (powerLevel * 2) - carriedType) * 2;
                        thrownX = playerX + spriteWidth - 5;

                    }

                    // the third weapon is thrown upwards and falls down
                    if (carriedType == 2)
                    {
                        // Weapon 2 starts 5 px per frame upward and falls back because of the
                        // gravity applied above.
                        thrownSpeedY = -5;
                    }
                    else
                    {
                        thrownSpeedY = 0;
                    }

                    thrownSprite.setPosition(thrownX, thrownY);
                    thrownSprite.setVisible(true);
                    // Added after the player, so paintLayer draws it under the player sprite.
                    addToLayer(activeLayer, thrownSprite);

                }
            }

            // power down
            if (speedBoost > 0)
            {
                speedBoost--;
            }

            if (slowFallTicks > 0)
            {
                slowFallTicks--;
            }

            // check if player out of map
            if (playerY > mapRows)
            {
                // Falling below the map costs 100, which ignores immunity.
                damage(100);
            }

            // View Frustum algorithm
            cameraX = cameraTargetX - playerX;
            // Keeps the player at cameraTarget by moving the map the other way.
            if (crouchTicks > 5)
            {
                // after 5 crouch frames the view drops 5 px per frame, capped so the player stays
                // in view; e.g. crouchTicks 9 -> 20 px
                cameraY = cameraTargetY - playerY - Math.min(
                        (crouchTicks - 5) * 5, (viewHeight - spriteHeight) - 12);
            }
            else
            {
                cameraY = cameraTargetY - playerY;
            }

            // check for edges
            if (cameraX > 0)
            {

                // Clamps the offsets so the view never shows beyond the map, e.g. cameraX between
                // -1424 and 0 for a 1600 px map on a 176 px screen.
                cameraX = 0;

            }
            else if (cameraX < -(mapCols - this.getWidth()))
            {

                cameraX = -mapCols + this.getWidth();

            }

            if (cameraY > 0)
            {
                cameraY = 0;

            }
            else if (cameraY < -(mapRows - viewHeight))
            {
                cameraY = -mapRows + viewHeight;

            }

            // The buffered view is rebuilt only when the camera moved 25 px or more and the player
            // stopped or the camera moved 45 px or more, or when the camera just reached a map
            // edge; otherwise the old offsets are kept, so the view scrolls in steps. E.g. a 30 px
            // shift redraws while standing but not while running.
            if (!simpleRender)
            {

                // determine if to redraw view
                if (((speedX == 0 && speedY == 0)
                        || Math.abs(cameraY - prevCameraY) >= 45
                        || Math.abs(cameraX - prevCameraX) >= 45)
                        && (Math.abs(cameraY - prevCameraY) >= 25
                        || Math.abs(cameraX - prevCameraX) >= 25))
                {

                    redrawNeeded = true;

                }
                else if (cameraY != prevCameraY && (cameraY == 0 || cameraY == -mapRows + viewHeight))
                {

                    redrawNeeded = true;

                }
                else if (cameraX != prevCameraX
                        && (cameraX == 0 || cameraX == -mapCols + this.getWidth()))
                {

                    redrawNeeded = true;

                }
                else
                {

                    // discard small changes
                    cameraY = prevCameraY;
                    cameraX = prevCameraX;

                }

                if (redrawNeeded)
                {
                    // The new offsets are kept only when a redraw is due.
                    prevCameraX = cameraX;
                    prevCameraY = cameraY;
                }

            }

            // check frame and state
            prevState = playerState;

            // idle / stand
            if (speedX == 0 && (playerState < STATE_CROUCH || playerState >= STATE_AIR) && speedY == 0)
            {

                // Standing still outside crouch and dying shows the idle frame for the facing.
                frameIndex = idleFrames[facing];

            }
            else
            {
                if (playerState != STATE_DYING)
                {
                    if (onGround)
                    { // on ground

                        if (speedX > 0)
                        { // moving right
                            playerState = STATE_WALK_RIGHT;
                        }
                        else if (speedX < 0)
                        { // moving left
                            playerState = STATE_WALK_LEFT;
                        }

                    }
                    else
                    {
                        // air
                        playerState = STATE_AIR + (facing * 2) + (speedY <= 0 ? 0 : 1);
                        // E.g. facing right while falling gives state 6 + 2 + 1 = 9, and
                        // stateFrames gives its frame.
                        frameIndex = stateFrames[playerState];

                    }

                }

                // A changed state or a frame past its limit restarts the animation at the state's
                // first frame; the crouch states step back one frame, so they hold their last
                // frame.
                if (prevState != playerState || frameIndex > stateFrameLimits[playerState])
                {

                    if (playerState != 3 && playerState != 4)
                    {
                        frameIndex = stateFrames[playerState];
                    }
                    else
                    {
                        frameIndex--;
                    }

                    // death?
                    if (playerState == STATE_DYING)
                    {

                        // Reached when the dying animation passes its last frame: one life is lost
                        // and the sprite hidden.
                        lives--;

                        // player dead
                        playerSprite.setVisible(false);

                        // no lives left shows the game over screen via gameEnded; lives <= 0 tells
                        // it apart from a completed game
                        if (lives == 0)
                        {
                            gameEnded = true;

                            bgImage = null;
                            System.gc();

                            if (!largeMode)
                            {
                                // Image 17 is the game-over screen.
                                endImage = store.loadImage(17);
                            }

                        }

                        if (lives > 0)
                        {
                            levelReloadNeeded = true;
                        }

                        preloadSafe(162);
                        invulnerableTicks = 40;
                        // Holds the game thread for a second before the reload or end screen.
                        Thread.sleep(1000);

                    }

                }

            }

            // The sprite is placed with its bottom one pixel above playerY, the feet position.
            playerSprite.setPosition(playerX, playerY - spriteHeight - 1);
            playerSprite.setFrame(frameIndex);

            // Frames advance only on the ground or while dying, so the air states keep one frame.
            if (onGround || playerState == STATE_DYING)
            {
                frameIndex++;
            }

            loopIndex = 0;
            while (loopIndex < monsters.size())
            {
                if (!((Monster) monsters.elementAt(loopIndex)).update())
                {
                    // Removing shifts later monsters down, so the index is stepped back to visit
                    // the next one.
                    monsters.removeElementAt(loopIndex--);
                }
                loopIndex++;
            }

            if (invulnerableTicks > 0)
            {
                invulnerableTicks--;
            }

            // animate the hazard tiles
            loopIndex = 0;
            while (loopIndex < hazardCount)
            {
                // tileData keeps the original hazard value; only the tile layer gets the animated
                // value, so the group test here and the damage test keep working.
                tileByte = tileData[hazardIndexes[loopIndex]];

                if (tileByte <= TILE_HAZARD_A_LAST)
                {

                    // Tiles 49..52 show 49 + animFrame and tiles 53..56 show 53 + animFrame, so
                    // all of a group change together.
                    tileMap.setTile(hazardIndexes[loopIndex] % tileMap.getMapWidth(),
                            hazardIndexes[loopIndex] / tileMap.getMapWidth(), animFrame + TILE_HAZARD_A);
                    drawTile(hazardIndexes[loopIndex] % tileMap.getMapWidth(), hazardIndexes[loopIndex]
                            / tileMap.getMapWidth(), animFrame + TILE_HAZARD_A);

                }
                else
                {

                    tileMap.setTile(hazardIndexes[loopIndex] % tileMap.getMapWidth(),
                            hazardIndexes[loopIndex] / tileMap.getMapWidth(), animFrame + TILE_HAZARD_B);
                    drawTile(hazardIndexes[loopIndex] % tileMap.getMapWidth(), hazardIndexes[loopIndex]
                            / tileMap.getMapWidth(), animFrame + TILE_HAZARD_B);

                }

                loopIndex++;
            }

            // animFrame goes 0, 1, 2, 3, 2, 1, 0 and repeats.
            if (animFrame == 0)
            {
                animReverse = false;
            }

            if (animFrame == 3)
            {
                animReverse = true;
            }

            if (animReverse)
            {
                animFrame--;
            }
            else
            {
                animFrame++;
            }
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Redraws every HUD field into hudImage; loadLevel calls it and single fields are redrawn when
     * they change.
     */
    void drawHud()
    {

        drawHealth();
        drawCoins();
        drawScore();
        drawLives();

    }

    // draw health
    void drawHealth()
    {
        Graphics g = hudImage.getGraphics();
        g.setClip(0, 0, hudImage.getWidth(), hudImage.getHeight());

        // E.g. health 60 on a 40 px bar gives 24 px of red over the black background.
        int width = Math.max(0, health * healthW) / 100;

        g.setColor(0); // black
        g.fillRect(healthX, healthY, healthW, healthH);

        g.setColor(0xFF0000); // red
        g.fillRect(healthX, healthY, width, healthH);

    }

    // draw coins
    void drawCoins()
    {
        // Four digits for coins, five for the score and one for lives.
        drawDigits(hudImage.getGraphics(), coinX, coinY, coinCount, 4);
    }

    // draw score
    void drawScore()
    {
        drawDigits(hudImage.getGraphics(), scoreX, scoreY, scoreValue, 5);
    }

    // draw lives
    void drawLives()
    {
        drawDigits(hudImage.getGraphics(), livesX, livesY, lives, 1);
    }

    /**
     * Draws the lowest len digits of value right to left: each cell is clipped, filled black and
     * covered by the digit strip moved up by digit times glyph height. Higher digits are dropped,
     * e.g. 12 lives with len 1 shows 2. Glyph sizes are taken from fontSheet.
     */
    void drawDigits(Graphics g, int x, int y, int value, int len)
    {
        int k;

        g.setColor(0);
        int digitHeight = fontSheet.getHeight() / 40;
        int digitWidth = fontSheet.getWidth() - 1;

        k = len - 1;
        while (k >= 0)
        {
            g.setClip(x + k * digitWidth * scale, y, digitWidth * scale, digitHeight
                    * scale);
            g.fillRect(x + k * digitWidth * scale, y, digitWidth * scale, digitHeight
                    * scale);
            g.drawImage(digitSheet, x + k * digitWidth * scale, y
                    - ((value % 10) * digitHeight * scale), ANCHOR_TOP_LEFT);

            value /= 10;
            k--;
        }
    }

    /**
     * Takes the flying weapon off the sprite layer so another throw can start; carriedType is
     * kept.
     */
    public void releaseThrown()
    {
        removeFromLayer(activeLayer, thrownSprite);
        thrownSprite = null;
        throwing = false;
    }

    /**
     * Draws the loading screen until the game thread exists, then the end screen, the message
     * screen, or the map view, sprites and HUD. Drawing errors are printed and the frame is left
     * as drawn.
     */
    public void renderFrame(Graphics g)
    {
        if (gameThread == null)
        {
            drawLoading(g);
            return;
        }

        try
        {
            // game over / game completed screen
            if (gameEnded)
            {
                if (largeMode)
                {
                    // background
                    g.setColor(0x8888FF);
                    // largeMode shows a 100 by 20 box in the screen centre instead of an end
                    // image.
                    g.fillRect((this.getWidth() - 100) / 2,
                            (this.getHeight() - 20) / 2, 100, 20);

                    g.setColor(0);
                    g.drawRect((this.getWidth() - 100) / 2,
                            (this.getHeight() - 20) / 2, 100, 20);

                    // text
                    if (lives <= 0)
                    {
                        g.drawString("GAME OVER", this.getWidth() / 2,
                                this.getHeight() / 2 + 4, Graphics.HCENTER | Graphics.BASELINE);
                    }
                    else
                    {
                        g.drawString("YOU MADE IT", this.getWidth() / 2,
                                this.getHeight() / 2 + 4, Graphics.HCENTER | Graphics.BASELINE);
                    }
                }
                else
                {
                    g.drawImage(endImage, 0, 0, 0);
                }

                return;
            }

            // screenState 2 draws nothing, so the title from setMessage stays visible until key 5.
            if (screenState > 0)
            {

                if (screenState == 1)
                {

                    // draw text
                    g.setColor(0xCCCCCC);
                    g.fillRect(0, 0, this.getWidth(), this.getHeight());

                    if (largeMode)
                    {
                        drawText(g, message, 5, 10, this.getWidth() - 10);
                    }
                    else
                    {
                        drawText(g, message, 0, 0, this.getWidth());
                    }
                }

            }
            else
            {

                // The view is rebuilt when redrawNeeded is set or on every frame with
                // simpleRender; otherwise the buffered view is copied.
                if (redrawNeeded || simpleRender)
                {

                    Graphics gr = null;

                    // without simpleRender the view is built in mapBuffer
                    if (!simpleRender)
                    {
                        redrawNeeded = false;
                        gr = mapBuffer.getGraphics();
                    }
                    else
                    {
                        gr = g;
                    }

                    // Limits drawing to the map area so the HUD strip is left alone.
                    gr.setClip(0, 0, this.getWidth(), viewHeight);

                    if (largeMode)
                    {
                        gr.fillRect(0, 0, this.getWidth(), this.getHeight());

                        int r = 0xEE0000;
                        // Top of the gradient moved by the parallax share of cameraY; it is 10
                        // bands of 15 px with red fading band by band and blue held at 0xFF.
                        int y = cameraY * bgScaleY / 100;
                        int h = 15;

                        for (int i = 0; i < 10; i++)
                        {
                            gr.setColor((((10 - i) * r / 15) & 0xFF0000) + (3 << 20) + 0xFF);
                            if (y + h > 0)
                            {
                                gr.fillRect(0, y, this.getWidth(), h);
                            }

                            y += h;
                        }
                    }
                    else
                    {
                        gr.drawImage(bgImage, (cameraX * bgScaleX) / 100,
                                (cameraY * bgScaleY) / 100, ANCHOR_TOP_LEFT);
                    }

                    // The tile layer is painted at the camera offsets over the background.
                    tileMap.setOffset(cameraX, cameraY);
                    tileMap.paint(gr);

                    if (!simpleRender)
                    {
                        g.drawImage(mapBuffer, 0, 0, ANCHOR_TOP_LEFT);
                    }

                }
                else
                {
                    // reuse the buffered view
                    g.drawImage(mapBuffer, 0, 0, ANCHOR_TOP_LEFT);
                }

                // Sprites use the same camera offsets as the tiles, and the HUD is drawn below the
                // map area.
                paintLayer(activeLayer, g, cameraX, cameraY);
                g.setClip(0, 0, this.getWidth(), this.getHeight());

                g.drawImage(hudImage, 0, viewHeight, ANCHOR_TOP_LEFT);
            }

        }
        catch (Exception e)
        {
            System.out.println("draw() : " + e);
        }
    }

    /**
     * Maps the pressed key bits to game input. Only the choice keys and key 5 are read on a
     * message screen; in play both cheat sequences advance, then the first matching key of 1, 3,
     * 7, 9, 4, 5, 6, 2, 8 sets inputDir, inputAction or pendingAction, so diagonals win when
     * several are held.
     */
    public void processInput(long val)
    {

        // special treatment
        handleKeys(val);

        try
        {
            // inputBits is 0 only after resetInput, so this marks the first press after a release;
            // on the end screen that press requests the restart.
            if (inputBits == 0)
            {

                levelStarted = false;

                if (gameEnded)
                {
                    // any key leaves the end screen
                    restartPending = true;
                    gameEnded = false;
                }

            }

            inputBits = val;

            if (screenState > 0)
            {

                if (showMessage)
                {

                    // Keys 1, 2 and 3 start from stage 1, 4 or 7; stage 7 needs a saved area above
                    // 6.
                    if ((inputBits & KEY_BIT_1) > 0)
                    {
                        stage = 1;
                        levelReloadNeeded = true;
                    }

                    if ((inputBits & KEY_BIT_2) > 0)
                    {
                        stage = 4;
                        levelReloadNeeded = true;
                    }

                    if ((inputBits & KEY_BIT_3) > 0 && areaNum > 6)
                    {
                        stage = 7;
                        levelReloadNeeded = true;
                    }

                }

                // Key 5 leaves the level title screen and starts play.
                if (screenState == 2 && (val & KEY_BIT_5) > 0)
                {
                    screenState = 0;
                }
                return;
            }

            // damage cheat
            if ((inputBits & immunityCombo[immunityComboIndex]) > 0)
            {

                // Each press must contain the next combo key, so a wrong key restarts the sequence
                // from its first entry.
                immunityComboIndex++;

                if (immunityComboIndex == immunityCombo.length)
                {
                    immune = true;
                    immunityComboIndex = 0;
                }

            }
            else
            {
                immunityComboIndex = 0;
            }

            // level skip cheat
            if ((inputBits & levelSkipCombo[levelSkipComboIndex]) > 0)
            {

                levelSkipComboIndex++;

                if (levelSkipComboIndex == levelSkipCombo.length)
                {
                    levelEndRequest = true;
                    levelSkipComboIndex = 0;
                }

            }
            else
            {
                levelSkipComboIndex = 0;
            }

            // action
            if ((inputBits & KEY_BIT_1) > 0)
            {
                // jump left
                inputAction = 1;
                inputDir = 2;
            }
            else if ((inputBits & KEY_BIT_3) > 0)
            {
                // jump right
                inputAction = 1;
                inputDir = 5;
            }
            else if ((inputBits & KEY_BIT_7) > 0)
            {
                // left, throw
                inputAction = 6;
                inputDir = 2;
                // Keys 7 and 9 crouch toward a side and throw at once.
                pendingAction = ACTION_FIRE; // action
            }
            else if ((inputBits & KEY_BIT_9) > 0)
            {
                // right, throw
                pendingAction = ACTION_FIRE;
                inputAction = 6;
                inputDir = 5;
            }
            else if ((inputBits & KEY_BIT_4) > 0)
            {
                // left
                inputDir = 2;
            }
            else if ((inputBits & KEY_BIT_5) > 0)
            {
                // throw
                pendingAction = ACTION_FIRE;
            }
            else if ((inputBits & KEY_BIT_6) > 0)
            {
                // right
                inputDir = 5;
            }
            else if ((inputBits & KEY_BIT_2) > 0)
            {
                // jump
                inputAction = 1;
            }
            else if ((inputBits & KEY_BIT_8) > 0)
            {
                // down
                inputAction = 6;
            }

        }
        catch (Exception e)
        {
        }

    }

    /**
     * Called on every key release; clears all movement input so the player stops acting until the
     * next press.
     */
    public void resetInput(long key)
    {

        onTimeout(key);

        inputAction = 0;
        inputDir = 0;
        inputBits = 0;

        pendingAction = 0;
        bounceFlag = false;

    }

    public int getScore()
    {

        return scoreValue;

    }

    public void paint(Graphics g)
    {
        if (largeMode)
        {

            renderFrame(g);

        }
        else
        {
            renderFrame(g);
        }
    }

    /**
     * Repaints one tile into the buffered view, only in largeMode and only when the cell is on
     * screen. The cell is first filled with the gradient colour of its band, then tile - 1 is
     * drawn from the sheet; tile 0 leaves just the background.
     */
    public void drawTile(int col, int row, int tile)
    {
        if (!largeMode)
        {
            return;
        }

        int x = col * tileW;
        int y = row * tileH;

        if (x + cameraX < -tileW || y + cameraY < -tileW || x + cameraX > mapBuffer.getWidth() ||
                y + cameraY > mapBuffer.getHeight())
        {
            return;
        }

        Graphics g = mapBuffer.getGraphics();
        int r = 0xEE0000;

        // Band number is the cell's screen y minus the gradient top, divided by 15, matching the
        // colour renderFrame gives that band.
        g.setColor((((10 - (((-cameraY * bgScaleY / 100) + y + cameraY) / 15)) * r / 15) & 0xFF0000)
                + (3 << 20) + 0xFF);

        g.fillRect(x + cameraX, y + cameraY, tileW, tileH);

        if (--tile < 0)
        {
            return;
        }

        g.setClip(x + cameraX, y + cameraY, tileW, tileH);
        // E.g. tile 20 with 8 tiles per sheet row uses sheet index 19, column 3 and row 2.
        g.drawImage(tileSheet, x + cameraX - (tile % tilesPerRow) * tileW, y + cameraY -
                (tile / tilesPerRow) * tileH, ANCHOR_TOP_LEFT);

        // The clip is reset so later drawing into the buffer is not limited to this cell.
        g.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
    }
}
