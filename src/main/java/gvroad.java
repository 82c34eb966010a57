/*
 * Builds and draws a pseudo-3D racing road for a 208 by 208 screen from a byte-coded track script
 * held in map_data. update_road_buffer reads section, curve, hill and border commands into a ring
 * of MAP_BUFFER_LENGTH rows (mapx, maph), and calls update_road_objects to queue roadside objects
 * and side roads, while cull_road_objects drops those already passed. calc_road_screen_pos
 * projects every buffered row to a screen y, a centre x and a half-width. paint then draws sky,
 * backdrops, road stripes, side roads, objects, opponent cars, the ghost and the player's car from
 * far to near, and returns early until update_road_buffer has set paintvalid. All state is static
 * and shared; init_math must fill the sine table and sprite scale factors before projection or
 * drawing, and resetRoad clears the per-race state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Has only static members, so one road and one race exist at a time and every method reads and
 * writes the same fields.
 */
public final class gvroad {

    /**
     * paint draws index 0 as the first end-of-race line and index car.place as the second, so
     * car.place has to stay within 0 to 4.
     */
    public static final String pos[] = new String[5];

    public static final Image[] backgrounds = new Image[12];
    public static final Image[] clouds = new Image[12];
    /**
     * Holds each value 0 to 11 exactly once, so it maps twelve tracks onto the twelve background
     * sets one to one.
     */
    public static final byte[] trackBackgrounds = {1, 9, 5, 7, 3, 8, 10, 2, 6, 4, 11, 0};
    public static final String[] groundBackgroundData = {"b", "b", "b", "c", "c", "c", "e", "e", "e", "o", "o", "o"};
    /**
     * Each entry is the matching groundBackgroundData letter followed by one of three suffix
     * letters, giving three palettes per ground image.
     */
    public static final String[] groundBackgroundPalettes = {"bm", "bd", "bn", "cm", "cd", "cn", "em", "ed", "en", "om", "od", "on"};

    /**
     * The COLOR_ constants are column indices into a row of backgroundColours.
     */
    public static final byte COLOR_SIDE = 0;
    public static final byte COLOR_ROAD0 = 1;
    public static final byte COLOR_ROAD1 = 2;
    public static final byte COLOR_SKY = 3;
    public static final byte COLOR_WATER = 4;

    public static final int COLOR_LINE = 0x707070;
    public static final int COLOR_FILL = 0;

    /**
     * Twelve rows of five RGB values, one row per background set, with columns ordered as
     * COLOR_SIDE, COLOR_ROAD0, COLOR_ROAD1, COLOR_SKY and COLOR_WATER.
     */
    public static final int backgroundColours[][] = {
        {0xAA8866, 0x776655, 0x554411, 0xAA7788, 0x7080B0},
        {0xAA8866, 0x777766, 0x445544, 0x3399EE, 0x0080E0},
        {0x666655, 0x444433, 0x112211, 0x110033, 0x6060A0},
        {0xAA8877, 0x776666, 0x554444, 0xDD99AA, 0x8090D0},
        {0x888877, 0x666655, 0x444433, 0x66BBEE, 0x5090E0},
        {0x333322, 0x666677, 0x334433, 0x222200, 0x404070},
        {0x778866, 0x887755, 0x555533, 0xBB7788, 0x6080C0},
        {0x668866, 0x556655, 0x334444, 0x5599BB, 0x2090B0},
        {0x557766, 0x445544, 0x223322, 0x003355, 0x106090},
        {0xDDAA66, 0x998866, 0x666655, 0xDD99BB, 0x7090C0},
        {0xCCBB77, 0x888877, 0x666655, 0x3399EE, 0x5080C0},
        {0x777766, 0x555555, 0x333322, 0x112266, 0x304070}
    };
    /**
     * paint alternates these two colours in stripes along the road; they start at 0 and are meant
     * to be set per track.
     */
    public static int road_col0 = 0, road_col1 = 0;
    public final static int SIDEROAD_COL = 0x404030;
    public static int sky_col = 0;
    /**
     * Fills the start band at course positions 61 to 69 and the finish band after endCoursePos.
     */
    public static final int road_col2 = 0xF0C000;
    /**
     * border_col0 is the ground colour beyond the latest border switch and border_col1 the colour
     * nearer the player; once the switch row is passed, border_col1 takes on border_col0.
     */
    protected static int border_col0, border_col1;
    protected static int border_switch_height = 0, border_switch_pos = 0;
    /**
     * Indexed by the argument byte of track command 32, so that byte must be 0 or 1.
     */
    protected static final int[] border_cols = {0x808070, 0x0000FF};
    public static GameScreen screen = null;
    public static boolean starting = true;
    public static long finalTime = 0;
    public static String timeString = null;
    public static boolean ending = false;
    public static boolean gamecomplete = false;
    public static boolean wipeout = false;
    /**
     * Countdown start value, restored by resetRoad.
     */
    public static short countdown = 35 + 5;
    public static byte countDownIndex = 0;
    public static final String start[] = new String[4];
    public static int endCoursePos = 0;
    /**
     * Up to five pending corner commands, with the course position of each in the parallel
     * cornerBufferContentsPositions array; update_road_buffer appends and drops passed entries.
     */
    public static byte cornerBufferIndex = 0,
            cornerBufferContents[] = new byte[5];
    public static int[] cornerBufferContentsPositions = new int[5];
    /**
     * Descending row-distance thresholds; paint gives the ghost the highest index whose threshold
     * is still at least the row distance, so a ghost 100 rows ahead gets index 4, whose threshold
     * is 120.
     */
    public final static int spriteScaleConstants[] = {450, 350, 250, 160, 120, 80, 60, 40};
    public static int activeCars = 4;
    public static int scrollx = 0;
    protected static DataInputStream dis;
    protected final static int NUMBER_OF_CAR_SIZES = 8;
    protected final static int NUMBER_OF_CAR_FRAMES = 8;
    protected final static int NUMBER_OF_IMAGE_TYPES = 15;
    /**
     * Number of pre-scaled sizes kept for each sprite in SCALED_SPRITE_NAMES, in the same order;
     * the largest size is the loaded image.
     */
    protected static byte SPRITE_SCALE_VALUES[] =
    {
        8, 6, 6, 8, 8, 8, 6, 6, 8, 6, 6, 6, 6, 8, 8
    };
    public final static String SCALED_SPRITE_NAMES[] =
    {
        "/pt1", "/dollar", "/oil", "/dust0", "/nitrofx", "/pt2", "/sh1", "/sh2", "/sll", "/bb1", "/bb2", "/chevl", "/chevr", "/ghost", "/dust1"
    };
    public static short ghostScale = 0;
    public static int ghostY = 0, ghostX = 0;
    /**
     * myImage[type][size] holds the pixels of one scaled sprite and mysizes[type] its width and
     * height pairs at indices 2 * size and 2 * size + 1.
     */
    protected final static short myImage[][][] = new short[NUMBER_OF_IMAGE_TYPES][][];
    protected final static short mysizes[][] = new short[NUMBER_OF_IMAGE_TYPES][];
    protected static Image cloudBackdrop, groundBackdrop;
    /**
     * Depth of the look-ahead in course positions; both the ring buffers and the per-row screen
     * arrays have this many entries.
     */
    protected final static int MAP_BUFFER_LENGTH = 500;
    protected final static int HEIGHT_OF_CLOUDS = 84;
    protected final static int HEIGHT_OF_GROUND = 44;
    protected final static int HEIGHT_OF_BACKDROPS = 128;
    protected final static int WIDTH_OF_BACKDROP = 128;
    protected final static int width = 208, height = 208;
    /**
     * course_pos is the player's course position; course_draw_pos is the first position not yet
     * written into the ring, so course_draw_pos - course_pos rows are buffered.
     */
    protected static int course_pos = 0, course_draw_pos = 0;
    protected static int course_array_pos = 0;
    /**
     * Index in map_data where the object script starts; update_road_buffer treats reaching it as
     * the last lap's sections.
     */
    protected static int course_obj_base_pos = 0;
    protected static int course_obj_array_pos = 0;
    protected static int course_obj_roadpos = 0;
    protected static int course_obj_course_pos = 0;
    protected static int course_obj_type = 0;
    protected static boolean course_objs_left;
    protected static int ghost_tick;
    protected static int old_ghostpos;
    protected static int ghost_leftright;
    protected static int ghost_basepos;
    protected static int ghost_diff;
    protected static int ghost_base_leftright;
    /**
     * Number of paint calls between ghost record entries; ghost position and lateral offset are
     * interpolated over these ticks.
     */
    protected final static int GHOST_TICKCOUNT = 12;
    protected static int map_x_timer = 0;
    protected static int horizon_x = 0;
    protected static int horizon_angle = 0;
    protected static int get_next = 0;
    protected static int line_x = 0;
    protected static int line_height = 0;
    protected static int map_w = 0;
    /**
     * Next ring slot to overwrite; between updates it also marks the slot of the row nearest the
     * player.
     */
    protected static int linetofill = 0;
    /**
     * Per-row increments applied to line_x and line_height by curve and hill commands.
     */
    protected static int xmod = 0;
    protected static int hmod = 0;
    protected static int flipmap = 0;
    protected static int maxycalc;
    /**
     * The track script: section commands read through course_array_pos and the object list read
     * through course_obj_array_pos.
     */
    protected final static byte map_data[] = new byte[1300];
    protected final static int MAP_SPR_SCALE[] = new int[NUMBER_OF_IMAGE_TYPES];
    protected static int trackSectionIndex = 0;
    protected static int trackSectionCoursePos = 0;
    protected static int lastTrackSectionCoursePos = 0;
    /**
     * mapx and maph are rings indexed from linetofill, while mapXMiddle, mapXOffset and mapY are
     * indexed by distance ahead, with 0 the nearest row.
     */
    protected final static int mapx[] = new int[MAP_BUFFER_LENGTH];
    protected final static short maph[] = new short[MAP_BUFFER_LENGTH];
    protected final static short mapXMiddle[] = new short[MAP_BUFFER_LENGTH];
    protected final static short mapXOffset[] = new short[MAP_BUFFER_LENGTH];
    protected final static short mapY[] = new short[MAP_BUFFER_LENGTH];
    // Four side road entries of (start position, colour, details); the low two bits of details select the road sides
    protected final static int sideroads[] = new int[12];
    protected final static int NUMBER_OF_OBJECTS = 35;
    /**
     * A ring of queued objects kept in ascending course position, starting at nearest_object and
     * holding active_objects entries.
     */
    protected final static int object_pos_on_road[] = new int[NUMBER_OF_OBJECTS];
    protected final static byte object_xpos[] = new byte[NUMBER_OF_OBJECTS];
    protected final static byte object_type[] = new byte[NUMBER_OF_OBJECTS];
    protected final static boolean object_active[] = new boolean[NUMBER_OF_OBJECTS];
    /**
     * object_order[i] gives the next object to draw after object i, walking from far to near.
     */
    protected final static byte object_order[] = new byte[NUMBER_OF_OBJECTS];
    protected static int nearest_object = 0;
    protected static int active_objects = 0;
    protected static int objects_to_draw;
    protected static int next_object;
    protected static boolean paintvalid = false;
    /**
     * One entry per degree; init_math loads the first 180 and stores their negatives in the second
     * half.
     */
    protected static final short sinTable[] = new short[360];

