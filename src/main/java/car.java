/*
 * Simulates and draws racing cars, each holding a lateral road position, a distance along the
 * course, a speed and flags for steering, sliding, spinning, crashing, sinking and repositioning.
 * updateCars is the per-tick driver: it turns player keys or simple AI rules into input flags,
 * calls update_pos (which runs car_logic for physics and repositionCar for sideways pushes), runs
 * object and car-to-car collision checks, applies health loss, ranks the player and handles the
 * finish with prizes, saved records and result text. paint draws one car as a scaled and possibly
 * mirrored sprite with dust and nitro effects, and for the player also draws the HUD, radar and
 * place. All cars share the static cars array, whose slot 0 is the player, and read and write
 * state held in gvroad and GameScreen. isDamaged and isColliding are set during a tick and cleared
 * by updateCars, so the order of its loops matters.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class car {

    /**
     * Number of ticks an AI car's steering input is suppressed after a car-to-car collision;
     * updateCars counts damageCounter down once per tick while the car is in the buffer.
     */
    private static final int DAMAGE_TIME = 11;
    public int damageCounter = 0;
    // Player specific
    public static final int radarX = 23;
    public static final int markerX = 19;
    /**
     * Set by either collision check during a tick and consumed then cleared in the health loop of
     * updateCars, so a car loses at most one health point per tick however many hits it takes.
     */
    private boolean isDamaged = false;
    /**
     * Sideways drift caused by the road's curve, worked out in car_logic from speed and track
     * shape; the AI rules in updateCars also read it to decide steering and braking.
     */
    protected int road_offset_pos = 0;

    /**
     * Course distance from the player car, set at the end of update_pos; positive means ahead, and
     * it decides buffer membership and out-of-buffer speed.
     */
    protected int distance = 0;

    /**
     * Cash the player picks up during a race; it is added to the saved cash and reset only when
     * the player finishes in the first three places.
     */
    protected static int raceCash = 0;
    protected static String timeLabel = null;
    /**
     * Value of one cash pickup, indexed by track number, so later tracks pay more per pickup.
     */
    private static final int[] pickups = {  10,  20,  30,  40,
                                            50,  60,  70, 100,
                                           250, 500, 1000, 1500 };
    /**
     * Slot 0 is the player, whose input comes from the keys; only the first gvroad.activeCars
     * entries are updated, collided and shown on the radar.
     */
    public static car[] cars = new car[4];

    // HUD
    private static final int HUDX = 2;
    private static final int HUDY = 4;
    private static final int DIGITX = 7;
    private static final int DIGITY = 6;

    // Differences between AI cars
    private short accelModifier = 0;
    /**
     * Each step adds 20 to steerSpeed in the constructor.
     */
    private short steerModifier = 0;
    /**
     * Shifts topSpeedIndex up or down from the base of 25.
     */
    private short engineModifier = 0;
    /**
     * Highest speed row (car_speed >> 8) the car may hold without nitro; each health threshold
     * crossed lowers it by one.
     */
    private int topSpeedIndex = 0;
    /**
     * Adds 2 health points per step in the constructor.
     */
    private byte bodyModifier = 0;

    // Sink timer
    private byte sinkCounter = 5;

    // Object collision box size
    private static byte car_coll_width = 14;
    /**
     * Half-length of a car's collision zone along the course; also used as the distance cars are
     * pushed forward when they hit from behind.
     */
    protected static byte car_coll_height = 30;

    // Track lengths
    private static final int[] trackLength = {
        26600, 31200, 32800, 41400,
        27600, 29000, 40600, 25000,
        32200, 36000, 57800, 34400
    };

    // Lengths for the radar :)
    private static int radarWidth = 100;

    // Maximum deviations from road centre
    // (except while sinking/wiping out)
    private static final int road_limits = 0x4000; // 16384
    /**
     * Hard limit for the lateral position once the car is off the road; car_logic clamps
     * car_track_pos to plus or minus this value.
     */
    private static final int outer_limits = 0x6000; // 24576

    /**
     * Player's race place, 1 for first, recomputed every tick until the race ends; paint uses it
     * to pick a row of the places image.
     */
    protected static byte place = 0;

    /**
     * checkCarFrames wraps it, so a spin cycles through all 14 frames from 7 down to -6 and back.
     */
    protected byte currentCarFrame = 0; // Frame (0-7 = right, -1 to -6 = left)
    private int transformation = 0; // Image transformation
    private int actualFrame = 0; // Car frame
    private int frameMod = 0; // Image transformation compensation
    private int sprx = 0; // Screen sprite pos
    private int spry = 0;

    /**
     * Also the width in pixels of the HUD health bar, since one health point is drawn as one
     * pixel.
     */
    private int maxhealth = 0;
    /**
     * Health thresholds in units of health << 2, at three quarters, half and one quarter of the
     * maximum; crossing one costs top speed and acceleration.
     */
    private int healthStep1 = 0;
    private int healthStep2 = 0;
    private int healthStep3 = 0;

    private int health = 10;

    /**
     * Screen y of an AI car's sprite; paint places the player by its own formula instead.
     */
    protected int y = 0;
    /**
     * paint uses it as a row index into gvroad.mapXMiddle and gvroad.mapXOffset, so it must be a
     * valid row whenever an AI car is drawn.
     */
    protected int z = 0; // Relative pos of car compared to player

    /**
     * Scale index into the first dimension of the frame tables and the second dimension of
     * car_image_heights.
     */
    protected short currentScale = 7;
    private static short car_image_width = 0;

    /**
     * Indexed as [scale][carIndex][frame]; widths are in pixels of the drawn sprite and offsets
     * shift the sprite horizontally from the road centre.
     */
    protected static final short[][][] car_frame_widths  = new short[8][4][8];
    protected static final short[][][] car_centre_offsets  = new short[8][4][8];

    // Dust and nitro hotspots
    protected static final byte[][][] car_dust_hot_spotsX  = new byte[8][4][8];
    /**
     * The hotspot tables are indexed as [scale][carIndex][frame * 2] for the left effect and
     * [frame * 2 + 1] for the right effect, as pixel offsets from the sprite's top-left corner.
     */
    protected static final byte[][][] car_dust_hot_spotsY  = new byte[8][4][8];
    protected static final byte[][][] car_nitro_hot_spotsX  = new byte[8][4][8];
    protected static final byte[][][] car_nitro_hot_spotsY  = new byte[8][4][8];
    private byte dust_frame = 0; // Counter for dust image to display

    private byte car_type = 0; // Player/background
    /**
     * Added to currentCarFrame on every spinning tick, so SKID_LEFT turns the frame upward and
     * SKID_RIGHT downward.
     */
    private byte skidDirection = 0; // Left or right Ship skidding?
    /**
     * Counts down while the car oversteers; once it goes below zero the car starts to spin.
     */
    protected byte slideTimer = 0;
    protected boolean isSliding = false; // Is ship sliding?
    protected boolean isSpinning = false; // Is ship spinning?
    protected boolean isColliding = false;
    protected boolean isCrashed = false;
    protected boolean isRepos = false;
    protected boolean isSinking = false;
    /**
     * True for the player and for AI cars from 0 to 450 course units ahead of the player; only
     * such cars run car_logic, take part in collisions and have AI input worked out.
     */
    protected boolean isInBuffer = true;
    /**
     * Amount repositionCar subtracts from car_track_pos on each tick while reposCounter is above
     * zero.
     */
    protected int reposInterval = 0; // Counter for repositioning the ship
    protected byte numberOfReposTicks = 4; // Number of ticks during repositioning
    protected byte reposCounter = 0; // Counter for number of ticks remaining
    /**
     * Counts frames turned during a spin; the spin may end only after more than 7 steps, with the
     * car facing straight again.
     */
    protected byte numberOfAngles = 0; // Number of angles ship rotates during slide


    /**
     * Fixed point with 8 fractional bits: car_track_pos >> 8 is the column compared with
     * car_coll_width, and the road edge at plus or minus 16384 is column 64.
     */
    protected int car_track_pos = 0; // Lateral position on the road
    protected int old_car_track_pos = 0;
    /**
     * Advanced by car_speed >> 7 each update, so a speed of 6400 moves the car 50 units per tick.
     */
    protected int car_course_pos = 0; // Length traveled along track
    protected int old_car_course_pos = 0;
    /**
     * car_speed >> 8 is the speed row used to index car_params and breakawayValues and to compare
     * with topSpeedIndex and warnValues.
     */
    protected int car_speed = 0; // Speed
    /**
     * Lateral change added to car_track_pos each moving, non-spinning tick; it changes by
     * steerSpeed per steering step, so it carries over between ticks.
     */
    protected int steering = 0; // Direction track pos is changed
    /**
     * Ticks of nitro boost left in the current burst, set to 10 when a burst starts.
     */
    protected int nitro = 0;
    protected int nitroLeft = 0; // Nitro bursts left

    // Status
    protected boolean isOffRoad = false;
    protected boolean isBraking = false;
    protected boolean isAccelerating = false;
    protected boolean isSteeringLeft = false;
    protected boolean isSteeringRight = false;
    protected boolean isWipedOut = false;
    protected boolean isNitro = false;

    // Car types
    protected static final byte CAR_TYPE_PLAYER = 0;
    protected static final byte CAR_TYPE_AI = 1;

    // Skidding directions
    protected static final byte SKID_LEFT = 1;
    /**
     * SKID_RIGHT lowers currentCarFrame on each spin tick, and SKID_LEFT raises it.
     */
    protected static final byte SKID_RIGHT = -1;

    // Car indexes
    public byte carIndex = 0;
    public static final byte CAR_PLAYER_CAR = 0;
    public static final byte CAR_SUKI_CAR = 1;
    public static final byte CAR_TYRESE_CAR = 2;
    public static final byte CAR_SLAP_CAR = 3;

    // Car file names
    public static final String[] CAR_FILES = {
            "c", "pc", "yc", "oc"
    };

    /**
     * Pixel data indexed as [carIndex][scale][frame], drawn through gvroad.drawPixelsFromShort.
     */
    protected static short[][][][] car_images = null;
    /**
     * Indexed as [carIndex][scale], the reverse order of the frame tables.
     */
    protected static final short[][] car_image_heights = new short[4][8];
    /**
     * Shared across all cars but recomputed at the start of each paint before use, so no car sees
     * another's value.
     */
    protected static byte frameHeight = 0;

    /**
     * Amount steering changes per step of currentSteerValue; for example, steerModifier 4 gives
     * 680.
     */
    private int steerSpeed = 600;
    /**
     * Runs from -3 to 3; steering right raises it, lowers the frame and adds steerSpeed to
     * steering, and steering left does the reverse.
     */
    protected byte currentSteerValue = 0; // 0 = Centre turn

    /**
     * Slide ticks allowed before a spin, indexed by speed row 0 to 36, so faster cars spin sooner
     * once they start sliding.
     */
    protected static final short[] breakawayValues =
    {
        0,
        20,20,20,20,20,
        20,20,20,20,20,
        12,12,12,12,12,
        7,7,7,7,7,7,7,7,7,7,
        6,6,6,6,6,
        5,5,5,5,5,5
    };

    /**
     * Speed row above which the car starts to slide, indexed by steer magnitude 0 to 3; at full
     * lock any speed row above 10 slides.
     */
    protected static final short[] warnValues =
    {
        60,40,30,10
    };

    /**
     * engine power, off-road slowdown. car_params is indexed by speed row (car_speed >> 8): thrust
     * and off-road drag per tick, both in car_speed units.
     */
    protected static final short[][] car_params =
    {
        {256,96}, {256,96}, {256,128}, {256,128}, {256,128}, {256,160}, {256,160}, {256,192}, {256,192}, {256,192},
        {256,224},{256,224},{192,224}, {192,224}, {192,256} ,{192,256} ,{128,256}, {128,256}, {64,512}, {64,512}, {64,512}, {64,512},
        {28,512}, {28,512}, {28,512}, {0,512}, {0,512}, {0,512}, {0,512}, {0,512}, {28,512},
        {0,512}, {0,512},   {0,512},  {0,512}, {0,512}, {0,512}, {0,512}
    };

    /**
     * Returns 0 whatever the argument.
     */
    protected static short GetProp(String what)
    {
        return 0;
    }

    /**
     * The constructor for the cars. Initiates the health values etc.
     * @param carType The type of the car (either computer controlled or player).
     * @param index The index for the car.
     */
    protected car(byte carType, int index)
    {
        // health starts at 10 before bodyModifier is added further down.
        car_type = carType;
        health = 10;
        damageCounter = 0;

        carIndex = (byte)index;

        // Player specific values
        if(car_type == CAR_TYPE_PLAYER)
        {
            // The player's engine, nitro count, acceleration, steering and body values come from
            // the current player's row in GameScreen.cars, in that column order.
            engineModifier = GameScreen.cars[GameScreen.currentPlayerIndex][0];
            nitroLeft = GameScreen.cars[GameScreen.currentPlayerIndex][1];
            accelModifier = GameScreen.cars[GameScreen.currentPlayerIndex][2];
            steerModifier = GameScreen.cars[GameScreen.currentPlayerIndex][3];
            bodyModifier = GameScreen.cars[GameScreen.currentPlayerIndex][4];
        }

        // AI specific values
        if(car_type == CAR_TYPE_AI)
        {
            // Screen height of the car
            if(index == 1)
            {
                // Car 1 stands on the bottom line at y 208, using the height of its last scale
                // entry; the other AI cars sit at y 157.
                y = 208 - car_image_heights[carIndex][car_image_heights[carIndex].length - 1];
            }
            else
            {
                y = 157;
            }

            // AI stats rise with the track number: more engine power, acceleration and steering,
            // and nitro bursts from track 8 on. Body stays at 5 everywhere. A track number outside
            // 0 to 11 leaves all modifiers at 0.
            switch(GameScreen.trTrack)
            {
                case 0:
                    engineModifier = -5;
                    nitroLeft = 0;
                    accelModifier = 0;
                    steerModifier = 0;
                    bodyModifier = 5;
                    break;

                case 1:
                    engineModifier = -4;
                    nitroLeft = 0;
                    accelModifier = 0;
                    steerModifier = 0;
                    bodyModifier = 5;
                    break;

                case 2:
                    engineModifier = -3;
                    nitroLeft = 0;
                    accelModifier = 1;
                    steerModifier = 1;
                    bodyModifier = 5;
                    break;

                case 3:
                     engineModifier = -2;
                     nitroLeft = 0;
                     accelModifier = 1;
                     steerModifier = 1;
                     bodyModifier = 5;
                     break;

                 case 4:
                    engineModifier = -1;
                    nitroLeft = 0;
                    accelModifier = 1;
                    steerModifier = 1;
                    bodyModifier = 5;
                    break;

                case 5:
                    engineModifier = 0;
                    nitroLeft = 0;
                    accelModifier = 2;
                    steerModifier = 2;
                    bodyModifier = 5;
                    break;

                case 6:
                    engineModifier = 1;
                    nitroLeft = 0;
                    accelModifier = 3;
                    steerModifier = 2;
                    bodyModifier = 5;
                    break;

                case 7:
                    engineModifier = 2;
                    nitroLeft = 0;
                    accelModifier = 3;
                    steerModifier = 2;
                    bodyModifier = 5;
                    break;

                case 8:
                    engineModifier = 3;
                    nitroLeft = 1;
                    accelModifier = 3;
                    steerModifier = 3;
                    bodyModifier = 5;
                    break;

                case 9:
                    engineModifier = 3;
                    nitroLeft = 1;
                    accelModifier = 3;
                    steerModifier = 3;
                    bodyModifier = 5;
                    break;

                case 10:
                    engineModifier = 4;
                    nitroLeft = 2;
                    accelModifier = 3;
                    steerModifier = 3;
                    bodyModifier = 5;
                    break;

                case 11:
                    engineModifier = 5;
                    nitroLeft = 3;
                    accelModifier = 4;
                    steerModifier = 4;
                    bodyModifier = 5;
                    break;
            }

            // Make further differences between cars even on the same track
            if(index == 2)
            {
                // Cars 2 and 3 are weaker than car 1 on the same track; on track 11, car 3 ends up
                // with engine 1 and acceleration 0.
                engineModifier -= 2;
                accelModifier -= 2;
            }
            else
            if(index == 3)
            {
                engineModifier -= 4;
                accelModifier -= 4;
            }
        }

        // Set the health etc. bars positions and lengths
        health += bodyModifier << 1;
        // health is 10 + 2 * bodyModifier. Every AI car has bodyModifier 5, so 20.
        maxhealth = health;

        // Shifting left by 2 and then dividing by 4 leaves healthQuarter equal to maxhealth. With
        // maxhealth 20 the steps are 60, 40 and 20, and since updateCars compares them with health
        // << 2, losses happen as health drops from 15 to 14, from 10 to 9 and from 5 to 4.
        int healthQuarter = (maxhealth << 2) / 4;

        healthStep1 = (maxhealth << 2) - healthQuarter;
        healthStep2 = (maxhealth << 2) - healthQuarter * 2;
        healthStep3 = (maxhealth << 2) - healthQuarter * 3;

        // Additional modifiers for the cars
        accelModifier *= 30;
        // accelModifier is now in thrust units of 30 per step, and topSpeedIndex is 25 plus
        // engineModifier; track 11's car 1 gets accelModifier 120, steerSpeed 680 and
        // topSpeedIndex 30.
        steerSpeed += steerModifier * 20;
        topSpeedIndex = 25 + engineModifier;
    }

    /**
     * The main paint method for the car.
     * @param g
     */
    protected final void paint(javax.microedition.lcdui.Graphics g)
    {
        // sinkCounter is kept per car. It counts up once per paint after the
        // sideways push has finished. Past 5 it is held at 5 and the car is marked wiped out.
        if(isSinking && reposCounter == 0)
        {
            sinkCounter++;
        }

        // The cap keeps the crop below from going past the full image height.
        if(sinkCounter > 5)
        {
             sinkCounter = 5;
             isWipedOut = true;
        }

        // Start each paint from the unflipped frame; only negative frames change these values.
        transformation = 0;
        actualFrame = currentCarFrame;
        frameMod = 0;

        // Left-facing frames reuse the right-facing images mirrored, so frame -3 draws image 3
        // flipped horizontally.
        if(currentCarFrame < 0)
        {
            actualFrame = currentCarFrame * -1;
            frameMod = 0;
            transformation = DirectGraphics.FLIP_HORIZONTAL;
        }

        // Together with the offset added back below, the left edge ends at mapXMiddle[z] -
        // width/2 + offset/2.
        sprx = gvroad.mapXMiddle[z] - ((car_frame_widths[currentScale][carIndex][actualFrame] + car_centre_offsets[currentScale][carIndex][actualFrame]) >> 1);
        spry = 0;

        // Height taken from the table for this car at the current scale, before any sinking crop.
        frameHeight = (byte)car_image_heights[carIndex][currentScale];

        // Cut the cars if they are sinking
        if(isSinking && !isRepos)
        {
            // A sinking car loses a quarter of its height per sinkCounter step; a 20-pixel sprite
            // at counter 2 keeps 20 - 5 * 2 = 10 rows. A negative result is clamped to 0.
            frameHeight -= (frameHeight/4)*(sinkCounter);
            if(frameHeight < 0)
                frameHeight = 0;
        }

        // If it's the player car, positon at the standard place
        if(car_type == CAR_TYPE_PLAYER)
        {
            // The player's sprite bottom is set at y 214, below the 208-pixel screen clip,
            // whatever the frame height.
            spry = 208 - frameHeight + 6;
        }
        else // Otherwise use the car's own screen height
        {
            spry = y;
        }

        // Lateral offset from the road centre grows with mapXOffset for the row: at car_track_pos
        // 16384 it equals the full mapXOffset value, since 16384 >> 14 is 1. The player always
        // uses row 0.
        if(car_type == CAR_TYPE_PLAYER)
        {
            sprx += (gvroad.mapXOffset[0] * car_track_pos) >> 14;
        }
        else
        {
            sprx += (gvroad.mapXOffset[z] * car_track_pos) >> 14;
        }

        // Adds back the centre offset that was half-subtracted above.
        sprx += car_centre_offsets[currentScale][carIndex][actualFrame];

        // The clip limits drawing to the sprite rectangle and to frameHeight, so the full image
        // drawn next shows only its top rows when the car is sinking.
        g.setClip(sprx, spry, car_frame_widths[currentScale][carIndex][actualFrame], frameHeight);
        g.clipRect(sprx, spry, car_frame_widths[currentScale][carIndex][actualFrame], frameHeight);

        gvroad.drawPixelsFromShort(  g,
                                     car_images[carIndex][currentScale][actualFrame],
                                     sprx - frameMod, spry,
                                     car_frame_widths[currentScale][carIndex][actualFrame],
                                     car_image_heights[carIndex][currentScale],
                                     transformation
                                  );


        // Dust and nitro appear while sliding (except in frame 7), while off road, or while a
        // nitro burst runs.
        if( (isSliding && actualFrame != 7) ||
                isOffRoad ||
                nitro > 0)
        {
            // gvroad.mysizes rows 3 and 4 hold width and height pairs per scale for the dust and
            // nitro images, with width at scale * 2 and height at scale * 2 + 1.
            short dustHeight = gvroad.mysizes[3][currentScale*2+1];
            int dustHalfHeight = dustHeight >> 1;
            short dustWidth = gvroad.mysizes[3][currentScale*2];
            short nitroWidth = gvroad.mysizes[4][currentScale*2];
            short nitroHeight = gvroad.mysizes[4][currentScale*2+1];

            int baseXLeftDust = sprx;
            int baseXRightDust = sprx;
            int baseYDust = spry;
            int baseYRightDust = spry;
            int baseXLeftNitro = sprx;
            int baseXRightNitro = sprx;
            int baseYNitro = spry;
            int baseYRightNitro = spry;

            int leftDustX = 0;
            int rightDustX = 0;
            int leftNitroX = 0;
            int rightNitroX = 0;

            // For right-facing frames the hotspots are offsets from the sprite's left edge and the
            // first effect is drawn flipped.
            if(currentCarFrame >= 0)
            {
                leftDustX = baseXLeftDust + car_dust_hot_spotsX[currentScale][carIndex][actualFrame*2];
                rightDustX = baseXRightDust + car_dust_hot_spotsX[currentScale][carIndex][actualFrame*2+1];
                leftNitroX = baseXLeftNitro + car_nitro_hot_spotsX[currentScale][carIndex][actualFrame*2];
                rightNitroX = baseXRightNitro + car_nitro_hot_spotsX[currentScale][carIndex][actualFrame*2+1];

                transformation = DirectGraphics.FLIP_HORIZONTAL;
            }
            else
            {
                // For mirrored frames each hotspot is measured from the right edge, less the
                // effect width, so the effects mirror with the sprite.
                leftDustX = baseXLeftDust + car_frame_widths[currentScale][carIndex][actualFrame] - car_dust_hot_spotsX[currentScale][carIndex][actualFrame*2] - dustWidth;
                rightDustX = baseXRightDust + car_frame_widths[currentScale][carIndex][actualFrame] - car_dust_hot_spotsX[currentScale][carIndex][actualFrame*2+1] - dustWidth;
                leftNitroX = baseXLeftNitro + car_frame_widths[currentScale][carIndex][actualFrame] - car_nitro_hot_spotsX[currentScale][carIndex][actualFrame*2] - nitroWidth;
                rightNitroX = baseXRightNitro + car_frame_widths[currentScale][carIndex][actualFrame] - car_nitro_hot_spotsX[currentScale][carIndex][actualFrame*2+1] - nitroWidth;

                transformation = 0;
            }

            int leftDustY = baseYDust + car_dust_hot_spotsY[currentScale][carIndex][actualFrame*2];
            int rightDustY = baseYRightDust + car_dust_hot_spotsY[currentScale][carIndex][actualFrame*2+1];
            int leftNitroY = baseYNitro + car_nitro_hot_spotsY[currentScale][carIndex][actualFrame*2];
            int rightNitroY = baseYRightNitro + car_nitro_hot_spotsY[currentScale][carIndex][actualFrame*2+1];

            // dust_frame runs 1, 2, 3, 4 and then resets to 0, so image 3 shows for one paint and
            // image 14 for three; car_logic sets it to 0 when a slide or off-road spell starts.
            dust_frame++;

            short[] dustImage = null;

            if(dust_frame < 2)
            {
                dustImage = gvroad.myImage[3][currentScale];
            }
            else
            {
                dustImage = gvroad.myImage[14][currentScale];
            }

            if(dust_frame > 3)
            {
                dust_frame = 0;
            }

            // Both puffs depend on the second hotspot X entry for the frame, so a zero there shows
            // no dust or nitro for that frame.
            if(car_dust_hot_spotsX[currentScale][carIndex][actualFrame*2+1] != 0)
            {
                // The clip shows only the lower half of the dust image.
                g.setClip(leftDustX, leftDustY + dustHalfHeight, dustWidth, dustHalfHeight);
                g.clipRect(leftDustX, leftDustY + dustHalfHeight, dustWidth, dustHalfHeight);

                gvroad.drawPixelsFromShort(  g,
                                             dustImage,
                                             leftDustX, leftDustY,
                                             dustWidth,
                                             dustHeight,
                                             transformation
                                          );

                // The flame shows only on odd nitro counts, so it flickers as nitro counts down,
                // and only for frames 0 to 3.
                if(nitro > 0 && nitro % 2 > 0 && actualFrame < 4)
                {
                    g.setClip(leftNitroX, leftNitroY, nitroWidth, nitroHeight);
                    g.clipRect(leftNitroX, leftNitroY, nitroWidth, nitroHeight);

                    gvroad.drawPixelsFromShort(  g,
                                                 gvroad.myImage[4][currentScale],
                                                 leftNitroX, leftNitroY,
                                                 nitroWidth,
                                                 nitroHeight,
                                                 transformation
                                              );
                }
            }

            // Swap the flip so the second puff mirrors the first.
            if(transformation == 0)
            {
                transformation = DirectGraphics.FLIP_HORIZONTAL;
            }
            else
            {
                transformation = 0;
            }

            if(car_dust_hot_spotsX[currentScale][carIndex][actualFrame*2+1] != 0)
            {
                g.setClip(rightDustX, rightDustY + dustHalfHeight, dustWidth, dustHalfHeight);
                g.clipRect(rightDustX, rightDustY + dustHalfHeight, dustWidth, dustHalfHeight);

                gvroad.drawPixelsFromShort(  g,
                                             dustImage,
                                             rightDustX, rightDustY,
                                             dustWidth,
                                             dustHeight,
                                             transformation
                                          );

                if(nitro > 0 && nitro % 2 > 0 && actualFrame < 4)
                {
                    g.setClip(rightNitroX, rightNitroY, nitroWidth, nitroHeight);
                    g.clipRect(rightNitroX, rightNitroY, nitroWidth, nitroHeight);

                    gvroad.drawPixelsFromShort(  g,
                                                 gvroad.myImage[4][currentScale],
                                                 rightNitroX, rightNitroY,
                                                 nitroWidth,
                                                 nitroHeight,
                                                 transformation
                                              );
                }
            }
        }

        // Reset to the full 208 by 208 screen before drawing the HUD, as the sprite clip is still
        // active.
        g.setClip(0, 0, 208, 208);
        g.clipRect(0, 0, 208, 208);


        if(car_type == CAR_TYPE_PLAYER)
        {
            g.setColor(0);
            g.fillRect(HUDX + 0, HUDY + 0, 38, 13);
            g.fillRect(HUDX + 34, HUDY + 0, 54, 9);
            g.fillRect(HUDX + 88, HUDY + 0, 4, 5);
            // The health bar backing is maxhealth + 2 pixels wide, one pixel wider than the fill
            // on each side.
            g.fillRect(HUDX + 46, HUDY + 8, maxhealth + 2, 5);

            g.setColor(0x707070);
            g.drawLine(HUDX + 0, HUDY + 0, HUDX + 96, HUDY + 0);
            g.drawLine(HUDX + 0, HUDY + 0, HUDX + 0, HUDY + 13);
            g.drawLine(HUDX + 0, HUDY + 13, HUDX + 37, HUDY + 13);

            g.drawLine(HUDX + 42, HUDY + 8, HUDX + 88, HUDY + 8);
            g.drawLine(HUDX + 46, HUDY + 13, HUDX + 47 + maxhealth, HUDY + 13);

            gvroad.drawPixelsFromShort(g, GameScreen.hud1, HUDX + 38, HUDY + 9, 4, 4, 0);
            gvroad.drawPixelsFromShort(g, GameScreen.hud2, HUDX + 41, HUDY + 9, 5, 5, 0);
            gvroad.drawPixelsFromShort(g, GameScreen.hud1, HUDX + 48 + maxhealth, HUDY + 9, 4, 4, 0);
            gvroad.drawPixelsFromShort(g, GameScreen.hud1, HUDX + 88, HUDY + 5, 4, 4, 0);
            gvroad.drawPixelsFromShort(g, GameScreen.hud1, HUDX + 92, HUDY + 1, 4, 4, 0);

            // Health bar fill
            g.setColor(0x335555);
            // Grey background for the full maxhealth width, then red over it for the health left,
            // one pixel per point.
            g.fillRect(HUDX + 47, HUDY + 10, maxhealth, 2);
            g.setColor(0xFF7777);
            g.fillRect(HUDX + 47, HUDY + 10, health, 2);

            // Speed
            // This is about car_speed * 5 / 256. For example, 6400 shows 100 + 25 = 125.
            int speedDisplay = (car_speed >> 6) + (car_speed >> 8);

            // Splits the speed into three digits; 125 gives hundreds 1, units 5 and tens (125 -
            // 100 - 5) / 10 = 2.
            int hundreds = speedDisplay / 100;
            int units = speedDisplay % 10;
            int tens = (speedDisplay - (100 * hundreds) - units) / 10;

            // Digits
            g.setClip(DIGITX, DIGITY, 5, 9);
            // The numeral strip has 5-pixel-wide glyphs; shifting it left by 5 times the digit
            // behind a 5-pixel clip shows just that digit. Anchor 20 is TOP | LEFT.
            g.drawImage(GameScreen.numeralFont, DIGITX - 5 * hundreds, DIGITY, 20);
            g.setClip(DIGITX + 6, DIGITY, 5, 9);
            g.drawImage(GameScreen.numeralFont, DIGITX + 6 - 5 * tens, DIGITY, 20);
            g.setClip(DIGITX + 12, DIGITY, 5, 9);
            g.drawImage(GameScreen.numeralFont, DIGITX + 12 - 5 * units, DIGITY, 20);
            g.setClip(0, 0, 208, 208);
            g.clipRect(0, 0, 208, 208);

            // "mph"
            g.drawImage(GameScreen.mph, DIGITX + 20, DIGITY, 20);

            // Nitro's
            for(int nitroIndex = 0; nitroIndex < nitroLeft; nitroIndex++)
            {
                // One icon per nitro burst left, 7 pixels apart.
                gvroad.drawPixelsFromShort(g, GameScreen.nitroIndicator, HUDX + 45 + nitroIndex * 7, HUDY + 1, 6, 6, 0);
            }

            // Corner warning
            if(gvroad.cornerBufferContents[0] != 0)
            {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                int chevronTransform = 0;
                if(gvroad.cornerBufferContents[0] % 2 == 0)
                {
                    chevronTransform = DirectGraphics.FLIP_HORIZONTAL;
                }
                int chevrons = 0;
                if(gvroad.cornerBufferContents[0] <= 12)
                {
                    chevrons = 4;
                }
                else
                if(gvroad.cornerBufferContents[0] <= 18)
                {
                    chevrons = 3;
                }
                else
                if(gvroad.cornerBufferContents[0] <= 26)
                {
                    chevrons = 2;
                }
                else
                if(gvroad.cornerBufferContents[0] <= 30)
                {
                    chevrons = 1;
                }
                // Chevrons are drawn left to right from x 100, 6 pixels apart.
                for(int chevronIndex = 0, chevronX = 100; chevronIndex < chevrons; chevronIndex++, chevronX += 6)
                {
                    dg.drawImage(GameScreen.chevronImage, chevronX, HUDY + 1, 20, chevronTransform);
                }
            }


            // The radar is hidden during the start and end phases.
            if(!gvroad.starting && !gvroad.ending)
            {

            // Start the radar
            g.setColor(0xFFFFFF);
            g.fillRect(radarX, 22, radarWidth, 1);

            // Marker x is the share of the track covered, scaled to radarWidth; on track 0 (length
            // 26600), course position 13300 gives 19 + 50 = 69.
            int playerRadarX = markerX + (cars[0].car_course_pos * radarWidth / trackLength[GameScreen.trTrack]);


            // AI blips are drawn first so the player marker lands on top; each is clamped to the
            // right end of the radar at x 119.
            for(int carIdx = 1; carIdx < gvroad.activeCars; carIdx++)
            {
                int blipX = markerX + (cars[carIdx].car_course_pos * radarWidth / trackLength[GameScreen.trTrack]);

                if(blipX > radarWidth + markerX)
                {
                    blipX = radarWidth + markerX;
                }

                // Wiped-out cars show a different blip.
                if(cars[carIdx].isWipedOut)
                {
                    gvroad.drawPixelsFromShort(g, GameScreen.wip0, blipX, 18, 7, 7, 0);
                }
                else
                {
                    gvroad.drawPixelsFromShort(g, GameScreen.pos1, blipX, 18, 8, 7, 0);
                }
            }

            // Player last to ensure on top
            if(playerRadarX > radarWidth + markerX)
            {
                playerRadarX = radarWidth + markerX;
            }

            gvroad.drawPixelsFromShort(g, GameScreen.pos0, playerRadarX, 18, 8, 7, 0);
            }

            // Position
            g.setClip(0, 18, 19, 9);
            // The places image holds 9-pixel rows, one per place; the 19 by 9 clip at y 18 shows
            // the row for place, so place 2 draws the strip at y 9.
            g.drawImage(GameScreen.places, 0, 18 - 9 * (place - 1), 20);
        }
    }

    /**
     * Method assures no illegal values end up in currentCarFrame.
     */
    private final void checkCarFrames()
    {
        // Wraps the 14-frame cycle: 8 becomes -6 and -7 becomes 7, which lets a spin keep turning
        // in either direction.
        if(currentCarFrame > 7)
        {
            currentCarFrame = -6;
        }

        if(currentCarFrame < -6)
        {
            currentCarFrame = 7;
        }
    }

    /**
     * Repositions the car.
     */
    private final void repositionCar()
    {
        // Each call moves the car sideways by reposInterval. After a crash this is car_track_pos /
        // 4, so 10000 steps down by 2500 per tick and reaches 0 in four ticks; any remainder from
        // the division stays. The car leaves repositioning when the counter reaches 0.
        car_track_pos -= reposInterval;
        reposCounter--;
        if(reposCounter == 0)
        {
            isRepos = false;
        }
    }

    /**
     * Zeroing steering and currentSteerValue stops any carried sideways motion; car_logic then
     * turns the frame by skidDirection each tick until the spin ends.
     */
    private static final void spinCar(car target, byte skidDirection)
    {
        target.skidDirection = skidDirection;
        target.steering = 0;
        target.currentSteerValue = 0;
        target.isSpinning = true;
    }

    /**
     * Process the car based on user input
     */
    private final void car_logic()
    {
        // The speed row is capped at 36, the last index of breakawayValues and below the 38 rows
        // of car_params.
        int speedIndex = car_speed >> 8;

        if(speedIndex > 36)
        {
            speedIndex = 36;
        }

        int thrust = car_params[speedIndex][0];

        // Rows whose table thrust is 0 still get row 24's thrust (28) while the car is below its
        // own topSpeedIndex, so cars with higher engine values keep gaining speed past row 25; at
        // row 27 with topSpeedIndex 30, thrust is 28.
        if(thrust == 0 && speedIndex < topSpeedIndex)
        {
            thrust = car_params[24][0];
        }

        // accelModifier is added only to nonzero thrust, so it never pushes a car at or past its
        // top row.
        if(thrust != 0)
        {
            thrust += accelModifier;
        }

        int offRoadSlow = 0;
        // Braking removes 512 speed units per tick.
        int brakeForce = 512;

        // Input priority: spinning forces braking, accelerating cancels braking, and braking alone
        // cancels accelerating.
        if(isSpinning)
        {
            isBraking = true;
        }
        else
        if(isAccelerating)
        {
            isBraking = false;
        }
        else
        if(isBraking)
        {
            isAccelerating = false;
        }

        // A burst starts only when none is running and bursts remain, and never during the start
        // or end phases.
        if(isNitro && nitro == 0 && nitroLeft > 0 &&
                !gvroad.starting && !gvroad.ending)
        {
            nitro = 10;
            nitroLeft--;
            isNitro = false;
        }

        // If car not spinning, add speed
        if(!isSpinning)
        {
            // Nitro adds 1024 per tick instead of normal thrust, capped at 9216 (row 36); with 10
            // ticks per burst it adds up to 10240.
            if(nitro > 0)
            {
                nitro--;
                car_speed += 1024;

                if(car_speed > 9216)
                {
                    car_speed = 9216;
                }
            }
            else
            if(isAccelerating)
            {
                car_speed += thrust;
            }
        }

        // Brake
        if(isBraking)
        {
            car_speed -= brakeForce;
            if(car_speed < 0)
            {
                car_speed = 0;
            }

            // Once a crashed car has braked to a stop on land, it is straightened and moved back
            // toward the road centre over numberOfReposTicks ticks.
            if( car_speed == 0 &&
                isCrashed && !isSinking    ) // When car isn't moving any longer and is crashed
            {
                isCrashed = false;
                currentCarFrame = 0;
                currentSteerValue = 0;
                isSpinning = false;
                isSliding = false;
                isRepos = true;
                reposCounter = numberOfReposTicks;
                reposInterval = car_track_pos / numberOfReposTicks;
            }
        }

        // Saved before steering and drift so the object collision check can tell which way the car
        // moved this tick.
        old_car_track_pos = car_track_pos;

        if(isSpinning)  // The ship is spinning
        {
            // A spin turns one frame per tick. It ends after more than 7 steps with the frame back
            // at 0, but not while the car is still crashed; that flag is cleared only when the car
            // stops.
            currentCarFrame += skidDirection;
            checkCarFrames();
            numberOfAngles++;
            if(numberOfAngles > 7 && currentCarFrame == 0 && !isCrashed)
            {
                skidDirection = 0;
                isSpinning = false;
                isSliding = false;
                steering = 0;
                currentSteerValue = 0;
                numberOfAngles = 0;
            }
        }
        else
        if(car_speed>0)
        {
            // Car should have animation when steering
            if(isSteeringRight && currentSteerValue < 3)
            {
                currentSteerValue++;
                currentCarFrame--;
                steering += steerSpeed;
            }
            else if(isSteeringLeft && currentSteerValue > -3)
            {
                currentSteerValue--;
                currentCarFrame++;
                steering -= steerSpeed;
            }

            // AI cars always return to centre. The player does so only when auto-centre is on;
            // otherwise the steer holds when the keys are released.
            if(GameScreen.settings[GameScreen.SETTINGS_CENTER] == 1 || car_type == CAR_TYPE_AI)
            {
                if(!isSteeringLeft && !isSteeringRight) // If keys are not pressed, return to centre
                {
                    if(currentSteerValue > 0)
                    {
                        currentSteerValue--;
                        currentCarFrame++;
                        steering -= steerSpeed;
                    }

                    if(currentSteerValue < 0)
                    {
                        currentSteerValue++;
                        currentCarFrame--;
                        steering += steerSpeed;
                    }
                }
            }

            // Magnitude of the steer, 0 to 3, used to index warnValues.
            byte steerMagnitude = 0;
            int magnitudeIndex = 0;

            if(currentSteerValue < 0)
            {
                steerMagnitude = (byte)(currentSteerValue * -1);
            }
            else
            {
                steerMagnitude = currentSteerValue;
            }

            short warnValue = warnValues[steerMagnitude];

            // If oversteering
            if(car_speed >> 8 > warnValue)
            {
                slideTimer--;

                // Start sliding
                if(!isSliding)
                {
                    // On the first oversteer tick the timer loads from the speed row, overwriting
                    // the decrement above. At row 15 it loads 12 and the spin comes on the 13th
                    // following oversteer tick.
                    slideTimer = (byte)breakawayValues[car_speed >> 8];
                    dust_frame = 0;
                    isSliding = true;
                    if(car_type == CAR_TYPE_PLAYER)
                    {
                        GameScreen.playSound(GameScreen.SOUND_SKID);
                    }
                }

                // Spin the car once the slide has lasted too long
                if(slideTimer < 0)
                {
                    // The spin follows the direction of steering: steering left (negative) gives
                    // SKID_LEFT.
                    if(steering < 0)
                    {
                        spinCar(this, car.SKID_LEFT);
                    }
                    else
                    {
                        spinCar(this, car.SKID_RIGHT);
                    }
                }
            }
            else
            {
                // Slides end as soon as the speed drops below the threshold for the current steer.
                isSliding = false;
                if(!isOffRoad)
                {
                     dust_frame = 0;
                }
            }

            // The sideways move is applied only when the car moves and is not spinning.
            car_track_pos += steering;
        }


        // Compensate for road corners.
        int dist = car_course_pos - gvroad.course_pos;

        // Corner drift is computed only when the car is from 0 to 467 course units ahead of
        // gvroad.course_pos; otherwise it stays 0.
        road_offset_pos = 0;

        if(dist >= 0 && dist < 468)
        {
            // Two indices 32 lines apart in the ring of map lines, each wrapped once past
            // MAP_BUFFER_LENGTH.
            int a = gvroad.linetofill + dist;
            if(a >= gvroad.MAP_BUFFER_LENGTH)
            {
                a -= gvroad.MAP_BUFFER_LENGTH;
            }

            int b = gvroad.linetofill + dist + 32;
            if(b >= gvroad.MAP_BUFFER_LENGTH)
            {
                b -= gvroad.MAP_BUFFER_LENGTH;
            }
            // Drift grows with the change in mapx over 32 lines, through sin256, and with speed; a
            // stopped car gets no drift.
            road_offset_pos = ((gvroad.sin256(gvroad.mapx[b] - gvroad.mapx[a])) * car_speed) >> 13;
        }

        // Full corner drift when not steering, a quarter otherwise
        if( !isSteeringLeft &&
                 !isSteeringRight &&
                 !isSpinning
              )
        {
            // A car with no steering input takes the full corner drift.
            car_track_pos -= road_offset_pos;
        }
        else
        {
            // A car that is steering or spinning takes only a quarter of the drift.
            car_track_pos -= (road_offset_pos >> 2);
        }

        // Is the ship inside the road?
        if( car_track_pos > road_limits ||
            car_track_pos < -road_limits
          )
        {
            // dust_frame restarts only when the car first leaves the road.
            if(!isOffRoad)
            {
                dust_frame = 0;
            }
            isOffRoad = true;
            // Leaving the road between the water start and end positions, or past the start while
            // gvroad is drawing water, starts sinking in place of off-road driving.
            if(!isSinking &&
                ((car_course_pos >= gvroad.water_start_pos &&
                  car_course_pos <= gvroad.water_end_pos)

                  || (car_course_pos >= gvroad.water_start_pos &&
                          gvroad.isDrawingWater)
                )
              )
            {
                isOffRoad = false;
                isSinking = true;
                sinkCounter = 0;
                // Reset speeds
                car_speed = 0;
                int spinFlag = 0;

                // Position the car so it's sinking at the edge
                if(car_track_pos >  0)
                {
                    spinFlag = 1;
                    if( road_limits - car_coll_width < road_limits )
                    {
                        spinCar(this, car.SKID_RIGHT);
                    }

                    // The push runs for numberOfReposTicks ticks through update_pos. Here it is
                    // -((14 / 3) << 8) = -1024, which repositionCar subtracts, so a car off the
                    // right edge moves 1024 further right per tick for 4096 in total. The left
                    // edge is the mirror case.
                    reposInterval = -((car_coll_width/3)<<8);

                }
                else
                if(car_track_pos < 0)
                {
                    spinFlag = 1;
                    if( -road_limits + car_coll_width > -road_limits )
                    {
                        spinCar(this, car.SKID_LEFT);
                    }

                    reposInterval = (car_coll_width/3)<<8;
                }

                if(spinFlag != 0)
                {
                    reposCounter = numberOfReposTicks;
                }
            }

            // Off-road drag comes from column 1 of car_params for the speed row and is applied
            // only above row 9, so slow cars keep their speed on grass; row 12 loses 224 per tick.
            offRoadSlow = car_params[car_speed >> 8][1];

            if(car_speed >> 8 > 9)
            {
                car_speed -= offRoadSlow;
            }

            if(car_speed < 0)
            {
                car_speed = 0;
            }

            // Off-road position is held within the outer limits.
            if(car_track_pos > outer_limits)
            {
                car_track_pos = outer_limits;
            }
            else
            if(car_track_pos < -outer_limits)
            {
                car_track_pos = -outer_limits;
            }
        }
        else
        {
            isOffRoad = false;
        }
    }

    /**
     * This method controls the program flow for all cars.
     */
    protected static final void updateCars()
    {
        // Player car logic
        if( !cars[0].isRepos &&
            !cars[0].isSinking &&
            !cars[0].isWipedOut )
        {
            // The player's keys are read only while the car is not repositioning, sinking or wiped
            // out; otherwise every input is forced off so the car coasts.
            cars[0].isAccelerating = GameScreen.isPressingUp;
            cars[0].isBraking = GameScreen.isPressingDown;
            cars[0].isSteeringLeft = GameScreen.isPressingLeft;
            cars[0].isSteeringRight = GameScreen.isPressingRight;
            cars[0].isNitro = GameScreen.isPressingNitro;
        }
        else
        {
            cars[0].isAccelerating =
            cars[0].isBraking =
            cars[0].isSteeringLeft =
            cars[0].isSteeringRight =
            cars[0].isNitro = false;
        }

        for(int carNo = 0; carNo < gvroad.activeCars; carNo++)
        {
            // Cleared here so the collision loop below can skip cars already hit by another car in
            // the same tick.
            cars[carNo].isColliding = false;

            // Computer car logic
            if( carNo > 0 &&
                cars[carNo].isInBuffer )
            {
                // The damage lockout counts down only for AI cars inside the buffer.
                if(cars[carNo].damageCounter > 0)
                {
                    cars[carNo].damageCounter--;
                }

                if( !cars[carNo].isRepos &&
                    !cars[carNo].isSinking &&
                    !cars[carNo].isWipedOut ) // Do car thinking
                {
                    // AI drivers always accelerate unless braking is chosen below; each rule sets
                    // a wish to steer one way, and opposite wishes cancel out.
                    int steerLeft = 0;
                    int steerRight = 0;

                    cars[carNo].isAccelerating = true;
                    cars[carNo].isBraking = false;

                    // Check if turn oversteer is less than turn car is doing
                    // and then brake
                    if( cars[carNo].road_offset_pos < 0 &&
                        cars[carNo].road_offset_pos > cars[carNo].currentSteerValue )
                    {
                        // When the drift is negative and greater than the steer value, the car
                        // steers right and brakes if it is already beyond half the road width
                        // (8192) on the right.
                        steerRight = 1;
                        if( cars[carNo].car_track_pos > road_limits>>1 )
                        {
                            cars[carNo].isAccelerating = false;
                            cars[carNo].isBraking = true;
                        }
                    }

                    if( cars[carNo].road_offset_pos > 0 &&
                        cars[carNo].road_offset_pos < cars[carNo].currentSteerValue )
                    {
                        // Mirror case: positive drift below the steer value steers left, with
                        // braking beyond 8192 on the left.
                        steerLeft = 1;
                        if( cars[carNo].car_track_pos < -(road_limits>>1) )
                        {
                            cars[carNo].isAccelerating = false;
                            cars[carNo].isBraking = true;
                        }
                    }

                    // Beyond a quarter of the road width (4096) from centre, the car steers back
                    // toward the centre.
                    if( cars[carNo].car_track_pos > road_limits>>2 )
                    {
                        steerLeft = 1;
                    }
                    else
                    if( cars[carNo].car_track_pos < -(road_limits>>2) )
                    {
                        steerRight = 1;
                    }

                    if( steerLeft == 1 && steerRight == 1 )
                    {
                        steerLeft = 0;
                        steerRight = 0;
                    }

                    if( steerLeft != 0 )
                    {
                        cars[carNo].isSteeringRight = false;
                        cars[carNo].isSteeringLeft = true;
                    }
                    else if( steerRight != 0 )
                    {
                        cars[carNo].isSteeringRight = true;
                        cars[carNo].isSteeringLeft = false;
                    }
                    else
                    {
                        cars[carNo].isSteeringRight = false;
                        cars[carNo].isSteeringLeft = false;
                    }

                    // With one slide tick left, steering input is dropped; since AI cars always
                    // return to centre in car_logic, this lowers the steer magnitude and can end
                    // the slide before it becomes a spin.
                    if(cars[carNo].isSliding && cars[carNo].slideTimer == 1) // If the car is sliding, cut the input
                    {
                        cars[carNo].isSteeringRight = false;
                        cars[carNo].isSteeringLeft = false;
                    }

                    // AI cars use nitro only in the second half of the track and only while not
                    // steering.
                    if( cars[carNo].nitroLeft > 0 &&
                        cars[carNo].car_course_pos > trackLength[GameScreen.trTrack] >> 1 &&
                        !cars[carNo].isSteeringRight && !cars[carNo].isSteeringLeft   )
                    {
                        cars[carNo].isNitro = true;
                    }

                    // After a car collision, steering is locked until damageCounter runs out.
                    if(cars[carNo].damageCounter > 0)
                    {
                        cars[carNo].isSteeringRight = false;
                        cars[carNo].isSteeringLeft = false;
                    }
                }
                else    // Do control lockout after repositioning
                {
                    // Cars repositioning, sinking or wiped out get no input at all.
                    cars[carNo].isAccelerating = false;
                    cars[carNo].isBraking = false;
                    cars[carNo].isSteeringLeft = false;
                    cars[carNo].isSteeringRight = false;
                    cars[carNo].isNitro = false;
                }
            }

            // Update positions
            if(!cars[carNo].isWipedOut)
            {
                // Wiped-out cars no longer move.
                cars[carNo].update_pos(carNo);
            }
        }

        // Detect collision with objects
        for(int carNo = 0; carNo < gvroad.activeCars; carNo++)
        {
            // Only cars in the buffer that are not already colliding, repositioning or spinning
            // are checked. Objects come first, then other cars, and a car hit by an earlier one is
            // marked colliding and so skipped.
            if( cars[carNo].isInBuffer &&
                !cars[carNo].isColliding &&
                !cars[carNo].isRepos &&
                !cars[carNo].isSpinning     )
            {
                cars[carNo].objectCollisionDetection();
                cars[carNo].collision_detection(carNo);
            }
        }

        for(int carNo = 0; carNo < gvroad.activeCars; carNo++)
        {
            // If the car has been hit, decrease their health
            if( cars[carNo].isDamaged &&
                !gvroad.starting &&
                !gvroad.ending )
            {
                // Health is compared in units of health << 2 to match healthStep1 to healthStep3;
                // the else-if chain costs at most one threshold per tick.
                int oldHealthStep = cars[carNo].health << 2;
                cars[carNo].health--;
                int newHealthStep = cars[carNo].health << 2;

                // If the car has no health left, it explodes
                if(cars[carNo].health == 0)
                {
                    // Running out of health wipes the car out and sets it spinning.
                    cars[carNo].isWipedOut = true;
                    cars[carNo].isSpinning = true;
                }
                else
                {
                    if( oldHealthStep >= cars[carNo].healthStep1 &&
                        newHealthStep < cars[carNo].healthStep1    )
                    {
                        // Each threshold crossed removes one top speed row and 30 thrust.
                        cars[carNo].topSpeedIndex--;
                        cars[carNo].accelModifier = (short)(cars[carNo].accelModifier - 30);
                    }
                    else
                    if( oldHealthStep >= cars[carNo].healthStep2 &&
                        newHealthStep < cars[carNo].healthStep2   )
                    {
                        cars[carNo].topSpeedIndex--;
                        cars[carNo].accelModifier = (short)(cars[carNo].accelModifier - 30);
                    }
                    else
                    if( oldHealthStep >= cars[carNo].healthStep3 &&
                        newHealthStep < cars[carNo].healthStep3 )
                    {
                        cars[carNo].topSpeedIndex--;
                        cars[carNo].accelModifier = (short)(cars[carNo].accelModifier - 30);
                    }
                }
            }

            // Cleared every tick, even during the start and end phases, so hits there cost no
            // health.
            cars[carNo].isDamaged = false;
        }

        // Set position of player car in comparison to the other cars.
        int carsAhead = 0;

        // Place is 1 plus the number of AI cars strictly further along the course; ties count in
        // the player's favour.
        for(int k = 1; k < gvroad.activeCars; k++)
        {
            if(cars[0].car_course_pos < cars[k].car_course_pos)
            {
                carsAhead++;
            }
        }

        // Place is frozen once the race has ended, so it reflects the finish order.
        if(!gvroad.ending)
        {
            place = (byte)(1 + carsAhead);
        }

        // End the race if player has reached the end
        if( gvroad.endCoursePos != 0 &&
            cars[0].car_course_pos >= gvroad.endCoursePos &&
            !gvroad.ending )
        {
            // ending guards this block, so finish handling runs only once.
            gvroad.ending = true;
            gvroad.timeString = gvroad.getTimeString(gvroad.finalTime);
            gvroad.stateTimer = gvroad.RETURN_TIME;

            if(place == 1)
            {
                GameScreen.playSound(GameScreen.SOUND_WIN);

                // Enable the next track if possible
                byte nextTrack = (byte)(GameScreen.trTrack + 1);
                // Winning unlocks the next track only if it is beyond the player's current
                // unlocked track and exists; the new value is saved and preselected in the menu.
                if(nextTrack > GameScreen.tracksCurrent[GameScreen.currentPlayerIndex] && nextTrack < GameScreen.NUM_OF_TRACKS)
                {
                    GameScreen.tracksCurrent[GameScreen.currentPlayerIndex] = nextTrack;
                    GameScreen.writeRecord("tracks");
                    GameScreen.currentMenuIndex = nextTrack;
                }
            }
            else
            {
                GameScreen.playSound(GameScreen.SOUND_WIP);
            }

            // A time equal to or better than the stored one replaces it, saves the ghost data, and
            // marks the ghost as not yet uploaded.
            if(gvroad.finalTime <= GameScreen.times[GameScreen.trTrack])
            {
                gvroad.isTimePostable = true;

                GameScreen.playerGhosts[GameScreen.trTrack] = connected.saving_ghost_data;
                GameScreen.times[GameScreen.trTrack] = (int)gvroad.finalTime;

                // Each track has three name slots from trTrack * 3 to trTrack * 3 + 2, filled from
                // the player's three name entries; track 4 uses slots 12 to 14.
                for(int slot = GameScreen.trTrack * 3, nameOffset = 0; slot <= (GameScreen.trTrack * 3) + 2; slot++, nameOffset++)
                {
                    GameScreen.timeNames[slot] = GameScreen.names[(GameScreen.currentPlayerIndex*3) + nameOffset];
                }

                GameScreen.areGhostsUploaded[GameScreen.trTrack] = false;
                GameScreen.writeRecord("ghupload");
                GameScreen.writeRecord("plghost");
                GameScreen.writeRecord("times");

                GameScreen.writeRecord("timenames");

            }

            // Places 1 to 3 earn the track prize for that place plus the cash picked up, then
            // raceCash resets.
            if(place <= 3)
            {
                GameScreen.cash[GameScreen.currentPlayerIndex] += GameScreen.trTrackPrizes[GameScreen.trTrack][(place - 1)];
                GameScreen.cash[GameScreen.currentPlayerIndex] += raceCash;
                raceCash = 0;
                GameScreen.writeRecord("cash");
            }

            // Result text is chosen in order: winning the last track ends the game; a win with
            // enough cash for the next unlocked track's fee, or without it, names that track;
            // otherwise racing the highest unlocked track names the following one; anything else
            // gets the default text.
            if(place == 1 && GameScreen.trTrack == 11)
            {
                gvroad.gamecomplete = true;
                gvroad.displayText = GameScreen.tauntText5;
            }
            else
            if(place == 1 && GameScreen.cash[GameScreen.currentPlayerIndex] >= GameScreen.trTrackFees[GameScreen.tracksCurrent[GameScreen.currentPlayerIndex]])
            {
                gvroad.displayText = GameScreen.tauntText3 + " " + GameScreen.MENU_TEXT[GameScreen.MENU_TRACK_SELECT][GameScreen.tracksCurrent[GameScreen.currentPlayerIndex]];
            }
            else
            if(place == 1 && GameScreen.cash[GameScreen.currentPlayerIndex] < GameScreen.trTrackFees[GameScreen.tracksCurrent[GameScreen.currentPlayerIndex]])
            {
                gvroad.displayText = GameScreen.tauntText2 + " " + GameScreen.MENU_TEXT[GameScreen.MENU_TRACK_SELECT][GameScreen.tracksCurrent[GameScreen.currentPlayerIndex]];
            }
            else
            if(place >= 1 && GameScreen.trTrack != 11 &&  GameScreen.tracksCurrent[GameScreen.currentPlayerIndex] == GameScreen.trTrack)
            {
                gvroad.displayText = GameScreen.tauntText4 + " " + GameScreen.MENU_TEXT[GameScreen.MENU_TRACK_SELECT][GameScreen.tracksCurrent[GameScreen.currentPlayerIndex] + 1];
            }
            else
            {
                gvroad.displayText = GameScreen.tauntText1;
            }

            if(place == 1)
            {
                // Winning text wraps narrower to leave room for girlImage.
                GameScreen.vHelpPage = GameScreen.wrapText(208 - GameScreen.girlImage.getWidth() - 2, gvroad.displayText, GameScreen.smallFont);
            }
            else
            {
                GameScreen.vHelpPage = GameScreen.wrapText(166, gvroad.displayText, GameScreen.smallFont);
            }
        }

        // gvroad.wipeout makes the wipe-out text and sound run once.
        if(cars[0].isWipedOut && !gvroad.wipeout)
        {
            gvroad.displayText = GameScreen.tauntText1;
            GameScreen.vHelpPage = GameScreen.wrapText(166, gvroad.displayText, GameScreen.smallFont);
            gvroad.wipeout = true;
            gvroad.stateTimer = gvroad.RETURN_TIME;

            GameScreen.playSound(GameScreen.SOUND_WIP);
        }
    }

    /**
     * This method updates the cars position and controls the cars during a
     * repositioning when the e.g. the car sinks.
     * @param carNo
     */
    private final void update_pos(int carNo)
    {
        // Saved for the collision checks, which compare positions before this tick's move.
        old_car_course_pos = car_course_pos;

        // Repositioning overrides all driving logic and keeps the car facing straight.
        if(isRepos)
        {
            currentCarFrame = 0;
            repositionCar(); // Must be last
        }
        else
        if(isInBuffer)
        {
            // Main position control logic
            car_logic();

            // A sinking car gets its sideways push after physics so the push is not overwritten.
            if(isSinking && reposCounter > 0)
            {
                repositionCar(); // Must be last
            }
        }

        if(!isInBuffer)   // Out of range: speed up if behind the player, slow down if far ahead
        {
            // Cars outside the buffer skip physics and get a fixed speed. More than 150 behind the
            // player they go slightly over top speed, 6800 for topSpeedIndex 25; more than 500
            // ahead they drop to half, 3200. Between these they keep their speed.
            if(distance < -150)
            {
                car_speed = (topSpeedIndex<<8) + (topSpeedIndex<<4);
            }

            if(distance > 500)
            {
                car_speed = (topSpeedIndex<<8)>>1;
            }
        }
        else // Otherwise cap at top speed unless using nitro
        if(car_speed >>8 > topSpeedIndex && nitro == 0)
        {
            car_speed = (topSpeedIndex<<8);
        }

        // An AI car with negative z is moved right in 1024 steps (4 columns) until it is at least
        // car_coll_width columns from the player, wrapping from the right edge to -16384.
        if(car_type != CAR_TYPE_PLAYER && z < 0)
        {
            int looping = 1;
            int trackCol = 0;
            byte car_coll_width = car.car_coll_width;

            while(looping != 0)
            {
                trackCol = car_track_pos >> 8;

                if(Math.abs(trackCol - (cars[0].car_track_pos >> 8)) < car_coll_width)
                {
                    looping = 1;
                }
                else
                {
                    looping = 0;
                }

                if(looping != 0)
                {
                    cars[carNo].car_track_pos += 1024;

                    if(cars[carNo].car_track_pos > 16384)
                    {
                        cars[carNo].car_track_pos = -16384;
                    }
                }
            }
        }

        // The course advance is applied after any speed override above, so the new speed takes
        // effect this tick.
        car_course_pos += car_speed>>7;
        distance = car_course_pos - cars[0].car_course_pos;

        // Buffer membership for the next tick: the window runs from level with the player to 450
        // ahead, and the player is always in it.
        if( (distance >= 0 &&
              distance <= 450) ||
             car_type == CAR_TYPE_PLAYER )
        {
            isInBuffer = true;
        }
        else
        {
            isInBuffer = false;
        }
    }

    protected final void objectCollisionDetection()
    {
        // Column of the car, comparable with gvroad.object_xpos.
        int trackX = car_track_pos >> 8;
        byte car_coll_width = car.car_coll_width;
        byte car_coll_height = car.car_coll_height;
        // Works on local copies, so gvroad's nearest_object and active_objects are left unchanged.
        // Objects sit in a ring of gvroad.NUMBER_OF_OBJECTS slots.
        int nearest_object = gvroad.nearest_object;
        int active_objects = gvroad.active_objects;

        // Objects more than 30 behind are skipped first. The next loop tests those within 30 of the
        // car along the course.
        while(active_objects > 0 && gvroad.object_pos_on_road[nearest_object] <= car_course_pos - car_coll_height)
        {
            nearest_object++;
            active_objects--;

            if(nearest_object >= gvroad.NUMBER_OF_OBJECTS)
            {
                nearest_object -= gvroad.NUMBER_OF_OBJECTS;
            }
        }

        while(active_objects > 0 &&
              gvroad.object_pos_on_road[nearest_object] > car_course_pos - car_coll_height &&
              gvroad.object_pos_on_road[nearest_object] < car_course_pos + car_coll_height)
        {
            // A hit needs the columns to differ by at most car_coll_width.
            if(Math.abs(trackX - gvroad.object_xpos[nearest_object]) < car_coll_width + 1)
            {
                byte objType = gvroad.object_type[nearest_object];

                // These object types crash the car: it spins, is marked crashed, and is damaged.
                if( (objType == 0 ||
                    objType == 10 ||
                    objType == 11 ||
                    objType == 8 ||
                    objType == 9 ||
                    objType == 5 ||
                    objType == 6) && !isCrashed )
                {

                    // Skid direction follows this tick's sideways movement: moving right skids
                    // left and moving left skids right. With no movement, it depends on which side
                    // of the car's midpoint the object lies.
                    if(old_car_track_pos < car_track_pos)
                    {
                        skidDirection = car.SKID_LEFT;
                    }
                    else
                    if(old_car_track_pos > car_track_pos)
                    {
                        skidDirection = car.SKID_RIGHT;
                    }
                    else
                    {
                        if( trackX + (car_coll_width>>1) <=
                            gvroad.object_xpos[nearest_object])
                        {
                            skidDirection = car.SKID_LEFT;
                        }
                        else
                        {
                            skidDirection = car.SKID_RIGHT;
                        }
                    }

                    spinCar(this, skidDirection);
                    // isCrashed blocks a second crash until car_logic clears it once the car has
                    // stopped.
                    isCrashed = true;
                    isDamaged = true;

                    if(car_type == CAR_TYPE_PLAYER)
                    {
                        GameScreen.playSound(GameScreen.SOUND_COLL);
                    }
                }
                else
                if(objType == 1 && car_type == CAR_TYPE_PLAYER &&
                        gvroad.object_active[nearest_object])
                {
                    GameScreen.playSound(GameScreen.SOUND_CASH);
                    raceCash += pickups[GameScreen.trTrack];
                    gvroad.object_active[nearest_object] = false;
                }
                else
                if( objType == 2 )
                {

                    // Type 2 objects set the speed to 5120 (row 20) and spin the car, unless it is
                    // already spinning; they cause no damage.
                    if(!isSpinning)
                    {
                        car_speed = 5120;

                        if(old_car_track_pos < car_track_pos)
                        {
                            skidDirection = car.SKID_LEFT;
                        }
                        else
                        if(old_car_track_pos > car_track_pos)
                        {
                            skidDirection = car.SKID_RIGHT;
                        }
                        else
                        {
                            if( trackX + (car_coll_width>>1) <=
                                gvroad.object_xpos[nearest_object])
                            {
                                skidDirection = car.SKID_LEFT;
                            }
                            else
                            {
                                skidDirection = car.SKID_RIGHT;
                            }
                        }

                        spinCar(this, skidDirection);
                    }
                }
            }

            // Moves to the next object in the ring, wrapping at NUMBER_OF_OBJECTS.
            nearest_object++;
            active_objects--;

            if(nearest_object >= gvroad.NUMBER_OF_OBJECTS)
            {
                nearest_object -= gvroad.NUMBER_OF_OBJECTS;
            }
        }
    }

    /**
     * This method checks for collisions between cars and reacts to them.
     * @param idx
     */
    private final void collision_detection(int idx)
    {
        // Column of this car, compared with the other car's column.
        int trackPos = car_track_pos>>8;
        byte car_coll_width = car.car_coll_width;
        byte car_coll_height = car.car_coll_height;

        int dist = 0;
        for(int other = 0; other < gvroad.activeCars; other++)
        {
            if(idx != other)
            {
                int z = cars[other].z;

                // The cars touch when the other car's z is between 0 and 60, this car's z is
                // within 60 either way, and their columns differ by less than car_coll_width.
                if( z > 0 &&
                         z < car_coll_height + car_coll_height &&
                         Math.abs(this.z) < car_coll_height + car_coll_height &&
                         Math.abs(trackPos - (cars[other].car_track_pos >> 8)) < car_coll_width )
                {
                    if(car_type == CAR_TYPE_PLAYER || cars[other].car_type == CAR_TYPE_PLAYER)
                    {
                        GameScreen.playSound(GameScreen.SOUND_COLL);
                    }

                    isDamaged = true;
                    cars[other].isDamaged = true;

                    isColliding = true;
                    cars[other].isColliding = true;

                    // If this car was more than 30 units ahead before the move, it and the road
                    // view move forward 30. If the other was more than 30 ahead, it and its z move
                    // forward 45. Otherwise the cars were side by side.
                    if( old_car_course_pos - cars[other].old_car_course_pos > car_coll_height )
                    {
                        // Check who's behind
                        gvroad.course_pos += car_coll_height;
                        car_course_pos += car_coll_height;
                    }
                    else
                    if( cars[other].old_car_course_pos - old_car_course_pos > car_coll_height )
                    {
                        cars[other].car_course_pos += car_coll_height + (car_coll_height >> 1);
                        cars[other].z += car_coll_height + (car_coll_height >> 1);
                    }
                    else
                    {
                        // Side-by-side hits push a car sideways by 14 << 8 times 2 = 7168: the car
                        // steering harder shoves the other toward the side it is steering to.
                        dist = car_coll_width;
                        dist <<= 8;
                        dist *= 2;

                        if(Math.abs(cars[other].steering) > Math.abs(steering))
                        {
                            if(cars[other].steering < 0)
                            {
                                car_track_pos -= dist;
                            }
                            else
                            {
                                car_track_pos += dist;
                            }
                        }
                        else
                        {
                            if(steering <  0)
                            {
                                cars[other].car_track_pos -= dist;
                            }
                            else
                            {
                                cars[other].car_track_pos += dist;
                            }
                        }
                    }

                    // Swap speeds
                    dist = cars[other].car_speed;
                    // Swaps the two cars' speeds, using dist as the temporary value.
                    cars[other].car_speed = this.car_speed;
                    this.car_speed = dist;
                    if(cars[other].car_type == CAR_TYPE_AI)
                    {
                        cars[other].damageCounter = DAMAGE_TIME;
                    }
                    else
                    if(car_type == CAR_TYPE_AI)
                    {
                        cars[other].damageCounter = DAMAGE_TIME;
                    }
                }
            }
        }
    }
}
