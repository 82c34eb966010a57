import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

import unity.ClientServices;
import unity.CoreServices;
import unity.HighScoreView;

/**
 * Static state and calls for the Unity high-score service. Each network call first checks active
 * and, when the game is not deployed on Unity, sets last_status to 0 and returns. Results go into
 * the static fields, not return values.
 */
public class connected {

    protected static final int GHOST_LENGTH = 255;
    protected static final int NETWORK_NAME_LENGTH = 10;
    
    // Communication Status flag
    protected static boolean active;
    // Game Data variables
    protected static char[] saving_ghost_data = new char[GHOST_LENGTH + 1];
    /**
     * Both ghost buffers have one slot beyond GHOST_LENGTH. Recording never writes past index
     * GHOST_LENGTH - 1.
     */
    protected static char[] loaded_ghost_data = new char[GHOST_LENGTH + 1];
    /**
     * Names are padded with spaces and cut to NETWORK_NAME_LENGTH characters. The last slot is
     * never written here.
     */
    protected static char[] network_ghost_name = new char[NETWORK_NAME_LENGTH + 1];
    protected static char[] network_hiscore_name = new char[NETWORK_NAME_LENGTH + 1];

    // return  values 
    protected static int user_rank;          // user score ranking
    protected static int ghost_rank;         // rank of the ghost loaded from network
    protected static int hiscore;            // network high score value

    //ghost file index
    protected static int ghost_index = 0;
    
    // Communication variables
    protected static int last_status = 0;      // last transaction status code
    protected static StringBuffer retmess = new StringBuffer();     // detailed failure information
    protected static boolean ghost_loaded = false;  // set to true after ghost is loaded

    /**
     * Establish if we are running on Unity or not (for real or emulation)
     * <P>
     * Initialise Unity Software <code>CoreServices</code>
     * @param dlet     a <code>MIDlet</code> instance of the game
     *
     */

    public static void init(MIDlet dlet)

    {
        // Slots 0 to 4 of the saved ghost hold level, frame, lives and two score bytes, so
        // recording starts at 5.
        ghost_index = 5;
        try {
            // If the UNITYDEPLOYED property is missing, or reading it throws, the service stays
            // inactive and CoreServices is not initialised.
            if (dlet.getAppProperty("UNITYDEPLOYED") == null) {
                active = false;
                return;
            }
        } catch (Throwable e) {
            active = false;
            return;
        }

        CoreServices.init(dlet);
        active = true;
    }

    /**
     * Start posting new ghost to hiscore database
     * <P>
     * Save level, frame number and lives number into the first three entries in the ghost byte array 
     *
     */

    public static void start_ghost_record(char lev, char frame, char lives)
    {
        saving_ghost_data[0] = lev;
        saving_ghost_data[1] = frame;
        saving_ghost_data[2] = lives;
        // Resets the write position so a new recording overwrites the previous one from slot 5 on.
        ghost_index = 5;
    }
    
    
    /**
     * Record single posiotion of the SpriteTile
     * <P>
     * Record the position of the SpriteTile into the special data array. 
     * If posted ghost loaded then return the position of that ghost at this frame.
     *
     */

    public static char ghost_record_entry(char tile_position)
    {
        // After GHOST_LENGTH - 5 = 250 positions are recorded, further entries are dropped and 0
        // is returned. It also returns 0 while no ghost is loaded.
        char ghost_position = 0;
        if (ghost_index < GHOST_LENGTH)
        {
            saving_ghost_data[ghost_index] = tile_position;
            if (ghost_loaded)
                ghost_position = loaded_ghost_data[ghost_index];
            ghost_index++;
        }
        return ghost_position;
    }
    

    /**
     * Post a high score and a ghost to the Unity high score database.
     *
     */

    public static void post_ghost(int score, String the_name)
    {
        int statusCode;

        if (!active) {
            last_status = 0;
            return;
        }

        // Only the low 16 bits of the score are stored. For example, 70000 (0x11170) is stored as
        // 0x11, 0x70.
        saving_ghost_data[3] = (char) ((score >> 8) & 0xff);
        saving_ghost_data[4] = (char) (score & 0xff);

        StringBuffer ghost_data = new StringBuffer();
        // The whole buffer of GHOST_LENGTH + 1 characters is sent, including any slots after the
        // last recorded position.
        ghost_data.append(saving_ghost_data);

        // Clearing retmess first means it holds detail from this transaction only.
        retmess.setLength(0);
        statusCode = ClientServices.logHighScore(score, the_name, ghost_data.toString(), retmess);
        last_status = statusCode;
   
    }

    /**
     * Load a ghost for a corresponding level.
     * <P>
     * Unless <i>firstTime</i> is set, the top of ladder ghost of the <i>level</i> is loaded first.
     * On the first time, or when that list is empty, a "ghost challenging user" is loaded
     * from the rank list around the user's score.
     *
     */