    /**
     * Resets every per-race field and buffer, rebuilds the four cars and starts a new ghost
     * recording; the road buffers stay empty until the next update_road_buffer call fills them.
     */
    protected static final void resetRoad() {
        isTimePostable = false;
        // init_level marks all four side road entries free.
        init_level();
        finalTime = 0;
        wipeout = false;
        water_start_pos = 0;
        water_end_pos = 0;
        isDrawingWater = false;
        border_switch_height = 0;
        border_switch_pos = 0;
        starting = true;
        ending = false;
        gamecomplete = false;
        countdown = 35 + 5;
        endCoursePos = 0;
        cornerBufferIndex = 0;
        cornerBufferContents = new byte[5];
        cornerBufferContentsPositions = new int[5];
        scrollx = 0;
        // Car 0 is the player, whose position drives course_pos, and cars 1 to 3 are opponents.
        car.cars = new car[]{
            new car((byte) 0, 0),
            new car((byte) 1, 1),
            new car((byte) 1, 2),
            new car((byte) 1, 3)};
        // The ghost carries the three letters of the current player's name.
        connected.start_ghost_record(GameScreen.names[GameScreen.currentPlayerIndex * 3], GameScreen.names[GameScreen.currentPlayerIndex * 3 + 1], GameScreen.names[GameScreen.currentPlayerIndex * 3 + 2]);
        ghost_tick = GHOST_TICKCOUNT;
        old_ghostpos = 0;
        ghost_basepos = 0;
        ghost_diff = 0;
        // Bits 8 to 15 of the player's track position are the lateral part that the ghost record
        // stores.
        ghost_base_leftright = car.cars[0].car_track_pos & 0x00FF00;
        ghost_leftright = ghost_base_leftright;
        cloudBackdrop = null;
        groundBackdrop = null;
        course_pos = 0;
        course_draw_pos = 0;
        course_array_pos = 0;
        course_obj_base_pos = 0;
        course_obj_array_pos = 0;
        course_obj_roadpos = 0;
        course_obj_course_pos = 0;
        course_obj_type = 0;
        course_objs_left = false;
        map_x_timer = 0;
        horizon_x = 0;
        horizon_angle = 0;
        get_next = 0;
        line_x = 0;
        line_height = 0;
        linetofill = 0;
        xmod = 0;
        hmod = 0;
        flipmap = 0;
        maxycalc = 0;
        if (null != map_data) {
            for (int i = 0; i < map_data.length; i++) {
                map_data[i] = 0;
            }
        }
        trackSectionIndex = 0;
        trackSectionCoursePos = 0;
        lastTrackSectionCoursePos = 0;
        for (int i = 0; i < MAP_BUFFER_LENGTH; i++) {
            mapx[i] = 0;
            maph[i] = 0;
            mapXMiddle[i] = 0;
            mapXOffset[i] = 0;
            mapY[i] = 0;
        }
        for (int i = 0; i < NUMBER_OF_OBJECTS; i++) {
            // Every slot is reset to active with zeroed data; active_objects = 0 below is what
            // actually empties the ring.
            object_active[i] = true;
            object_pos_on_road[i] = 0;
            object_xpos[i] = 0;
            object_type[i] = 0;
            object_order[i] = 0;
        }
        nearest_object = 0;
        active_objects = 0;
        objects_to_draw = 0;
        next_object = 0;
        paintvalid = false;
    }

    /**
     * Replaces each of the first pixelCount colours with its entry in toColours when it is found
     * in fromColours, and the first match wins. The do-while always reads index 0, so colourCount
     * must be at least 1.
     */
    public static void replaceColours(short[] pixels, short[] fromColours, short[] toColours, int pixelCount, int colourCount) {
        for (int i = 0; i < pixelCount; i++) {
            short colorAtPixel = pixels[i];
            short resultColor = colorAtPixel;
            int j = 0;
            do {
                if (fromColours[j] == colorAtPixel) {
                    resultColor = toColours[j];
                    // Setting j to colourCount makes the loop condition fail right after the first
                    // match.
                    j = colourCount;
                }
            } while (++j < colourCount);
            pixels[i] = resultColor;
        }
    }

