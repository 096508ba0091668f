/*
 * Runs one race of a pseudo-3D road racer: it owns the player's car, nine AI rivals and a results
 * table, advances them each tick and draws the view. createCars builds the sprite tiles shared by
 * every rival. updatePhysics moves the player and rivals and scrolls the backdrop, while drawSky,
 * drawBackground and render draw the frame. render projects track edges and rival points into
 * screen space through the player's position, forward and velocity vectors, with help from
 * drawTrails, drawMarker and drawCarSprites. Its helpers share static scratch points and
 * projection fields, so overlapping calls or a second instance overwrite each other's values.
 * After a race, copyCarState and getTimeWiseSorting or placeCars put the cars array in finishing
 * order, then setScore and setTotalScores award points and update the standings.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceManager
{

    /**
     * Owner of the screen size, input flags, images and race settings read throughout; set in the
     * constructor.
     */
    public Game game;

    /**
     * The player's car; its position, forward and velocity vectors act as the camera for every
     * projection below.
     */
    public RaceCar player;

	/**
	 * Number of AI rivals; aiCars has this length, while cars has one slot more so the player's
	 * result row fits at index rivalCount.
	 */
	public static int  rivalCount=9 ;

	/**
	 * Results table, in finishing order after getTimeWiseSorting or placeCars; its rows are
	 * separate objects from aiCars and receive copies from copyCarState.
	 */
	public Rival cars[];

	/**
	 * Live rivals, advanced each tick by updatePhysics and shown as mini-map markers by render.
	 */
	public Rival aiCars[];

	/**
	 * Track in driving order; render, drawTrails and getTimeWiseSorting index it with wrap-around,
	 * so it must be set before any of them run.
	 */
	public TrackSegment segments[];

	/**
	 * Reset to zero by the constructor.
	 */
	public static int displacement;

	/**
	 * Set by the constructor to a random value from 1 to 3.
	 */
	public static int pickCount = 3;

	/**
	 * Horizontal shift of the hill and fencing images in drawBackground; updatePhysics moves it with
	 * steering and keeps it between about -240 and 240 by jumping back when it
	 * passes either limit.
	 */
	public static int backdropOffset = 0;

	/**
	 * Moved in step with backdropOffset by updatePhysics, using the same jump-back rules.
	 */
	public static int skyOffsetB = 0;

    // per car model: ten frames of { x, y, width, height }
    public static int[][][] spriteCoords =
    {
    	{
            {   0,   0,  63, 56 }, // frame 0
            {   0,  56,  57, 51 }, // frame 1
            {   0, 107,  49, 45 }, // frame 2
            {   0, 152,  44, 39 }, // frame 3
            {  45, 157,  38, 34 }, // frame 4
            {  52, 129,  31, 28 }, // frame 5
            {  59, 103,  24, 22 }, // frame 6
            {  62,  71,  18, 17 }, // frame 7
            {  67,  52,  13, 12 }, // frame 8
            {  71,  28,   5,  4 }, // frame 9
    	},

    	{
            {   0,   0,  19, 85 }, // frame 0
            {   0,  85,  19, 79 }, // frame 1
            {   0, 164,  16, 76 }, // frame 2
            {   0, 240,  17, 72 }, // frame 3
            {  17, 244,  16, 68 }, // frame 4
            {  19, 182,  14, 60 }, // frame 5
            {  21, 129,  10, 51 }, // frame 6
            {  22,  81,   9, 42 }, // frame 7
            {  22,  44,   8, 32 }, // frame 8
            {  25,  24,   2, 16 }, // frame 9
    	},

        {
            {  0,  0, 64, 57 }, // frame 0
            {  0, 61, 57, 52 }, // frame 1
            {  4, 125, 51, 46 }, // frame 2
            { 64, 131, 45, 41 }, // frame 3
            { 66,  96, 38, 35 }, // frame 4
            { 65,  66, 32, 30 }, // frame 5
            { 66,  41, 25, 22 }, // frame 6
            { 68,  21, 18, 17 }, // frame 7
            { 70,   7, 12, 11 }, // frame 8
            { 72,   0,  6,  5 }, // frame 9
        },

        {
            {  0,   0, 59, 65 }, // frame 0
            {  0,  73, 53, 57 }, // frame 1
            {  2, 138, 47, 51 }, // frame 2
            { 60, 144, 42, 45 }, // frame 3
            { 63, 104, 35, 39 }, // frame 4
            { 62,  72, 30, 32 }, // frame 5
            { 61,  46, 23, 25 }, // frame 6
            { 62,  23, 18, 20 }, // frame 7
            { 61,   9, 12, 13 }, // frame 8
            { 63,   0,  6,  7 }, // frame 9
         },

        {
            {  0,   1, 59, 67 }, // frame 0
            {  0,  79, 54, 61 }, // frame 1
            {  0, 154, 47, 53 }, // frame 2
            { 62, 160, 41, 47 }, // frame 3
            { 61, 118, 34, 40 }, // frame 4
            { 61,  80, 29, 35 }, // frame 5
            { 61,  49, 23, 28 }, // frame 6
            { 62,  25, 16, 20 }, // frame 7
            { 62,   9, 11, 13 }, // frame 8
            { 63,   0,  6,  6 }, // frame 9
         },

         {
             {  0,   0, 53, 68 }, // frame 0
             {  0,  85, 47, 61 }, // frame 1
             {  1, 163, 42, 54 }, // frame 2
             { 56, 170, 37, 47 }, // frame 3
             { 56, 123, 31, 40 }, // frame 4
             { 54,  83, 27, 34 }, // frame 5
             { 56,  51, 21, 27 }, // frame 6
             { 57,  28, 15, 20 }, // frame 7
             { 57,  11, 10, 14 }, // frame 8
             { 57,   0,  5,  7 }, // frame 9
          },

          {
              {  0,   0, 46, 69 }, // frame 0
              {  4,  77, 42, 61 }, // frame 1
              {  9, 147, 37, 55 }, // frame 2
              { 48, 155, 32, 48 }, // frame 3
              { 47, 114, 29, 41 }, // frame 4
              { 47,  78, 23, 34 }, // frame 5
              { 47,  49, 17, 28 }, // frame 6
              { 47,  29, 13, 20 }, // frame 7
              { 47,  13,  9, 15 }, // frame 8
              { 47,   0,  3,  7 }, // frame 9

          },

           {

        	   {  0,   0, 43, 72 }, // frame 0
               {  0,  78, 39, 64 }, // frame 1
               {  8, 153, 34, 57 }, // frame 2
               { 44, 161, 31, 49 }, // frame 3
               { 44, 117, 26, 42 }, // frame 4
               { 44,  79, 22, 36 }, // frame 5
               { 44,  51, 17, 28 }, // frame 6
               { 44,  28, 13, 21 }, // frame 7
               { 44,  12,  8, 14 }, // frame 8
               { 46,   0,  6,  8 }, // frame 9
           },

           {
        	   { 0,   0, 40, 74 }, // frame 0
               { 0,  83, 36, 67 }, // frame 1
               { 4, 161, 32, 60 }, // frame 2
               { 42, 169, 27, 52 }, // frame 3
               { 40,  121, 24, 45 }, // frame 4
               { 40,  81, 20, 37 }, // frame 5
               { 40,  49, 16, 29 }, // frame 6
               { 40,  25, 13, 22 }, // frame 7
               { 42,   9,  7, 15 }, // frame 8
               { 43,   0,  4,  6 }, // frame 9
           },

           {

               { 0,   0, 37, 73 }, // frame 0
               { 0,  81, 35, 66 }, // frame 1
               { 0, 155, 30, 61 }, // frame 2
               { 37, 163, 26, 52 }, // frame 3
               { 37, 118, 24, 44 }, // frame 4
               { 37,  78, 19, 36 }, // frame 5
               { 37,  48, 15, 28 }, // frame 6
               { 40,  23, 11, 20 }, // frame 7
               { 41,   7,  8, 14 }, // frame 8
               { 44,   0,  5,  6 }, // frame 9
           },

    };

    /**
     * Projection scale: a screen offset is a world offset times this value, divided by depth.
     */
    public final long scaleFactor =  FixedMath.fromInt( 270 );
    /**
     * The mini-map, drawn at the top right by render; its width also sets the markers' position, so it must be
     * loaded before render runs.
     */
    public Image mapImage;
    // mini-map scale along the track's x extent
    public long scaleX;
    // mini-map scale along the track's depth extent
    public long scaleY;
    /**
     * Rival names, handed out by index modulo the array length; setTotalScores reorders the array
     * in place by standings, and because it is static, rivals created afterwards get names in that
     * new order.
     */
    public static String []rivalNames=new String[]{"Hayden","Anyrossi","Milardi","Eduardo","Baroso","Maxx","Elisa","Nakamoto","Chetan"};
    /**
     * Running championship points, kept parallel to rivalNames; every swap in setTotalScores
     * moves both arrays together.
     */
    public static int []rivalPoints=new int[]{0,0,0,0,0,0,0,0,0};
    /**
     * Sprite tiles built once by createCars; the constructor checks carModels for null before
     * creating any rivals.
     */
    public static SpriteTile carModels[], tyreModels[], fallModels[] ,fallAiModels[];
    /**
     * startMarkerTile draws the marker in drawMarker, bannerTile the roadside markers in drawTrails, and
     * wreckModel is passed to the Rival made for the player's result row.
     */
    public static SpriteTile wreckModel ,startMarkerTile, bannerTile;

    /**
     * Two grass textures that alternate across the ground bands in render; a slot stays null if
     * its image failed to load.
     */
    public Image grassTextures[]=new Image[2];

    public static final int [] []colorPairs =
    {

        { 0xffffffff, 0xffff0000 },
        { 0xffffffff, 0xffff0000 },
        { 0xffffffff, 0xffff0000 },
        { 0xffffffff, 0xffff0000 },
        { 0xffffffff, 0xffff0000 },
        { 0xffffffff, 0xffff0000 },
    };

    /**
     * Points by finishing position, indexed from zero: first gets 10, second 8, down to 1 for
     * eighth; ninth and every later place get 0.
     */
    public static int [] scorePoints=new int[]{10,8,6,5,4,3,2,1,0,0,0,0,0,0,0,0,0,0,0,0,0};

    // base added to the estimated finishing times of the rivals
    public long timeKeyBase;

   /**
    * Scratch points shared by drawTrails, drawMarker and the mini-map code in render; every use
    * overwrites them, so no value survives from one call to the next.
    */
   public static LongPair p1 = new LongPair();
    public static LongPair p2 = new LongPair();
    public static LongPair p3 = new LongPair();
    public static LongPair p4 = new LongPair();

    /**
     * One colour per speed streak, indexed like streakX; it must have at least streakCount entries.
     */
    public int streakColors[] =
    {
		    0x525252,
		    0x555555,
		    0x808080,
		    0x676767,
		    0x707070,
		    0x828282,
		    0x666666
    };


    // lateral positions of the speed streaks
	public long streakX[] =
    {
		FixedMath.mul( FixedMath.parse( "0.0"), this.scaleFactor),
		FixedMath.mul( FixedMath.parse( "-5.0"), this.scaleFactor),
		FixedMath.mul( FixedMath.parse( "5.0"), this.scaleFactor),
		FixedMath.mul( FixedMath.parse( "-15.0"), this.scaleFactor),
		FixedMath.mul( FixedMath.parse( "15.0"), this.scaleFactor),
		FixedMath.mul( FixedMath.parse( "-8.0"), this.scaleFactor),
		FixedMath.mul( FixedMath.parse( "8.0"), this.scaleFactor)

    };

	// depth of each speed streak
	public long streakZ[] =
    {
		FixedMath.parse("10.0"),
		FixedMath.parse("20.0"),
		FixedMath.parse("30.0"),

		FixedMath.parse("25.0"),
		FixedMath.parse("15.0"),

		FixedMath.parse("0.0"),
		FixedMath.parse("8.0")
    };

	/**
	 * Numerator for a streak's screen y: a streak at depth z is drawn at centerY + horizonZ / z,
	 * so nearer streaks sit lower on the screen.
	 */
	public long horizonZ = FixedMath.mul(FixedMath.parse("10.0"), this.scaleFactor);
	/**
	 * Length of the streak drawn behind each dot,
	 * adjusted for the current speed
	 */
	public long streakLength;

    /**
     * Number of streaks in the field
     */
    public final int streakCount = this.streakX.length;

    /**
     * Depth at which a streak is recycled
     */
    public final long nearZ = FixedMath.fromInt( 10 );

    /**
     * Streaks recycled past nearZ reappear beyond this depth.
     */
    public final long farZ = FixedMath.fromInt( 30 );

    /**
     * Shared random source for the constructor, streak recycling in render and the finishing
     * spreads in placeCars.
     */
    public static Random random = new Random();

    /**
     * Depth of the grass band being drawn in render; it starts one band ahead of scrollPos and
     * grows by one band length per step.
     */
    public static int stripeDepth;
    /**
     * Scroll of the grass bands; it falls with the player's speed on each render and is folded
     * back by one band length, so it stays above -245760.
     */
    public static int scrollPos;
    /**
     * Counts how often scrollPos was folded back; its parity decides which texture the nearest
     * band gets, so the pattern appears to move toward the player.
     */
    public static int wrapCount;
    /**
     * Top edge of the band being drawn, in pixels below the horizon.
     */
    public static int lastY;
    /**
     * Bottom edge of the band being drawn, which is the previous band's top.
     */
    public static int prevY;

    // rain drops drawn when rainy
    public int rainDrops[][] =
    {
            {   10,   90, 10,  10 },
            {   20,  100, 10, 10 },
            {   30,  120, 10,  10 },
            {   40,  110, 10,  10 },
            {   50,  120, 10,  10 },
            {   60,  160, 10,  10 },
            {   70,  150, 8,  10 },
            {   80,  170, 10,  10 },
            {   90,  130, 10, 10 },
            {   100,  110, 10,  10 },
            {   120,  100, 10,  10 },
            {   130,  120, 10,  10 },
            {   140,  150, 10,  10 },
            {   150,  160, 10,  10 },
            {   160,  130, 10,  10 },
            {   170,  140, 10,  10 },
            {   180,  180, 10,  10 },
            {   190,  220, 10,  10 },
            {   200,  260, 10,  10 },
            {   210,  280, 10,  10 },
            {   220,  300, 10,  10 },
            {   230,  270, 10,  10 },
            {   240,  250, 10,  10 },
            {   15,   50, 10, 10 },
            {   25,  40, 10,  10 },
            {   35,  70, 10,  10 },
            {   45,  60, 10,  10 },
            {   55,  40, 10,  10 },
            {   65,  20, 10,  10 },
            {   75,  80, 10, 10 },
            {   85,  50, 10,  10 },
            {   95,  70, 10,  10 },
            {   105,  80, 10,  10 },
            {   125,  90, 10, 10 },
            {   135,  80, 10,  10 },
            {   145,  60, 10,  10 },
            {   155,  50, 10,  10 },
            {   165,  70, 10,  10 },
            {   175,  60, 10,  10 },
            {   185,  40, 10,  10 },
            {   195,  70, 10,  10 },
            {   205,  50, 10,  10 },
            {   215,  30, 10,  10 },
            {   225,  80, 10,  10 },
            {   235,  120, 10,  10 },
            {   245,  150, 10,  10 },
            {   20,  250, 10, 10 },
            {   30,  260, 10,  10 },
            {   40,  270, 10,  10 },
            {   50,  280, 10,  10 },
            {   60,  290, 10,  10 },
            {   70,  250, 10,  10 },
            {   80,  220, 8,  10 },
            {   90,  230, 10,  10 },
            {   100,  210, 10,  10 },
            {   110,  280, 10, 10 },
            {   120,  290, 10,  10 },
            {   140,  310, 10,  10 },
            {   150,  320, 10,  10 },
            {   160,  290, 10,  10 },
            {   170,  260, 10,  10 },
            {   180,  250, 10,  10 },
            {   190,  290, 10,  10 },
            {   200,  300, 10,  10 },
            {   210,  310, 10,  10 },
            {   220,  330, 10,  10 },
            {   230,  200, 10,  10 },
            {   240,  180, 10,  10 },
            {   250,  190, 10,  10 },
            {   25,  240, 10, 10 },
            {   35,  260, 10,  10 },
            {   45,  280, 10,  10 },
            {   55,  250, 10,  10 },
            {   65,  270, 10,  10 },
            {   75,  290, 10,  10 },
            {   85,  230, 8,  10 },
            {   95,  210, 10,  10 },
            {   105,  250, 10,  10 },
            {   115,  260, 10, 10 },
            {   125,  240, 10,  10 },
            {   145,  290, 10,  10 },
            {   155,  310, 10,  10 },
            {   165,  320, 10,  10 },
            {   175,  330, 10,  10 },
            {   185,  310, 10,  10 },
            {   195,  300, 10,  10 },
            {   205,  290, 10,  10 },
            {   215,  280, 10,  10 },
            {   225,  300, 10,  10 },
            {   235,  310, 10,  10 },
            {   245,  320, 10,  10 },
            {   255,  330, 10,  10 },

    };


	/**
	 * Projected x of each visible track point, kept sorted by depth in drawCarSprites; the 20
	 * slots match the 20 point slots of a segment.
	 */
	public static long sortX[] = new long[20];
	/**
	 * Depth of each visible point, held in descending order.
	 */
	public static long sortDepth[] = new long[20];
	/**
	 * Index into segment.points of each visible point, moved in step with sortX and sortDepth.
	 */
	public static int sortIndex[] = new int[20];

	/**
	 * Number of valid entries in the three sort buffers for the segment being drawn.
	 */
	public static int  visibleCount;

	/**
	 * Holds 1 or -1; drawCarSprites flips it on each call while raceStage is at most 2.
	 * updatePhysics uses it to choose between paired lean frames, and drawCarSprites to decide
	 * when rivals show tyre frames.
	 */
	public static int direction = 1;

	/**
	 * Sorted position of the sprite that hit the player, or -1 when no crash animation is running.
	 */
	public static int hitIndex = -1;
	/**
	 * Pixel position of that collision, where the crash animation is drawn.
	 */
	public static int hitX = 0;
	public static int hitY = 0;

	/**
	 * Screen y of a streak's tail end in render.
	 */
	public static int lineY;
	/**
	 * Screen x of a streak's tail end in render.
	 */
	public static int lineX2;
	/**
	 * Projected x of an edge's second end in drawTrails; it keeps its old value when none of
	 * drawTrails' cases assigns it, which is why render clears it before drawing the road.
	 */
	public static int drawX2;
	/**
	 * Projected y of that second end, cleared along with drawX2.
	 */
	public static int drawY2;
	/**
	 * perspectiveK divided by the second end's depth.
	 */
	public static int drawSize2;

	/**
	 * Vertical camera term; the player's offset is subtracted from it before a point is projected
	 * onto the road plane.
	 */
	public static final long cameraHeight = FixedMath.fromInt( 0 );

	/**
	 * Used like cameraHeight in the vertical projections of drawMarker and drawCarSprites.
	 */
	public static final long cameraDepth = FixedMath.fromInt( 0 );

	// camera-relative points
	public static LongPair relativeA = new LongPair();

    /**
     * Camera-relative form of the second end of an edge.
     */
    public static LongPair relativeB = new LongPair();

    // world-space points
    public static LongPair worldA = new LongPair();

    /**
     * World position of the second end of an edge.
     */
    public static LongPair worldB = new LongPair();

    /**
     * Scratch point for single projections in drawCarSprites and drawTrails.
     */
    public static LongPair tempPoint = new LongPair();

    /**
     * Half the screen width; set in the constructor and again at the start of each drawCarSprites
     * call.
     */
    public static int centerX;

    /**
     * Half the screen height; it also serves as the horizon line, since road corners above it are
     * culled.
     */
    public static int centerY;

    /**
     * Projected x of the current point; shared scratch for render, drawCarSprites and drawTrails.
     */
    public static int drawX;

	/**
	 * Projected y of the current point.
	 */
	public static int drawY;
	/**
	 * perspectiveK divided by the current point's depth.
	 */
	public static int drawSize;

	/**
	 * Numerator for drawSize: a point twice as far away gets half the size.
	 */
	public static final long perspectiveK = FixedMath.fromInt( 200 );

    /**
     * Near plane: points at or nearer than this depth are not projected directly, and road edges
     * that cross it are cut back to it.
     */
    public static final long nearClip = FixedMath.parse( "0.5");
    /**
     * Fraction of a segment's direction used to slide a clipped edge end onto the near plane.
     */
    public static long blendWeight;

	/**
	 * Screen corners of the outer road quad from drawTrails: far* come from the previous segment's
	 * end and mid* from the current segment's end, both mirrored across the screen width.
	 */
	public int farRightX, farRightY,
    farLeftX, farLeftY,
    midLeftX, midLeftY,
    midRightX, midRightY;

    /**
     * Screen corners of the inner border strips: near* come from the previous segment's end and
     * tip* from the current segment's end.
     */
    public int  nearRightX, nearRightY, nearLeftX,  nearLeftY, tipLeftX, tipLeftY, tipRightX, tipRightY;

    /**
     * Two alternating border colours, indexed by a stripe bit and by its complement; they must be
     * set before drawTrails runs.
     */
    public static int stripeColors[];
    /**
     * Sky scroll in pixels, cycling from 0 to 239 in drawSky.
     */
    public int skyScroll;
    /**
     * Selects the overcast sky image in drawSky.
     */
    public static boolean overcast;
    /**
     * Switches on the darker road fill in drawTrails and the falling rain in render.
     */
    public static boolean rainy;
    /**
     * Finishing cutoffs for placeCars, one row per difficulty.
     */
    public static final long[][] qualifyingCutoffs;

    static {
        new LongPair();
        int[] trackColors = {-8882056, -11184811};
        // Row index is game.difficulty, with three rising cutoffs per row that placeCars doubles;
        // row 0, for example, becomes 146000, 156000 and 166000.
        qualifyingCutoffs = new long[][]{{73000L, 78000L, 83000L}, {90000L, 98000L, 110000L}, {66000L, 76000L, 80000L},
                {73000L, 78000L, 83000L}, {105000L, 117000L, 120000L}, {75000L, 92000L, 98000L}};
    }


    /**
     * Builds the shared sprite tiles on the first call only, then gives this instance fresh
     * rivals, replacing any that the constructor made.
     */
    public final void createCars(){

    	 // Guarded by the static carModels, so the tiles are built once and shared by every
    	 // manager.
    	 if (null == carModels)
         {
             carModels = new SpriteTile[ 15 ];
             tyreModels = new SpriteTile[ 3 ];
             fallModels = new SpriteTile[1 ];
             fallAiModels = new SpriteTile[1];

             // Car tiles 0 to 7 use coordinate sets 2 to 9.
             for ( int x = 0; x < 8; x++ ){
                 carModels[x] = new SpriteTile("gaicar"+x+"", spriteCoords[2+x] );
             }

             // Tiles 8 to 14 use sets 8 down to 2, so tile 8 shares set 8 with tile 6 and tile 14
             // shares set 2 with tile 0.
             for ( int x = 8; x < 15; x++ )
                 carModels[ x ] = new SpriteTile(  "gaicar"+x+"", spriteCoords[ 16 - x ] );

            // Tyre tiles use sets 2, 9 and 2, the same sets as car tiles 0, 7 and 14; both fall
            // tiles use set 0.
            tyreModels[0] = new SpriteTile(  "gaicar0TyreAnim", spriteCoords[ 2] );
             tyreModels[1] = new SpriteTile("gaicar7TyreAnim",  spriteCoords[ 9] );
             tyreModels[2] = new SpriteTile("gaicar14TyreAnim",  spriteCoords[ 2] );
             fallModels[ 0 ] = new SpriteTile("fallCar",spriteCoords[ 0 ]  );

             fallAiModels[ 0 ] = new SpriteTile("fallAI",spriteCoords[ 0 ]  );


         }

    	 // Rivals are created new on each call, and each takes its name from rivalNames in its
    	 // current order.
    	 this.aiCars = new Rival[ rivalCount ];
        this.cars = new Rival[ 10 ];

        for ( int i = 0; i < rivalCount; i++ ){
            this.aiCars[ i ] = new Rival( carModels, tyreModels, fallModels[0], fallAiModels[0], rivalNames[i % rivalNames.length] ) ;
        }

        // cars gets its own rival objects, separate from aiCars, so the results table can be
        // reordered without disturbing the live race.
        for ( int i = 0; i < cars.length; i++ ){
        	this.cars[ i ] = new Rival( carModels, tyreModels, fallModels[0], fallAiModels[0], rivalNames[i % rivalNames.length] ) ;
        }
    }

    /**
     * Hands each rival's lane point to the segment it was put on, in the slot of the rival's
     * index; Rival.applyFrame moves it on from there, and drawCarSprites draws and collides it.
     */
    public final void placeRivalPoints(){
        for ( int i = 0; i < rivalCount; i++ ){
            segments[ aiCars[ i ].segmentIndex ].points[ i ] = aiCars[ i ].lanePoint;
        }
    }

    /**
     * Sets up the shared centre point, the static links Rival uses and the player, then creates
     * rivals only if createCars has already built the tiles; otherwise aiCars and cars hold nulls
     * until createCars runs.
     */
    public RaceManager( Game game,  byte loadingProgress)
    {
    	// A new instance starts with both texture slots empty, so this block runs on every
    	// construction; a failed image load is ignored and leaves its slot null.
    	if(grassTextures[0]==null){
			try {
				grassTextures[0]=Image.createImage("/grassTex1.png");
				grassTextures[1]=Image.createImage("/grassTex2.png");
			} catch (Exception e) {

			}

			// Shifting right by one halves the size, so a 240 by 320 screen gives a centre of 120,
			// 160.
			RaceManager.centerX = game.screenWidth >> 1;
	        RaceManager.centerY = game.screenHeight >> 1;

	        this.game = game;
	        // Rival reads the manager and game through static fields, so every rival sees the most
	        // recently constructed manager.
	        Rival.manager = this;
	        Rival.game = game;
	        this.player = new RaceCar( game );
	        this.aiCars = new Rival[ rivalCount ];
	        this.cars = new Rival[ 10 ];

    	}

    	// The arrays were just allocated, so every slot is null and gets a new rival.
    	if(carModels!=null){
    		for ( int i = 0; i < rivalCount; i++ ){
                if(this.aiCars[ i ]==null)
                this.aiCars[ i ] = new Rival( carModels, tyreModels, fallModels[0], fallAiModels[0], rivalNames[i % rivalNames.length] ) ;
            }

            for ( int i = 0; i < this.cars.length; i++ ){
            	if(this.cars[ i ]==null)
            	this.cars[ i ] = new Rival( carModels, tyreModels, fallModels[0], fallAiModels[0], rivalNames[i % rivalNames.length] ) ;
            }
    	}


		displacement=0;

		// Shifting before Math.abs keeps the value within plus or minus 2^30, so abs never
		// receives Integer.MIN_VALUE and the result is 1, 2 or 3. Example: nextInt gives -7, the
		// shift gives -4, abs gives 4, mod 3 gives 1, and adding 1 gives 2.
		pickCount=Math.abs( RaceManager.random.nextInt() >> 1) % 3+1;
    }

    /**
     * Awards race points by position: the player gets the entry for racePlace, counted from 1, and
     * each results row gets the entry for its index, so cars must already be in finishing order.
     * Example: racePlace 3 gives the player 6 points, which are added to game.totalScore. A
     * failure such as racePlace 0 or an empty slot is caught and printed, and any points already
     * added stay.
     */
    public final void setScore(){
		try {

			this.player.points=scorePoints[ RaceCar.racePlace-1];
			this.game.totalScore+=this.player.points;
			for(int i=0;i<cars.length;i++){
				cars[i].points=scorePoints[i];
				cars[i].totalPoints+=cars[i].points;
			}

		} catch (Exception e) {
			System.out.println("error in setScore = " + e);
		}
    }

    /**
     * Adds this race's points to the running standings, sorts the standings in descending order,
     * and records where the player's total would rank.
     */
    public final void setTotalScores(){
    	try {

			// Each name adds points from the first results row with the same name; a name with no
			// matching row gains nothing, and that includes the player's name when it is not in
			// rivalNames.
			for(int i=0;i<rivalNames.length;i++){
				for(int j=0;j<cars.length;j++){
					if(rivalNames[i].equals(cars[j].name)){
						rivalPoints[i]+=cars[j].points;
						break;
					}
				}
			}


			// Exchange sort, descending by score; a name is swapped together with its score so the
			// pairs stay aligned, and only a strictly lower score at i causes a swap.
			for(int i=0;i<rivalNames.length-1;i++){
				for(int j=i;j<rivalNames.length;j++){
					if(rivalPoints[i]<rivalPoints[j]){
						String name=rivalNames[i];
						rivalNames[i]=rivalNames[j];
						rivalNames[j]=name;

						int score=rivalPoints[i];
						rivalPoints[i]=rivalPoints[j];
						rivalPoints[j]=score;
					}
				}
			}

			// rankIndex becomes the first position whose score the player's total reaches.
			// Example: sorted scores of 30, 22 and 10 and a total of 25 give rankIndex 1. If the
			// total is below every score, rankIndex is the last row.
			this.game.rankIndex=rivalNames.length;
			for(int i=0;i<rivalNames.length;i++){
				if(this.game.totalScore>=rivalPoints[i]){
					this.game.rankIndex=i;
					break;
				}
			}

    	} catch (Exception e) {
    		System.out.println("set Total Scores = " + e);
		}


    }


   /**
    * Builds the finishing order from race progress. Each rival still running gets an estimated
    * finishing key, the rows are sorted by that key, and the player's row is inserted at
    * racePlace. Keys and lap counts are then adjusted so the table reads consistently. It reads
    * the copies in cars, not aiCars, and needs segments to be set.
    */
   public final void getTimeWiseSorting() {
        System.out.println("getTimeWiseSorting()");

        int x = 0;

        long time0 = 0;
        long segmentLength = 0;

        Rival o1;

        for (int i = 0; i < rivalCount ; i++) {
            Rival car = cars[ i ];

            // A rival past the final lap keeps its earlier key unless it has retired; a retired
            // rival is recomputed only so it can be given the largest int.
            if (car.lapsDone <= Game.lapTarget || car.retired) {
                segmentLength = 0;
                // Full lap length, the sum of every segment's length.
                for (int r = 0; r < this.segments.length; r++) {
                    segmentLength += this.segments[ r ].segLength;
                }

                long remainingDistance = 0;
                // Distance still to cover on the current lap, from the rival's segment round to the
                // start line at the start of segment 1, where laps are counted.
                int r = car.segmentIndex;
                do {
                    remainingDistance += this.segments[ r ].segLength;
                    r = (r + 1) % this.segments.length;
                } while (r != 1);

                // Adds one full lap for each lap still to drive; with lapTarget 3 and lapsDone 1,
                // for example, two lap lengths are added.
                long carDistanceTocomplete = remainingDistance + FixedMath.mul(FixedMath.fromInt(Game.lapTarget - car.lapsDone), segmentLength);

                time0 = carDistanceTocomplete - car.lanePoint.distance;
                // The time estimate is the distance divided by pace, scaled by 85 and converted to
                // an int. Retired rivals get Integer.MAX_VALUE, which is added to a long base, so
                // they sort after every running car but still before the player's placeholder.
                x = (int) FixedMath.toInt(FixedMath.mul(FixedMath.fromInt(85), FixedMath.div(time0, car.pace)));
                if (car.retired) {
                    x = Integer.MAX_VALUE;
                }
                car.timeKey = timeKeyBase + x;
            }
        }


        // The spare slot after the rivals holds a placeholder row named after the player. Its key
        // of Long.MAX_VALUE keeps it last through the sort, because the sort swaps only on a
        // strictly greater key.
        cars[ rivalCount ] = new Rival(carModels, tyreModels, wreckModel, wreckModel, this.player.playerName);
        cars[ rivalCount ].timeKey = Long.MAX_VALUE;

        try {
            // Exchange sort, ascending by key; an exception is caught and printed, leaving the
            // order as far as the sort got.
            for (int j = 0; j < cars.length-1; j++) {
                for (int k = j + 1; k < cars.length; k++) {
                    if (cars[ j ].timeKey > cars[ k ].timeKey) {
                        o1 = cars[ j ];
                        cars[ j ] = cars[ k ];
                        cars[ k ] = o1;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("error in getTimeWiseSorting() = " + e);
        }

        {

            // Takes the placeholder from index rivalCount, where the sort left it, and shifts the
            // rows from racePlace - 1 onward down one slot. Example: racePlace 3 moves rows 2 to 8
            // into slots 3 to 9 and puts the player at index 2.
            o1 = cars[ rivalCount ];

            for (int k = cars.length-1; k > RaceCar.racePlace-1; k--) {
                cars[ k ] = cars[ k - 1 ];
            }

            cars[ RaceCar.racePlace-1 ] = o1;
        }

        // set the player's own result
        {
            // racePlace counts from 1, so the player's row sits at racePlace - 1 and takes the
            // player's time, laps and race points.
            cars[ RaceCar.racePlace - 1 ].name = player.playerName;
            cars[ RaceCar.racePlace - 1 ].timeKey = player.totalTime;
            cars[ RaceCar.racePlace - 1 ].lapsDone = player.lapCount;
            cars[ RaceCar.racePlace - 1 ].points = player.points;
        }

        // cars placed behind the player finish no earlier than the player
        for (int i = RaceCar.racePlace; i < cars.length ; i++) {
            // Adding the difference raises the key exactly to totalTime, so no car behind the
            // player shows a faster time.
            if(cars[ i ].timeKey < player.totalTime)
            {
                cars[ i ].timeKey +=  (player.totalTime-cars[i].timeKey);
            }
        }

        // a car never shows more laps than an unfinished car ahead of it
        for (int i = 1; i < cars.length ; i++) {
            // Example: the row ahead has 2 of 3 laps and this row shows 3, so this row drops to 2.
            // A row ahead that has reached lapTarget imposes no limit.
            if(cars[ i-1 ].lapsDone < Game.lapTarget)
                if(cars[ i ].lapsDone > cars[i-1].lapsDone)
                {
                    cars[ i ].lapsDone =  cars[i-1].lapsDone;
                }
        }

    }

    /**
     * Advances one tick. It picks the player's lean frame from speed, input and direction, scrolls
     * the backdrop while steering, then advances the player and every rival. Frames
     * 12 and 13 are upright, steering left steps toward frames 1 and 2, and steering right toward 23
     * and 24. Within each pair, direction 1 takes the first frame and -1 the second.
     */
    public final void updatePhysics() {
		// pick the player's lean frame from speed and input, then scroll the backdrop
		this.player.speedReading = (int) FixedMath.toInt(FixedMath.mul(this.player.speed, FixedMath.fromInt(100)));

		// With no input the frame drifts back toward 12 or 13 from either side.
		if (!this.game.steeringLeft && !this.game.steeringRight) {
			if (this.player.frameIndex > 13) {
				this.player.frameIndex -= (int) FixedMath.mul(Game.frameStep, FixedMath.parse("1.0"));
				if (this.player.frameIndex < 13) {
					this.player.frameIndex = 13;
				}
			}


			if (this.player.frameIndex < 12) {
				this.player.frameIndex += (int) FixedMath.mul(Game.frameStep, FixedMath.parse("1.0"));
				if (this.player.frameIndex > 12) {
					this.player.frameIndex = 12;
				}
			}

			// Alternates between the two upright frames on each idle tick; a stopped car always
			// shows frame 12.
			if (this.player.frameIndex == 13) {
				this.player.frameIndex = 12;
			} else if (this.player.frameIndex == 12) {
				this.player.frameIndex = 13;
			}

			if (this.player.speed == 0) {
				this.player.frameIndex = 12;
			}
		}

		if (this.game.steeringLeft) {

			// steerLeft's return value drives the backdrop scroll, but it is dropped when
			// sideLeft is 0.
			int skyVel = this.player.steerLeft();
			if (0 == this.player.sideLeft) {

				skyVel = 0;
			}

			// Steps toward the forward-lean frames; the checks below limit how far the frame may
			// go at the current speed.
			this.player.frameIndex -= (int) FixedMath.mul(Game.frameStep, FixedMath.parse("1.0"));

			// Below 31 the frame is forced upright. From 31 to 50 it may not go below 9 or 10, up
			// to 80 not below 6 or 7, up to 120 not below 3 or 4, and never below 1 or 2. Example:
			// speedReading 45 with frameIndex 7 and direction 1 becomes 9.
			if (this.player.speedReading < 31) {
				if (this.player.speed == 0) {
					this.player.frameIndex = 12;
				} else {
					if (direction == 1) {
						this.player.frameIndex = 12;
					} else if (direction == -1) {
						this.player.frameIndex = 13;
					}
				}
			} else if (this.player.speedReading < 51 && this.player.frameIndex < 9) {
				if (direction == 1) {
					this.player.frameIndex = 9;
				} else if (direction == -1) {
					this.player.frameIndex = 10;
				}
			} else if (this.player.speedReading < 81 && this.player.frameIndex < 6) {
				if (direction == 1) {
					this.player.frameIndex = 6;
				} else if (direction == -1) {
					this.player.frameIndex = 7;
				}
			} else if (this.player.speedReading < 121 && this.player.frameIndex < 3) {
				if (direction == 1) {
					this.player.frameIndex = 3;
				} else if (direction == -1) {
					this.player.frameIndex = 4;
				}
			}

			if (this.player.frameIndex < 1) {
				if (direction == 1) {
					this.player.frameIndex = 1;
				} else if (direction == -1) {
					this.player.frameIndex = 2;
				}
			}

            // The backdrop moves right by twice the velocity until offset plus screen width passes
            // 240, then jumps to -240. Example: a screen width of 240 and an offset of 1 give 241,
            // so the offset resets.
            if(backdropOffset+ this.game.screenWidth > 240){
                backdropOffset = -240 ;
           }else
        	   backdropOffset += skyVel<<1;

            if(skyOffsetB+ this.game.screenWidth > 240){
                skyOffsetB = -240 ;
           }else
        	   skyOffsetB += skyVel<<1;

		} else if (this.game.steeringRight) {

			// steerRight's turn step is kept in a long here, and the scroll is dropped when autoAccelRate is 0.
			long skyVel =this.player.steerRight();

			if(0 == this.player.autoAccelRate){
				skyVel=0;
			}

			// Mirrors the steering-left case: the frame steps up, is capped at 15 or 16, then 18 or
			// 19, then 21 or 22 as speed passes each threshold, and never goes above 23 or 24.
			this.player.frameIndex += (int) FixedMath.mul(Game.frameStep, FixedMath.parse("1.0"));

			if (this.player.speedReading < 31) {
				if (this.player.speed == 0) {
					this.player.frameIndex = 12;
				} else {
					if (direction == 1) {
						this.player.frameIndex = 12;
					} else if (direction == -1) {
						this.player.frameIndex = 13;
					}
				}
			} else if (this.player.speedReading < 51 && this.player.frameIndex > 16) {
				if (direction == 1) {
					this.player.frameIndex = 15;
				} else if (direction == -1) {
					this.player.frameIndex = 16;
				}
			} else if (this.player.speedReading < 81 && this.player.frameIndex > 19) {
				if (direction == 1) {
					this.player.frameIndex = 18;
				} else if (direction == -1) {
					this.player.frameIndex = 19;
				}
			} else if (this.player.speedReading < 121 && this.player.frameIndex > 22) {
				if (direction == 1) {
					this.player.frameIndex = 21;
				} else if (direction == -1) {
					this.player.frameIndex = 22;
				}
			}

			if (this.player.frameIndex > 24) {
				if (direction == 1) {
					this.player.frameIndex = 23;
				} else if (direction == -1) {
					this.player.frameIndex = 24;
				}
			}

            // Steering right scrolls the other way, and once the offset drops below -240 it resets to 0.
            if(backdropOffset < -240 ){
                backdropOffset = 0 ;
           }else{
        	   backdropOffset = (int) (backdropOffset - (skyVel<<1));
           }

            if(skyOffsetB < -240 ){
                skyOffsetB = 0 ;
           }else{
        	   skyOffsetB = (int) (skyOffsetB - (skyVel<<1));
           }

		}

		// Copied from game on every tick, before the player and the rivals advance.
		this.player.offTrackLeft = this.game.offTrackLeft;
		this.player.offTrackRight = this.game.offTrackRight;

		// The player advances after its frame has been chosen and before the rivals.
		this.player.tick();

		for ( int i = 0; i < rivalCount; i++ )
        {
			this.aiCars[ i ].applyFrame();
		}

	}


	/**
	 * Draws the race view in painter's order: ground bands, the six road segments ahead from far
	 * to near, speed streaks, rival sprites with collision checks, the player's car, rain, HUD and
	 * mini-map. Each stage reads the player's camera vectors, and the stages share static scratch
	 * fields, so their order matters.
	 */
	public final void render( Graphics graphics )
    {
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);

			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);

			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);

			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);

			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);
			graphics.setColor(0x00000000);

			// Grass bands are drawn with the origin moved to the horizon, so y 0 here is the
			// screen's centre line.
			graphics.translate(0, centerY);

		  	lastY = centerY;
	        // The scroll falls by speed shifted right by 8; each fold of one band length, 245760,
	        // increments wrapCount, which flips the band textures.
	        scrollPos -= player.speed>>8;

	        while ( scrollPos < -245760 ){
	          scrollPos += 245760;
	          wrapCount++;
	        }

	        // alternating grass bands, narrowing towards the horizon
	        stripeDepth = 245760+scrollPos;
	        // Sixteen bands, each ending at 27525120 / (depth + 1). With scrollPos 0 the first
	        // ends at 111, the second at 55 and the third at 37 pixels below the horizon, so the
	        // bands narrow toward it. The first band starts at centerY, which in these shifted
	        // coordinates is the bottom of the screen.
	        for ( int y = 0; y < 16; y++ )
	        {
	          prevY = lastY;
	          lastY = 27525120/(stripeDepth+1);

	          // Texture choice alternates by band and by wrapCount, so each wrap shifts the
	          // pattern by one band.
	          if ( (y + wrapCount) % 2 == 0 ) {

	        	graphics.setClip(0,  lastY,this.game.screenWidth ,  prevY-lastY);
	        	graphics.clipRect(0,  lastY,this.game.screenWidth ,  prevY-lastY);
	          	graphics.drawImage(this.grassTextures[1], 0,  lastY, 0x14);
	          }else{
		        	graphics.setClip(0,  lastY,this.game.screenWidth ,  prevY-lastY);
		            graphics.clipRect(0,  lastY,this.game.screenWidth ,  prevY-lastY);
		          	graphics.drawImage(this.grassTextures[0], 0, lastY, 0x14);

	          }
	          stripeDepth += 245760;
	        }

	        // Fills from the horizon down to the last band's top with the second texture, then
	        // restores the full clip and the origin.
	        graphics.setClip(0,0,this.game.screenWidth,lastY);
	        graphics.clipRect(0,0,this.game.screenWidth,lastY);
	    	graphics.drawImage(this.grassTextures[1], 0, 0, 0x14);
	        graphics.setClip(0,0,this.game.screenWidth,this.game.screenHeight);
	        graphics.clipRect(0,0,this.game.screenWidth,this.game.screenHeight);
	        graphics.translate(0,-centerY);

			// Road quads run from five segments ahead of the player back to the player's own
			// segment, farthest first, so nearer quads paint over farther ones; each index wraps
			// by at most one track length.
			int index = player.segment + 6 - 1;

			if (index >= segments.length) {
				index -= segments.length;
			}
			if (index < 0) {
				index = segments.length + index;
			}

			// prevIndex is the segment one index lower, whose end drawTrails joins to the current
			// segment's end.
			int prevIndex = index - 1;
			if (prevIndex >= segments.length) {
				prevIndex -= segments.length;
			}
			if (prevIndex < 0) {
				prevIndex = segments.length + prevIndex;
			}

			// drawTrails leaves these fields alone when an edge fits none of its clipping cases,
			// so they are cleared before the first segment.
			lineY = 0;
			drawSize2 = 0;
			drawY2 = 0;
			drawX2 = 0;
			for (int i = 0; i < 6; i++) {
				TrackSegment segment = segments[index];
				TrackSegment previous = segments[prevIndex];

				// index % 2 alternates the stripe bit between consecutive segments.
				drawTrails(graphics, segment, previous, index % 2);

				index--;
				if (index >= segments.length) {
					index -= segments.length;
				}
				if (index < 0) {
					index = segments.length + index;
				}

				prevIndex--;
				if (prevIndex >= segments.length) {
					prevIndex -= segments.length;
				}
				if (prevIndex < 0) {
					prevIndex = segments.length + prevIndex;
				}
			}

			// streak length grows with speed
			if (player.speed < FixedMath.fromInt(2))
			{
				// Slow cars get a streak of twice their speed; from speed 2 upward the factor
				// becomes 5, so the length jumps at that speed.
				this.streakLength = FixedMath.mul(player.speed, FixedMath.fromInt(2));
			}
			else
			{
				// Increase the streak length when travelling faster
				this.streakLength = FixedMath.mul(player.speed, FixedMath.fromInt(5));
			}

			for (int i = 0; i < this.streakCount; i++)
			{
				// Streaks approach by four times the speed on each frame.
				streakZ[i] -= player.speed<<2;

				if (this.streakZ[i] < this.nearZ)
				{
					// recycle the streak at the far end with a new random lateral position
					this.streakZ[i] = (100l + this.farZ) - (this.nearZ - this.streakZ[i]);
					// The distance by which the streak overshot nearZ is carried over, so streaks
					// keep their spacing after recycling. The new lateral slot is (nextInt() >> 2)
					// % 35, an integer from -34 to 34, scaled by scaleFactor.
					this.streakX[i] = FixedMath.mul(FixedMath.fromInt((RaceManager.random.nextInt() >> 2) % 35), this.scaleFactor);
				}

				// Only streaks in front of the near plane are projected. The head uses streakZ and
				// the tail streakZ + streakLength, so the tail lies nearer the screen centre.
				if (this.streakZ[i] > RaceManager.nearClip)
				{
					drawX = RaceManager.centerX + (int) FixedMath.toInt(FixedMath.div(this.streakX[i], this.streakZ[i]));
					drawY = RaceManager.centerY + (int) FixedMath.toInt(FixedMath.div(this.horizonZ, this.streakZ[i]));
					lineX2 = RaceManager.centerX + (int) FixedMath.toInt(FixedMath.div(this.streakX[i], this.streakZ[i] + this.streakLength));
					lineY = RaceManager.centerY + (int) FixedMath.toInt(FixedMath.div(this.horizonZ, this.streakZ[i] + this.streakLength));
					// Colour is chosen by lane index, so a streak keeps its colour after
					// recycling.
					graphics.setColor(this.streakColors[i]);
					graphics.drawLine(drawX, drawY, lineX2, lineY);
					// draw a two-pixel line
					graphics.drawLine(drawX + 1, drawY, lineX2 + 1, lineY);

				}
			}

			// Sprites cover nine segments, from six ahead of the player down to two behind,
			// farthest first.
			int spriteIndex = player.segment + 6;
			if (spriteIndex >= segments.length) {
				spriteIndex -= segments.length;
			}
			if (spriteIndex < 0) {
				spriteIndex = segments.length + spriteIndex;
			}


			for (int i = -3; i < 6; i++) {
				TrackSegment segment = segments[spriteIndex];

				// The marker is drawn only while the segment at index 1 falls in this range; p1
				// and p2 receive its projected edge points.
				if( 1 == spriteIndex){
					drawMarker( graphics, segment, p1, p2);
				}
				// p2 is reused as scratch for each track point's world position.
				drawCarSprites( graphics, segment, p2);
				spriteIndex--;
				if (spriteIndex >= segments.length) {
					spriteIndex -= segments.length;
				}
				if (spriteIndex < 0) {
					spriteIndex = segments.length + spriteIndex;
				}

			}

			// The player's car is drawn over every rival sprite.
			this.player.drawCar( graphics );

			// Rain: each drop moves 2 pixels right and 12 down per frame and wraps by one screen
			// size. Example: y 318 on a 320-pixel-high screen becomes 330, then 10.
			if(rainy){
				graphics.setColor(0xAAAAAA);
				for(int i=0;i<rainDrops.length;i++){
					rainDrops[ i ][0] +=2;
					rainDrops[ i ][1] +=12;

					if( rainDrops[ i ][0]  >= this.game.screenWidth )
						rainDrops[ i ][0] -= this.game.screenWidth ;

					if( rainDrops[ i ][1]  >= this.game.screenHeight )
						rainDrops[ i ][1] -= this.game.screenHeight ;

	                graphics.drawLine( rainDrops[ i ][0],  rainDrops[ i ][1], rainDrops[ i ][0] + 4,  rainDrops[ i ][1] + 10 );
	            }
			}


			this.player.drawHud(graphics);
			graphics.setClip(0,0,this.game.screenWidth,this.game.screenHeight);
			graphics.clipRect(0,0,this.game.screenWidth,this.game.screenHeight);
			// Anchor 20 is TOP | LEFT; the mini-map sits its width plus 9 pixels in from the right
			// edge.
			graphics.drawImage(this.mapImage, this.game.screenWidth-(this.mapImage.getWidth() +9) , 22, 20);

			// mini-map markers of the rivals
			for ( int i = 0; i < RaceManager.rivalCount; i++ )
	        {
	        	Rival car = this.aiCars[ i ];
	    		// Retired rivals get no marker.
	    		if(!car.retired){
		    		TrackSegment s  = this.segments[car.segmentIndex ];
		    		RaceManager.p1.set(s.x);
		    		RaceManager.p1.set(s.y, car.lanePoint.lateral);
		    		RaceManager.p1.set(s.z, car.lanePoint.distance);
		    		// Mini-map x mirrors the track: (maxX - minX) - (x - minX) equals maxX - x, so
		    		// a car at maxX lands at the base position and one at minX lands farthest
		    		// right, after scaling by scaleX.
		    		int markX = -5+this.game.screenWidth-(this.mapImage.getWidth() + 10) +
		                (int) FixedMath.toInt(FixedMath.mul(scaleX, (TrackSegment.maxX - TrackSegment.minX) - (RaceManager.p1.x - TrackSegment.minX)));
		    		// Mini-map y is the distance from minY, scaled by scaleY and measured down
		    		// from 18 pixels.
		    		int markY = 18+ (int) FixedMath.toInt(FixedMath.mul(scaleY, RaceManager.p1.depth - TrackSegment.minY));
		    		// The 13 by 9 clip limits drawing to one marker cell, and a rival's image is
		    		// placed 10 pixels further left than the player's.
		    		graphics.setClip(markX , markY , 13, 9);
					graphics.clipRect(markX , markY , 13, 9);

	            	graphics.drawImage(this.game.markerImage,  markX  -this.game.markerImage.getWidth() / 2 -10, markY , 20);
	        	}
			}

			// mini-map marker of the player
    		int markX = -5+this.game.screenWidth-(this.mapImage.getWidth() + 10) +
                (int) FixedMath.toInt(FixedMath.mul(scaleX, (TrackSegment.maxX - TrackSegment.minX) - (this.player.position.x - TrackSegment.minX)));
    		// The player's marker uses the same mapping, taken from the player's own position.
    		int markY = 18+ (int) FixedMath.toInt(FixedMath.mul(scaleY, this.player.position.depth - TrackSegment.minY));
	    	graphics.setClip(markX , markY , 13, 9);
			graphics.clipRect(markX , markY , 13, 9);

        	graphics.drawImage(this.game.markerImage,  markX  -this.game.markerImage.getWidth() / 2, markY , 20);

			// Restores the full clip for whatever is drawn next.
			graphics.setClip(0,0,this.game.screenWidth,this.game.screenHeight);
			graphics.clipRect(0,0,this.game.screenWidth,this.game.screenHeight);

	}


	/**
	 * Projects both road edges of one segment into the player's view. When both lie in front of
	 * the camera, it draws a white line between them with the start marker tile near its first end and
	 * returns true; otherwise it returns false. Its p1 and p2 parameters hide the static fields of
	 * the same names, and render passes those statics, so the results land in them.
	 */
	private boolean drawMarker(Graphics graphics,  TrackSegment segment, LongPair p1, LongPair p2 ){

	        // both road edges of the segment, relative to the player
	        worldA.set( segment.x);
	        worldB.set( segment.x);

	        worldA.set(segment.y, -segment.laneWidth);
	        worldB.set(segment.y, segment.laneWidth);

	        relativeA.set(worldA, this.player.position);
	        // Camera space: x is the offset along the player's forward vector and depth is the
	        // offset along its velocity vector.
	        p1.x = this.player.forward.dot(relativeA);
	        p1.depth = this.player.velocity.dot(relativeA);

	        relativeB.set(worldB, this.player.position);
	        p2.x = this.player.forward.dot(relativeB);
	        p2.depth = this.player.velocity.dot(relativeB);

		    // Both ends must lie in front of the camera; unlike the road quads, no near-plane
		    // clipping is done here.
		    if( p1.depth > 0L && p2.depth > 0L){

	        // Dividing by negative depth flips x, and the drawing below mirrors it back with
	        // screenWidth - x.
	        p2.x = FixedMath.div(FixedMath.mul(p2.x, this.scaleFactor), -p2.depth);
	        p1.x = FixedMath.div(FixedMath.mul(p1.x, this.scaleFactor), -p1.depth);

	        graphics.setColor( 255, 255, 255 );
	        int x0,x1,y0,y1;
	        x0 = RaceManager.centerX + (int) FixedMath.toInt( p1.x);
	        x1 = RaceManager.centerX + (int) FixedMath.toInt( p2.x);

			// Height is the camera term minus the player's offset, scaled and divided by depth, so
			// farther points sit nearer the horizon.
			y0 =  RaceManager.centerY + (int) FixedMath.toInt( FixedMath.div( FixedMath.mul(RaceManager.cameraDepth -this.player.offset, this.scaleFactor), p1.depth ));
			y1 =  RaceManager.centerY + (int) FixedMath.toInt( FixedMath.div( FixedMath.mul(RaceManager.cameraHeight -this.player.offset, this.scaleFactor), p2.depth ));

			graphics.setClip(0,0,game.screenWidth,game.screenHeight);
			graphics.clipRect(0,0,game.screenWidth,game.screenHeight);

	        graphics.drawLine(game.screenWidth- x0 , y0, game.screenWidth- x1, y1);

	        // The start marker tile goes 15 pixels left of the line's first end, and depth is passed
	        // along with the position.
	        startMarkerTile.drawFrame( graphics, game.screenWidth- x0-15, y0, p1.depth);

	        return true;
		    }
		    return false;
	}

	/**
	 * Projects the rival points attached to one segment, sorts them from far to near, tests each
	 * one against the player's collision edges and draws it. A point that hit the player is drawn
	 * as its crash animation instead. A hit either stops the rival or pushes the point back and
	 * slows the player, and it records where the crash animation plays.
	 */
	private void drawCarSprites( Graphics graphics, TrackSegment segment, LongPair worldPoint ){

	        centerX = this.game.screenWidth >> 1;
	        centerY = this.game.screenHeight >> 1;

	        visibleCount = 0;

	        // Each segment has 20 point slots, and empty ones are skipped.
	        for ( int i = 0; i < 20; i++ )
	        {
	            TrackPoint point = segment.points[ i ];
	            if( null != point){

	            // The world position is built from the segment and the point's lateral and height
	            // values, then made relative to the player.
	            worldPoint.set(segment.x);
	            worldPoint.set(segment.y, point.lateral);
	            worldPoint.set(segment.z, point.distance);

	            // offset from the player's location
	            worldPoint.set(worldPoint, this.player.position);

	            tempPoint.x = this.player.forward.dot(worldPoint);
	            tempPoint.depth = this.player.velocity.dot(worldPoint);

	            // Points at or behind the near plane are neither drawn nor tested for collision.
	            if ( tempPoint.depth > RaceManager.nearClip)
	            {
	                // insertion sort: the most distant points go first
	                int j;
	                // Finds the first entry no deeper than the new point, so an equal depth goes
	                // before the existing entry. Example: with depths 9, 5 and 2, a new 5 is
	                // inserted at position 1.
	                for ( j = 0; j < visibleCount; j++ )
	                {
	                    if ( RaceManager.sortDepth[ j ] <= tempPoint.depth){
	                    	break;
					}
	                }

	                // Shifts the tail up one slot, starting from the end; visibleCount never
	                // exceeds 20, so k + 1 stays inside the buffers.
	                for ( int k = visibleCount - 1; k >= j; k-- )
	                {
	                    RaceManager.sortX[ k + 1 ] = RaceManager.sortX[ k ];
	                    RaceManager.sortDepth[ k + 1 ] = RaceManager.sortDepth[ k ];
	                    RaceManager.sortIndex[ k + 1 ] = RaceManager.sortIndex[ k ];
	                }

	                RaceManager.sortX[ j ] = tempPoint.x;
	                RaceManager.sortDepth[ j ] = tempPoint.depth;
	                RaceManager.sortIndex[ j ] = i;

	                visibleCount++;
	            }
	            }
	        }

	        // In the early race stages direction alternates on every segment, which changes the
	        // frames that both rivals and the player show.
	        if(game.raceStage<=2)
	        direction=-direction;
	        // A fresh point per call, holding the sprite's screen position converted with
	        // FixedMath.fromInt.
	        LongPair tempP = new LongPair();
	        for ( int i = 0; i < visibleCount; i++ )
	        {

	            TrackPoint trackPoint = segment.points[ RaceManager.sortIndex[ i ] ];
	            tempPoint.x = RaceManager.sortX[ i ];
	            tempPoint.depth = RaceManager.sortDepth[ i ];


	            // As in drawMarker, x is divided by negative depth and later mirrored as
	            // screenWidth - drawX - 15.
	            tempPoint.x =FixedMath.div(FixedMath.mul( tempPoint.x,  this.scaleFactor), -tempPoint.depth);
	            drawX = centerX + (int) FixedMath.toInt( tempPoint.x );

	            // The point's height comes from its lateral distance inside the lane, laneWidth -
	            // lateral, divided by segment.scale and multiplied by the camera difference; the
	            // result is stored on the point.
	            trackPoint.scale=FixedMath.mul( RaceManager.cameraDepth -RaceManager.cameraHeight ,  FixedMath.div(  segment.laneWidth - trackPoint.lateral, segment.scale) );
	            drawY = centerY + (int)FixedMath.toInt(FixedMath.div(FixedMath.mul(trackPoint.scale +RaceManager.cameraHeight -this.player.offset, this.scaleFactor ), tempPoint.depth ));
	            // Screen position after mirroring, which is also where the sprite is drawn. The
	            // collision test below requires this point to lie inside all three of the player's
	            // edge half-planes, with its dot product against edgeVectors[k] below
	            // edgeOffsets[k], and requires getFrameForDepth to give frame 0 at this depth.
	            tempP.set( FixedMath.fromInt(this.game.screenWidth-drawX-15),FixedMath.fromInt(drawY));

	            // collision with the player's car
	            if( !trackPoint.hidden && 0 == SpriteTile.getFrameForDepth( tempPoint.depth )
	            	   && tempP.dot( this.game.raceManager.player.edgeVectors[1])  < this.game.raceManager.player.edgeOffsets[1]
	            	   && tempP.dot( this.game.raceManager.player.edgeVectors[0])  < this.game.raceManager.player.edgeOffsets[0]
	            	   && tempP.dot( this.game.raceManager.player.edgeVectors[2])  < this.game.raceManager.player.edgeOffsets[2]){

	            	// A hit lower on the screen than y 312 stops the rival. Otherwise the point is
	            	// pushed onto edge 1 using last frame's projected x, and the player's speed is
	            	// multiplied by turnDamping.
	            	if(tempP.depth > FixedMath.fromInt(312L)){
	            		((Rival) trackPoint.owner).speed = 0L;
	            	}else{
	            		tempP.x = trackPoint.projected.x;
	            		// Solves edge 1's line for y at that x: y = (edgeOffsets[1] - v.x * x) /
	            		// v.depth.
	            		tempP.depth = FixedMath.div(this.game.raceManager.player.edgeOffsets[1] - FixedMath.mul(this.game.raceManager.player.edgeVectors[1].x, tempP.x), this.game.raceManager.player.edgeVectors[1].depth);
	            		this.game.raceManager.player.speed = FixedMath.mul( this.game.raceManager.player.speed, this.game.raceManager.player.turnDamping );
	            	}

	            	// The sound and the crash banner follow only hits above y 312.
	            	if(this.game.soundOn && tempP.depth<FixedMath.fromInt(312L)){
	            		SoundPlayer.playCar();
	            	}
	            	// Starts the crash banner only when none is showing and the player is moving.
	            	// hitIndex records the hit's position in the sorted order, and hitX and hitY
	            	// its pixel position.
	            	if( this.game.raceManager.player.speed> 0L  && this.game.bannerState== 0 && tempP.depth<FixedMath.fromInt(312L)){
	            		this.game.bannerState=1;
	            		hitIndex=i;
	            		hitX=(int) FixedMath.toInt(tempP.x);
	            		hitY=(int) FixedMath.toInt(tempP.depth);
	            	}
	            	// applyDrag runs on every hit, whichever branch handled it.
	            	this.game.raceManager.player.applyDrag();
	            }
	            // Stored after the test, so the push-back above uses the previous frame's x.
	            trackPoint.projected.set(tempP);

	            if(null != trackPoint.sprite){
	            	// While the banner shows, the crash sprites replace the rival's sprite. Both
	            	// fall tiles drop lower as bannerFrame passes 3, 6 and 9, and at frame 14
	            	// hitIndex is cleared so normal drawing resumes.
	            	if(this.game.bannerState == 1 && i == hitIndex){
	            		// crash animation at the hit position
	            		if(this.game.bannerFrame < 3){
	            			((Rival) trackPoint.owner).fallModel.draw(graphics, hitX + 50, hitY + 20);
	            			((Rival) trackPoint.owner).fallAiModel.draw(graphics, hitX + 50, hitY + 5);
	            		}else if(this.game.bannerFrame > 2 && this.game.bannerFrame < 6){
	            			((Rival) trackPoint.owner).fallModel.draw(graphics, hitX + 50, hitY + 30);
	            			((Rival) trackPoint.owner).fallAiModel.draw(graphics, hitX + 50, hitY + 15);
	            		}else if(this.game.bannerFrame > 5 && this.game.bannerFrame < 9){
	            			((Rival) trackPoint.owner).fallModel.draw(graphics, hitX + 50, hitY + 40);
	            			((Rival) trackPoint.owner).fallAiModel.draw(graphics, hitX + 50, hitY + 25);
	            		}else if(this.game.bannerFrame > 8 && this.game.bannerFrame < 15){
	            			((Rival) trackPoint.owner).fallModel.draw(graphics, hitX + 50, hitY + 50);
	            			((Rival) trackPoint.owner).fallAiModel.draw(graphics, hitX + 50, hitY + 50);
	            			if(this.game.bannerFrame == 14){
	            				hitIndex = -1;
	            			}
	            		}
	            	}else{
	            		// Car frames are indexed by frameIndex + 7, and when that value is a
	            		// multiple of 7 and direction is -1, a tyre frame is shown instead.
	            		// Example: frameIndex 0 gives 7, so tyreFrames[1] is used with direction
	            		// -1 and carFrames[7] otherwise; frameIndex -7 gives tyreFrames[0] and 7
	            		// gives tyreFrames[2].
	            		int frame = ((Rival) trackPoint.owner).frameIndex + 7;
	            		SpriteTile sprite;
	            		if(0 == frame % 7 && -1 == direction){
	            			sprite = ((Rival) trackPoint.owner).tyreFrames[frame / 7];
	            		}else{
	            			sprite = ((Rival) trackPoint.owner).carFrames[frame];
	            		}
	            		sprite.drawFrame(graphics, (int) FixedMath.toInt(tempP.x), (int) FixedMath.toInt(tempP.depth), tempPoint.depth);
	            	}
	            }
	        }
	}


	/**
	 * Draws one road quad between a segment and the one before it: the grey surface, one roadside
	 * marker and two coloured border strips inside the edges. Each edge has two ends projected
	 * through the player's camera. An end behind the near plane is slid along the segment
	 * direction onto the plane, so near quads still reach the bottom of the screen. Results go
	 * into the shared corner fields, which keep their old values when no case assigns them.
	 */
	private void drawTrails(Graphics graphics, TrackSegment segment,
			TrackSegment previous, int stripe) {

		// Resets any clip left over from the grass bands or the sprites.
		graphics.setClip(0,0,game.screenWidth,game.screenHeight);
		graphics.clipRect(0,0,game.screenWidth,game.screenHeight);

		// right road edge
		worldA.set( segment.x);
		// The current segment gives p1 and p3, and previous, one index lower, gives p2 and p4.
		worldB.set( previous.x );

		worldA.set(segment.y,  segment.laneWidth);
		worldB.set(previous.y, previous.laneWidth);

		relativeA.set(worldA, this.player.position);
		p1.x = this.player.forward.dot( relativeA);
		p1.depth = this.player.velocity.dot( relativeA);

		relativeB.set(worldB, this.player.position);
		p2.x = this.player.forward.dot( relativeB);
		p2.depth = this.player.velocity.dot( relativeB);

		// left road edge
		worldA.set(segment.x);
		worldB.set(previous.x );

		worldA.set(segment.y,    - segment.laneWidth);
		worldB.set(previous.y,   - previous.laneWidth);

		relativeA.set(worldA, this.player.position);
		p3.x = this.player.forward.dot( relativeA);
		p3.depth = this.player.velocity.dot( relativeA);

		relativeB.set(worldB, this.player.position);
		p4.x = this.player.forward.dot( relativeB );
		p4.depth = this.player.velocity.dot( relativeB);

		boolean draw =false;

        // clip against the near plane
        if ( p2.depth < RaceManager.nearClip )
        {
            // Three cases follow. If both ends are behind the near plane, they collapse to one
            // point on it. If only previous's end is behind, that end is slid onto the plane. If
            // both are in front, they are projected as they are. A current end behind with
            // previous's end in front matches none of these, and draw stays false.
            if ( p1.depth < RaceManager.nearClip )
            {
                // blendWeight is how far the end lies past the near plane, divided by the segment
                // direction's component along the velocity plus 100; x then moves by that fraction
                // of the direction's forward component.
                blendWeight =
                    FixedMath.div( RaceManager.nearClip - p1.depth ,
                        100L + segment.z.dot(
                            this.player.velocity ) );

                // On the near plane depth equals nearClip, so x and y are divided by nearClip.
                drawX = drawX2 =
                    (centerX - (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( p1.x + FixedMath.mul( blendWeight,
                            segment.z.dot( this.player.forward ) ) ), this.scaleFactor ),
                              RaceManager.nearClip )));

                drawY = drawY2 =
                    (centerY + (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( RaceManager.cameraHeight -this.player.offset) ,
                            this.scaleFactor ), RaceManager.nearClip )));

                drawSize = drawSize2 =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                        RaceManager.nearClip  ));
                draw = true;
            }
            else
            {
                // Only previous's end moves here, and the division is by previous.z's component
                // along the velocity, with nothing added.
                blendWeight =
                    FixedMath.div( RaceManager.nearClip - p2.depth ,
                    	previous.z.dot(
                            this.player.velocity ) );

                drawX2 =
                    (centerX - (int) FixedMath.toInt(FixedMath.div(
                        FixedMath
                            .mul( ( p2.x + FixedMath.mul( blendWeight,
                                previous
                                    .z.dot(
                                        this.player.forward ) ) ),
                                            this.scaleFactor ), RaceManager.nearClip )));

                drawY2 =
                    (centerY + (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( RaceManager.cameraHeight -this.player.offset) ,
                            this.scaleFactor ), RaceManager.nearClip )));

                drawSize2 =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                        RaceManager.nearClip  ));

                // The current segment's end is in front, so it is projected as it is.
                drawX =
                    (centerX - (int) FixedMath.toInt( FixedMath.div(
                        FixedMath.mul( ( p1.x) ,
                            this.scaleFactor ), p1.depth )));

                drawY =
                    (centerY + (int) FixedMath.toInt( FixedMath.div(
                        FixedMath.mul( RaceManager.cameraHeight -  this.player.offset,
                            this.scaleFactor ), p1.depth ) ));

                drawSize =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                    	p1.depth  ));
                draw = true;
            }
        }
        else if ( p2.depth >= RaceManager.nearClip && p1.depth >= RaceManager.nearClip )
        {
            drawX2 =
                (centerX - (int) FixedMath.toInt(FixedMath.div(
                    FixedMath.mul( ( p2.x) ,
                        this.scaleFactor ), p2.depth )));

            drawY2 =
                 (centerY + (int) FixedMath.toInt( FixedMath.div(
                    FixedMath.mul( RaceManager.cameraHeight -  this.player.offset,
                        this.scaleFactor ), p2.depth )));

            drawSize2 =
                 (int) FixedMath.toInt( FixedMath.div( RaceManager.perspectiveK ,
                	 p2.depth  ));

            drawX =
                (centerX - (int) FixedMath.toInt( FixedMath.div(
                     FixedMath.mul(p1.x ,
                        this.scaleFactor ),   p1.depth )));

            drawY =
                 (centerY + (int) FixedMath.toInt(  FixedMath.div(
                    FixedMath.mul( RaceManager.cameraHeight -   this.player.offset,
                        this.scaleFactor ),   p1.depth )));

            drawSize =
                (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                	 p1.depth  ));
            draw = true;
        }
        // Mirrored across the screen width to match the other projections: mid* take the current
        // segment's end and far* take previous's.
        this.midRightX = game.screenWidth - drawX;
        this.midRightY = drawY;

        this.farRightX = game.screenWidth - drawX2;
        this.farRightY = drawY2;

        boolean drawLeft = false;
        // The same three cases apply to the left edge and set drawLeft.
        if ( p4.depth < RaceManager.nearClip )
        {
            if ( p3.depth < RaceManager.nearClip )
            {
                blendWeight =
                    FixedMath.div( RaceManager.nearClip - p3.depth ,
                        100L + segment.z.dot(
                            this.player.velocity ) );

                drawX = drawX2 =
                    (centerX - (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( p3.x + FixedMath.mul( blendWeight,
                            segment.z.dot( this.player.forward ) ) ), this.scaleFactor ),
                              RaceManager.nearClip )));

                drawY = drawY2 =
                    (centerY + (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( RaceManager.cameraHeight -this.player.offset) ,
                            this.scaleFactor ), RaceManager.nearClip )));

                drawSize = drawSize2 =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                        RaceManager.nearClip  ));
                drawLeft = true;
            }
            else
            {
                blendWeight =
                    FixedMath.div( RaceManager.nearClip - p4.depth ,
                    	previous.z.dot(
                            this.player.velocity ) );

                drawX2 =
                    (centerX - (int) FixedMath.toInt(FixedMath.div(
                        FixedMath
                            .mul( ( p4.x + FixedMath.mul( blendWeight,
                                previous
                                    .z.dot(
                                        this.player.forward ) ) ),
                                            this.scaleFactor ), RaceManager.nearClip )));

                drawY2 =
                    (centerY + (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( RaceManager.cameraHeight -this.player.offset) ,
                            this.scaleFactor ), RaceManager.nearClip )));

                drawSize2 =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                        RaceManager.nearClip  ));

                drawX =
                    (centerX - (int) FixedMath.toInt( FixedMath.div(
                        FixedMath.mul( ( p3.x) ,
                            this.scaleFactor ), p3.depth )));

                drawY =
                    (centerY + (int) FixedMath.toInt( FixedMath.div(
                        FixedMath.mul( RaceManager.cameraHeight -  this.player.offset,
                            this.scaleFactor ), p3.depth ) ));

                drawSize =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                    	p3.depth  ));
                drawLeft = true;
            }
        }
        else if ( p3.depth >= RaceManager.nearClip && p4.depth >= RaceManager.nearClip )
        {
            drawX2 =
                (centerX - (int) FixedMath.toInt(FixedMath.div(
                    FixedMath.mul( ( p4.x) ,
                        this.scaleFactor ), p4.depth )));

            drawY2 =
                 (centerY + (int) FixedMath.toInt( FixedMath.div(
                    FixedMath.mul( RaceManager.cameraHeight -  this.player.offset,
                        this.scaleFactor ), p4.depth )));

            drawSize2 =
                 (int) FixedMath.toInt( FixedMath.div( RaceManager.perspectiveK ,
                	 p4.depth  ));

            drawX =
                (centerX - (int) FixedMath.toInt( FixedMath.div(
                     FixedMath.mul(p3.x ,
                        this.scaleFactor ),   p3.depth )));

            drawY =
                 (centerY + (int) FixedMath.toInt(  FixedMath.div(
                    FixedMath.mul( RaceManager.cameraHeight -   this.player.offset,
                        this.scaleFactor ),   p3.depth )));

            drawSize =
                (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                	 p3.depth  ));
            drawLeft = true;
        }
        this.midLeftX = game.screenWidth - drawX;
        this.midLeftY = drawY;

        this.farLeftX = game.screenWidth - drawX2;
        this.farLeftY = drawY2;

        // skip quads reaching above the horizon
        if ( this.farRightY < centerY || this.farLeftY < centerY || this.midLeftY < centerY || this.midRightY < centerY ){
        	// Any corner above the horizon line cancels the road quad.
        	draw = false;
        }
        // The quad is filled as two triangles, far-right, far-left, mid-left and far-right,
        // mid-left, mid-right; rain uses a darker grey.
        if ( draw && drawLeft ){
    	if(rainy){
    		graphics.setColor(0xFF555555);
            graphics.fillTriangle(this.farRightX,this.farRightY, this.farLeftX,this.farLeftY, this.midLeftX,this.midLeftY);
            graphics.fillTriangle(this.farRightX,this.farRightY, this.midLeftX,this.midLeftY, this.midRightX,this.midRightY);

    	}else{
    		graphics.setColor(0xFF787878);
            graphics.fillTriangle(this.farRightX,this.farRightY, this.farLeftX,this.farLeftY, this.midLeftX,this.midLeftY);
            graphics.fillTriangle(this.farRightX,this.farRightY, this.midLeftX,this.midLeftY, this.midRightX,this.midRightY);

    	}

        }

        // roadside markers outside the edges
        worldA.set( segment.x);
		worldB.set( previous.x );

		// Markers sit 1.75 lane widths out, using integer division: a laneWidth of 400 gives 400 +
		// 200 + 100 = 700 from the centre.
		worldA.set(segment.y,      segment.laneWidth + segment.laneWidth / 2L + segment.laneWidth / 4L);
		worldB.set(previous.y,     previous.laneWidth + segment.laneWidth / 2L + segment.laneWidth / 4L);

		relativeA.set(worldA, this.player.position);
		p1.x = this.player.forward.dot( relativeA);
		p1.depth = this.player.velocity.dot( relativeA);

 		relativeB.set(worldB, this.player.position);
		p2.x = this.player.forward.dot( relativeB);
		p2.depth = this.player.velocity.dot( relativeB);

		worldA.set(segment.x);
		worldB.set(previous.x );

		worldA.set(segment.y,     -(segment.laneWidth + segment.laneWidth / 2L + segment.laneWidth / 4L));
		worldB.set(previous.y,    -(previous.laneWidth + segment.laneWidth / 2L + segment.laneWidth / 4L));

		relativeA.set(worldA, this.player.position);
		p3.x = this.player.forward.dot( relativeA);
		p3.depth = this.player.velocity.dot( relativeA);

		relativeB.set(worldB, this.player.position);
		p4.x = this.player.forward.dot( relativeB );
		p4.depth = this.player.velocity.dot( relativeB);

		// The stripe bit picks the side, so markers alternate between right and left on
		// consecutive segments. With g = 1 the loop runs once, at i = 0, and places the marker at
		// the current segment's end.
		if(1 == stripe){
			long dx = p1.x - p2.x;
			long dy = p1.depth - p2.depth;
			int g = 1;
			for(int i  = 0; i < g; i++){
				tempPoint.x =  p1.x - (dx * i / g)   ;
				tempPoint.depth = p1.depth - (dy * i /g);
					// Only points in front of the camera are drawn, and no near-plane clipping
					// applies to markers.
					if( tempPoint.depth>0){
				    drawX = RaceManager.centerX +
				    		(int) FixedMath.toInt(FixedMath.div(FixedMath.mul((tempPoint.x),
				                this.scaleFactor), -tempPoint.depth));
			        drawY = RaceManager.centerY + (int) FixedMath.toInt(FixedMath.div(FixedMath.mul((RaceManager.cameraHeight-this.player.offset),
					            this.scaleFactor), tempPoint.depth));

			        bannerTile.drawFrame(graphics ,game.screenWidth-drawX ,drawY , tempPoint.depth);

					}
			}


		}else{
			long dx = p3.x - p4.x;
			long dy = p3.depth - p4.depth;
			int g = 1;
			for(int i  = 0; i < g; i++){
				tempPoint.x =  p3.x - (dx * i / g)   ;
				tempPoint.depth = p3.depth - (dy * i /g);
					if( tempPoint.depth>0){
					    drawX = RaceManager.centerX +
					    		(int) FixedMath.toInt(FixedMath.div(FixedMath.mul((tempPoint.x),
					                this.scaleFactor), -tempPoint.depth));
				        drawY = RaceManager.centerY + (int) FixedMath.toInt(FixedMath.div(FixedMath.mul((RaceManager.cameraHeight-this.player.offset),
						            this.scaleFactor), tempPoint.depth));

				        bannerTile.drawFrame(graphics ,game.screenWidth-drawX ,drawY , tempPoint.depth);

				}
	        }

		}

		// inner right border
		worldA.set( segment.x);
		worldB.set( previous.x );

		// The inner border lines lie at nine tenths of the lane width: a laneWidth of 400 gives
		// 360.
		worldA.set(segment.y,      segment.laneWidth - segment.laneWidth / 10L);
		worldB.set(previous.y,     previous.laneWidth - previous.laneWidth / 10L);

		relativeA.set(worldA, this.player.position);
		p1.x = this.player.forward.dot( relativeA);
		p1.depth = this.player.velocity.dot( relativeA);

 		relativeB.set(worldB, this.player.position);
		p2.x = this.player.forward.dot( relativeB);
		p2.depth = this.player.velocity.dot( relativeB);

        boolean drawInnerRight = false;

        // The same clipping cases as the outer edges apply, filling tip* from the current segment
        // and near* from previous.
        if ( p2.depth < RaceManager.nearClip )
        {
            if ( p1.depth < RaceManager.nearClip )
            {

                blendWeight =
                    FixedMath.div( RaceManager.nearClip - p1.depth ,
                        100L + segment.z.dot(
                            this.player.velocity ) );

                drawX = drawX2 =
                    (centerX - (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( p1.x + FixedMath.mul( blendWeight,
                            segment.z.dot( this.player.forward ) ) ), this.scaleFactor ),
                              RaceManager.nearClip )));

                drawY = drawY2 =
                    (centerY + (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( RaceManager.cameraHeight -this.player.offset) ,
                            this.scaleFactor ), RaceManager.nearClip )));

                drawSize = drawSize2 =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                        RaceManager.nearClip  ));

                drawInnerRight = true;
            }
            else
            {
                blendWeight =
                    FixedMath.div( RaceManager.nearClip - p2.depth ,
                    	previous.z.dot(
                            this.player.velocity ) );

                drawX2 =
                    (centerX - (int) FixedMath.toInt(FixedMath.div(
                        FixedMath
                            .mul( ( p2.x + FixedMath.mul( blendWeight,
                                previous
                                    .z.dot(
                                        this.player.forward ) ) ),
                                            this.scaleFactor ), RaceManager.nearClip )));

                drawY2 =
                    (centerY + (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( RaceManager.cameraHeight -this.player.offset) ,
                            this.scaleFactor ), RaceManager.nearClip )));

                drawSize2 =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                        RaceManager.nearClip  ));

                drawX =
                    (centerX - (int) FixedMath.toInt( FixedMath.div(
                        FixedMath.mul( ( p1.x) ,
                            this.scaleFactor ), p1.depth )));

                drawY =
                    (centerY + (int) FixedMath.toInt( FixedMath.div(
                        FixedMath.mul( RaceManager.cameraHeight -  this.player.offset,
                            this.scaleFactor ), p1.depth ) ));

                drawSize =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                    	p1.depth  ));
                drawInnerRight = true;
            }
        }
        else if ( p1.depth >= RaceManager.nearClip && p2.depth >= RaceManager.nearClip )
        {
            drawX2 =
                (centerX - (int) FixedMath.toInt(FixedMath.div(
                    FixedMath.mul( ( p2.x) ,
                        this.scaleFactor ), p2.depth )));

            drawY2 =
                 (centerY + (int) FixedMath.toInt( FixedMath.div(
                    FixedMath.mul( RaceManager.cameraHeight -  this.player.offset,
                        this.scaleFactor ), p2.depth )));

            drawSize2 =
                 (int) FixedMath.toInt( FixedMath.div( RaceManager.perspectiveK ,
                	 p2.depth  ));

            drawX =
                (centerX - (int) FixedMath.toInt( FixedMath.div(
                     FixedMath.mul(p1.x ,
                        this.scaleFactor ),   p1.depth )));

            drawY =
                 (centerY + (int) FixedMath.toInt(  FixedMath.div(
                    FixedMath.mul( RaceManager.cameraHeight -   this.player.offset,
                        this.scaleFactor ),   p1.depth )));

            drawSize =
                (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                	 p1.depth  ));

            drawInnerRight = true;
        }
        this.tipRightX = game.screenWidth - drawX;
        this.tipRightY = drawY;

        this.nearRightX = game.screenWidth - drawX2;
        this.nearRightY = drawY2;

        // inner left border
		worldA.set(segment.x);
		worldB.set(previous.x);

		worldA.set(segment.y,     - segment.laneWidth + segment.laneWidth / 10L);
		worldB.set(previous.y,    - previous.laneWidth + previous.laneWidth / 10L);

		relativeA.set(worldA, this.player.position);
		p3.x = this.player.forward.dot( relativeA);
		p3.depth = this.player.velocity.dot( relativeA);

		relativeB.set(worldB, this.player.position);
		p4.x = this.player.forward.dot( relativeB );
		p4.depth = this.player.velocity.dot( relativeB);

        boolean drawInnerLeft = false;
        // The same cases apply to the inner left line.
        if ( p4.depth < RaceManager.nearClip )
        {
            if ( p3.depth < RaceManager.nearClip )
            {
                blendWeight =
                    FixedMath.div( RaceManager.nearClip - p3.depth ,
                        100L + segment.z.dot(
                            this.player.velocity ) );

                drawX = drawX2 =
                    (centerX - (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( p3.x + FixedMath.mul( blendWeight,
                            segment.z.dot( this.player.forward ) ) ), this.scaleFactor ),
                              RaceManager.nearClip )));

                drawY = drawY2 =
                    (centerY + (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( RaceManager.cameraHeight -this.player.offset) ,
                            this.scaleFactor ), RaceManager.nearClip )));

                drawSize = drawSize2 =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                        RaceManager.nearClip  ));

                drawInnerLeft = true;
            }
            else
            {
                blendWeight =
                    FixedMath.div( RaceManager.nearClip - p4.depth ,
                    	previous.z.dot(
                            this.player.velocity ) );

                drawX2 =
                    (centerX - (int) FixedMath.toInt(FixedMath.div(
                    	FixedMath
                            .mul( ( p4.x + FixedMath.mul( blendWeight,
                                previous
                                    .z.dot(
                                        this.player.forward ) ) ),
                                            this.scaleFactor ), RaceManager.nearClip )));

                drawY2 =
                    (centerY + (int) FixedMath.toInt(FixedMath.div(
                        FixedMath.mul( ( RaceManager.cameraHeight -this.player.offset) ,
                            this.scaleFactor ), RaceManager.nearClip )));

                drawSize2 =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                        RaceManager.nearClip  ));

                drawX =
                    (centerX - (int) FixedMath.toInt( FixedMath.div(
                        FixedMath.mul( ( p3.x) ,
                            this.scaleFactor ), p3.depth )));

                drawY =
                    (centerY + (int) FixedMath.toInt( FixedMath.div(
                        FixedMath.mul( RaceManager.cameraHeight -  this.player.offset,
                            this.scaleFactor ), p3.depth ) ));

                drawSize =
                    (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                        p3.depth  ));
                drawInnerLeft = true;
            }
        }
        else if ( p3.depth >= RaceManager.nearClip && p4.depth >= RaceManager.nearClip )
        {
            drawX2 =
                (centerX - (int) FixedMath.toInt(FixedMath.div(
                    FixedMath.mul( ( p4.x) ,
                        this.scaleFactor ), p4.depth )));

            drawY2 =
                 (centerY + (int) FixedMath.toInt( FixedMath.div(
                    FixedMath.mul( RaceManager.cameraHeight -  this.player.offset,
                        this.scaleFactor ), p4.depth )));

            drawSize2 =
                 (int) FixedMath.toInt( FixedMath.div( RaceManager.perspectiveK ,
                	 p4.depth  ));

            drawX =
                (centerX - (int) FixedMath.toInt( FixedMath.div(
                     FixedMath.mul(p3.x ,
                        this.scaleFactor ),   p3.depth )));

            drawY =
                 (centerY + (int) FixedMath.toInt(  FixedMath.div(
                    FixedMath.mul( RaceManager.cameraHeight -   this.player.offset,
                        this.scaleFactor ),   p3.depth )));

            drawSize =
                (int) FixedMath.toInt(FixedMath.div( RaceManager.perspectiveK ,
                	 p3.depth  ));
            drawInnerLeft = true;
        }
        this.tipLeftX = game.screenWidth - drawX;
        this.tipLeftY = drawY;

        this.nearLeftX = game.screenWidth - drawX2;
        this.nearLeftY = drawY2;

        // Both checks clear only drawInnerRight, which is enough because the fill needs both
        // flags. The first check repeats the outer quad's horizon test, so the strips never appear
        // where the road quad was skipped.
        if ( this.farRightY < centerY || this.farLeftY < centerY || this.midLeftY < centerY || this.midRightY < centerY ){
        	drawInnerRight = false;
        }
        if ( this.nearRightY < centerY || this.nearLeftY < centerY || this.tipLeftY < centerY || this.tipRightY < centerY ){
        	drawInnerRight = false;
        }
    if ( drawInnerRight && drawInnerLeft ){

   		// The right strip, from the outer edge to the inner line, uses stripeColors[stripe], and
   		// the left strip uses the other colour; because stripe alternates per segment, each side's
   		// colour alternates along the road.
   		graphics.setColor(stripeColors[stripe]);
       	graphics.fillTriangle(this.farRightX,this.farRightY, this.nearRightX,this.nearRightY, this.tipRightX,this.tipRightY);
       	graphics.fillTriangle(this.farRightX,this.farRightY, this.tipRightX,this.tipRightY, this.midRightX,this.midRightY);

   		graphics.setColor(stripeColors[stripe ^  1]);

       	graphics.fillTriangle(this.farLeftX,this.farLeftY, this.nearLeftX,this.nearLeftY, this.tipLeftX,this.tipLeftY);
       	graphics.fillTriangle(this.farLeftX,this.farLeftY, this.tipLeftX,this.tipLeftY, this.midLeftX,this.midLeftY);

        }

	}


      /**
       * Scrolls the sky one pixel per call, wrapping from 239 back to 0, and draws two copies 240
       * pixels apart to cover the shifted gap; overcast picks which image is used.
       */
      public final void drawSky(Graphics g) {
    	  this.skyScroll++;
  		if(skyScroll > 239){
  			skyScroll=0;
  		}
  		if(!overcast){
			g.drawImage(this.game.skyClear, skyScroll, 0, Graphics.TOP|Graphics.LEFT);
			g.drawImage(this.game.skyClear, skyScroll- 240, 0, Graphics.TOP|Graphics.LEFT);
		}else{
			g.drawImage(this.game.skyOvercast, skyScroll, 0, Graphics.TOP|Graphics.LEFT);
			g.drawImage(this.game.skyOvercast, skyScroll - 240, 0, Graphics.TOP|Graphics.LEFT);
		}
    }

    /**
     * Draws three copies each of the hill and road images, 240 pixels apart and shifted by
     * backdropOffset, then fills the lower half of the screen with grey.
     */
    public final void drawBackground(Graphics graphics ) {

        // Anchor 36 is BOTTOM | LEFT, so the road strip ends on the centre line and the hills end
        // 5 pixels above it.
        graphics.drawImage(          this.game.hillImage, -240 + backdropOffset,(this.game.screenHeight>>1) - 5 , 36);
        graphics.drawImage(          this.game.hillImage, backdropOffset,(this.game.screenHeight>>1)- 5 , 36);
        graphics.drawImage(          this.game.hillImage, 240 + backdropOffset,(this.game.screenHeight>>1)- 5 , 36);
        graphics.drawImage(          this.game.fencingImage, -240 + backdropOffset,this.game.screenHeight>>1 , 36);
        graphics.drawImage(          this.game.fencingImage, 0 + backdropOffset,this.game.screenHeight>>1 , 36);
        graphics.drawImage(          this.game.fencingImage, 240 + backdropOffset,this.game.screenHeight>>1 , 36);

        // ground below the horizon
        graphics.setColor(120,120,120);
        // The ground fill comes after the images and covers everything from the centre line down.
        graphics.fillRect(0,this.game.screenHeight>>1,this.game.screenWidth,this.game.screenHeight>>1);
    }

	/**
	 * Copies each rival's race state from aiCars into the matching results row and leaves the
	 * spare last row alone; getTimeWiseSorting and setScore work on these copies, so the live
	 * rivals are never reordered.
	 */
	public final void copyCarState() {

		for(int i=0; i < RaceManager.rivalCount ; i++)
        {
    		cars[ i ].pace=aiCars[ i ].pace;
    		cars[ i ].points=aiCars [ i  ].points;
    		cars[ i ].totalPoints=aiCars [ i  ].totalPoints;
    		cars[ i ].name=aiCars [ i  ].name;
    		cars[ i ].segmentIndex=aiCars [ i  ].segmentIndex;
    		cars[ i ].acceleration=aiCars [ i  ].acceleration;
    		cars[ i ].raceTime=aiCars [ i  ].raceTime;
    		cars[ i ].timeKey=aiCars [ i  ].timeKey;
    		cars[ i ].lapsDone=aiCars [ i  ].lapsDone;
    		cars[ i ].tyreSpin=aiCars [ i  ].tyreSpin;
    		cars[ i ].retired=aiCars [ i  ].retired;
    		cars[ i ].lanePoint.distance=aiCars [ i  ].lanePoint.distance;

        }
	}
	/**
	 * Places the player among the rivals by comparing the summed qualifying
	 * times against the thresholds of the current difficulty.
	 */
	public final void placeCars() {

		// The last row becomes the player's, named from MenuInput.playerName, and is swapped into
		// place below.
		cars[ cars.length-1] = new Rival(carModels, tyreModels, wreckModel, wreckModel,  MenuInput.playerName);

		// The two qualifying times added together make the player's time, which is compared with
		// this difficulty's cutoffs doubled.
		long time0 = RaceCar.qualifyingTimes[0] +RaceCar.qualifyingTimes[1] ;

		// Example: at difficulty 0, a time of 150000 is not below the first cutoff, 146000, but is
		// below the second, 156000, so racePlace starts at 5.
		if( time0 < qualifyingCutoffs[game.difficulty][0]<<1){
			RaceCar.racePlace=2;
		}else if( time0 < qualifyingCutoffs[game.difficulty][1]<<1){
			RaceCar.racePlace=5;
		}else if( time0 < qualifyingCutoffs[game.difficulty][2]<<1){
			RaceCar.racePlace=8;
		}else {
			RaceCar.racePlace=9;
		}

		// Any result except the last moves up by 0 to 2 places at random, so racePlace ends in 0
		// to 2, 3 to 5, 6 to 8, or 9; here it is used directly as a zero-based row index.
		if(9!=RaceCar.racePlace){
			RaceCar.racePlace-=((Math.abs( RaceManager.random.nextInt()) >> 1) % 3);
		}

		// Swaps the player's row into slot racePlace, and the row that was there moves to the end.
		Rival temp1 = cars[RaceCar.racePlace];
		cars[RaceCar.racePlace] = cars[ cars.length - 1];
	   	cars[cars.length-1]=temp1;

		cars[ RaceCar.racePlace].timeKey = time0;

		// cars ahead finish slightly earlier
		for(int j=RaceCar.racePlace - 1; j >= 0; j--){
			// Each row ahead finishes 0 to 1999 earlier than the row behind it, so keys never
			// decrease from the front up to the player.
			cars[ j ].timeKey = cars[ j + 1 ].timeKey - ((Math.abs( RaceManager.random.nextInt()) >> 1) % 2000);
		}
		// cars behind finish slightly later
		for(int j=RaceCar.racePlace+1; j < cars.length; j++){
			// Each row behind finishes 0 to 1999 later than the row before it, so keys keep rising
			// toward the end of the table.
			cars[ j ].timeKey = cars[ j - 1 ].timeKey + ((Math.abs( RaceManager.random.nextInt()) >> 1) % 2000);
		}
	}

}