    public static void load_ghost(boolean firstTime, String the_level)
    {
        int statusCode;
        HighScoreView hscores;
        DataInputStream dis;

        if (!active) {
            last_status = 0;
            return;
        }

        //
        // Unless first time, fetch the top ranked ghost of the level
        if (!firstTime)
        {
            hscores = new HighScoreView();

            dis = ClientServices.getHighScoreView(0, 3, the_level);
            if (dis == null)
            {
                // Negative last_status values show where loading failed. -1 means no view for the
                // top ghost, -2 means an empty top list, and -3 means the challenger request
                // failed.
                last_status = -1;
                retmess.setLength(0);
                return;
            }
            statusCode = hscores.init(dis);

            // On success last_status carries the user's rank, and the top ghost is recorded as
            // rank 1.
            if (statusCode > 0)
            {
                loaded_ghost_data = hscores.metaData[0].toCharArray();
                ghost_loaded = true;
                
                int nameLength = hscores.name[0].length();
                for (int i = 0; i < NETWORK_NAME_LENGTH; i++)
                    network_ghost_name[i] = ' ';

                // truncate the name if need to
                if (nameLength > NETWORK_NAME_LENGTH)
                    nameLength = NETWORK_NAME_LENGTH;
                hscores.name[0].getChars(0, nameLength, network_ghost_name, 0);
                ghost_rank = 1;
                user_rank = hscores.usersRanking;
                
                last_status = user_rank;
                return;
            }
            else {
                // An empty top list does not return here. It falls through to the challenger
                // lookup below.
                last_status = -2;
                retmess.setLength(0);
            }
        }
        

        //
        // Go get the challenging ghost
        dis = ClientServices.getHighScoreView(-1, 3, the_level);
        if (dis == null)
        {
            last_status = -3;
            retmess.setLength(0);
            return;
        }
        else {
            hscores = new HighScoreView();

            statusCode = hscores.init(dis);
            if (statusCode <= 0)
            {
                last_status = -3;
                retmess.setLength(0);
                return;
            }

            int the_target = 0;
            //
            // if the terget users rank is not defined, then take 3rd rank score ghost for the level,
            // otherwise take user's current level rank's immideate upper rank ghost 
            //(or if user on absolute top, then take it's own saved ghost)  

            if (hscores.usersRankedScore == -1)
            {
                the_target = 2;
                user_rank = -1;
                ghost_rank = hscores.rank[the_target];
            } else
            { 
               the_target = hscores.usersRankedScore - 1; 
               user_rank = hscores.usersRanking;

               // A negative target means the user's entry is at index 0, so the ghost at index 0
               // is used and its rank equals user_rank.
               if (the_target < 0)
               {
                  the_target += 1; 
                  ghost_rank = user_rank;
               } 
               else
               {
                   // Otherwise the entry just before the user's in the view is loaded, one rank
                   // better.
                   ghost_rank = user_rank - 1;
               }
            } 

            loaded_ghost_data = hscores.metaData[the_target].toCharArray();

            ghost_loaded = true;

            int nameLength = hscores.name[the_target].length();
             for (int i = 0; i < NETWORK_NAME_LENGTH; i++)
                network_ghost_name[i] = ' ';

            if (nameLength > NETWORK_NAME_LENGTH)
                nameLength = NETWORK_NAME_LENGTH;

            hscores.name[the_target].getChars(0, nameLength, network_ghost_name, 0);

            last_status = user_rank;
            if (user_rank == -1) last_status = 0;
            return;
        }
  
        
    }


    /**
     * Post the game score to Absolute top ladder with the user's <i>name</i>.
     *
     */

    public static void post_score(int score, char [] the_last_name)
    {
        int statusCode;

        if (!active) {
            last_status = 0;
            return;
        }

        // The nickname is set only when none exists. An existing nickname is never changed.
        if (ClientServices.lookupUserProperty("nickname") == null) {
            StringBuffer currentNick = new StringBuffer();
            currentNick.append(the_last_name);
            ClientServices.setUserProperty("nickname", currentNick.toString());
        }

        StringBuffer user_name = new StringBuffer();
        user_name.append(the_last_name);

        GameScreen.gameMidlet.getAppProperty("UNITYHISCORE_LOCTEXT");

        retmess.setLength(0);
        // Unlike post_ghost, the second argument is null and the third carries the player's name
        // instead of ghost data.
        statusCode = ClientServices.logHighScore(score, null, user_name.toString(), retmess);
        last_status = statusCode;

     }

     /**
     * Get the High Score and set the player rank and name from network high score database.
     *
     */

    public static void load_hiscore()
    {
        int statusCode;
        HighScoreView hscores;
        DataInputStream dis;

        if (!active) {
            last_status = 0;
            return;
        }

        hscores = new HighScoreView();

        dis = ClientServices.getHighScoreView(0, 5, null);
        if (dis == null)
        {
            last_status = -1;
            retmess.setLength(0);
            return;
        } 
            statusCode = hscores.init(dis);
            // Failure codes match load_ghost: -1 when no view is returned, -2 when the list is
            // empty. On success last_status carries the user's rank, as in load_ghost.
            if (statusCode <= 0)
            {
                last_status = -2;
                retmess.setLength(0);
                return;
            }

            // The top entry's name is written into network_hiscore_name.
            int nameLength = hscores.name[0].length();
            for (int i = 0; i < NETWORK_NAME_LENGTH; i++)
                network_hiscore_name[i] = ' ';

            // truncate the name if need to
            if (nameLength > NETWORK_NAME_LENGTH)
                nameLength = NETWORK_NAME_LENGTH;
            hscores.name[0].getChars(0, nameLength, network_hiscore_name, 0);

            user_rank = hscores.usersRanking;
            hiscore = hscores.score[0]; 
            last_status = user_rank;
            return;
    }
    
}