    /**
     * Loads eight frames for each of four cars and builds seven smaller copies of every frame by
     * nearest-neighbour sampling. Each resource holds a width short, a height short, then width *
     * height pixel shorts; the loaded frame becomes size index 7, and size s is (s + 1) / 8 of it,
     * so a 40-pixel-wide frame gives widths 5, 10, 15 up to 35.
     */
    protected static final void loadCars() throws Exception {
        int sizeX, sizeY;
        car.car_images = new short[4][NUMBER_OF_CAR_SIZES][NUMBER_OF_CAR_FRAMES][];
        for (int carId = 0; carId < 4; carId++) {
            for (int frameId = 0; frameId < NUMBER_OF_CAR_FRAMES; frameId++) {
                dis = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/" + car.CAR_FILES[carId] + frameId + ".bin"));
                sizeX = dis.readShort();
                sizeY = dis.readShort();
                // Heights are kept per car and size, not per frame, so the last frame read sets
                // the value for all frames of that car.
                car.car_image_heights[carId][NUMBER_OF_CAR_SIZES - 1] = (short) sizeY;
                car.car_frame_widths[NUMBER_OF_CAR_SIZES - 1][carId][frameId] = (short) sizeX;
                car.car_images[carId][NUMBER_OF_CAR_SIZES - 1][frameId] = new short[sizeX * sizeY];
                for (int i = 0; i < sizeX * sizeY; i++) {
                    car.car_images[carId][NUMBER_OF_CAR_SIZES - 1][frameId][i] = dis.readShort();
                }
                dis.close();
                dis = null;
                for (int size = 0; size < NUMBER_OF_CAR_SIZES - 1; size++) {
                    int nsizeX = (sizeX * (size + 1)) / NUMBER_OF_CAR_SIZES;
                    int nsizeY = (sizeY * (size + 1)) / NUMBER_OF_CAR_SIZES;
                    car.car_images[carId][size][frameId] = new short[nsizeX * nsizeY];
                    car.car_frame_widths[size][carId][frameId] = (byte) nsizeX;
                    car.car_image_heights[carId][size] = (byte) nsizeY;
                    for (int yi = 0; yi < nsizeY; yi++) {
                        for (int xi = 0; xi < nsizeX; xi++) {
                            // Maps each target pixel back to the full-size frame; with width 40
                            // scaled to 20, target column 7 reads source column 14.
                            car.car_images[carId][size][frameId][(yi * nsizeX) + xi] = car.car_images[carId][NUMBER_OF_CAR_SIZES - 1][frameId][(((yi * sizeY) / nsizeY) * sizeX) + ((xi * sizeX) / nsizeX)];
                        }
                    }
                }
            }
            // Each car adds 15 to the loading bar, and after all four the bar is set to 140.
            GameScreen.updateLoadingBar(GameScreen.loadingProgress + 15);
        }
        GameScreen.updateLoadingBar(140);
    }

