/*
 * Loads one map section out of a packed resource file and turns it into tile layers, an optional
 * per-cell flag grid, a table of 10-byte cell events and several groups of AnimatedSprite objects.
 * It then keeps a 396×576 back buffer holding the tiles from the cell-aligned origin (cellX,
 * cellY). updateScrollCell records in dirtyFlags how that origin moved. paintScreen or setState
 * then redraws either the whole buffer or only the uncovered edge, and copies the dirty part of
 * the buffer to the screen with the sub-cell offset. updateObjects and invalidate grow clipRect,
 * paintScreen copies that area, and paintObjectsLayer draws the upper layers and chests into it
 * before clearing it, so loadMap must run before any of these calls. The public hit-test methods
 * scan the cellEvents rows, where [0] is the type, [1] and [2] the cell's top-left pixel, and [3]
 * and [4] per-type parameters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Map screen: loads a map, draws its tile layers and handles the objects and events placed on it
public final class MapView extends Screen {

    private static char[] mapChipPath = new char[]{'/', 'M', 'a', 'p', 'C', 'h', 'i', 'p', '0', '0', '0', '.', 'b', 's', 'p', 'r', 'i', 't', 'e'};
    /**
     * Index 4 is overwritten in loadMap with the digit of the file number (0 to 8) before the
     * array is turned into a String, so this array is shared mutable state and must not be cached
     * as a String elsewhere.
     */
    private static char[] mapFileName = new char[]{'/', 'm', 'a', 'p', '0'};
    private static char[] levelPath = new char[]{'/', 'l', 'v', '_', '0', '0', '1', '.', 'b', 'i', 'n'};
    private static String[] charaSpritePaths = new String[]{"", "", "", "", "", "", "/TvcChara003.bsprite", "/TvcChara004.bsprite", "/TvcChara201.bsprite", "/TvcChara202.bsprite", "/TvcChara203.bsprite", "/TvcChara302.bsprite"};
    /**
     * Maps effect ids 6 to 11 to section numbers of the TVC resource: loadMap indexes it with
     * effectId - 6, so an effect id of 12 or more would run past its six entries.
     */
    private static final int[] tvcIndexes = new int[]{2, 3, 5, 6, 7, 10};
    /**
     * Both resource buffers are read lazily while loadMap builds effect sprites and are set back
     * to null at the end of loadMap; getTvcData reloads the TVC one on demand.
     */
    private byte[] mojData;
    private byte[] tvcData;
    /**
     * Passed to Layout.load only for effect ids of 11 and up; its contents are not read anywhere
     * else in this class.
     */
    private final int[] scratchValues = new int[5];
    public static MapView instance;
    /**
     * Visible screen rectangle as left, top, right, bottom (not width and height); right minus
     * left gives the 360 pixel width used in every setClip and drawRegion built from clipRect.
     */
    public static final int[] screenBounds = new int[]{0, 0, 360, 540};
    /**
     * Buffer rectangle, one 36-pixel cell larger than the screen in each axis, so the screen can
     * be any sub-cell offset into it; setState uses it as the clip when pre-rendering the upper
     * layers.
     */
    public static final int[] screenClipBounds = new int[]{0, 0, 396, 576};
    private int currentMapId;
    /**
     * Back buffer whose pixel (0,0) shows world point (cellX, cellY); everything baked into it is
     * drawn relative to that cell-aligned origin.
     */
    private Image mapImage;
    private Graphics mapGraphics;
    /**
     * Scratch buffer used by drawLayers as the intermediate copy when the back buffer is shifted
     * by one cell.
     */
    private Image overlayImage;
    private Graphics overlayGraphics;
    /**
     * Three tint values read from the first bytes of the map section and handed to Layout.setTint
     * before tile and effect sprites are built.
     */
    private byte[] tileTint = new byte[3];
    /**
     * One Layout per tile-sprite entry, indexed by the layer kind bytes; setState nulls them all
     * after pre-rendering and reloadSprites rebuilds the null ones.
     */
    private Layout[] tileSprites;
    private int[] spriteIds;
    /**
     * Both divisor and count arrays are filled with 10 in loadMap, so a tile byte is drawn only
     * when tile / 10 < 10, i.e. values 0 to 99; for example 123 gives 12 and is skipped, which
     * lets larger byte values act as empty cells.
     */
    private int[] spriteDivisors;
    private int[] spriteCounts;
    /**
     * Map size in 36-pixel cells; the tile arrays and flagGrid are row-major with index row *
     * mapColumns + col.
     */
    private int mapColumns;
    private int mapRows;
    /**
     * Layers 0 to baseLayerCount-1 are drawn below objects and doors, layers up to
     * totalLayerCount-1 above them; extra layers are separate fixed 10×15 screens drawn only by
     * setState.
     */
    private int baseLayerCount;
    private int topLayerCount;
    private int extraLayerCount;
    private int totalLayerCount;
    /**
     * One kind byte per layer (base, then upper, then extra), used as the index into tileSprites
     * and the divisor and count arrays.
     */
    private byte[] layerKinds;
    /**
     * Per-layer tile bytes, each array mapColumns * mapRows long.
     */
    private byte[][] layerTiles;
    /**
     * Each extra layer is exactly 150 bytes, read as 15 rows of 10 columns in setState.
     */
    private byte[][] extraTiles;
    /**
     * Optional per-cell flag byte; null when the section has no flag grid, which makes
     * checkMovable and checkWalkable ignore flags and selectCell do nothing.
     */
    private byte[] flagGrid;
    /**
     * cellX/cellY are the view origin rounded down to a multiple of 36 and offsetX/offsetY the
     * remainder; for viewX = 100, offsetX = 28 and cellX = 72.
     */
    private int cellX;
    private int cellY;
    /**
     * Sub-cell offset added to the buffer source position when copying to the screen and
     * subtracted when drawing tiles directly to the screen.
     */
    private int offsetX;
    private int offsetY;
    private int viewX;
    private int viewY;
    /**
     * Bit 1 and 2 ask for a new top or bottom row after a one-cell vertical move, 4 and 8 for a
     * new left or right column, 16 for a full redraw, 32 for an offset-only change; -1 sets every
     * bit and so forces a full redraw.
     */
    private int dirtyFlags;
    /**
     * Screen-space dirty rectangle (left, top, right, bottom) grown by invalidate and
     * invalidateWorld, consumed by paintScreen and paintObjectsLayer and then cleared.
     */
    private int[] clipRect = new int[4];
    /**
     * Shared scratch arrays; many methods overwrite them, so their contents never survive a call
     * into another method of this class.
     */
    private int[] tmpRect = new int[4];
    private int[] tmpPoint = new int[2];
    /**
     * Row indexes into cellEvents of at most 8 type-10 events each, gathered in loadMap as
     * candidates for Game.session.markTreasure.
     */
    private int[] smallTreasureRows = new int[8];
    private int[] treasureRows = new int[8];
    private Layout[] effectSprites;
    /**
     * Index in effectSprites of the entry built for effect id 0; every sprite created from a cell
     * event (types 8, 11, 12, 0 and 10) uses this Layout.
     */
    private int eventSpriteIndex;
    private int cellObjectCount;
    /**
     * Objects drawn into the back buffer when their state is 1 and animated and drawn each frame
     * when their state is 0; the low 16 bits of cellEvents[n][4] for types 0, 8 and 10 index this
     * array.
     */
    private AnimatedSprite[] cellObjects;
    private int eventObjectCount;
    /**
     * Event objects stay in Game.session's sprite list while the normal view is shown; a null
     * entry marks one moved into sceneObjects by detachObject.
     */
    private AnimatedSprite[] eventObjects;
    private int chestCount;
    /**
     * Chest-flagged list objects (flag 16) that are animated by updateObjects and drawn by
     * paintObjectsLayer after the upper tile layers.
     */
    private AnimatedSprite[] chestObjects;
    private int doorCount;
    /**
     * Doors from the object list and from type-11 events; they are sorted once in loadMap, drawn
     * into the back buffer and also registered with Game.session.
     */
    private AnimatedSprite[] doorObjects;
    private int monsterCount;
    /**
     * Holds the [3] value of each type-14 event in load order; monsterKeys gets the key resolved
     * for each one, negative meaning no monster is created.
     */
    private int[] monsterIds = new int[20];
    private int[] monsterKeys = new int[20];
    /**
     * Only the first monsterCount entries are used; clearMap returns each one to Game.monsters.
     */
    private ItemAction[] monsters;
    /**
     * Set to the last effectSprites index with effect id 0, or left at -1, in which case no
     * anchorObject exists.
     */
    private int anchorIndex;
    private AnimatedSprite anchorObject;
    /**
     * Thirty slots whose indexes serve as handles for the setObject and getObject methods; flag 1
     * on an object means its bounds are screen coordinates, flag 2 that paintObjectsLayer draws
     * it.
     */
    private AnimatedSprite[] sceneObjects = new AnimatedSprite[30];
    /**
     * Selected cell as column, row, flag byte and a side value that selectCell sets to 0 for flag
     * 255 and to 1 for flag 4; checkMovable, drawOverlay and findDoorAt read it.
     */
    private int[] cursorCell = new int[4];
    /**
     * One row of five ints per kept event; for types 0, 8 and 10 loadMap reuses [4] so that bit 16
     * marks the closed state and the low 16 bits hold the index in cellObjects.
     */
    private int[][] cellEvents;
    /**
     * 0 is the scrolling view animated by updateObjects, 4 the overview map, and the other values
     * make setState pre-render the whole scene into the back buffer.
     */
    private int viewState;
    /**
     * World-pixel rectangles (left, top, right, bottom) checked only for map 16 in setState; being
     * outside all of them selects extra layer 1.
     */
    private final int[][] scrollAreas = new int[][]{{0, 432, 330, 1800}, {0, 540, 621, 1800}, {0, 1296, 979, 1800}, {0, 1650, 1410, 1800}, {1251, 1440, 1410, 1800}, {0, 540, 1483, 1150}};
    /**
     * File number + 1 of the cached mapData, so 0 means nothing is cached yet; a different file
     * drops the cache.
     */
    private int mapSlot;
    private int mapSubIndex;
    private byte[] mapData;
    /**
     * Set by setState and cleared by paintScreen, so isRedrawing reports a state change that is
     * not yet painted.
     */
    private boolean redrawPending = false;
    /**
     * While set, updateObjects moves the view by simulated key presses until both deltas reach
     * zero.
     */
    public boolean scrolling = false;
    public int scrollCounter = 0;
    private int scrollDeltaX = 0;
    private int scrollDeltaY = 0;

    /**
     * Borrows the shared back and overlay buffers from Game.session and publishes itself in the
     * static instance, which setHitRect and findChestAt read for the view origin.
     */
    MapView() {
        this.mapImage = Game.session.getBackImage();
        this.mapGraphics = Game.session.getBackGraphics();
        instance = this;
        this.overlayImage = Game.session.getOverlayImage();
        this.overlayGraphics = Game.session.getOverlayGraphics();
        this.blink = new BlinkCloseEffect(this);
    }

    /**
     * Releases everything built by loadMap but keeps the cached mapData, so a later map from the
     * same file skips the resource read. Event objects and doors are removed from Game.session
     * before their arrays are dropped because those are the two groups loadMap registers there,
     * and monsters are handed back to Game.monsters.
     */
    private void clearMap() {
        this.cellEvents = null;
        this.layerTiles = null;
        this.tileSprites = null;
        this.spriteIds = null;
        this.spriteDivisors = null;
        this.spriteCounts = null;
        this.layerKinds = null;
        this.extraTiles = null;
        this.flagGrid = null;
        this.cellObjectCount = 0;
        this.cellObjects = null;
        for (int i = 0; i < this.eventObjectCount; i++) {
            Game.session.removeSprite(this.eventObjects[i]);
        }
        this.eventObjectCount = 0;
        this.eventObjects = null;
        this.chestCount = 0;
        this.chestObjects = null;
        for (int i = 0; i < this.doorCount; i++) {
            Game.session.removeSprite(this.doorObjects[i]);
        }
        this.doorCount = 0;
        this.doorObjects = null;
        for (int i = 0; i < this.monsterCount; i++) {
            Game.monsters.release(this.monsters[i]);
            this.monsters[i] = null;
        }
        this.monsterCount = 0;
        this.monsters = null;
        this.anchorObject = null;
        ByteReader.fillObjects(this.sceneObjects, 0, this.sceneObjects.length, null);
        this.effectSprites = null;
        ByteReader.fillInts(this.cursorCell, 0, this.cursorCell.length, 0);
        this.viewState = 0;
        System.gc();
    }

    /**
     * Builds the whole map state for mapId and entrance list entranceIndex: events first, then
     * tile sprites, layers and flags, then effect sprites and the object list, then sprites for
     * events, monsters and the anchor. The later steps rely on the counters gathered by the
     * earlier ones.
     */
    public final void loadMap(int mapId, int entranceIndex) {
        clearMap();
        System.out.println("MapLoad(" + mapId + " ," + entranceIndex + ")");
        // Ids wrap at 62, so mapId 63 loads map index 1.
        int mapIndex = mapId % 62;
        this.currentMapId = mapIndex;
        int fileIndex;
        // Splits the map index into a file number and a section within that file; for example
        // index 30 falls in 28..33, giving file 4 and section 2, and indexes 54 to 61 give file 8
        // and sections 0 to 7.
        if (this.currentMapId >= 0 && this.currentMapId < 10) {
            fileIndex = 0;
            this.mapSubIndex = this.currentMapId;
        } else if (10 <= this.currentMapId && this.currentMapId < 14) {
            fileIndex = 1;
            this.mapSubIndex = this.currentMapId - 10;
        } else if (14 <= this.currentMapId && this.currentMapId < 22) {
            fileIndex = 2;
            this.mapSubIndex = this.currentMapId - 14;
        } else if (22 <= this.currentMapId && this.currentMapId < 28) {
            fileIndex = 3;
            this.mapSubIndex = this.currentMapId - 22;
        } else if (28 <= this.currentMapId && this.currentMapId < 34) {
            fileIndex = 4;
            this.mapSubIndex = this.currentMapId - 28;
        } else if (34 <= this.currentMapId && this.currentMapId < 40) {
            fileIndex = 5;
            this.mapSubIndex = this.currentMapId - 34;
        } else if (40 <= this.currentMapId && this.currentMapId < 46) {
            fileIndex = 6;
            this.mapSubIndex = this.currentMapId - 40;
        } else if (46 <= this.currentMapId && this.currentMapId < 54) {
            fileIndex = 7;
            this.mapSubIndex = this.currentMapId - 46;
        } else {
            fileIndex = 8;
            this.mapSubIndex = this.currentMapId - 54;
        }
        // The cache holds one file; switching to another file frees it before the new read so two
        // files are never held at once.
        if (this.mapSlot != 0 && this.mapSlot != fileIndex + 1) {
            this.mapData = null;
            System.gc();
        }
        if (this.mapData == null) {
            // Adding 48 turns the file number 0 to 8 into its digit character.
            mapFileName[4] = (char) (fileIndex + 48);
            this.mapData = ByteReader.readResource(new String(mapFileName));
            this.mapSlot = fileIndex + 1;
        }
        // A missing section is only reported on the console.
        byte[] data = ByteReader.readSection(this.mapData, this.mapSubIndex);
        if (data == null) {
            System.out.println("Error:cMap 0");
        }
        // The stage's map id is the key under which Game.session keeps door, chest and slot
        // progress for this map.
        int slot = Audio.stage.getMapId();
        System.arraycopy(data, 0, this.tileTint, 0, 3);
        // Section layout: three tint bytes, a count byte, that many 10-byte event records, then
        // five lists that each start with a count byte followed by that many records.
        int baseEventCount = data[3] & 255;
        // With 3 base events pos becomes 4 + 30 = 34, the count byte of entrance list 0.
        int pos = 4 + (baseEventCount * 10);
        int entranceEventCount = data[pos++] & 255;
        int entranceEventPos = pos;
        // skip to the event list of the requested entrance
        for (int n = 0; n < entranceIndex; n++) {
            // Each skipped list moves pos past its records to the next count byte; entranceIndex 2
            // skips lists 0 and 1 and leaves entranceEventPos at the start of list 2's records.
            pos += entranceEventCount * 10;
            entranceEventCount = data[pos++] & 255;
            entranceEventPos = pos;
        }
        // Helper.readMapCells returns a further record array and writes its record count into
        // tmpPoint[0] and the first record's offset into tmpPoint[1].
        byte[] extraData = Helper.readMapCells(this.currentMapId, this.tmpPoint);
        int extraEventCount = this.tmpPoint[0];
        int extraEventPos = this.tmpPoint[1];
        int doorEventCount = 0;
        int objectEventCount = 0;
        int skippedCount = 0;
        // First pass only counts the type-12 records that will be dropped, so the array built
        // below has exactly one row per kept record. Records hold shorts: type at 0, x at 2, y at
        // 4, owner at 6, extra at 8.
        if (baseEventCount + entranceEventCount + extraEventCount > 0) {
            for (int part = 0; part < 3; part++) {
                int count;
                byte[] source;
                int offset;
                if (part == 0) {
                    count = baseEventCount;
                    source = data;
                    offset = 4;
                } else if (part == 1) {
                    count = entranceEventCount;
                    source = data;
                    offset = entranceEventPos;
                } else {
                    count = extraEventCount;
                    source = extraData;
                    offset = extraEventPos;
                }
                for (int n = 0; n < count; n++) {
                    int type = ByteReader.readShort(source, offset);
                    int owner = ByteReader.readShort(source, offset + 6);
                    // events of type 12 that belong to another player are left out
                    if (type == 12 && Game.session.getPlayerId() != owner) {
                        skippedCount++;
                    }
                    offset += 10;
                }
            }
        }
        int smallTreasureCount = 0;
        int treasureCount = 0;
        if ((baseEventCount + entranceEventCount + extraEventCount) - skippedCount > 0) {
            // Second pass over the same three sources fills the rows; index only advances for kept
            // records so it matches the size computed above.
            this.cellEvents = new int[(baseEventCount + entranceEventCount + extraEventCount) - skippedCount][5];
            int index = 0;
            for (int part = 0; part < 3; part++) {
                int count;
                byte[] source;
                int offset;
                if (part == 0) {
                    count = baseEventCount;
                    source = data;
                    offset = 4;
                } else if (part == 1) {
                    count = entranceEventCount;
                    source = data;
                    offset = entranceEventPos;
                } else {
                    count = extraEventCount;
                    source = extraData;
                    offset = extraEventPos;
                }
                for (int n = 0; n < count; n++) {
                    int type = ByteReader.readShort(source, offset);
                    int owner = ByteReader.readShort(source, offset + 6);
                    if (type == 12 && Game.session.getPlayerId() != owner) {
                        offset += 10;
                    } else {
                        this.cellEvents[index][0] = type;
                        this.cellEvents[index][1] = ByteReader.readShort(source, offset + 2);
                        this.cellEvents[index][2] = ByteReader.readShort(source, offset + 4);
                        this.cellEvents[index][3] = owner;
                        this.cellEvents[index][4] = ByteReader.readShort(source, offset + 8);
                        // Types 12 and 8 count toward objectEventCount, 0 and 10 are repacked and
                        // also counted, 11 counts as a door and 14 queues a monster id.
                        if (this.cellEvents[index][0] != 12 && this.cellEvents[index][0] != 8) {
                            if (this.cellEvents[index][0] != 0 && this.cellEvents[index][0] != 10) {
                                if (this.cellEvents[index][0] == 11) {
                                    doorEventCount++;
                                } else if (this.cellEvents[index][0] == 14) {
                                    this.monsterIds[this.monsterCount++] = this.cellEvents[index][3];
                                }
                            } else {
                                // Packs the extra field into the upper half of [3]: owner 5 with
                                // extra 3 gives 5 | (3 << 16) = 196613, so bits 16 and 17 come
                                // from the extra field's two lowest bits and [4] is freed for the
                                // sprite link set later.
                                this.cellEvents[index][3] &= 65535;
                                this.cellEvents[index][3] |= this.cellEvents[index][4] << 16;
                                this.cellEvents[index][4] = 0;
                                if (this.cellEvents[index][0] == 10) {
                                    // At most 8 type-10 rows are kept as treasure candidates. The
                                    // small list takes only rows with bit 16 clear.
                                    if (treasureCount < this.treasureRows.length) {
                                        this.treasureRows[treasureCount++] = index;
                                    }
                                    if ((this.cellEvents[index][3] & 65536) == 0 && smallTreasureCount < this.smallTreasureRows.length) {
                                        this.smallTreasureRows[smallTreasureCount++] = index;
                                    }
                                }
                                // A type-0 row with bit 17 whose low-byte item is held becomes
                                // type 10, keeping only bit 16 and taking its second byte as item
                                // id: [3] = 0x20705 with item 5 held becomes 7. This runs after
                                // the treasure lists above were filled, so a converted row is not
                                // a candidate.
                                if (this.cellEvents[index][0] == 0 && (this.cellEvents[index][3] & 131072) != 0) {
                                    int itemId = this.cellEvents[index][3] & 255;
                                    if (Game.session.hasKeyItem(itemId)) {
                                        this.cellEvents[index][0] = 10;
                                        int altItemId = (this.cellEvents[index][3] >> 8) & 255;
                                        this.cellEvents[index][3] &= 65536;
                                        this.cellEvents[index][3] |= altItemId;
                                    }
                                }
                                objectEventCount++;
                            }
                        } else {
                            objectEventCount++;
                        }
                        offset += 10;
                        index++;
                    }
                }
            }
        }
        // Runs only for map indexes of 10 and up, when the player's kind in Game.playerTable is 2
        // and the session's current slot is this stage's map.
        if (mapIndex >= 10 && 2 == Game.playerTable.getKind(Game.session.getPlayerId()) && Game.session.getCurrentMapSlot() == slot) {
            int target = -1;
            if (!Game.session.isSlotDone(slot)) {
                if (smallTreasureCount > 0) {
                    // Rows with bit 16 clear are preferred; the full list is used only when none
                    // qualifies, and nothing is marked when the slot is already done.
                    target = this.smallTreasureRows[ByteReader.randomInt(smallTreasureCount)];
                } else if (treasureCount > 0) {
                    target = this.treasureRows[ByteReader.randomInt(treasureCount)];
                }
                if (target >= 0) {
                    Game.session.markTreasure(target);
                }
            }
            // The sub-quest row, if it is type 10, loses bit 16 and gains bit 18 (262144), which
            // later keeps it closed and makes openChest report the sub-quest result.
            int questIndex = Game.session.getSubQuestTarget();
            if (questIndex >= 0 && questIndex < this.cellEvents.length && this.cellEvents[questIndex][0] == 10) {
                this.cellEvents[questIndex][3] &= -65537;
                this.cellEvents[questIndex][3] |= 262144;
            } else {
                System.out.println("Error:Can't set Treasure Box for SubQuest");
            }
        }
        // Skips all five record lists to reach the tile-sprite list; counts 2, 0, 1, 0, 0 move
        // past 5 count bytes and 30 record bytes.
        int sectionPos = 4 + (baseEventCount * 10);
        for (int n = 0; n < 5; n++) {
            int sectionSize = (data[sectionPos++] & 255) * 10;
            sectionPos += sectionSize;
        }
        // The sprite list is a count byte followed by one byte per tile-sprite entry.
        int spriteCount = data[sectionPos++] & 255;
        this.tileSprites = new Layout[spriteCount];
        this.spriteIds = new int[spriteCount];
        this.spriteDivisors = new int[spriteCount];
        this.spriteCounts = new int[spriteCount];
        byte[] chipData = ByteReader.readResource("/MC");
        for (int n = 0; n < spriteCount; n++) {
            // Only the last decimal digit of the byte is kept, so it selects one of the sections 0
            // to 9 of the MC resource.
            int spriteId = (data[sectionPos + n] & 255) % 10;
            byte[] entry = ByteReader.readSection(chipData, spriteId);
            if (entry == null) {
                System.out.println("Error:cMap 1");
            }
            // The tint is switched on before the Layout is built so the loaded tiles take the
            // map's colors; it is switched off again after the loop.
            Layout.setTint(true, this.tileTint[0], this.tileTint[1], this.tileTint[2]);
            this.tileSprites[n] = new Layout();
            this.tileSprites[n].load(entry, 0);
            this.tileSprites[n].setBounds(0, 0, -1, -1);
            this.tileSprites[n].build();
            Layout.setTarget(this.mapGraphics);
            this.spriteIds[n] = spriteId;
            this.spriteDivisors[n] = 10;
            this.spriteCounts[n] = 10;
        }
        Layout.setTint(false, 0, 0, 0);
        int cursor = sectionPos + spriteCount;
        // Header after the sprite list: columns, rows, base, upper and extra layer counts, then
        // one kind byte per layer.
        this.mapColumns = data[cursor++] & 255;
        this.mapRows = data[cursor++] & 255;
        this.baseLayerCount = data[cursor++] & 255;
        this.topLayerCount = data[cursor++] & 255;
        this.extraLayerCount = data[cursor++] & 255;
        this.totalLayerCount = this.baseLayerCount + this.topLayerCount;
        this.layerKinds = new byte[this.totalLayerCount + this.extraLayerCount];
        System.arraycopy(data, cursor, this.layerKinds, 0, this.totalLayerCount + this.extraLayerCount);
        cursor += this.totalLayerCount + this.extraLayerCount;
        this.layerTiles = new byte[this.totalLayerCount][];
        // Each base and upper layer follows as columns × rows bytes in row-major order.
        int cellCount = this.mapColumns * this.mapRows;
        for (int n = 0; n < this.totalLayerCount; n++) {
            this.layerTiles[n] = new byte[cellCount];
            System.arraycopy(data, cursor, this.layerTiles[n], 0, cellCount);
            cursor += cellCount;
        }
        if (this.extraLayerCount > 0) {
            this.extraTiles = new byte[this.extraLayerCount][];
            for (int n = 0; n < this.extraLayerCount; n++) {
                // Extra layers do not follow the map size: each is a fixed 10×15 screen of 150
                // bytes.
                this.extraTiles[n] = new byte[150];
                System.arraycopy(data, cursor, this.extraTiles[n], 0, 150);
                cursor += 150;
            }
        }
        // A byte says whether a flag grid of columns × rows bytes follows.
        int hasFlagGrid = data[cursor++] & 255;
        if (hasFlagGrid != 0) {
            this.flagGrid = new byte[cellCount];
            System.arraycopy(data, cursor, this.flagGrid, 0, cellCount);
            cursor += cellCount;
        }
        this.anchorIndex = -1;
        int eventTotal = 0;
        int chestTotal = 0;
        int doorTotal = doorEventCount;
        int objectTotal = objectEventCount;
        // Effect list: a count byte and one effect id per sprite.
        int effectCount = data[cursor++] & 255;
        if (effectCount > 0 || doorEventCount + objectEventCount > 0) {
            // one more sprite slot is needed when the events use sprite 0 but the map does not list it
            int extraSlot = 0;
            if (doorEventCount + objectEventCount > 0) {
                extraSlot = 1;
                for (int n = 0; n < effectCount; n++) {
                    if ((data[cursor + n] & 255) == 0) {
                        extraSlot = 0;
                        break;
                    }
                }
            }
            this.effectSprites = new Layout[effectCount + extraSlot];
            for (int n = 0; n < effectCount + extraSlot; n++) {
                int effectId;
                // The added slot sits after the listed ids and is given effect id 0.
                if (extraSlot != 0 && n == effectCount) {
                    effectId = 0;
                } else {
                    effectId = data[cursor + n] & 255;
                }
                // When id 0 appears more than once, the last occurrence wins for both indexes.
                if (effectId == 0) {
                    this.eventSpriteIndex = n;
                    this.anchorIndex = n;
                }
                byte[] entry;
                // Ids below 6 are sections of the MOJ resource; ids 6 and up go through tvcIndexes
                // into the TVC resource, each file read once per load.
                if (effectId < 6) {
                    if (this.mojData == null) {
                        this.mojData = ByteReader.readResource("/MOJ");
                    }
                    entry = ByteReader.readSection(this.mojData, effectId);
                } else {
                    if (this.tvcData == null) {
                        this.tvcData = ByteReader.readResource("/TVC");
                    }
                    entry = ByteReader.readSection(this.tvcData, tvcIndexes[effectId - 6]);
                }
                if (entry == null) {
                    System.out.println("Error:cMap 2");
                }
                this.effectSprites[n] = new Layout();
                // Effect id 0 is loaded untinted, the rest with the map's tint.
                if (effectId != 0) {
                    Layout.setTint(true, this.tileTint[0], this.tileTint[1], this.tileTint[2]);
                }
                if (effectId >= 11) {
                    this.effectSprites[n].load(entry, 0, 1, this.scratchValues, true);
                } else {
                    this.effectSprites[n].load(entry, 0, true);
                }
                this.effectSprites[n].reset();
                Layout.setTint(false, 0, 0, 0);
            }
            cursor += effectCount;
        }
        int objectCount;
        // The object list is read only when the map lists effects. Each record is an effect index
        // byte, then shorts for x at 1, y at 3, anim at 5, a second animation or frame at 7 and
        // flags at 9; records with flag 8 add owner at 11 and portal id at 13, making 15 bytes
        // instead of 11.
        if (effectCount > 0 && (objectCount = data[cursor++] & 255) > 0) {
            int start = cursor;
            // First pass only counts each group so the arrays can be sized; doorTotal and
            // objectTotal already include the event-built sprites added further down.
            for (int n = 0; n < objectCount; n++) {
                int anim = ByteReader.readShort(data, cursor + 5);
                int flags = ByteReader.readShort(data, cursor + 9);
                // With anim >= 0: flag 16 makes a chest, neither 4 nor 8 a plain cell object,
                // otherwise an event object. With anim < 0: flag 4 makes a door and anything else
                // a static cell object showing the frame from offset 7.
                if (anim >= 0) {
                    if ((flags & 16) != 0) {
                        chestTotal++;
                    } else if ((flags & 4) == 0 && (flags & 8) == 0) {
                        objectTotal++;
                    } else {
                        eventTotal++;
                    }
                } else if ((flags & 4) != 0) {
                    doorTotal++;
                } else {
                    objectTotal++;
                }
                // The record length must match the flag test in the second pass exactly, or every
                // later record is read from the wrong offset.
                if ((flags & 8) != 0) {
                    cursor += 15;
                } else {
                    cursor += 11;
                }
            }
            if (eventTotal > 0) {
                this.eventObjects = new AnimatedSprite[eventTotal];
            }
            if (chestTotal > 0) {
                this.chestObjects = new AnimatedSprite[chestTotal];
            }
            if (doorTotal > 0) {
                this.doorObjects = new AnimatedSprite[doorTotal];
            }
            if (objectTotal > 0) {
                this.cellObjects = new AnimatedSprite[objectTotal];
            }
            int entryPos = start;
            for (int n = 0; n < objectCount; n++) {
                int effectIndex = data[entryPos] & 255;
                int anim = ByteReader.readShort(data, entryPos + 5);
                int flags = ByteReader.readShort(data, entryPos + 9);
                if (anim >= 0) {
                    int x = ByteReader.readShort(data, entryPos + 1);
                    int y = ByteReader.readShort(data, entryPos + 3);
                    if ((flags & 16) != 0) {
                        this.chestObjects[this.chestCount] = new AnimatedSprite(this.effectSprites[effectIndex], x, y);
                        this.chestObjects[this.chestCount].setAnimIfChanged(anim);
                        this.chestCount++;
                    } else if ((flags & 4) == 0 && (flags & 8) == 0) {
                        this.cellObjects[this.cellObjectCount] = new AnimatedSprite(this.effectSprites[effectIndex], x, y);
                        this.cellObjects[this.cellObjectCount].setAnimIfChanged(anim);
                        this.cellObjects[this.cellObjectCount].computeBounds();
                        this.cellObjectCount++;
                    } else {
                        this.eventObjects[this.eventObjectCount] = new AnimatedSprite(this.effectSprites[effectIndex], x, y);
                        if ((flags & 8) != 0) {
                            int lockedAnim = ByteReader.readShort(data, entryPos + 7);
                            int owner = ByteReader.readShort(data, entryPos + 11);
                            int portalId = ByteReader.readShort(data, entryPos + 13);
                            // A locked portal starts on lockedAnim through setAnimLast; an owner
                            // other than the current player adds draw flag 32768.
                            if (Game.session.isPortalLocked(owner, portalId)) {
                                this.eventObjects[this.eventObjectCount].setAnimLast(lockedAnim);
                            } else {
                                this.eventObjects[this.eventObjectCount].setAnimIfChanged(anim);
                            }
                            if (Game.session.getPlayerId() != owner) {
                                this.eventObjects[this.eventObjectCount].addDrawFlags(32768);
                            }
                        } else {
                            this.eventObjects[this.eventObjectCount].setAnimIfChanged(anim);
                        }
                        this.eventObjectCount++;
                    }
                } else {
                    int x = ByteReader.readShort(data, entryPos + 1);
                    int y = ByteReader.readShort(data, entryPos + 3);
                    int frame = ByteReader.readShort(data, entryPos + 7);
                    if (frame < 0) {
                        System.out.println("!!! Error:x=" + x + ",y=" + y + " !!!");
                    }
                    if ((flags & 4) != 0) {
                        this.doorObjects[this.doorCount] = new AnimatedSprite(this.effectSprites[effectIndex], x, y, frame);
                        this.doorCount++;
                    } else {
                        this.cellObjects[this.cellObjectCount] = new AnimatedSprite(this.effectSprites[effectIndex], x, y, frame);
                        this.cellObjectCount++;
                    }
                }
                if ((flags & 8) != 0) {
                    entryPos += 15;
                } else {
                    entryPos += 11;
                }
            }
            // Only event objects are registered here; doors are registered after they are sorted.
            for (int n = 0; n < this.eventObjectCount; n++) {
                Game.session.addSprite(this.eventObjects[n]);
            }
        }
        // Type-11 events become doors centred in their cell (+18 of a 36-pixel cell) using frame
        // 14 of the id-0 effect sprite.
        if (doorEventCount > 0) {
            if (this.doorObjects == null) {
                this.doorObjects = new AnimatedSprite[doorEventCount];
            }
            for (int n = 0; n < this.cellEvents.length; n++) {
                if (this.cellEvents[n][0] == 11) {
                    this.doorObjects[this.doorCount] = new AnimatedSprite(this.effectSprites[this.eventSpriteIndex], this.cellEvents[n][1] + 18, this.cellEvents[n][2] + 18, 14);
                    this.doorCount++;
                }
            }
        }
        // Game.sortObjects orders indexes 0 to doorCount - 1 before registration, so door
        // registration order is the sorted order.
        if (this.doorObjects != null) {
            Game.sortObjects(this.doorObjects, 0, this.doorCount - 1);
            for (int n = 0; n < this.doorCount; n++) {
                Game.session.addSprite(this.doorObjects[n]);
            }
        }
        // Event-built objects are appended after any list objects; objectTotal already counted
        // them.
        if (objectEventCount > 0) {
            if (this.cellObjects == null) {
                this.cellObjects = new AnimatedSprite[objectTotal];
            }
            for (int n = 0; n < this.cellEvents.length; n++) {
                if (this.cellEvents[n][0] == 12 || this.cellEvents[n][0] == 8 || this.cellEvents[n][0] == 0 || this.cellEvents[n][0] == 10) {
                    if (this.cellEvents[n][0] == 12) {
                        // Type-12 events show animation 8 when their extra field is 0 and 6
                        // otherwise.
                        int anim = this.cellEvents[n][4] == 0 ? 8 : 6;
                        this.cellObjects[this.cellObjectCount] = new AnimatedSprite(this.effectSprites[this.eventSpriteIndex], this.cellEvents[n][1] + 18, this.cellEvents[n][2] + 18);
                        this.cellObjects[this.cellObjectCount].deactivate(0);
                        this.cellObjects[this.cellObjectCount].setAnimIfChanged(anim);
                    } else if (this.cellEvents[n][0] == 8) {
                        this.cellObjects[this.cellObjectCount] = new AnimatedSprite(this.effectSprites[this.eventSpriteIndex], this.cellEvents[n][1] + 18, this.cellEvents[n][2] + 18);
                        this.cellObjects[this.cellObjectCount].deactivate(0);
                        // Door progress comes from Game.session: an opened door jumps to the end
                        // of animation 4 and clears [4], a closed one plays 5 and sets bit 16 in
                        // [4]. Object index 7 while closed gives [4] = 65536 | 7 = 65543.
                        if (Game.session.isDoorOpened(slot, n)) {
                            this.cellObjects[this.cellObjectCount].setAnimLast(4);
                            this.cellEvents[n][4] = 0;
                        } else {
                            this.cellObjects[this.cellObjectCount].setAnimIfChanged(5);
                            this.cellEvents[n][4] = 65536;
                        }
                        // the low bits keep the index of the object drawn for this event
                        this.cellEvents[n][4] |= this.cellObjectCount & 65535;
                    } else {
                        this.cellObjects[this.cellObjectCount] = new AnimatedSprite(this.effectSprites[this.eventSpriteIndex], this.cellEvents[n][1] + 18, this.cellEvents[n][2] + 18);
                        this.cellObjects[this.cellObjectCount].deactivate(0);
                        // Bit 16 of [3] picks closed animation 15 and open 12, otherwise 14 and
                        // 13.
                        boolean large = (this.cellEvents[n][3] & 65536) != 0;
                        int closedAnim;
                        if (large) {
                            closedAnim = 15;
                        } else {
                            closedAnim = 14;
                        }
                        if (this.cellEvents[n][0] == 0) {
                            int itemId = this.cellEvents[n][3] & 255;
                            if (Game.session.isOpenedItem(itemId)) {
                                int openAnim;
                                if (large) {
                                    openAnim = 12;
                                } else {
                                    openAnim = 13;
                                }
                                this.cellObjects[this.cellObjectCount].setAnimLast(openAnim);
                                this.cellEvents[n][4] = 0;
                            } else {
                                this.cellObjects[this.cellObjectCount].setAnimIfChanged(closedAnim);
                                this.cellEvents[n][4] = 65536;
                            }
                        } else if (!Game.session.isSlotDone(slot)) {
                            int itemId = this.cellEvents[n][3] & 255;
                            int itemKind = Game.session.getItemKind(itemId);
                            if ((this.cellEvents[n][3] & 262144) == 0 && !ByteReader.isItemLocked(itemKind)) {
                                this.cellEvents[n][3] |= 65536;
                                this.cellObjects[this.cellObjectCount].setAnimLast(12);
                                this.cellEvents[n][4] = 0;
                            } else {
                                Game.session.markChestFilled(slot, n);
                                this.cellObjects[this.cellObjectCount].setAnimIfChanged(closedAnim);
                                this.cellEvents[n][4] = 65536;
                            }
                        } else if (Game.session.isChestFilled(slot, n)) {
                            if (Game.session.isTreasureOpened(slot, n)) {
                                int openAnim;
                                if (large) {
                                    openAnim = 12;
                                } else {
                                    openAnim = 13;
                                }
                                this.cellObjects[this.cellObjectCount].setAnimLast(openAnim);
                                this.cellEvents[n][4] = 0;
                            } else {
                                this.cellObjects[this.cellObjectCount].setAnimIfChanged(closedAnim);
                                this.cellEvents[n][4] = 65536;
                            }
                        } else {
                            // Shown as already open, so [4] stays without the closed bit and
                            // findChestAt ignores the row.
                            this.cellEvents[n][3] |= 65536;
                            this.cellObjects[this.cellObjectCount].setAnimLast(12);
                            this.cellEvents[n][4] = 0;
                        }
                        // The low 16 bits link the row to its sprite so openChest and openDoor can
                        // animate it.
                        this.cellEvents[n][4] |= this.cellObjectCount & 65535;
                    }
                    this.cellObjectCount++;
                }
            }
        }
        if (this.monsterCount > 0) {
            int idCount = this.monsterCount;
            // resolveKeys returns how many monsters to create. Entries with a negative key are skipped.
            // A Layout already loaded by an earlier monster with the same key is reused, and null
            // is passed otherwise.
            this.monsterCount = ItemAction.resolveKeys(this.monsterIds, this.monsterKeys, idCount);
            if (this.monsterCount > 0) {
                this.monsters = new ItemAction[this.monsterCount];
                int created = 0;
                for (int n = 0; n < idCount; n++) {
                    if (this.monsterKeys[n] >= 0) {
                        Layout layout = null;
                        // Reuses a Layout already loaded by an earlier monster with the same key;
                        // the empty loop body stops at the first match.
                        for (int m = 0; m < created && (layout = this.monsters[m].find(this.monsterKeys[n])) == null; m++) {
                        }
                        int x = 0;
                        int y = 0;
                        // The position is the centre of the first type-14 event whose [3] equals
                        // this id, or (0,0) when none matches.
                        for (int m = 0; m < this.cellEvents.length; m++) {
                            if (this.cellEvents[m][0] == 14 && this.cellEvents[m][3] == this.monsterIds[n]) {
                                x = this.cellEvents[m][1] + 18;
                                y = this.cellEvents[m][2] + 18;
                                break;
                            }
                        }
                        // Each monster is also registered with DialogHelper together with this
                        // view.
                        this.monsters[created] = new ItemAction(this.monsterKeys[n], x, y, layout);
                        DialogHelper.register(this.monsters[created], this);
                        created++;
                    }
                }
            }
        }
        // The anchor starts at x = -1, which updateObjects treats as hidden until
        // setAnchorPosition places it.
        if (this.anchorIndex >= 0) {
            this.anchorObject = new AnimatedSprite(this.effectSprites[this.anchorIndex], -1, -1);
            this.anchorObject.setAnimLast(16);
        }
        this.tvcData = null;
        this.mojData = null;
        // -1 sets bit 16, so the next paintScreen or setState redraws the whole back buffer.
        this.dirtyFlags = -1;
        Game.session.onMapLoaded(slot);
        Game.hud.needsRedraw = true;
    }

    /**
     * Rereads the TVC resource after loadMap has released it and keeps it until the next loadMap.
     */
    public final byte[] getTvcData() {
        if (this.tvcData == null) {
            this.tvcData = ByteReader.readResource("/TVC");
        }
        return this.tvcData;
    }

    /**
     * Rebuilds only the tile sprites that are null (setState nulls them after pre-rendering) from
     * the saved ids and tint, and resets every effect sprite.
     */
    private void reloadSprites() {
        byte[] chipData = ByteReader.readResource("/MC");
        for (int i = 0; i < this.spriteIds.length; i++) {
            if (this.tileSprites[i] == null) {
                int spriteId = this.spriteIds[i];
                byte[] entry = ByteReader.readSection(chipData, spriteId % 10);
                if (entry == null) {
                    System.out.println("Error:cMap 3");
                }
                Layout.setTint(true, this.tileTint[0], this.tileTint[1], this.tileTint[2]);
                this.tileSprites[i] = new Layout();
                this.tileSprites[i].load(entry, 0);
                this.tileSprites[i].setBounds(0, 0, -1, -1);
                this.tileSprites[i].build();
                Layout.setTarget(this.mapGraphics);
            }
        }
        if (this.effectSprites != null) {
            for (int i = 0; i < this.effectSprites.length; i++) {
                this.effectSprites[i].reset();
            }
        }
        Layout.setTint(false, 0, 0, 0);
    }

    /**
     * Forwards the paused flag to every created monster.
     */
    public final void setPaused(boolean paused) {
        for (int i = 0; i < this.monsterCount; i++) {
            this.monsters[i].setPaused(paused);
        }
    }

    // shifts the buffered map by one cell and redraws the uncovered edges
    private void drawLayers(int flags) {
        // Start cell of the buffer; at most 16 rows and 11 columns fit the 576×396 buffer, fewer
        // near the map edge: 20 rows starting at row 10 give rows = 10.
        int startCol = this.cellX / 36;
        int startRow = this.cellY / 36;
        int rows = 16 > this.mapRows - startRow ? this.mapRows - startRow : 16;
        int cols = 11 > this.mapColumns - startCol ? this.mapColumns - startCol : 11;
        int srcX = 0;
        int srcY = 0;
        int dstX = 0;
        int dstY = 0;
        int width = 396;
        int height = 576;
        // Flag 4 shifts the old picture right by one cell, leaving column 0 to redraw; flag 8
        // shifts it left, leaving column 10. Flags 1 and 2 do the same vertically.
        if ((flags & 4) != 0) {
            dstX = 36;
            width = 360;
        } else if ((flags & 8) != 0) {
            srcX = 36;
            width = 360;
        }
        if ((flags & 1) != 0) {
            dstY = 36;
            height = 540;
        } else if ((flags & 2) != 0) {
            srcY = 36;
            height = 540;
        }
        // The shift goes through overlayImage because MIDP's drawRegion does not accept the
        // destination's own image as the source.
        this.overlayGraphics.drawRegion(this.mapImage, srcX, srcY, width, height, 0, 0, 0, 20);
        this.mapGraphics.drawRegion(this.overlayImage, 0, 0, width, height, 0, dstX, dstY, 20);
        // Redraws the new left column clipped to 36 pixels: lower layers, then static cell objects
        // and doors (clipped to the strip), then the upper layers, the same order as
        // drawCellsFull.
        if ((flags & 4) != 0) {
            this.tmpRect[0] = this.cellX;
            this.tmpRect[1] = this.cellY;
            this.tmpRect[2] = 36 + this.cellX;
            this.tmpRect[3] = 576 + this.cellY;
            this.mapGraphics.setClip(0, 0, 36, 576);
            for (int layer = 0; layer < this.baseLayerCount; layer++) {
                byte kind = this.layerKinds[layer];
                for (int row = 0; row < rows; row++) {
                    int cell = startCol + (row + startRow) * this.mapColumns;
                    int tile = this.layerTiles[layer][cell] & 255;
                    if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                        Layout.setTarget(this.mapGraphics);
                        this.tileSprites[kind].drawFrame(tile, 0, row * 36, 0);
                    }
                }
            }
            for (int i = 0; i < this.cellObjectCount; i++) {
                if (this.cellObjects[i].getState() == 1) {
                    this.cellObjects[i].drawAt(this.mapGraphics, this.cellX, this.cellY);
                }
            }
            for (int i = 0; i < this.doorCount; i++) {
                this.doorObjects[i].drawAt(this.mapGraphics, this.cellX, this.cellY);
            }
            for (int layer = this.baseLayerCount; layer < this.totalLayerCount; layer++) {
                byte kind = this.layerKinds[layer];
                for (int row = 0; row < rows; row++) {
                    int cell = startCol + (row + startRow) * this.mapColumns;
                    int tile = this.layerTiles[layer][cell] & 255;
                    if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                        Layout.setTarget(this.mapGraphics);
                        this.tileSprites[kind].drawFrame(tile, 0, row * 36, 0);
                    }
                }
            }
        }
        if ((flags & 8) != 0) {
            this.tmpRect[0] = 360 + this.cellX;
            this.tmpRect[1] = this.cellY;
            this.tmpRect[2] = 396 + this.cellX;
            this.tmpRect[3] = 576 + this.cellY;
            this.mapGraphics.setClip(360, 0, 36, 576);
            for (int layer = 0; layer < this.baseLayerCount; layer++) {
                byte kind = this.layerKinds[layer];
                for (int row = 0; row < rows; row++) {
                    // The right column exists only when 11 columns are in view; at the map's right
                    // edge the strip is left as shifted.
                    if (10 < cols) {
                        int cell = startCol + 10 + (row + startRow) * this.mapColumns;
                        int tile = this.layerTiles[layer][cell] & 255;
                        if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                            Layout.setTarget(this.mapGraphics);
                            this.tileSprites[kind].drawFrame(tile, 360, row * 36, 0);
                        }
                    }
                }
            }
            for (int i = 0; i < this.cellObjectCount; i++) {
                if (this.cellObjects[i].getState() == 1) {
                    this.cellObjects[i].drawAt(this.mapGraphics, this.cellX, this.cellY);
                }
            }
            for (int i = 0; i < this.doorCount; i++) {
                this.doorObjects[i].drawAt(this.mapGraphics, this.cellX, this.cellY);
            }
            for (int layer = this.baseLayerCount; layer < this.totalLayerCount; layer++) {
                byte kind = this.layerKinds[layer];
                for (int row = 0; row < rows; row++) {
                    if (10 < cols) {
                        int cell = startCol + 10 + (row + startRow) * this.mapColumns;
                        int tile = this.layerTiles[layer][cell] & 255;
                        if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                            Layout.setTarget(this.mapGraphics);
                            this.tileSprites[kind].drawFrame(tile, 360, row * 36, 0);
                        }
                    }
                }
            }
        }
        // The top row strip spans the full buffer width and uses row startRow.
        if ((flags & 1) != 0) {
            this.tmpRect[0] = this.cellX;
            this.tmpRect[1] = this.cellY;
            this.tmpRect[2] = 396 + this.cellX;
            this.tmpRect[3] = 36 + this.cellY;
            this.mapGraphics.setClip(0, 0, 396, 36);
            for (int layer = 0; layer < this.baseLayerCount; layer++) {
                byte kind = this.layerKinds[layer];
                for (int col = 0; col < cols; col++) {
                    int cell = col + startCol + startRow * this.mapColumns;
                    int tile = this.layerTiles[layer][cell] & 255;
                    if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                        Layout.setTarget(this.mapGraphics);
                        this.tileSprites[kind].drawFrame(tile, col * 36, 0, 0);
                    }
                }
            }
            for (int i = 0; i < this.cellObjectCount; i++) {
                if (this.cellObjects[i].getState() == 1) {
                    this.cellObjects[i].drawAt(this.mapGraphics, this.cellX, this.cellY);
                }
            }
            for (int i = 0; i < this.doorCount; i++) {
                this.doorObjects[i].drawAt(this.mapGraphics, this.cellX, this.cellY);
            }
            for (int layer = this.baseLayerCount; layer < this.totalLayerCount; layer++) {
                byte kind = this.layerKinds[layer];
                for (int col = 0; col < cols; col++) {
                    int cell = col + startCol + startRow * this.mapColumns;
                    int tile = this.layerTiles[layer][cell] & 255;
                    if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                        Layout.setTarget(this.mapGraphics);
                        this.tileSprites[kind].drawFrame(tile, col * 36, 0, 0);
                    }
                }
            }
        }
        if ((flags & 2) != 0) {
            this.tmpRect[0] = this.cellX;
            this.tmpRect[1] = 540 + this.cellY;
            this.tmpRect[2] = 396 + this.cellX;
            this.tmpRect[3] = 576 + this.cellY;
            this.mapGraphics.setClip(0, 540, 396, 36);
            for (int layer = 0; layer < this.baseLayerCount; layer++) {
                byte kind = this.layerKinds[layer];
                // The bottom strip (buffer row 15) is drawn only when 16 rows are in view.
                if (15 < rows) {
                    for (int col = 0; col < cols; col++) {
                        int cell = col + startCol + (startRow + 15) * this.mapColumns;
                        int tile = this.layerTiles[layer][cell] & 255;
                        if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                            Layout.setTarget(this.mapGraphics);
                            this.tileSprites[kind].drawFrame(tile, col * 36, 540, 0);
                        }
                    }
                }
            }
            for (int i = 0; i < this.cellObjectCount; i++) {
                if (this.cellObjects[i].getState() == 1) {
                    this.cellObjects[i].drawAt(this.mapGraphics, this.cellX, this.cellY);
                }
            }
            for (int i = 0; i < this.doorCount; i++) {
                this.doorObjects[i].drawAt(this.mapGraphics, this.cellX, this.cellY);
            }
            for (int layer = this.baseLayerCount; layer < this.totalLayerCount; layer++) {
                byte kind = this.layerKinds[layer];
                if (15 < rows) {
                    for (int col = 0; col < cols; col++) {
                        int cell = col + startCol + (startRow + 15) * this.mapColumns;
                        int tile = this.layerTiles[layer][cell] & 255;
                        if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                            Layout.setTarget(this.mapGraphics);
                            this.tileSprites[kind].drawFrame(tile, col * 36, 540, 0);
                        }
                    }
                }
            }
        }
        // Restores the full-buffer clip that drawCellsFull and later drawing expect.
        this.mapGraphics.setClip(0, 0, 396, 576);
    }

    private void drawCellsFull() {
        int startCol = this.cellX / 36;
        int startRow = this.cellY / 36;
        int rows = 16 > this.mapRows - startRow ? this.mapRows - startRow : 16;
        int cols = 11 > this.mapColumns - startCol ? this.mapColumns - startCol : 11;
        this.mapGraphics.setClip(0, 0, 396, 576);
        // Beside a map smaller than the buffer nothing is drawn: clear what an earlier map left.
        this.mapGraphics.setColor(0);
        this.mapGraphics.fillRect(0, 0, 396, 576);
        for (int layer = 0; layer < this.baseLayerCount; layer++) {
            byte kind = this.layerKinds[layer];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int cell = (col + startCol) + ((row + startRow) * this.mapColumns);
                    int tile = this.layerTiles[layer][cell] & 255;
                    if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                        Layout.setTarget(this.mapGraphics);
                        this.tileSprites[kind].drawFrame(tile, col * 36, row * 36, 0);
                    }
                }
            }
        }
        for (int i = 0; i < this.cellObjectCount; i++) {
            if (this.cellObjects[i].getState() == 1) {
                this.cellObjects[i].drawAt(this.mapGraphics, this.cellX, this.cellY);
            }
        }
        for (int i = 0; i < this.doorCount; i++) {
            this.doorObjects[i].drawAt(this.mapGraphics, this.cellX, this.cellY);
        }
        for (int layer = this.baseLayerCount; layer < this.totalLayerCount; layer++) {
            byte kind = this.layerKinds[layer];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int cell = (col + startCol) + ((row + startRow) * this.mapColumns);
                    int tile = this.layerTiles[layer][cell] & 255;
                    if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                        Layout.setTarget(this.mapGraphics);
                        this.tileSprites[kind].drawFrame(tile, col * 36, row * 36, 0);
                    }
                }
            }
        }
    }

    /**
     * Redraws the upper tile layers directly onto graphics inside clipRect, so they cover sprites
     * drawn after the buffer copy. A zero side value in cursorCell[3] starts at the first upper
     * layer, otherwise that layer is skipped. Drawing to the screen passes shift 0, giving tile
     * positions col * 36 - offsetX; setState passes the offsets so positions become buffer
     * coordinates.
     */
    private void drawOverlay(Graphics graphics, int shiftX, int shiftY) {
        if (!ByteReader.isValidRect(this.clipRect)) {
            return;
        }
        graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2] - this.clipRect[0], this.clipRect[3] - this.clipRect[1]);
        int firstLayer = this.cursorCell[3] == 0 ? this.baseLayerCount : this.baseLayerCount + 1;
        int startCol = this.cellX / 36;
        int startRow = this.cellY / 36;
        int rows = 16 > this.mapRows - startRow ? this.mapRows - startRow : 16;
        int cols = 11 > this.mapColumns - startCol ? this.mapColumns - startCol : 11;
        for (int layer = firstLayer; layer < this.totalLayerCount; layer++) {
            byte kind = this.layerKinds[layer];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int cell = (col + startCol) + ((row + startRow) * this.mapColumns);
                    int tile = this.layerTiles[layer][cell] & 255;
                    if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                        Layout.setTarget(graphics);
                        this.tileSprites[kind].drawFrame(tile, (col * 36) - this.offsetX + shiftX, (row * 36) - this.offsetY + shiftY, 0);
                    }
                }
            }
        }
    }

    /**
     * Animates objects and adds their old and new bounds to clipRect so paintScreen repaints both
     * areas; list objects, the anchor and the scroll move only in view state 0, scene objects also
     * in state 2.
     */
    public final void updateObjects() {
        if (this.viewState == 0) {
            for (int i = 0; i < this.cellObjectCount; i++) {
                AnimatedSprite animatedSprite;
                // Static objects (state 1) live in the buffer and are skipped; an animated one is
                // invalidated only when advanceFrame reports a change.
                if (this.cellObjects[i].getState() == 0 && (animatedSprite = this.cellObjects[i]).advanceFrame()) {
                    invalidateWorld(animatedSprite.bounds);
                    animatedSprite.computeBounds();
                    invalidateWorld(animatedSprite.bounds);
                }
            }
            for (int i = 0; i < this.eventObjectCount; i++) {
                if (this.eventObjects[i] != null) {
                    invalidateWorld(this.eventObjects[i].bounds);
                    this.eventObjects[i].advanceFrame();
                    this.eventObjects[i].computeBounds();
                    invalidateWorld(this.eventObjects[i].bounds);
                }
            }
            for (int i = 0; i < this.chestCount; i++) {
                invalidateWorld(this.chestObjects[i].bounds);
                this.chestObjects[i].advanceFrame();
                this.chestObjects[i].computeBounds();
                invalidateWorld(this.chestObjects[i].bounds);
            }
            // The anchor plays once: after its last frame x is set back to -1, hiding it until the
            // next setAnchorPosition.
            if (this.anchorObject != null && this.anchorObject.getPosX() >= 0) {
                invalidateWorld(this.anchorObject.bounds);
                this.anchorObject.advanceFrame();
                this.anchorObject.computeBounds();
                invalidateWorld(this.anchorObject.bounds);
                if (this.anchorObject.isAtLastFrame()) {
                    this.anchorObject.resetX(-1);
                }
            }
            if (this.scrolling) {
                if (this.scrollDeltaX == 0 && this.scrollDeltaY == 0) {
                    this.scrolling = false;
                } else {
                    // the scroll is driven by simulated key presses
                    if (this.scrollDeltaX < 0) {
                        // Key codes 52, 54, 50 and 56 are the Canvas number keys 4, 6, 2 and 8.
                        // Each call moves at most 10 pixels per axis: a delta of -25 goes -15, -5,
                        // then 0 after three presses.
                        BlinkCloseEffect.canvas.keyPressed(52);
                        BlinkCloseEffect.canvas.keyReleased(52);
                        this.scrollDeltaX += 10;
                        if (this.scrollDeltaX > 0) {
                            this.scrollDeltaX = 0;
                        }
                    } else if (this.scrollDeltaX > 0) {
                        BlinkCloseEffect.canvas.keyPressed(54);
                        BlinkCloseEffect.canvas.keyReleased(54);
                        this.scrollDeltaX -= 10;
                        if (this.scrollDeltaX < 0) {
                            this.scrollDeltaX = 0;
                        }
                    }
                    if (this.scrollDeltaY < 0) {
                        BlinkCloseEffect.canvas.keyPressed(50);
                        BlinkCloseEffect.canvas.keyReleased(50);
                        this.scrollDeltaY += 10;
                        if (this.scrollDeltaY > 0) {
                            this.scrollDeltaY = 0;
                        }
                    } else if (this.scrollDeltaY > 0) {
                        BlinkCloseEffect.canvas.keyPressed(56);
                        BlinkCloseEffect.canvas.keyReleased(56);
                        this.scrollDeltaY -= 10;
                        if (this.scrollDeltaY < 0) {
                            this.scrollDeltaY = 0;
                        }
                    }
                }
            }
        }
        if (this.viewState == 0 || this.viewState == 2) {
            for (int i = 0; i < 30; i++) {
                if (this.sceneObjects[i] != null) {
                    // Flag 1 marks bounds already in screen coordinates; others are world
                    // coordinates and are shifted by the view origin.
                    boolean screenSpace = (this.sceneObjects[i].getFlags() & 1) != 0;
                    if (screenSpace) {
                        instance.invalidate(this.sceneObjects[i].bounds);
                    } else {
                        instance.invalidateWorld(this.sceneObjects[i].bounds);
                    }
                    this.sceneObjects[i].advanceFrame();
                    this.sceneObjects[i].computeBounds();
                    if (screenSpace) {
                        instance.invalidate(this.sceneObjects[i].bounds);
                    } else {
                        instance.invalidateWorld(this.sceneObjects[i].bounds);
                    }
                }
            }
        }
    }

    /**
     * Copies the back buffer to the screen. View state 4 shows the buffer's top-left 360×540 (the
     * overview). State 0 first applies pending dirty flags, then copies only clipRect, offset by
     * the sub-cell offset, and draws animated objects and doors inside it. Other states copy
     * clipRect and clear it.
     */
    public final void paintScreen() {
        Game.graphics.setClip(0, 0, 360, 540);
        if (this.viewState == 4) {
            Game.graphics.drawRegion(this.mapImage, 0, 0, 360, 540, 0, 0, 0, 20);
        } else if (this.viewState == 0) {
            // Any pending change, including the offset-only bit 32, widens clipRect to the whole
            // screen; only bit 16 and bits 1 to 8 redraw buffer contents.
            if ((this.dirtyFlags & 63) != 0) {
                System.arraycopy(screenBounds, 0, this.clipRect, 0, 4);
                if ((this.dirtyFlags & 16) != 0) {
                    drawCellsFull();
                } else if ((this.dirtyFlags & 15) != 0) {
                    drawLayers(this.dirtyFlags);
                }
                this.dirtyFlags = 0;
            }
            if (ByteReader.isValidRect(this.clipRect)) {
                // In state 0 clipRect is not cleared here because paintObjectsLayer still draws
                // into it.
                Game.graphics.drawRegion(this.mapImage, this.offsetX + this.clipRect[0], this.offsetY + this.clipRect[1], this.clipRect[2] - this.clipRect[0], this.clipRect[3] - this.clipRect[1], 0, this.clipRect[0], this.clipRect[1], 20);
                Game.graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2] - this.clipRect[0], this.clipRect[3] - this.clipRect[1]);
                for (int i = 0; i < this.cellObjectCount; i++) {
                    if (this.cellObjects[i].getState() == 0) {
                        this.cellObjects[i].drawIfHit(Game.graphics, this.viewX, this.viewY, false);
                    }
                }
                for (int i = 0; i < this.doorCount; i++) {
                    this.doorObjects[i].drawAt(Game.graphics, this.viewX, this.viewY);
                }
                Game.graphics.setClip(0, 0, 360, 540);
            }
        } else if (ByteReader.isValidRect(this.clipRect)) {
            Game.graphics.drawRegion(this.mapImage, this.offsetX + this.clipRect[0], this.offsetY + this.clipRect[1], this.clipRect[2] - this.clipRect[0], this.clipRect[3] - this.clipRect[1], 0, this.clipRect[0], this.clipRect[1], 20);
            ByteReader.clearRect(this.clipRect);
        }
        this.redrawPending = false;
    }

    /**
     * Second drawing pass of a frame after paintScreen: the anchor, the upper layers (via
     * drawOverlay) and chests are drawn inside clipRect, which is then cleared; scene objects with
     * flag 2 are drawn above in states 0 and 2.
     */
    public final void paintObjectsLayer() {
        if (this.viewState == 0) {
            if (this.anchorObject != null) {
                this.anchorObject.drawAt(Game.graphics, this.viewX, this.viewY);
            }
            drawOverlay(Game.graphics, 0, 0);
            for (int i = 0; i < this.chestCount; i++) {
                this.chestObjects[i].drawIfHit(Game.graphics, this.viewX, this.viewY, false);
            }
            ByteReader.clearRect(this.clipRect);
        }
        if (this.viewState == 0 || this.viewState == 2) {
            for (int i = 0; i < 30; i++) {
                if (this.sceneObjects[i] != null && (this.sceneObjects[i].getFlags() & 2) != 0) {
                    this.sceneObjects[i].drawIfHit(Game.graphics, this.viewX, this.viewY, false);
                }
            }
        }
    }

    /**
     * Clears the map data and the static instance; static helpers that read instance must not run
     * afterwards.
     */
    public final void destroy() {
        clearMap();
        instance = null;
    }

    public final void onPointerMoved(int x, int y) {
    }

    /**
     * Centres a view of min(map size, screen size) on target and clamps it to the map. For a
     * 20-column map (720 px): x = 100 gives 0, x = 400 gives 220, x = 700 (beyond 540) gives 360.
     */
    public final void computeViewOffset(int[] target, int[] result) {
        int width = this.mapColumns * 36;
        if (width > 360) {
            width = 360;
        }
        int height = this.mapRows * 36;
        if (height > 540) {
            height = 540;
        }
        if (target[0] < width / 2) {
            result[0] = 0;
        } else if (target[0] > (this.mapColumns * 36) - (width / 2)) {
            result[0] = (this.mapColumns * 36) - width;
        } else {
            result[0] = target[0] - (width / 2);
        }
        if (target[1] < height / 2) {
            result[1] = 0;
        } else if (target[1] > (this.mapRows * 36) - (height / 2)) {
            result[1] = (this.mapRows * 36) - height;
        } else {
            result[1] = target[1] - (height / 2);
        }
    }

    /**
     * Recentres the view on target and lets updateScrollCell record how the buffer must change.
     */
    public final void moveCamera(int[] target) {
        computeViewOffset(target, this.tmpPoint);
        this.viewX = this.tmpPoint[0];
        this.viewY = this.tmpPoint[1];
        updateScrollCell();
    }

    /**
     * Records the cell under (x, y) and its flag; the side value changes only for flags 255 (to 0)
     * and 4 (to 1), so other flags keep the previous side. Nothing happens without a flag grid or
     * outside the map.
     */
    public final void selectCell(int x, int y) {
        if (this.flagGrid == null) {
            return;
        }
        int col = x / 36;
        int row = y / 36;
        if (col < 0 || col >= this.mapColumns || row < 0 || row >= this.mapRows) {
            return;
        }
        int flag = this.flagGrid[(row * this.mapColumns) + col] & 255;
        this.cursorCell[0] = col;
        this.cursorCell[1] = row;
        this.cursorCell[2] = flag;
        if (flag == 255 || flag == 4) {
            this.cursorCell[3] = flag == 255 ? 0 : 1;
        }
    }

    public final void getSelectedCell(int[] result) {
        System.arraycopy(this.cursorCell, 0, result, 0, this.cursorCell.length);
    }

    public final void setSelectedCell(int[] cell) {
        System.arraycopy(cell, 0, this.cursorCell, 0, this.cursorCell.length);
    }

    /**
     * Splits viewX/viewY into cell origin and offset and records in dirtyFlags how the buffer must
     * change. Moving more than one cell, or a second cell move before the first edge redraw was
     * applied, needs a full redraw because drawLayers can shift by only one cell. A pending full
     * redraw is left untouched.
     */
    private void updateScrollCell() {
        int oldCellX = this.cellX;
        int oldCellY = this.cellY;
        int oldOffsetX = this.offsetX;
        int oldOffsetY = this.offsetY;
        this.offsetX = this.viewX % 36;
        this.cellX = this.viewX - this.offsetX;
        this.offsetY = this.viewY % 36;
        this.cellY = this.viewY - this.offsetY;
        if ((this.dirtyFlags & 16) != 0) {
            return;
        }
        int colsMoved = Math.abs(oldCellX - this.cellX) / 36;
        int rowsMoved = Math.abs(oldCellY - this.cellY) / 36;
        if (colsMoved > 1 || rowsMoved > 1) {
            this.dirtyFlags = 16;
        } else if ((this.dirtyFlags & 15) != 0) {
            if (colsMoved > 0 || rowsMoved > 0) {
                this.dirtyFlags = 16;
            }
        } else {
            // viewX from 70 to 75 moves cellX from 36 to 72, setting bit 8 (new right column);
            // moving left sets 4, down 2, up 1.
            if (oldCellX < this.cellX) {
                this.dirtyFlags |= 8;
            } else if (oldCellX > this.cellX) {
                this.dirtyFlags |= 4;
            }
            if (oldCellY < this.cellY) {
                this.dirtyFlags |= 2;
            } else if (oldCellY > this.cellY) {
                this.dirtyFlags |= 1;
            }
            // Bit 32 is set only when no cell changed but the offset did, so paintScreen recopies
            // the whole screen without redrawing the buffer.
            if ((this.dirtyFlags & 15) == 0 && (oldOffsetX != this.offsetX || oldOffsetY != this.offsetY)) {
                this.dirtyFlags |= 32;
            }
        }
    }

    /**
     * Converts a world rectangle to screen space with the view origin; only one overlapping the
     * screen is merged into clipRect, and the union is then clipped to the screen.
     */
    public final void invalidateWorld(int[] rect) {
        System.arraycopy(rect, 0, this.tmpRect, 0, 4);
        this.tmpRect[0] -= this.viewX;
        this.tmpRect[2] -= this.viewX;
        this.tmpRect[1] -= this.viewY;
        this.tmpRect[3] -= this.viewY;
        if (ByteReader.rectsOverlap(this.tmpRect, screenBounds)) {
            ByteReader.unionRect(this.clipRect, this.tmpRect);
            ByteReader.fitRect(this.clipRect, screenBounds);
        }
    }

    public final void invalidate(int[] rect) {
        if (ByteReader.rectsOverlap(rect, screenBounds)) {
            ByteReader.unionRect(this.clipRect, rect);
            ByteReader.fitRect(this.clipRect, screenBounds);
        }
    }

    /**
     * Returns 2 for an event cell or a monster, 1 for a cell blocked by its flags or outside the
     * map, 0 otherwise. Monster distance is squared: 288 blocks anything nearer than about 17
     * pixels. The flag rules compare the target with cursorCell, so the mover's current cell must
     * have been set through selectCell first.
     */
    public final int checkMovable(int x, int y) {
        if (!isCellClear(x, y)) {
            return 2;
        }
        for (int i = 0; i < this.monsterCount; i++) {
            this.monsters[i].getPosition(this.tmpPoint);
            int dx = x - this.tmpPoint[0];
            int dy = y - this.tmpPoint[1];
            if (dx * dx + dy * dy < 288) {
                return 2;
            }
        }
        if (this.flagGrid == null) {
            return 0;
        }
        if (x < 0 || y < 0) {
            return 1;
        }
        int col = x / 36;
        int row = y / 36;
        if (col >= 0 && col < this.mapColumns && row >= 0 && row < this.mapRows) {
            int flag = this.flagGrid[(row * this.mapColumns) + col] & 255;
            // Staying in the selected cell is always allowed.
            if (this.cursorCell[0] == col && this.cursorCell[1] == row) {
                return 0;
            }
            if (flag == 0) {
                return 1;
            }
            // Flags 255 and 4 do not connect directly, in either direction.
            if (this.cursorCell[2] == 255 && flag == 4) {
                return 1;
            }
            if (this.cursorCell[2] == 4 && flag == 255) {
                return 1;
            }
            // From a flag-5 cell the move may change column only onto a flag-5 cell, or onto a
            // column whose cell in the selected row is flag 5; the next rule applies the same test
            // in the other direction for entering flag 5.
            if (this.cursorCell[2] == 5 && flag != 5 && this.cursorCell[0] != col && (this.flagGrid[(this.cursorCell[1] * this.mapColumns) + col] & 255) != 5) {
                return 1;
            }
            if ((this.cursorCell[2] == 255 || this.cursorCell[2] == 4) && flag == 5 && this.cursorCell[0] != col && (this.flagGrid[(row * this.mapColumns) + this.cursorCell[0]] & 255) != 5) {
                return 1;
            }
            // From flag 1 or 3 the side value decides which of flags 255 and 4 may be entered:
            // flag 1 allows 255 only on side 0 and 4 only on side 1, and flag 3 blocks 4 on side 0
            // and 255 on side 1.
            if (this.cursorCell[2] == 1 && flag == 255 && this.cursorCell[3] != 0) {
                return 1;
            }
            if (this.cursorCell[2] == 1 && flag == 4 && this.cursorCell[3] != 1) {
                return 1;
            }
            return (this.cursorCell[2] == 3 && this.cursorCell[3] == 0 && flag == 4) ? 1 : (this.cursorCell[2] == 3 && this.cursorCell[3] == 1 && flag == 255) ? 1 : 0;
        }
        return 1;
    }

    /**
     * Same codes as checkMovable for something other than the player: the player's position
     * replaces the monster check, and only flags 0 and 3 block.
     */
    public final int checkWalkable(int x, int y) {
        if (!isCellClear(x, y)) {
            return 2;
        }
        FieldState.player.getPosition(this.tmpPoint);
        int dx = x - this.tmpPoint[0];
        int dy = y - this.tmpPoint[1];
        if (dx * dx + dy * dy < 288) {
            return 2;
        }
        if (this.flagGrid == null) {
            return 0;
        }
        if (x < 0 || y < 0) {
            return 1;
        }
        int col = x / 36;
        int row = y / 36;
        if (col >= 0 && col < this.mapColumns && row >= 0 && row < this.mapRows) {
            int flag = this.flagGrid[(row * this.mapColumns) + col] & 255;
            if (flag == 0 || flag == 3) {
                return 1;
            }
            return 0;
        }
        return 1;
    }

    // false when the point lies on a blocking event cell
    private boolean isCellClear(int x, int y) {
        // Blocking events are type 1, types 0 and 10 while bit 16 of [3] is clear, type 11, and
        // type 8 while bit 16 of [4] (closed) is set; each covers the 36×36 cell from its top-left
        // corner.
        if (this.cellEvents == null) {
            return true;
        }
        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 1 || (this.cellEvents[i][0] == 0 && (this.cellEvents[i][3] & 65536) == 0) || (this.cellEvents[i][0] == 10 && (this.cellEvents[i][3] & 65536) == 0) || this.cellEvents[i][0] == 11 || (this.cellEvents[i][0] == 8 && (this.cellEvents[i][4] & 65536) != 0)) {
                this.tmpRect[0] = this.cellEvents[i][1];
                this.tmpRect[1] = this.cellEvents[i][2];
                this.tmpRect[2] = this.cellEvents[i][1] + 36;
                this.tmpRect[3] = this.cellEvents[i][2] + 36;
                if (ByteReader.containsPoint(this.tmpRect, x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Entrance packs the wanted [3] in its low 16 bits and [4] in its high 16 bits; the result is
     * the centre of the matching type-3 cell, else of the first type-3 cell, else (0,0).
     */
    public final void findStartPosition(int[] result, int entrance) {
        result[0] = 0;
        result[1] = 0;
        if (this.cellEvents == null) {
            return;
        }
        int first = -1;
        int owner = entrance & 65535;
        int param = (entrance >> 16) & 65535;
        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 3) {
                if (first < 0) {
                    first = i;
                }
                if (this.cellEvents[i][3] == owner && this.cellEvents[i][4] == param) {
                    result[0] = this.cellEvents[i][1] + 18;
                    result[1] = this.cellEvents[i][2] + 18;
                    return;
                }
            }
        }
        if (first >= 0) {
            result[0] = this.cellEvents[first][1] + 18;
            result[1] = this.cellEvents[first][2] + 18;
        }
    }

    /**
     * Returns the first monster within a squared distance of 1237 (about 35 pixels) and places a
     * 40×50 screen hotspot above it.
     */
    public final ItemAction findMonsterAt(int[] point) {
        for (int i = 0; i < this.monsterCount; i++) {
            this.monsters[i].getPosition(this.tmpPoint);
            int dx = point[0] - this.tmpPoint[0];
            int dy = point[1] - this.tmpPoint[1];
            if (dx * dx + dy * dy < 1237) {
                FieldController.hotspotRect[0] = this.tmpPoint[0] - instance.viewX - 20;
                FieldController.hotspotRect[1] = this.tmpPoint[1] - instance.viewY - FieldController.cellSize;
                FieldController.hotspotRect[2] = 40;
                FieldController.hotspotRect[3] = 50;
                return this.monsters[i];
            }
        }
        return null;
    }

    /**
     * Returns [4] of a type-4 event under the point that belongs to the current player and whose
     * portal is not locked, or -1.
     */
    public final int findTrapAt(int[] point) {
        if (this.cellEvents != null) {
            for (int i = 0; i < this.cellEvents.length; i++) {
                if (this.cellEvents[i][0] == 4) {
                    this.tmpRect[0] = this.cellEvents[i][1];
                    this.tmpRect[1] = this.cellEvents[i][2];
                    this.tmpRect[2] = this.cellEvents[i][1] + 36;
                    this.tmpRect[3] = this.cellEvents[i][2] + 36;
                    if (ByteReader.containsPoint(this.tmpRect, point[0], point[1]) && Game.session.getPlayerId() == this.cellEvents[i][3] && !Game.session.isPortalLocked(this.cellEvents[i][3], this.cellEvents[i][4])) {
                        return this.cellEvents[i][4];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Copies [3] and [4] of the first type-2 event under the point.
     */
    public final boolean findPortalAt(int[] point, int[] result) {
        if (this.cellEvents != null) {
            for (int i = 0; i < this.cellEvents.length; i++) {
                if (this.cellEvents[i][0] == 2) {
                    this.tmpRect[0] = this.cellEvents[i][1];
                    this.tmpRect[1] = this.cellEvents[i][2];
                    this.tmpRect[2] = this.cellEvents[i][1] + 36;
                    this.tmpRect[3] = this.cellEvents[i][2] + 36;
                    if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                        result[0] = this.cellEvents[i][3];
                        result[1] = this.cellEvents[i][4];
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * For a type-13 event under the point, the low byte of [4] names the type-13 row whose [3]
     * matches, and the second byte moves the result one cell from that row's centre: 0 up, 1 down,
     * 2 right, 3 left. A target at (100, 200) with direction 0 gives (118, 182).
     */
    public final boolean findTeleportTarget(int[] point, int[] result) {
        if (this.cellEvents != null) {
            for (int i = 0; i < this.cellEvents.length; i++) {
                if (this.cellEvents[i][0] == 13) {
                    this.tmpRect[0] = this.cellEvents[i][1];
                    this.tmpRect[1] = this.cellEvents[i][2];
                    this.tmpRect[2] = this.cellEvents[i][1] + 36;
                    this.tmpRect[3] = this.cellEvents[i][2] + 36;
                    if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                        int targetId = this.cellEvents[i][4] & 255;
                        int direction = (this.cellEvents[i][4] >> 8) & 255;
                        for (int n = 0; n < this.cellEvents.length; n++) {
                            if (this.cellEvents[n][0] == 13 && this.cellEvents[n][3] == targetId) {
                                result[0] = this.cellEvents[n][1] + 18;
                                result[1] = this.cellEvents[n][2] + 18;
                                switch (direction) {
                                    case 0:
                                        result[1] = result[1] - 36;
                                        break;
                                    case 1:
                                        result[1] = result[1] + 36;
                                        break;
                                    case 2:
                                        result[0] = result[0] + 36;
                                        break;
                                    case 3:
                                        result[0] = result[0] - 36;
                                        break;
                                    default:
                                        break;
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the side value stored by selectCell is 1, i.e. the last selected flag-255 or
     * flag-4 cell was flag 4.
     */
    public final boolean isCursorOnExit() {
        return this.cursorCell[3] == 1;
    }

    /**
     * Types 5, 6 and 7 use only the left 18 pixels of their cell and return 2 when the point is in
     * the lower half, 1 in the upper half; type 9 uses the whole cell and returns 1. Types 6, 7
     * and 9 count only when session sides 0, 1 and 2 are unlocked. The result holds the type and
     * [3].
     */
    public final int hitTestEvent(int[] point, int[] result) {
        if (this.cellEvents != null) {
            boolean side0Unlocked = Game.session.isSideUnlocked(0);
            boolean side1Unlocked = Game.session.isSideUnlocked(1);
            boolean side2Unlocked = Game.session.isSideUnlocked(2);
            for (int i = 0; i < this.cellEvents.length; i++) {
                if (this.cellEvents[i][0] == 5 || (this.cellEvents[i][0] == 6 && side0Unlocked) || (this.cellEvents[i][0] == 7 && side1Unlocked) || (this.cellEvents[i][0] == 9 && side2Unlocked)) {
                    this.tmpRect[0] = this.cellEvents[i][1];
                    this.tmpRect[1] = this.cellEvents[i][2];
                    int width = 36;
                    if (this.cellEvents[i][0] == 5 || this.cellEvents[i][0] == 6 || this.cellEvents[i][0] == 7) {
                        width = 18;
                    }
                    this.tmpRect[2] = this.cellEvents[i][1] + width;
                    this.tmpRect[3] = this.cellEvents[i][2] + 36;
                    if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                        result[0] = this.cellEvents[i][0];
                        result[1] = this.cellEvents[i][3];
                        if (this.cellEvents[i][0] == 5 || this.cellEvents[i][0] == 6 || this.cellEvents[i][0] == 7) {
                            this.tmpRect[3] = this.cellEvents[i][2] + 18;
                            if (!ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                                return 2;
                            }
                        }
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * True when the point lies on a type-12 event cell.
     */
    public final boolean isTreasureAt(int[] point) {
        if (this.cellEvents == null) {
            return false;
        }
        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 12) {
                this.tmpRect[0] = this.cellEvents[i][1];
                this.tmpRect[1] = this.cellEvents[i][2];
                this.tmpRect[2] = this.cellEvents[i][1] + 36;
                this.tmpRect[3] = this.cellEvents[i][2] + 36;
                if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only on side 0 with session side 3 unlocked: for closed type-8 rows, tests the 18-pixel
     * strips left of, right of and below the cell, reporting 4, 8 or 2 in result[0] and returning
     * the row index.
     */
    public final int findDoorAt(int[] point, int[] result) {
        if (this.cursorCell[3] != 0 || !Game.session.isSideUnlocked(3) || this.cellEvents == null) {
            return -1;
        }
        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 8 && (this.cellEvents[i][4] & 65536) != 0) {
                this.tmpRect[0] = this.cellEvents[i][1] - 18;
                this.tmpRect[1] = this.cellEvents[i][2];
                this.tmpRect[2] = this.cellEvents[i][1];
                this.tmpRect[3] = this.cellEvents[i][2] + 36;
                if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                    setHitRect(this.cellEvents[i][1] - 8, this.cellEvents[i][2] - 15, 40, 40);
                    result[0] = 4;
                    return i;
                }
                this.tmpRect[0] = this.cellEvents[i][1] + 36;
                this.tmpRect[1] = this.cellEvents[i][2];
                this.tmpRect[2] = this.cellEvents[i][1] + 36 + 18;
                this.tmpRect[3] = this.cellEvents[i][2] + 36;
                if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                    setHitRect(this.cellEvents[i][1] - 8, this.cellEvents[i][2] - 15, 40, 40);
                    result[0] = 8;
                    return i;
                }
                this.tmpRect[0] = this.cellEvents[i][1];
                this.tmpRect[1] = this.cellEvents[i][2] + 36;
                this.tmpRect[2] = this.cellEvents[i][1] + 36;
                this.tmpRect[3] = this.cellEvents[i][2] + 36 + 18;
                if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                    setHitRect(this.cellEvents[i][1] - 8, this.cellEvents[i][2] - 15, 40, 40);
                    result[0] = 2;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Plays the opening animation on the linked sprite, clears the closed bit in [4] and records
     * the door in the session under this stage's map id.
     */
    public final void openDoor(int index) {
        if (this.cellEvents != null && index < this.cellEvents.length && this.cellEvents[index][0] == 8) {
            this.cellObjects[this.cellEvents[index][4] & 65535].setAnimIfChanged(4);
            this.cellEvents[index][4] &= -65537;
            Game.session.markDoorOpened(Audio.stage.getMapId(), index);
        }
    }

    /**
     * Finds a closed type-0 or type-10 row under the point. Rows with bit 16 of [3] set match only
     * inside their own cell, and the hotspot is placed over the cell object whose position lies
     * strictly inside that cell. Others match a cross of two 36×72 and 72×36 rectangles reaching
     * half a cell past each side.
     */
    public final int findChestAt(int[] point) {
        if (this.cellEvents != null) {
            for (int i = 0; i < this.cellEvents.length; i++) {
                if ((this.cellEvents[i][0] == 0 || this.cellEvents[i][0] == 10) && (this.cellEvents[i][4] & 65536) != 0) {
                    if ((this.cellEvents[i][3] & 65536) != 0) {
                        this.tmpRect[0] = this.cellEvents[i][1];
                        this.tmpRect[1] = this.cellEvents[i][2];
                        this.tmpRect[2] = this.tmpRect[0] + 36;
                        this.tmpRect[3] = this.tmpRect[1] + 36;
                        if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                            int hotspotWidth = 40;
                            int hotspotHeight = 40;
                            int x = 0;
                            int y = 0;
                            // place the hotspot over the object standing in this cell
                            for (int n = 0; n < this.cellObjectCount; n++) {
                                AnimatedSprite sprite = this.cellObjects[n];
                                if (sprite.posX <= this.tmpRect[0] || sprite.posX >= this.tmpRect[2] || sprite.posY <= this.tmpRect[1] || sprite.posY >= this.tmpRect[3]) {
                                    continue;
                                }
                                int height = sprite.bounds[3] - sprite.bounds[1];
                                x = sprite.posX - instance.viewX;
                                y = (sprite.posY - instance.viewY) + FieldController.cellSize;
                                // A static object on frame 2 moves the hotspot up by half its
                                // height.
                                if (sprite.getState() == 1 && sprite.frameId == 2) {
                                    y -= height / 2;
                                }
                                break;
                            }
                            FieldController.hotspotRect[0] = x - 20;
                            // The hotspot is 40×40 with its top 67 pixels above the object's
                            // adjusted screen y.
                            FieldController.hotspotRect[1] = (y - 20) - 47;
                            FieldController.hotspotRect[2] = 40;
                            FieldController.hotspotRect[3] = 40;
                            return i;
                        }
                    } else {
                        this.tmpRect[0] = this.cellEvents[i][1];
                        this.tmpRect[1] = this.cellEvents[i][2] - 18;
                        this.tmpRect[2] = this.tmpRect[0] + 36;
                        this.tmpRect[3] = this.tmpRect[1] + 72;
                        if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                            setHitRect(this.cellEvents[i][1] - 10, this.cellEvents[i][2] - 10, 40, 40);
                            return i;
                        }
                        this.tmpRect[0] = this.cellEvents[i][1] - 18;
                        this.tmpRect[1] = this.cellEvents[i][2];
                        this.tmpRect[2] = this.tmpRect[0] + 72;
                        this.tmpRect[3] = this.tmpRect[1] + 36;
                        if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                            setHitRect(this.cellEvents[i][1] - 10, this.cellEvents[i][2] - 10, 40, 40);
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Plays the open animation on the linked sprite and clears the closed bit. For type 0 it marks
     * the item opened and returns its value; for type 10 it marks the treasure opened and returns
     * the gold value, or for bit 18 the player's item index with a true result.
     */
    public final boolean openChest(int index, int[] result) {
        boolean subQuestChest = false;
        if (this.cellEvents != null && index < this.cellEvents.length && (this.cellEvents[index][0] == 0 || this.cellEvents[index][0] == 10)) {
            int openAnim;
            if ((this.cellEvents[index][3] & 65536) != 0) {
                openAnim = 12;
            } else {
                openAnim = 13;
            }
            this.cellObjects[this.cellEvents[index][4] & 65535].setAnimIfChanged(openAnim);
            this.cellEvents[index][4] &= -65537;
            if (this.cellEvents[index][0] == 0) {
                int itemId = this.cellEvents[index][3] & 255;
                Game.session.markItemOpened(itemId);
                result[0] = Game.session.getItemValue(itemId);
            } else {
                Game.session.markTreasureOpened(Audio.stage.getMapId(), index);
                if ((this.cellEvents[index][3] & 262144) != 0) {
                    result[0] = Game.playerTable.getItemIndex(Game.session.getPlayerId());
                    subQuestChest = true;
                } else {
                    int itemId = this.cellEvents[index][3] & 255;
                    result[0] = Game.session.getGoldValue(itemId);
                }
            }
        }
        return subQuestChest;
    }

    /**
     * Type-1 events answer within a 72×72 square centred on their cell.
     */
    public final boolean findSignAt(int[] point) {
        if (this.cellEvents != null) {
            for (int i = 0; i < this.cellEvents.length; i++) {
                if (this.cellEvents[i][0] == 1) {
                    this.tmpRect[0] = this.cellEvents[i][1] - 18;
                    this.tmpRect[1] = this.cellEvents[i][2] - 18;
                    this.tmpRect[2] = this.tmpRect[0] + 72;
                    this.tmpRect[3] = this.tmpRect[1] + 72;
                    if (ByteReader.containsPoint(this.tmpRect, point[0], point[1])) {
                        setHitRect(this.cellEvents[i][1] - 8, this.cellEvents[i][2] - 15, 40, 40);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Places the anchor and restarts animation 16; updateObjects then plays it once.
     */
    public final void setAnchorPosition(int[] position) {
        this.anchorObject.setPositionFrom(position);
        this.anchorObject.setAnim(16);
        this.anchorObject.computeBounds();
    }

    /**
     * Switches the view state and returns true when the pre-rendered scene changed. State 4 draws
     * the overview map; 4 to 0 restores the scrolling view. Other moves into a non-zero state
     * pre-render sprites, upper layers, chests and an extra layer into the back buffer, then free
     * the tile sprites. Moving to 0 restores them and forces a full redraw.
     */
    public final boolean setState(int state, int param) {
        this.redrawPending = true;
        if (state == 4) {
            this.viewState = state;
            for (int i = 0; i < this.eventObjectCount; i++) {
                // Event objects and doors leave the session sprite list while the overview is
                // shown and are added back when state 0 returns.
                Game.session.removeSprite(this.eventObjects[i]);
            }
            for (int i = 0; i < this.doorCount; i++) {
                Game.session.removeSprite(this.doorObjects[i]);
            }
            // draws the overview map
            this.mapGraphics.setClip(0, 0, 396, 576);
            this.mapGraphics.setColor(0);
            this.mapGraphics.fillRect(0, 0, 360, 540);
            // Each cell becomes a 6-pixel square centred on the screen: 20 columns leave (360 -
            // 120) / 2 = 120 pixels at the left.
            int left = (360 - (this.mapColumns * 6)) / 2;
            int top = (540 - (this.mapRows * 6)) / 2;
            if (this.flagGrid != null) {
                for (int row = 0; row < this.mapRows; row++) {
                    for (int col = 0; col < this.mapColumns; col++) {
                        int flag = this.flagGrid[(row * this.mapColumns) + col] & 255;
                        // Flags 0 and 3 stay black; 4 and 1 use one color and every other flag
                        // another; the player's cell and each type-2 event cell are drawn over
                        // them.
                        if (flag != 0 && flag != 3) {
                            if (flag != 4 && flag != 1) {
                                this.mapGraphics.setColor(5877584);
                            } else {
                                this.mapGraphics.setColor(2421006);
                            }
                            this.mapGraphics.fillRect(left + (col * 6), top + (row * 6), 6, 6);
                        }
                    }
                }
            }
            FieldState.player.getPosition(this.tmpPoint);
            this.mapGraphics.setColor(16711680);
            this.mapGraphics.fillRect(left + ((this.tmpPoint[0] / 36) * 6), top + ((this.tmpPoint[1] / 36) * 6), 6, 6);
            this.mapGraphics.setColor(65535);
            if (this.cellEvents != null) {
                for (int i = 0; i < this.cellEvents.length; i++) {
                    if (this.cellEvents[i][0] == 2) {
                        this.tmpPoint[0] = this.cellEvents[i][1] + 18;
                        this.tmpPoint[1] = this.cellEvents[i][2] + 18;
                        this.mapGraphics.fillRect(left + ((this.tmpPoint[0] / 36) * 6), top + ((this.tmpPoint[1] / 36) * 6), 6, 6);
                    }
                }
            }
            return false;
        }
        if (this.viewState == 4 && state == 0) {
            this.viewState = state;
            System.arraycopy(screenBounds, 0, this.clipRect, 0, 4);
            drawCellsFull();
            for (int i = 0; i < this.eventObjectCount; i++) {
                Game.session.addSprite(this.eventObjects[i]);
            }
            for (int i = 0; i < this.doorCount; i++) {
                Game.session.addSprite(this.doorObjects[i]);
            }
            return false;
        }
        boolean sceneChanged = false;
        // Staying in state 0, or moving between non-zero states, re-renders only when needed: map
        // 61 re-renders whenever dirty flags are set, other maps only when entering state 2 with
        // dirty flags. Leaving state 1 or 2 with pending changes upgrades them to a full redraw.
        if ((this.viewState == 0 && state == 0) || (this.viewState != 0 && state != 0)) {
            if ((this.viewState == 1 || this.viewState == 2) && (this.dirtyFlags & 63) != 0) {
                this.dirtyFlags |= 16;
            }
            if (this.currentMapId == 61 && ((this.viewState == 1 && state == 2) || (state == 1 && param >= 0))) {
                this.dirtyFlags |= 16;
            }
            this.viewState = state;
            if (this.currentMapId == 61) {
                if (this.dirtyFlags == 0) {
                    return false;
                }
            } else if (this.viewState != 2 || this.dirtyFlags == 0) {
                return false;
            }
        }
        this.viewState = state;
        if (this.viewState != 0) {
            // Sprites are reloaded and registered only for this one pre-render pass and removed
            // again below, so the frozen image includes them.
            reloadSprites();
            for (int i = 0; i < this.eventObjectCount; i++) {
                Game.session.addSprite(this.eventObjects[i]);
            }
            for (int i = 0; i < this.doorCount; i++) {
                Game.session.addSprite(this.doorObjects[i]);
            }
            if ((this.dirtyFlags & 63) != 0) {
                System.arraycopy(screenBounds, 0, this.clipRect, 0, 4);
                if ((this.dirtyFlags & 16) != 0) {
                    drawCellsFull();
                } else if ((this.dirtyFlags & 15) != 0) {
                    drawLayers(this.dirtyFlags);
                }
                this.dirtyFlags = 0;
            }
            for (int i = 0; i < this.cellObjectCount; i++) {
                if (this.cellObjects[i].getState() == 0) {
                    // Drawing with viewX - offsetX, which equals cellX, puts objects in buffer
                    // coordinates.
                    this.cellObjects[i].drawIfHit(this.mapGraphics, this.viewX - this.offsetX, this.viewY - this.offsetY, true);
                }
            }
            Game.session.updateSprites();
            for (int i = 0; i < this.doorCount; i++) {
                // Doors are pinned before the session draws its sprites into the buffer.
                this.doorObjects[i].pin();
            }
            Game.session.drawSprites(this.mapGraphics, this.viewX - this.offsetX, this.viewY - this.offsetY, true);
            for (int i = 0; i < this.doorCount; i++) {
                Game.session.removeSprite(this.doorObjects[i]);
            }
            for (int i = 0; i < this.eventObjectCount; i++) {
                Game.session.removeSprite(this.eventObjects[i]);
            }
            // The upper layers are redrawn over the entire buffer, not just the screen area.
            System.arraycopy(screenClipBounds, 0, this.clipRect, 0, 4);
            drawOverlay(this.mapGraphics, this.offsetX, this.offsetY);
            for (int i = 0; i < this.chestCount; i++) {
                this.chestObjects[i].drawIfHit(this.mapGraphics, this.viewX - this.offsetX, this.viewY - this.offsetY, true);
            }
            boolean monsterMoved = false;
            for (int i = 0; i < this.monsterCount; i++) {
                if (this.monsters[i].tryStep(1)) {
                    monsterMoved = true;
                }
            }
            if (this.viewState == 1 || this.viewState == 2) {
                int extraLayer = 0;
                // Map 61 uses extra layer 1 in state 1 when param is non-negative; map 16 uses it
                // when the player is outside every scrollAreas rectangle; otherwise layer 0 is
                // used, if the map has one.
                if (this.currentMapId == 61) {
                    if (this.viewState == 1 && param >= 0) {
                        extraLayer = 1;
                    }
                } else if (this.currentMapId == 16) {
                    FieldState.player.getPosition(this.tmpPoint);
                    boolean inside = false;
                    for (int i = 0; i < this.scrollAreas.length; i++) {
                        if (ByteReader.containsPoint(this.scrollAreas[i], this.tmpPoint[0], this.tmpPoint[1])) {
                            inside = true;
                            break;
                        }
                    }
                    if (!inside) {
                        extraLayer = 1;
                    }
                }
                Graphics graphics = this.mapGraphics;
                if (this.extraLayerCount > extraLayer && ByteReader.isValidRect(this.clipRect)) {
                    graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2] - this.clipRect[0], this.clipRect[3] - this.clipRect[1]);
                    byte kind = this.layerKinds[this.totalLayerCount + extraLayer];
                    for (int row = 0; row < 15; row++) {
                        for (int col = 0; col < 10; col++) {
                            int tile = this.extraTiles[extraLayer][col + (row * 10)] & 255;
                            if (tile / this.spriteDivisors[kind] < this.spriteCounts[kind]) {
                                Layout.setTarget(graphics);
                                this.tileSprites[kind].drawFrame(tile, (col * 36) + this.offsetX, (row * 36) + this.offsetY, 0);
                            }
                        }
                    }
                }
            }
            // Releasing the tile sprites frees their memory while the image is frozen;
            // reloadSprites rebuilds them on the next state change.
            boolean changed = false;
            for (int i = 0; i < this.spriteIds.length; i++) {
                if (this.tileSprites[i] != null) {
                    this.tileSprites[i] = null;
                    changed = true;
                }
            }
            if (this.effectSprites != null) {
                for (int i = 0; i < this.effectSprites.length; i++) {
                    if (this.effectSprites[i].advance()) {
                        changed = true;
                    }
                }
            }
            sceneChanged = changed;
            if (monsterMoved) {
                sceneChanged = true;
            }
        } else {
            reloadSprites();
            for (int i = 0; i < this.eventObjectCount; i++) {
                Game.session.addSprite(this.eventObjects[i]);
            }
            for (int i = 0; i < this.doorCount; i++) {
                Game.session.addSprite(this.doorObjects[i]);
            }
            for (int i = 0; i < this.monsterCount; i++) {
                this.monsters[i].tryStep(0);
            }
            this.dirtyFlags = -1;
        }
        // Every path that reaches here marks the whole screen for copying.
        System.arraycopy(screenBounds, 0, this.clipRect, 0, 4);
        return sceneChanged;
    }

    /**
     * Clamps the origin to 0 first and then to the map's far edge; for a 20-column map, x = 500
     * becomes 720 - 360 = 360.
     */
    public final void setViewOrigin(int x, int y) {
        this.viewX = x;
        this.viewY = y;
        if (this.viewX < 0) {
            this.viewX = 0;
        }
        if (this.viewY < 0) {
            this.viewY = 0;
        }
        int width = this.mapColumns * 36;
        int height = this.mapRows * 36;
        if (this.viewX + 360 > width) {
            this.viewX = width - 360;
        }
        if (this.viewY + 540 > height) {
            this.viewY = height - 540;
        }
        updateScrollCell();
    }

    /**
     * Returns the existing slot when the sprite is already present, else the first free slot, or
     * -1 when all 30 are used. onTop sets flag 2 so paintObjectsLayer draws it; otherwise
     * addToField adds it to the session sprites.
     */
    public final int addSceneObject(AnimatedSprite animatedSprite, boolean onTop, boolean addToField) {
        for (int i = 0; i < 30; i++) {
            if (this.sceneObjects[i] == animatedSprite) {
                return i;
            }
        }
        for (int i = 0; i < 30; i++) {
            if (this.sceneObjects[i] == null) {
                this.sceneObjects[i] = animatedSprite;
                if (onTop) {
                    this.sceneObjects[i].addFlags(2);
                } else if (addToField) {
                    Game.session.addSprite(animatedSprite);
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves an event object into a scene slot and nulls its eventObjects entry so updateObjects
     * skips it; it is added to the session sprites only in state 0. Returns the slot or -1.
     */
    public final int detachObject(int index) {
        int slot = -1;
        if (this.eventObjects != null && this.eventObjects[index] != null) {
            if ((slot = addSceneObject(this.eventObjects[index], false, this.viewState == 0)) != -1) {
                this.eventObjects[index] = null;
            }
        }
        return slot;
    }

    /**
     * Puts the scene object back into an empty eventObjects entry and frees the slot either way.
     */
    public final void moveObjectSlot(int slot, int index) {
        if (this.eventObjects[index] == null) {
            this.eventObjects[index] = this.sceneObjects[slot];
        }
        this.sceneObjects[slot] = null;
    }

    public final void releaseObject(int slot) {
        Game.session.removeSprite(this.sceneObjects[slot]);
        this.sceneObjects[slot] = null;
    }

    public final void setObjectAnim(int slot, int anim) {
        this.sceneObjects[slot].setAnimIfChanged(anim);
    }

    public final void setObjectAnimLast(int slot, int anim) {
        this.sceneObjects[slot].setAnimLast(anim);
    }

    public final void addObjectDrawFlags(int slot, int mask) {
        this.sceneObjects[slot].addDrawFlags(mask);
    }

    public final void clearObjectDrawFlags(int slot, int mask) {
        this.sceneObjects[slot].clearDrawFlags(mask);
    }

    /**
     * Sets flag 1, so updateObjects treats the object's bounds as screen coordinates.
     */
    public final void setObjectScreenSpace(int slot, int value) {
        this.sceneObjects[slot].addFlags(1);
    }

    public final int getObjectFlags(int slot) {
        return this.sceneObjects[slot].getFlags();
    }

    public final void setObjectPosition(int slot, int x, int y) {
        this.sceneObjects[slot].setPosition(x, y);
    }

    public final void resetObjectDrawFlags(int slot, int value) {
        this.sceneObjects[slot].resetDrawFlags(value);
    }

    public final int getObjectAnimDuration(int slot) {
        return this.sceneObjects[slot].getAnimDuration();
    }

    /**
     * Recentres the camera on the point before moving the object there.
     */
    public final void moveObjectTo(int slot, int x, int y) {
        this.tmpPoint[0] = x;
        this.tmpPoint[1] = y;
        moveCamera(this.tmpPoint);
        this.sceneObjects[slot].setPosition(x, y);
    }

    public final int getViewX() {
        return this.viewX;
    }

    public final int getViewY() {
        return this.viewY;
    }

    /**
     * States 1 and 3 report a zero offset; all others report the view origin.
     */
    public final void getCameraOffset(int[] result) {
        if (this.viewState == 1 || this.viewState == 3) {
            result[1] = 0;
            result[0] = 0;
            return;
        }
        result[0] = this.viewX;
        result[1] = this.viewY;
    }

    /**
     * Sets the scroll deltas to the distance from the player's screen position to the pointer. A
     * difference of 30 becomes 40, which updateObjects uses up in four 10-pixel key presses.
     */
    public final void startScroll() {
        this.scrolling = true;
        this.scrollCounter = 0;
        int[] position = new int[2];
        FieldState.player.getPosition(position);
        this.scrollDeltaX = GameCanvas.pointerX - (position[0] - this.viewX);
        this.scrollDeltaY = GameCanvas.pointerY - (position[1] - this.viewY);
        // Adds 10 away from zero so the last step reaches the target. A delta of exactly 0 stays
        // 0.
        boolean zx = this.scrollDeltaX == 0, zy = this.scrollDeltaY == 0;
        this.scrollDeltaX += this.scrollDeltaX > 0 ? 10 : -10;
        this.scrollDeltaY += this.scrollDeltaY > 0 ? 10 : -10;
        if (zx) this.scrollDeltaX = 0;
        if (zy) this.scrollDeltaY = 0;
    }

    public final boolean isRedrawing() {
        return this.redrawPending;
    }

    /**
     * Stores a 40×40 hotspot at the given world position converted to screen coordinates through
     * the static instance's view origin.
     */
    private static void setHitRect(int x, int y, int width, int height) {
        FieldController.hotspotRect[0] = x - instance.viewX;
        FieldController.hotspotRect[1] = y - instance.viewY;
        FieldController.hotspotRect[2] = 40;
        FieldController.hotspotRect[3] = 40;
    }
}