    /**
     * Loads each scaled sprite and derives its smaller sizes the same way loadCars does, but with
     * SPRITE_SCALE_VALUES[objectid] sizes instead of eight; a sprite with 6 sizes keeps the file
     * image at index 5 and scales index s to (s + 1) / 6 of it.
     */
    protected static final void loadScaledSprites() throws Exception {
        for (int objectid = 0; objectid < SCALED_SPRITE_NAMES.length; objectid++) {
            int numSizes = SPRITE_SCALE_VALUES[objectid];
            // Arrays are only allocated on the first load, so a later call overwrites the same
            // arrays.
            if (null == myImage[objectid]) {
                myImage[objectid] = new short[numSizes][];
                mysizes[objectid] = new short[numSizes * 2];
            }
            int base = numSizes - 1;
            dis = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream(SCALED_SPRITE_NAMES[objectid] + ".bin"));
            int sizeX = dis.readShort();
            int sizeY = dis.readShort();
            myImage[objectid][base] = new short[sizeX * sizeY];
            mysizes[objectid][base * 2] = (byte) sizeX;
            mysizes[objectid][base * 2 + 1] = (byte) sizeY;
            for (int i = 0; i < myImage[objectid][base].length; i++) {
                myImage[objectid][base][i] = dis.readShort();
            }
            for (int size = 0; size < numSizes - 1; size++) {
                int nsizeX = (sizeX * (size + 1)) / numSizes;
                int nsizeY = (sizeY * (size + 1)) / numSizes;
                myImage[objectid][size] = new short[nsizeX * nsizeY];
                mysizes[objectid][size * 2] = (byte) nsizeX;
                mysizes[objectid][size * 2 + 1] = (byte) nsizeY;
                for (int y = 0; y < nsizeY; y++) {
                    for (int x = 0; x < nsizeX; x++) {
                        myImage[objectid][size][(y * nsizeX) + x] = myImage[objectid][base][(((y * sizeY) / nsizeY) * sizeX) + ((x * sizeX) / nsizeX)];
                    }
                }
            }
            dis.close();
            dis = null;
            // Each sprite adds 2 to the loading bar, and the bar ends at 176.
            GameScreen.updateLoadingBar(GameScreen.loadingProgress + 2);
        }
        GameScreen.updateLoadingBar(176);
    }

    static int GetProp(String prop) {
        return 0;
    }

    /**
     * Because the ring is sorted by position, only the front can be behind the player; this
     * advances nearest_object past those entries and wraps it from 34 to 0.
     */
    protected final static void cull_road_objects() {
        while (object_pos_on_road[nearest_object] < course_pos && active_objects > 0) {
            active_objects--;
            nearest_object++;
            if (nearest_object == NUMBER_OF_OBJECTS) {
                nearest_object = 0;
            }
        }
    }

    /**
     * Reads the object script and appends objects after the last active one until the ring is
     * full, the script ends, or a -6 code stops reading. Codes: -2 n starts a loop of n passes, -3
     * ends a pass, -1 ends the list, -5 skips the next object, -4 hides objects for the rest of
     * this call, -7 adds a side road, and any other value is an object type followed by a distance
     * byte and a lateral byte. Positions are counted from trackSectionCoursePos, the start of the
     * section being read.
     */
    protected final static void update_road_objects() {
        int k;
        int loop_count = 0;
        int loop_start_pos = 0;
        int loop_base = 0;
        int loop_active = 0;
        int object_invisible = 0;
        int skip_object = 0;
        int skip_after = 0;
        int ok_to_add;
        int added = 0;
        if (active_objects < NUMBER_OF_OBJECTS && course_objs_left) {
            // Index of the last active object; its position becomes the minimum k for new objects.
            ok_to_add = nearest_object + active_objects - 1;
            if (active_objects == 0) {
                k = 0;
            } else {
                if (ok_to_add >= NUMBER_OF_OBJECTS) {
                    ok_to_add -= NUMBER_OF_OBJECTS;
                }
                k = object_pos_on_road[ok_to_add];
            }
            // First free slot after the last active object.
            ok_to_add++;
            course_obj_type = -1;
            if (ok_to_add >= NUMBER_OF_OBJECTS) {
                ok_to_add -= NUMBER_OF_OBJECTS;
            }
            if (course_objs_left) {
                do {
                    if (course_obj_type == -1) {
                        while (course_obj_type == -1 && course_objs_left) {
                            skip_object = 0;
                            course_obj_type = map_data[course_obj_array_pos++];
                            if (course_obj_type == -2) {
                                loop_active = 1;
                                loop_base = 0;
                                // Inside a loop the distance byte is multiplied by an object
                                // counter that starts at 0, so one object with distance 5 repeated
                                // 3 times lands at 0, 50 and 100 past the section start.
                                loop_count = map_data[course_obj_array_pos++];
                                loop_start_pos = course_obj_array_pos;
                                course_obj_type = -1;
                            } else if (course_obj_type == -3) {
                                loop_count--;
                                if (loop_count > 0) {
                                    course_obj_array_pos = loop_start_pos;
                                } else {
                                    loop_active = 0;
                                }
                                course_obj_type = -1;
                            } else if (course_obj_type == -1) {
                                course_objs_left = false;
                            } else if (course_obj_type == -5) {
                                course_obj_type = -1;
                                skip_object = 1;
                            } else if (course_obj_type == -4) {
                                course_obj_type = -1;
                                // object_invisible is not cleared within this call, so every
                                // object read after it here is consumed without being stored.
                                object_invisible = 1;
                            } else if (course_obj_type == -6) {
                                // course_obj_type stays -6, so the reading loop exits, nothing is
                                // stored, and the outer loop ends because of skip_after.
                                skip_after = 1;
                                skip_object = 1;
                            } else if (course_obj_type == -7) {
                                // The first byte is an offset in tens of positions from the
                                // section start and the second the details value used as both side
                                // flags and length.
                                byte side_road_year = map_data[course_obj_array_pos++];
                                int side_road_details = map_data[course_obj_array_pos++] & 0x00FF;
                                int group=0;
                                // find the first free side road entry
                                for (group = 0; group <= 9 && (sideroads[group + 2] & 3) != 0; group += 3) {
                                    ;
                                }
                                // With all four entries in use the side road is dropped.
                                if (group <= 9) {
                                    sideroads[group] = trackSectionCoursePos + (10 * side_road_year);
                                    sideroads[group + 1] = SIDEROAD_COL;
                                    sideroads[group + 2] = side_road_details;
                                }
                                course_obj_type = -1;
                            } else {
                                byte x = map_data[course_obj_array_pos++];
                                int xpos = 0;
                                if (loop_active != 0) {
                                    xpos = loop_base * (x * 10);
                                    loop_base++;
                                } else {
                                    xpos = x * 10;
                                }
                                course_obj_roadpos = map_data[course_obj_array_pos++];
                                course_obj_course_pos = trackSectionCoursePos + xpos;
                            }
                        }
                    }
                    if (course_objs_left && object_invisible == 0 && skip_object == 0) {
                        // Objects behind the last stored one are skipped so the ring stays sorted
                        // for cull_road_objects and sortActiveObjects.
                        if (course_obj_course_pos >= k) {
                            k = course_obj_course_pos;
                            object_pos_on_road[ok_to_add] = course_obj_course_pos;
                            object_xpos[ok_to_add] = (byte) course_obj_roadpos;
                            object_type[ok_to_add] = (byte) course_obj_type;
                            object_active[ok_to_add] = true;
                            ok_to_add++;
                            if (ok_to_add == NUMBER_OF_OBJECTS) {
                                ok_to_add = 0;
                            }
                            added++;
                        }
                        // Clearing the type makes the next pass read a fresh script entry.
                        course_obj_type = -1;
                    }
                } while (ok_to_add != nearest_object && course_objs_left && skip_after == 0);
                active_objects += added;
            }
        }
    }

    /**
     * Links the objects already inside the look-ahead from farthest to nearest through
     * object_order so paint can walk them in draw order. Objects beyond course_pos +
     * MAP_BUFFER_LENGTH are left out of objects_to_draw, and next_object ends at the farthest
     * visible one.
     */
    protected final static void sortActiveObjects() {
        objects_to_draw = active_objects;
        next_object = nearest_object + active_objects - 1;
        if (next_object >= NUMBER_OF_OBJECTS) {
            next_object -= NUMBER_OF_OBJECTS;
        }
        // With no active objects and nearest_object 0 the index is -1, which wraps to 34.
        if (next_object < 0) {
            next_object += NUMBER_OF_OBJECTS;
        }
        while (object_pos_on_road[next_object] >= course_pos + MAP_BUFFER_LENGTH && objects_to_draw > 0) {
            next_object--;
            if (next_object < 0) {
                next_object += NUMBER_OF_OBJECTS;
            }
            objects_to_draw--;
        }
        int last_object = next_object;
        int object_back;
        for (int in = 0; in < objects_to_draw; in++) {
            object_back = last_object - 1;
            if (object_back < 0) {
                object_back += NUMBER_OF_OBJECTS;
            }
            object_order[last_object] = (byte) object_back;
            last_object = object_back;
        }
    }

    /**
     * time counts tenths of a second and the result is minutes, seconds and hundredths; 754 gives
     * 75400 ms, so 1 minute, 15 seconds and 40 hundredths, printed as 1:15:40.
     */
    protected final static String getTimeString(long time) {
        long ms = time * 100;
        int mins = (int) ((ms / 1000) / 60);
        int int_secs = (int) (ms - mins * 1000 * 60);
        int secs = int_secs / 1000;
        int hundredths = (int) ((ms % 1000) / 10);
        String secsText = null;
        String hundredthsText = null;
        if (secs < 10) {
            secsText = "0" + secs;
        } else {
            secsText = "" + secs;
        }
        if (hundredths < 10) {
            hundredthsText = "0" + hundredths;
        } else {
            hundredthsText = "" + hundredths;
        }
        return "" + mins + ":" + secsText + ":" + hundredthsText;
    }

    /**
     * Moves the player's car, then writes one ring row per course position the player advanced so
     * the buffer again covers MAP_BUFFER_LENGTH positions ahead. Rows come from the section
     * script, a section command giving a length and the other commands setting the curve and hill
     * slopes that each row adds to line_x and line_height.
     */
    protected final static void update_road_buffer() {
        int lastSlope = horizon_angle;
        // Saves the x of the row nearest the player before rows are overwritten;
        // calc_road_screen_pos compares it with the new nearest row to scroll the horizon.
        horizon_angle = mapx[linetofill];
        // Cars stay still during the countdown.
        if (!starting) {
            car.updateCars();
        }
        course_pos = car.cars[0].car_course_pos;
        cull_road_objects();
        // Equals the distance the player moved since the last call; with course_draw_pos 520 and
        // course_pos 30 it writes 10 rows, and on the first call 500.
        int rowsToFill = MAP_BUFFER_LENGTH - (course_draw_pos - course_pos);
        boolean hasCornerEvent;
        hasCornerEvent = false;
        for (int i = 0; i < rowsToFill; i++) {
            // get_next counts rows left in the current section, so commands are read until one
            // supplies a new section length.
            while (get_next == 0) {
                byte command = map_data[course_array_pos++];
                if (command >= 0 && command <= 2) {
                    // Section commands 0 to 2 give a length in tens of rows and also pull the
                    // objects for that section.
                    get_next = map_data[course_array_pos++] * 10;
                    update_road_objects();
                    trackSectionIndex++;
                    lastTrackSectionCoursePos = trackSectionCoursePos;
                    trackSectionCoursePos += get_next;
                    if (course_array_pos >= course_obj_base_pos) {
                        endCoursePos = trackSectionCoursePos;
                    }
                    // A corner command stored its code at cornerBufferIndex; the following section
                    // command records that section's start position and moves to the next slot.
                    if (hasCornerEvent) {
                        cornerBufferContentsPositions[cornerBufferIndex] = lastTrackSectionCoursePos;
                        cornerBufferIndex++;
                    }
                } else if (command == 3) {
                    line_x = map_data[course_array_pos++];
                    line_height = map_data[course_array_pos++];
                    map_w = map_data[course_array_pos++];
                    xmod = 0;
                    hmod = 0;
                } else if (command >= 7 && command <= 30) {
                    map_x_timer = 10 * map_data[course_array_pos++];
                    xmod = map_data[course_array_pos++];
                    if (command % 2 == 1) {
                        xmod = -xmod;
                    }
                    if (flipmap != 0) {
                        xmod = -xmod;
                    }
                    cornerBufferContents[cornerBufferIndex] = (byte) command;
                    hasCornerEvent = true;
                } else if (command == 4) {
                    // Command 4 restarts the section script from the start of map_data.
                    course_array_pos = 0;
                }
                else if (command == 32) {
                    // Each border switch row alternately opens and closes a water span, starting
                    // with opening.
                    border_switch_pos = course_draw_pos + i;
                    border_col1 = border_col0;
                    border_col0 = border_cols[map_data[course_array_pos++]];
                    if (isDrawingWater) {
                        water_end_pos = border_switch_pos;
                        isDrawingWater = false;
                    } else {
                        water_start_pos = border_switch_pos;
                        isDrawingWater = true;
                    }
                }
                else if (command == 33) {
                    hmod = 6;
                } else if (command == 34) {
                    hmod = 0;
                } else if (command == 35) {
                    hmod = -4;
                } else if (command == 36) {
                    hmod = 0;
                } else if (command == 31) {
                    map_w = map_data[course_array_pos++];
                }
            }
            // With xmod 3 for a 50-row curve, line_x ends 150 higher than where the curve began.
            line_x = line_x + xmod;
            line_height = line_height + hmod;
            mapx[linetofill] = line_x;
            maph[linetofill] = (short) (line_height);
            if (map_x_timer > 0) {
                map_x_timer--;
                if (map_x_timer == 0) {
                    xmod = 0;
                }
            }
            linetofill++;
            if (linetofill == MAP_BUFFER_LENGTH) {
                linetofill = 0;
            }
            get_next--;
        }
        course_draw_pos += rowsToFill;
        sortActiveObjects();
        paintvalid = true;
        // Entries are assumed in ascending position; the first one not behind the player stops the
        // scan, and the passed ones are shifted out.
        int lastPassedCorner = -1;
        for (int i = 0; (i < cornerBufferContents.length) && (cornerBufferContentsPositions[i] < course_pos); i++) {
            lastPassedCorner = i;
        }
        if (lastPassedCorner >= 0) {
            boolean addedfirst = false;
            for (int i = 0; i < cornerBufferContents.length; i++) {
                // With positions 100, 200, 300 and course_pos 250, lastPassedCorner is 1, so entry
                // 2 moves to slot 0 and the slots with nothing left to copy are zeroed.
                if (i + (lastPassedCorner + 1) > cornerBufferContents.length - 1) {
                    cornerBufferContents[i] = 0;
                    cornerBufferContentsPositions[i] = 0;
                } else {
                    if (!addedfirst) {
                        cornerBufferIndex = (byte) i;
                    }
                    addedfirst = true;
                    cornerBufferContents[i] = cornerBufferContents[i + (lastPassedCorner + 1)];
                    cornerBufferContentsPositions[i] = cornerBufferContentsPositions[i + (lastPassedCorner + 1)];
                }
            }
        }
    }

    /**
     * Projects each buffered row, nearest first, to a screen y in mapY, a road centre in
     * mapXMiddle and a half-width in mapXOffset, all relative to the nearest row so the road bends
     * and rises ahead of the car. It also drops passed side roads, records where the border switch
     * meets the screen and scrolls the horizon.
     */
    static final protected void calc_road_screen_pos() {
        int sprite_scale = 208;
        int fill_pos = linetofill;
        int base_x = mapx[fill_pos];
        int base_h = maph[fill_pos];
        // The unary minus applies before the shift, so scrollx is the negated track position
        // divided by 256.
        scrollx = -car.cars[0].car_track_pos >> 8;
        int distance, distance_to_side;
        int last_screen_y = height;
        // drop side roads that are already behind the player
        if ((sideroads[2] & 3) != 0) {
            // Entry 0 ends at its start plus its details value; when that is behind the player,
            // the other entries move down one slot and the last is marked free.
            while (sideroads[0] + sideroads[2] < course_pos && (sideroads[2] & 3) != 0) {
                for (int i = 3; i < 12; i++) {
                    sideroads[i - 3] = sideroads[i];
                }
                sideroads[11] = 0;
            }
        }
        // Evaluates to 15960, with y_height_offset 26, so a flat row at distance 0 maps to 159 -
        // 26 = 133 and the farthest row at 499 maps to 26 - 26 = 0.
        maxycalc = (last_screen_y - 75) * 100 * 600 / 500;
        int y_height_offset = maxycalc / 600;
        if (car.cars[0].nitro != 0) {
            // For a positive nitro value the modifier cycles through -1, 0 and 1, giving widths of
            // 204, 208 and 211 and a one-pixel vertical shake.
            int nitromod = car.cars[0].nitro % 3 - 1;
            sprite_scale += (sprite_scale * nitromod) >> 6;
            y_height_offset += nitromod;
        }
        distance_to_side = border_switch_pos - course_pos;
        // Once the switch row is behind the player, the ground beyond it becomes the near colour.
        if (distance_to_side <= 0) {
            border_switch_height = 0;
            border_col1 = border_col0;
        }
        for (int i = 0; i < MAP_BUFFER_LENGTH; i++) {
            // Rows higher than the nearest one are treated as farther away by an eighth of the
            // height difference, raising hills on screen.
            distance = i + ((maph[fill_pos] - base_h) >> 3);
            int y = (maxycalc / (distance + 100));
            int y_mod = y - y_height_offset;
            // The lateral offset from the nearest row, divided by 256, is used as an angle in
            // degrees and its sine scaled by the screen width.
            int x_mod = sin(mapx[fill_pos] - base_x >> 8) * sprite_scale >> 8;
            if (i == distance_to_side) {
                border_switch_height = y_mod;
            }
            // The half-width falls with distance: at row 0 it is 288 * 163 * 208 >> 15 = 297, and
            // at row 499 it is 288 * 27 * 208 >> 15 = 49.
            int road_half_width = ((144 * 2) * (16384 / (100 + i)) * (sprite_scale)) >> 15;
            int x1 = (sprite_scale / 2) + x_mod;
            // rows hidden behind a nearer row are pushed off screen
            if (y_mod >= last_screen_y) {
                y_mod = y_mod + 4096;
            } else {
                last_screen_y = y_mod;
            }
            // The player's lateral offset moves the centre in proportion to the row width, so near
            // rows shift more than far ones.
            x1 = x1 + ((road_half_width * scrollx) >> 6);
            mapXMiddle[i] = (short) x1;
            mapY[i] = (short) (y_mod);
            mapXOffset[i] = (short) road_half_width;
            fill_pos++;
            if (fill_pos == MAP_BUFFER_LENGTH) {
                fill_pos = 0;
            }
        }
        // Scrolls the backdrop by how far the nearest row's x moved, wrapping at 2048 so horizon_x
        // stays non-negative.
        horizon_x = horizon_x - (mapx[linetofill] - horizon_angle);
        while (horizon_x < 0) {
            horizon_x += 2048;
        }
    }

    /**
     * Draws one frame from back to front: sky, ground and backdrops, then road rows from the
     * horizon down, then objects, opponents and the ghost per row in the same order, then the
     * player's car and any overlay text. mapY holds positions 128 pixels above the screen, so rows
     * with mapY below last_y1 are the ones on screen.
     */
    protected static final void paint(Graphics g) {
        int y, x, rowend, ghost_x;
        int next_water_row = 0;
        int next_border_switch_row = 0;
        g.setClip(0, 0, width, height);
        g.clipRect(0, 0, width, height);
        if (!paintvalid) {
            return;
        }
        if (!GameScreen.paused && !starting) {
            ghost_tick++;
        }
        // Every GHOST_TICKCOUNT paint calls one record entry is exchanged: the player's advance in
        // units of 4 positions, capped to 0 to 255, plus the lateral byte goes out, and the
        // ghost's entry comes back.
        if (ghost_tick >= GHOST_TICKCOUNT) {
            ghost_basepos = ghost_basepos + ghost_diff;
            ghost_base_leftright = ghost_leftright;
            int ghostnextpos = (car.cars[0].car_course_pos - old_ghostpos) / 4;
            if (ghostnextpos < 0) {
                ghostnextpos = 0;
            }
            if (ghostnextpos > 255) {
                ghostnextpos = 255;
            }
            // Only the recorded amount is added, so progress lost by rounding or capping carries
            // into the next entry; 1030 positions record as 255 and leave 10 over.
            old_ghostpos = old_ghostpos + ghostnextpos * 4;
            // record the player's progress and read back the ghost's, high byte is the lateral position
            char ghost_record_entry_data = connected.ghost_record_entry((char) (ghostnextpos + (car.cars[0].car_track_pos & 0x00FF00)));
            // The high byte is sign-extended to a multiple of 256 and the low byte times 4 is the
            // ghost's advance; entry 0xFE10 gives a lateral value of -512 and an advance of 64.
            ghost_leftright = (ghost_record_entry_data & 0x00FF00) << 16 >> 16;
            ghost_diff = (ghost_record_entry_data & 0x0000FF) * 4;
            ghost_tick = 0;
        }
        // Position and lateral offset move linearly from the last entry to the new one over the
        // tick count.
        int ghost_pos_in_map = ghost_basepos + (ghost_diff * ghost_tick / GHOST_TICKCOUNT + car.car_coll_height);
        int mod1 = 0, mod2 = 0;
        ghost_x = ghost_base_leftright + (ghost_leftright - ghost_base_leftright) * ghost_tick / GHOST_TICKCOUNT;
        // Stripes switch when bit 6 of the position changes, every 64 positions, or every 32
        // during nitro, so the road seems to pass faster.
        int striplength = 64;

        if (car.cars[0].nitro != 0) {
            striplength >>= 1;
        }
        int last_y1 = height - HEIGHT_OF_BACKDROPS;
        int backdrop_screen_y;
        int backdrop_offset_y;
        // The farthest row sets the horizon; if it was pushed off by the occlusion step, 4096 is
        // taken back off.
        backdrop_screen_y = mapY[MAP_BUFFER_LENGTH - 1];
        if (backdrop_screen_y > last_y1) {
            backdrop_screen_y -= 4096;
        }
        backdrop_screen_y -= 1;
        backdrop_offset_y = mapY[MAP_BUFFER_LENGTH - 1] + HEIGHT_OF_BACKDROPS;
        if (backdrop_offset_y > 4095) {
            backdrop_offset_y -= 4096;
        }
        // While the border switch is visible, the ground is split at its height into the far and
        // near colours.
        if (border_switch_height != 0) {
            int bh = border_switch_height;
            if (bh >= height - backdrop_offset_y) {
                bh = height - backdrop_offset_y - 1;
            }
            g.setColor(border_col0);
            g.fillRect(0, backdrop_offset_y, width, bh + 1);
            g.setColor(border_col1);
            g.fillRect(0, backdrop_offset_y + bh, width, height - backdrop_offset_y - bh + 1);
        } else {
            g.setColor(border_col1);
            g.fillRect(0, backdrop_offset_y, width, height - backdrop_offset_y + 1);
        }
        g.setColor(sky_col);
        g.fillRect(0, 0, width, backdrop_offset_y - HEIGHT_OF_GROUND);
        // The cloud backdrop sits fully above the horizon and the ground backdrop overlaps it by
        // its 44-pixel height.
        drawBackgroundTiled(g, horizon_x, backdrop_offset_y - HEIGHT_OF_BACKDROPS, cloudBackdrop);
        drawBackgroundTiled(g, horizon_x, backdrop_offset_y - HEIGHT_OF_GROUND, groundBackdrop);
        boolean usesRoadCol0 = (course_pos + MAP_BUFFER_LENGTH - 1 & striplength) == striplength;
        if (usesRoadCol0) {
            g.setColor(road_col0);
        } else {
            g.setColor(road_col1);
        }
        // Picks the farthest side road entry that is in use and starts within the look-ahead;
        // paint steps to nearer entries as rows pass out of each one, and stops at entry 0.
        int next_sideroad = 9;
        while (next_sideroad > 0) {
            if ((course_pos + MAP_BUFFER_LENGTH >= (sideroads[next_sideroad])) && ((sideroads[next_sideroad + 2] & 3) != 0)) {
                break;
            }
            next_sideroad -= 3;
        }
        int screen_y;
        // Each visible row is filled from the previous row's y down to its own y, so gaps between
        // projected rows are covered.
        for (int i = MAP_BUFFER_LENGTH - 1; i >= 0; i--) {
            screen_y = mapY[i];
            if (screen_y < last_y1 && screen_y + HEIGHT_OF_BACKDROPS > 0) {
                boolean rowUsesRoadCol0 = (((course_pos + i) & striplength) == striplength);
                // Positions 61 to 69 form the start band and the 9 positions after endCoursePos
                // the finish band.
                if (((course_pos + i) > 60 && (course_pos + i) < 70) 
                        || (endCoursePos != 0 && ((course_pos + i) > endCoursePos && (course_pos + i) < endCoursePos + 10))) {
                    g.setColor(road_col2);
                } else if (rowUsesRoadCol0 != usesRoadCol0) {
                    usesRoadCol0 = rowUsesRoadCol0;
                    if (usesRoadCol0) {
                        g.setColor(road_col0);
                    } else {
                        g.setColor(road_col1);
                    }
                }
                x = mapXMiddle[i];
                mod1 = mapXOffset[i];
                rowend = x + mod1;
                x = x - mod1;
                // A row one pixel below the previous one needs only a line; otherwise a rectangle
                // spans the gap.
                if ((screen_y - backdrop_screen_y) == 1) {
                    y = screen_y + HEIGHT_OF_BACKDROPS;
                    g.drawLine(x, y, rowend + 1, y);
                    // Within a side road, bit 0 paints the left verge and bit 1 the right verge;
                    // the road colour is then forced back to road_col0 so the stripe check sets
                    // the right colour again.
                    if ((sideroads[next_sideroad + 2] & 3) != 0 && (i + course_pos >= sideroads[next_sideroad])) {
                        if ((i + course_pos) < (sideroads[next_sideroad] + sideroads[next_sideroad + 2])) {
                            g.setColor(sideroads[next_sideroad + 1]);
                            if ((sideroads[next_sideroad + 2] & 1) == 1) {
                                g.drawLine(0, y, x, y);
                            }
                            if ((sideroads[next_sideroad + 2] & 2) == 2) {
                                g.drawLine(rowend, y, width, y);
                            }
                            g.setColor(road_col0);
                            usesRoadCol0 = true;
                        }
                    } else {
                        if (next_sideroad != 0) {
                            next_sideroad -= 3;
                        }
                    }
                } else {
                    y = backdrop_screen_y + HEIGHT_OF_BACKDROPS;
                    g.fillRect(x, y, rowend - x + 1, screen_y - backdrop_screen_y + 1);
                    if ((sideroads[next_sideroad + 2] & 3) != 0 && (i + course_pos >= sideroads[next_sideroad])) {
                        if ((i + course_pos) < (sideroads[next_sideroad] + sideroads[next_sideroad + 2])) {
                            g.setColor(sideroads[next_sideroad + 1]);
                            if ((sideroads[next_sideroad + 2] & 1) == 1) {
                                g.fillRect(0, y, x, screen_y - backdrop_screen_y + 1);
                            }
                            if ((sideroads[next_sideroad + 2] & 2) == 2) {
                                g.fillRect(rowend, y, width, screen_y - backdrop_screen_y + 1);
                            }
                            g.setColor(road_col0);
                            usesRoadCol0 = true;
                        }
                    } else {
                        if (next_sideroad != 0) {
                            next_sideroad -= 3;
                        }
                    }
                }
                backdrop_screen_y = screen_y;
            }
        }
        // Second far-to-near pass so nearer sprites overwrite farther ones.
        int pmap = 0;
        int mapno;
        for (int i = MAP_BUFFER_LENGTH - 1; i >= 0; i--) {
            backdrop_screen_y = mapY[i] + HEIGHT_OF_BACKDROPS;
            if (backdrop_screen_y > 4095) {
                backdrop_screen_y -= 4096;
            }
            // Objects linked by sortActiveObjects are drawn when the pass reaches their row.
            while (objects_to_draw > 0 && (object_pos_on_road[next_object]) == (course_pos + i)) {
                byte image_id = object_type[next_object];
                x = mapXMiddle[i];
                mod2 = mapXOffset[i];
                pmap = MAP_BUFFER_LENGTH - i;
                // The size index grows as the row gets nearer; for an 8-size sprite MAP_SPR_SCALE
                // is 1040, so row 0 gives 500 * 1040 >> 16 = 7, the largest, and row 499 gives 0.
                mapno = pmap * MAP_SPR_SCALE[image_id] >> 16;
                y = backdrop_screen_y - mysizes[image_id][(mapno * 2) + 1];
                int sx = mysizes[image_id][(mapno * 2)];
                int sy = mysizes[image_id][(mapno * 2) + 1];
                // The lateral byte is scaled by the row half-width over 64, then the sprite is
                // centred on that x.
                int xx = (((object_xpos[next_object] * mod2) >> 6) + x) - (sx >> 1);
                if (null == myImage[image_id][mapno]) {
                } else {
                    drawPixelsFromShort(g, myImage[image_id][mapno], xx, y, sx, sy, 0);
                }
                next_object = object_order[next_object];
                objects_to_draw--;
                // If the next object in the chain sits exactly at water_end_pos, it is consumed
                // without drawing.
                if (objects_to_draw != 0 && (object_pos_on_road[next_object]) == water_end_pos) {
                    next_object = object_order[next_object];
                    objects_to_draw--;
                }
            }
            int car_scale;
            // Opponents are drawn only on the row equal to their exact course position and use the
            // eight size steps of MAP_SPR_SCALE[3].
            for (int a = 1; a < activeCars; a++) {
                if ((course_pos + i) == car.cars[a].car_course_pos) {
                    car_scale = (MAP_BUFFER_LENGTH - i) * MAP_SPR_SCALE[3] >> 16;
                    car.cars[a].currentScale = (short) car_scale;
                    if (backdrop_screen_y < height) {
                        car.cars[a].y = backdrop_screen_y - car.car_image_heights[car.cars[a].carIndex][car_scale];
                    }
                    car.cars[a].z = i;
                    car.cars[a].paint(g);
                    // The clip is set back to the full screen after each car is painted.
                    g.setClip(0, 0, width, height);
                    g.clipRect(0, 0, width, height);
                }
            }
            // The ghost is drawn only when ghosts are enabled for the current track and a
            // recording is loaded.
            if (GameScreen.areGhostsActivated[GameScreen.trTrack] == 1) {
                if (connected.ghost_loaded && ((course_pos + i) == (ghost_pos_in_map))) {
                    ghostX = mapXMiddle[i];
                    int ghostscale = 0;
                    for (int j = spriteScaleConstants.length - 1; j >= 0; j--) {
                        if (i <= spriteScaleConstants[j]) {
                            ghostscale = j;
                            break;
                        }
                    }
                    if (ghostscale > NUMBER_OF_CAR_FRAMES - 1) {
                        ghostscale = NUMBER_OF_CAR_FRAMES - 1;
                    }
                    ghostScale = (short) ghostscale;
                    ghostY = backdrop_screen_y - car.car_image_heights[0][ghostscale];
                    // The lateral value is a multiple of 256, so the shift by 14 scales it like an
                    // object's lateral byte over 64; -512 acts as -2.
                    ghostX += (mapXOffset[i] * ghost_x) >> 14;
                    ghostX -= mysizes[13][ghostScale * 2] >> 1;
                    g.setClip(0, 0, width, height);
                    g.clipRect(0, 0, width, height);
                    drawPixelsFromShort(g, myImage[13][ghostScale], ghostX, ghostY, mysizes[13][ghostScale * 2], mysizes[13][ghostScale * 2 + 1], 0);
                }
            }
        }
        // Opponents behind the player get z of -1.
        for (int a = 1; a < activeCars; a++) {
            if (course_pos > car.cars[a].car_course_pos) {
                car.cars[a].z = -1;
            }
        }
        // The player's car is drawn last so it covers everything on the road.
        car.cars[0].paint(g);
        g.setClip(0, 0, width, height);
        g.clipRect(0, 0, width, height);
        if (starting || ending || wipeout) {
            drawOverlay(g);
        }
        // After more than 50 timer ticks the finish text shows; a winner's text is centred at x 52
        // and starts at y 52, any other place is centred at x 104.
        if (ending) {
            g.setFont(GameScreen.smallFont);
            if (stateTimer > 50) {
                int labelY = GameScreen.INGAME_TEXTY;
                if (car.place == 1) {
                    labelY = 52;
                }
                int labelX = 104 - (GameScreen.stringWidth(pos[0]) >> 1);
                if (car.place == 1) {
                    labelX = 52 - (GameScreen.stringWidth(pos[0]) >> 1);
                }
                GameScreen.drawString(g, "" + pos[0], labelX, labelY);
                labelY += GameScreen.ENDTEXT_YINCREMENT;
                labelX = 104 - (GameScreen.stringWidth(pos[car.place]) >> 1);
                if (car.place == 1) {
                    labelX = 52 - (GameScreen.stringWidth(pos[car.place]) >> 1);
                }
                GameScreen.drawString(g, "" + pos[car.place], labelX, labelY);
                labelY += GameScreen.ENDTEXT_YINCREMENT;
                labelX = 104 - (GameScreen.stringWidth(car.timeLabel) >> 1);
                if (car.place == 1) {
                    labelX = 52 - (GameScreen.stringWidth(car.timeLabel) >> 1);
                }
                GameScreen.drawString(g, car.timeLabel, labelX, labelY);
                labelY += GameScreen.ENDTEXT_YINCREMENT;
                labelX = 104 - (GameScreen.stringWidth(timeString) >> 1);
                if (car.place == 1) {
                    labelX = 52 - (GameScreen.stringWidth(timeString) >> 1);
                }
                GameScreen.drawString(g, timeString, labelX, labelY);
            } else {
                int labelY = GameScreen.INGAME_TEXTY;
                if (car.place == 1) {
                    labelY = 52;
                }
                for (int x0 = 0; x0 < GameScreen.vHelpPage.size(); x0++) {
                    GameScreen.drawMenuText(GameScreen.vHelpPage.elementAt(x0).toString(), g, GameScreen.ENDTEXT_XPOS, labelY, 0xffffff);
                    labelY += GameScreen.ENDTEXT_FONTHEIGHT;
                }
            }
        } else if (starting) {
            g.setFont(GameScreen.largeFont);
            int labelX = 52 - (GameScreen.largeFont.stringWidth(start[countDownIndex]) >> 1);
            GameScreen.drawString(g, "" + start[countDownIndex], labelX, GameScreen.INGAME_TEXTY);
            // The pause hint is hidden one countdown step in four, so it blinks.
            if ((countdown % 4) != 0) {
                g.setFont(GameScreen.smallFont);
                GameScreen.drawString(g, GameScreen.pauseText, width - GameScreen.stringWidth(GameScreen.pauseText), 198);
            }
        } else if (wipeout) {
            g.setFont(GameScreen.smallFont);
            if (stateTimer > 50) {
                int labelX = 104 - (GameScreen.stringWidth(GameScreen.wipeoutText) >> 1);
                GameScreen.drawString(g, GameScreen.wipeoutText, labelX, GameScreen.INGAME_TEXTY);
            } else {
                int labelY = GameScreen.INGAME_TEXTY;
                for (int x0 = 0; x0 < GameScreen.vHelpPage.size(); x0++) {
                    GameScreen.drawMenuText(GameScreen.vHelpPage.elementAt(x0).toString(), g, GameScreen.ENDTEXT_XPOS, labelY, 0xffffff);
                    labelY += GameScreen.ENDTEXT_FONTHEIGHT;
                }
            }
        }
    }

    /**
     * Draws the backdrop and its mirror image side by side repeatedly, so the pattern repeats
     * every two image widths and has no visible seam. x0 is the scroll in 64ths of a pixel; with a
     * 128-wide image and x0 6400 the start is 100, moved back to -156, and pairs are drawn at -156
     * and 100.
     */
    public static void drawBackgroundTiled(Graphics g, int x0, int y0, Image Backdrop) {
        int n, wh, backX;
        wh = Backdrop.getWidth();
        n = wh * 2;
        backX = x0 >> 6;
        backX = backX % n;
        // Moving the start left by a full pair makes the first tile begin at or left of the screen
        // edge.
        if (backX > 0) {
            backX = backX - n;
        }
        while (backX < width) {
            // Anchor 20 is top and left.
            g.drawRegion(Backdrop, 0, 0, wh, Backdrop.getHeight(), 0, backX, y0, 20);
            g.drawRegion(Backdrop, 0, 0, wh, Backdrop.getHeight(), Sprite.TRANS_MIRROR, backX + wh, y0, 20);
            backX += n;
        }
    }

    protected static int water_start_pos = 0;
    protected static int water_end_pos = 0;
    protected static boolean isDrawingWater = false;
    protected static final byte RETURN_TIME = 100;
    /**
     * paint switches from the help page to the result or wipeout text once this is above 50.
     */
    protected static byte stateTimer = RETURN_TIME;
    private final static int OVERLAYY = 40;
    private final static int OVERLAYH = 130;
    private final static int overlayPolygonX[] =
    {
        0, width, width, 0,
    };
    private final static int overlayPolygonY[] =
    {
        OVERLAYY, OVERLAYY, OVERLAYY + OVERLAYH, OVERLAYY + OVERLAYH
    };
    protected static boolean isTimePostable = false;
    protected static String displayText = null;

    /**
     * Dims the band between rows 40 and 170 with translucent black and edges it with white lines.
     * Wipeouts and non-winning finishes add the first portrait; the countdown and a first place
     * add green stripes and girlImage at the right edge.
     */
    public static final void drawOverlay(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setColor(0xffffff);
        g.drawLine(0, OVERLAYY - 1, width, OVERLAYY - 1);
        dg.setARGBColor(0x96000000);
        dg.fillPolygon(overlayPolygonX, 0, overlayPolygonY, 0, 4, 0x96000000);
        if ((ending && car.place != 1) || wipeout) {
            GameScreen.drawMenuImage(g, GameScreen.portraits[0], OVERLAYY + 5, false);
        }
        g.setColor(0xffffff);
        g.drawLine(0, OVERLAYY + OVERLAYH, width, OVERLAYY + OVERLAYH);
        if (starting || (ending && car.place == 1)) {
            g.setColor(0x77BB88);
            g.fillRect(0, OVERLAYY + 3, width, 4);
            g.fillRect(0, OVERLAYY + 9, width, 1);
            g.fillRect(0, (OVERLAYY + OVERLAYH) - 6, width, 4);
            g.fillRect(0, (OVERLAYY + OVERLAYH) - 9, width, 1);
            g.drawImage(GameScreen.girlImage, width - GameScreen.girlImage.getWidth(), OVERLAYY, 20);
        }
        g.setColor(0xff, 0xff, 0xff);
    }

    /**
     * Draws a width-by-height block of 4444 ARGB shorts with transparency at (x, y), using the
     * width as the scan length and manipulation as the flip.
     */
    public static final void drawPixelsFromShort(Graphics g, short[] pixels, int x, int y, int width, int height, int manipulation) {
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, width, x, y, width, height, manipulation, 4444);
    }

    /**
     * Takes an angle in whole degrees of any sign; -30 reads entry 330.
     */
    public static final int sin(int x) {
        int y;
        y = x % 360;
        if (y < 0) {
            y = 360 + y;
        }
        return sinTable[y];
    }

    /**
     * Takes an angle in 256ths of a degree and interpolates between neighbouring entries,
     * returning a value 256 times the table scale; 2.5 degrees, or 640, gives entry 2 times 256
     * plus half the step to entry 3.
     */
    public static final int sin256(int x) {
        int y;
        int m;
        y = (x >> 8) % 360;
        if (y < 0) {
            y = 360 + y;
        }
        m = (y + 1) % 360;
        int x1 = x & 255;
        short v = sinTable[y];
        return (((v << 8) + ((sinTable[m] - v) * x1)));
    }

    /**
     * Must run before sin, sin256, calc_road_screen_pos or paint, since they read sinTable and
     * MAP_SPR_SCALE.
     */
    public static final void init_math() throws ClassNotFoundException, IOException {
        DataInputStream dis = new DataInputStream(Class.forName("GameMIDlet").getResourceAsStream("/sintab.bin"));
        for (int i = 0; i < 180; i++) {
            sinTable[i] = dis.readShort();
            // The second half uses the fact that the sine of an angle plus 180 degrees is its
            // negation.
            sinTable[i + 180] = (short) (-sinTable[i]);
        }
        dis.close();
        for (int i = 0; i < SPRITE_SCALE_VALUES.length; i++) {
            // Converts a row count into a size index in 16.16 fixed point: with 6 sizes, 500 rows
            // give steps of 84 rows, and the factor is 65536 / 84 = 780.
            MAP_SPR_SCALE[i] = (1 << 16) / (((MAP_BUFFER_LENGTH + SPRITE_SCALE_VALUES[i] - 1) / SPRITE_SCALE_VALUES[i]));
        }
    }

    /**
     * Clearing every details value marks all four side road entries free for update_road_objects;
     * the start positions are left as they were.
     */
    public static final void init_level() {
        sideroads[1] = road_col0;
        sideroads[2] = 0;
        sideroads[4] = road_col0;
        sideroads[5] = 0;
        sideroads[7] = road_col0;
        sideroads[8] = 0;
        sideroads[10] = road_col0;
        sideroads[11] = 0;
    }
}
