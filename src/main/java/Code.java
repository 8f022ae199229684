import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import ads.AdView;

public class Code extends MIDlet implements CommandListener{

    /**
     * Display obtained once in startApp's first call and passed to the GameScreen constructor;
     * this class does not read it again.
     */
    private Display display;
    /**
     * Lifecycle marker: 0 before the first startApp, 1 while running, 4 after pauseApp and 6 after
     * destroyApp. startApp tests only for 0 to decide whether the display, command and scene still
     * have to be built.
     */
    public int appState;
    /**
     * The scene that owns every object's properties, the record slots and page switching. Almost
     * every method reads and writes through it, so it must exist, as built by startApp's first
     * call, before any other method here runs.
     */
    private GameScreen scene;

    /**
     * Shared lookup table: handleTap and refreshPage read the current page name under key
     * app.currentPage, and placeVehicle stores each car's image under the car id plus .image. This
     * class never assigns the field, so it has to be set before handleTap or refreshPage is
     * called.
     */
    public Hashtable resources;
    /**
     * Page name copied out of resources on each handleTap or refreshPage call and passed on to
     * handlePage or drawLayers.
     */
    public String currentPage;
    
    // input
    public int pressX = -1, pressY = -1;
    /**
     * Press tracking: pressX and pressY hold -1 when no press is known. pressState is 0 after
     * clearPointer, becomes 1 when handleTap sees a pending press with both coordinates at 0 or
     * more, and becomes 2 at the end of the handlePage pass that saw it, so each press is promoted
     * only once.
     */
    public int pressState = -1;
    public int pointerReleased;
    public int screenHeight;
    /**
     * Back command built in startApp; commandAction ignores every command, so nothing here reacts
     * to it.
     */
    public Command backCommand;
    public int screenWidth;
    public String platformName;

    /**
     * Set to 1 while a pause, crash, jam, win or airstrike is under way. While it is 1,
     * retireVehicle neither counts finished user cars nor checks for a win, so cars that drive off
     * during a crash or an airstrike earn nothing toward the target.
     */
    public int popupOpen = 0;

    /**
     * 1 until the first SplashPage pass, which plays sound 0 and clears it, so the opening sound
     * plays only once per run.
     */
    private int firstFrame = 1;
    /**
     * Number of passes that frameTicks must exceed after a crashed car's spin has stopped nudging
     * it before updateVehicle opens the crash popup.
     */
    private int crashDelay = 10;
    /**
     * Set to 1 by crashVehicles and cleared by showCrashPopup or setupLevel. updateVehicle opens
     * the crash popup only while it is 1, which keeps the popup from opening a second time once it
     * is up.
     */
    private int crashActive = 0;

    /**
     * Id of the layer the player picked; handlePage compares it with button, box and light ids.
     * This class only clears it or, in the ButtonHelp branch, rewrites it, so the ids it reacts to
     * are stored into this public field from outside the class.
     */
    public String selectedItem = "";
    public String pressTarget = "";

    int introPending = 1;
    
    /**
     * Number of user cars needed for a win: the level's stored target on a fresh start, or what
     * was left after a paid retry. retireVehicle declares the win when finishedCount equals this
     * value.
     */
    private int targetCount = 0;
    /**
     * User cars that left the screen since the last setupLevel, counted only while popupOpen is 0.
     * setupLevel uses it to shorten the target on a retry and then resets it.
     */
    private int finishedCount = 0;
    
    /**
     * Queues of cars waiting at breakers. Each breaker's map entry names one of stack1 to stack5,
     * and clearStack and queueAtBreaker map those names onto these five stacks; a stack's size
     * decides when a newly stopped car starts to glow.
     */
    private Stack laneStack1 = new Stack();
    private Stack laneStack2 = new Stack();
    private Stack laneStack3 = new Stack();
    private Stack laneStack4 = new Stack();
    private Stack laneStack5 = new Stack();

    /**
     * Sum of the scores of finished user cars in the current attempt. setupLevel resets it, and on
     * a win it is turned into stars and added to the coins.
     */
    private int levelScore = 0;

    /**
     * Copies saved progress from record slots into the scene. Slots 1 to 4 are the coins, boost,
     * slowdown and airstrike counts, slots 6 to 34 hold each level's unlocked flag and stars, slot
     * 5 is not read, and slot 35 marks that the starting items were granted. After that it pushes
     * the counts to their HUD texts and sets each LevelBoxN frame from its level's state and
     * stars.
     */
    public final void initSaveData() {
        int slot1;
        int slot2;
        int slot3;
        int slot4;
        int slot6;
        int slot7;
        int slot8;
        int slot9;
        int slot10;
        int slot11;
        int slot12;
        int slot13;
        int slot14;
        int slot15;
        int slot16;
        int slot17;
        int slot18;
        int slot19;
        int slot20;
        int slot21;
        int slot22;
        int slot23;
        int slot24;
        int slot25;
        int slot26;
        int slot27;
        int slot28;
        int slot29;
        int slot30;
        int slot31;
        int slot32;
        int slot33;
        int slot34;
        // All slots are read before anything is written, so the first-launch block below can patch
        // these local copies before they go into the scene.
        slot1 = scene.getRecordInt(1);
        slot2 = scene.getRecordInt(2);
        slot3 = scene.getRecordInt(3);
        slot4 = scene.getRecordInt(4);
        slot6 = scene.getRecordInt(6);
        slot7 = scene.getRecordInt(7);
        slot8 = scene.getRecordInt(8);
        slot9 = scene.getRecordInt(9);
        slot10 = scene.getRecordInt(10);
        slot11 = scene.getRecordInt(11);
        slot12 = scene.getRecordInt(12);
        slot13 = scene.getRecordInt(13);
        slot14 = scene.getRecordInt(14);
        slot15 = scene.getRecordInt(15);
        slot16 = scene.getRecordInt(16);
        slot17 = scene.getRecordInt(17);
        slot18 = scene.getRecordInt(18);
        slot19 = scene.getRecordInt(19);
        slot20 = scene.getRecordInt(20);
        slot21 = scene.getRecordInt(21);
        slot22 = scene.getRecordInt(22);
        slot23 = scene.getRecordInt(23);
        slot24 = scene.getRecordInt(24);
        slot25 = scene.getRecordInt(25);
        slot26 = scene.getRecordInt(26);
        slot27 = scene.getRecordInt(27);
        slot28 = scene.getRecordInt(28);
        slot29 = scene.getRecordInt(29);
        slot30 = scene.getRecordInt(30);
        slot31 = scene.getRecordInt(31);
        slot32 = scene.getRecordInt(32);
        slot33 = scene.getRecordInt(33);
        slot34 = scene.getRecordInt(34);


        int seededFlag;
        // Slot 35 stays 0 until the first seeding block finishes and sets it to 1, so the starting
        // items are granted at most once per saved data.
        seededFlag = scene.getRecordInt(35);

        // first launch: seed the starting coins and power-ups
        if(seededFlag == 0){

            // Each grant applies only when the slot still reads 0, and the local copy is patched
            // so the setItemCount calls further down show the granted amount. A fresh install
            // therefore starts with 100 coins and 3 each of boost, slowdown and airstrike.
            if(slot1 == 0){

                saveItemCount("coins", 100);
                slot1 = 100;
            }            

            if(slot2 == 0){

                saveItemCount("boost", 3);
                slot2 = 3;
            }

            if(slot3 == 0){

                saveItemCount("slowdown", 3);
                slot3 = 3;
            }

            if(slot4 == 0){

                saveItemCount("airstrike", 3);
                slot4 = 3;
            }

            // Once this flag is 1, later launches skip the grants even when a count has been spent
            // down to 0.
            scene.setRecordInt(35, 1);
            
        }


        // Level1's state is written as 1 whatever slot 5 holds, so the first level is always open,
        // while its stars still come from slot 6. Every later pair maps level n to slots 2n+3 for
        // the state and 2n+4 for the stars; for example Level4 reads slots 11 and 12.
        setLevelData(1, 0, 1);
        setLevelData(1, 1, slot6);
        setLevelData(2, 0, slot7);
        setLevelData(2, 1, slot8);
        setLevelData(3, 0, slot9);
        setLevelData(3, 1, slot10);
        setLevelData(4, 0, slot11);
        setLevelData(4, 1, slot12);
        setLevelData(5, 0, slot13);
        setLevelData(5, 1, slot14);
        setLevelData(6, 0, slot15);
        setLevelData(6, 1, slot16);
        setLevelData(7, 0, slot17);
        setLevelData(7, 1, slot18);
        setLevelData(8, 0, slot19);
        setLevelData(8, 1, slot20);
        setLevelData(9, 0, slot21);
        setLevelData(9, 1, slot22);
        setLevelData(10, 0, slot23);
        setLevelData(10, 1, slot24);
        setLevelData(11, 0, slot25);
        setLevelData(11, 1, slot26);
        setLevelData(12, 0, slot27);
        setLevelData(12, 1, slot28);
        setLevelData(13, 0, slot29);
        setLevelData(13, 1, slot30);
        setLevelData(14, 0, slot31);
        setLevelData(14, 1, slot32);
        setLevelData(15, 0, slot33);
        setLevelData(15, 1, slot34);


        // Each count goes both into the Scores object and into its HUD text, so the store and
        // level screens show the saved values from the first frame.
        setItemCount("airstrike", slot4);
        setItemCount("boost", slot2);
        setItemCount("slowdown", slot3);
        setItemCount("coins", slot1);


        
        int frameValue;
        // Runs over levels 1 to 15 and reads back the state and score just written by
        // setLevelData.
        for(int i = 1; i<16;i++){

            int state = scene.getInt("Scores.Level" + i, "state");
            int scoreValue = scene.getInt("Scores.Level" + i , "score");
                           
            frameValue = 0;
            // A locked level (state not 1) keeps frame 0, which the level pages treat as not
            // tappable. An unlocked level with s stars from 0 to 3 gets frame s+1; for example
            // unlocked with 2 stars gives frame 3. A star value outside 0 to 3 leaves frame 0.
            if(state == 1){

                if(scoreValue == 0){

                    frameValue = 1;
                }else if(scoreValue == 1){

                    frameValue = 2;
                }else if(scoreValue == 2){

                    frameValue = 3;
                }else if(scoreValue == 3){

                    frameValue = 4;
                }
            }

            scene.setInt("LevelBox" + i, "frame", frameValue);
        }

     }

    /**
     * Writes one field of Scores.LevelN: field 0 stores the unlocked state, any other value stores
     * the star score.
     */
    private void setLevelData(int level, int field, int data){

        if(field == 0){

            scene.setInt("Scores.Level" + level, "state", data);
        }else{

            scene.setInt("Scores.Level" + level, "score", data);
        }
    }
    
    /**
     * Reads a power-up count by index: 0 is airstrike, 1 boost and 2 slowdown, and any other index
     * returns 0. The power-up handlers below use these same indices.
     */
    private int getItemCount(int item){

        int count = 0;

        if(item == 0){

            count = scene.getInt("Scores", "airstrike");  
        }else if(item == 1){

            count = scene.getInt("Scores", "boost");
        }else if(item == 2){

            count = scene.getInt("Scores", "slowdown");
        }

        return count;
    }

    /**
     * Sets a count outright without saving it, and copies it to the matching HUD text; coins go to
     * both TotalScore and StoreCoins. A type name outside the four known ones changes nothing.
     */
    private void setItemCount(String type, int count){

        if(type.compareTo("airstrike") == 0){

            scene.setInt("Scores", "airstrike", count);
            scene.setInt("AirStrikeNumber", "text", count);
        }else if(type.compareTo("boost") == 0){
            
            scene.setInt("Scores", "boost", count);
            scene.setInt("SpeedUpNumber", "text", count);
        }else if(type.compareTo("slowdown") == 0){

            scene.setInt("Scores", "slowdown", count);
            scene.setInt("SlowDownNumber", "text", count);
        }else if(type.compareTo("coins") == 0){
            scene.setInt("Scores", "coins", count);
            scene.setInt("TotalScore", "text", count);
            scene.setInt("StoreCoins", "text", count);
        }
    }

    /**
     * Adds a signed amount to a power-up count, then reads the stored value back for the HUD text
     * and the record slot, so the display and the save match the scene. For example boost 3 plus
     * -1 stores 2, shows 2 and saves 2 in slot 2. Coins are not handled here; addCoins does that.
     */
    private void addItemCount(String type, int count){

        if(type.compareTo("airstrike") == 0){

            scene.setInt("Scores", "airstrike", getItemCount(0) + count);
            scene.setInt("AirStrikeNumber", "text", getItemCount(0));
            saveItemCount("airstrike", getItemCount(0));
        }else if(type.compareTo("boost") == 0){
            
            scene.setInt("Scores", "boost", getItemCount(1) + count);
            scene.setInt("SpeedUpNumber", "text", getItemCount(1));
            saveItemCount("boost", getItemCount(1));
        }else if(type.compareTo("slowdown") == 0){

            scene.setInt("Scores", "slowdown", getItemCount(2) + count);
            scene.setInt("SlowDownNumber", "text", getItemCount(2));
            saveItemCount("slowdown", getItemCount(2));
        }
    }

    private int getCoins(){

        return scene.getInt("Scores" , "coins");
     }

    /**
     * Adds a signed amount to the coins, refreshes both coin texts and saves the result in slot 1.
     * Spending passes a negative price, and each spending path checks getCoins against that price
     * first, so these paths do not drive the balance below 0.
     */
    private void addCoins(int count){

        scene.setInt("Scores", "coins", getCoins() + count);
        scene.setInt("TotalScore", "text", getCoins());
        scene.setInt("StoreCoins", "text", getCoins());
        saveItemCount("coins", getCoins());
    }

    /**
     * Queues the level after the given one: storing Level(n+1) in previousPage makes LoadingPage
     * set that level up and open it. For level 7 this loads Level8; for level 15 nothing happens,
     * and WinPage hides the next-level button on that level.
     */
    private void openNextLevel(int level){


        if(level != 15){

            String nextLevel;
            nextLevel = "Level" + (level + 1);
            scene.setString("app", "previousPage", nextLevel);
            scene.changePage("LoadingPage", 0);
        }
    }

    /**
     * Marks the level unlocked with the given stars and sets its unlocked flag in record slot 2n+3
     * (Level1 is slot 5, Level15 is slot 33). The stars go to slot 2n+4 through saveLevelStars.
     */
    private void completeLevel(String level, int state, int score){

        // The scene values are written first so the level boxes and win logic see the new state at
        // once; the record slots below keep it across launches.
        scene.setInt("Scores." + level, "state", 1);
        scene.setInt("Scores." + level, "score", score);

        if(level.compareTo("Level1") == 0){

            scene.setRecordInt(5, 1); 
        }else if(level.compareTo("Level2") == 0){

            scene.setRecordInt(7, 1);
        }else if(level.compareTo("Level3") == 0){
            scene.setRecordInt(9, 1);
        }else if(level.compareTo("Level4") == 0){

            scene.setRecordInt(11, 1);
        }else if(level.compareTo("Level5") == 0){

            scene.setRecordInt(13, 1);
        }else if(level.compareTo("Level6") == 0){

            scene.setRecordInt(15, 1);
        }else if(level.compareTo("Level7") == 0){

            scene.setRecordInt(17, 1);
        }else if(level.compareTo("Level8") == 0){

            scene.setRecordInt(19, 1);
        }else if(level.compareTo("Level9") == 0){

            scene.setRecordInt(21, 1);
        }else if(level.compareTo("Level10") == 0){

            scene.setRecordInt(23, 1);
            
        }else if(level.compareTo("Level11") == 0){

            scene.setRecordInt(25, 1);
        }else if(level.compareTo("Level12") == 0){

            scene.setRecordInt(27, 1);
        }else if(level.compareTo("Level13") == 0){

            scene.setRecordInt(29, 1);
        }else if(level.compareTo("Level14") == 0){
            
            scene.setRecordInt(31, 1);
        }else if(level.compareTo("Level15") == 0){

            scene.setRecordInt(33, 1);
        }

        saveLevelStars(level, score);
    }

    // stores an item count in its record slot
    private void saveItemCount(String type, int count){

        // The four counts use slots 1 to 4 in the order coins, boost, slowdown, airstrike; any
        // other type name is not saved.
        if(type.compareTo("coins") == 0){

            scene.setRecordInt(1, count);
        }else if(type.compareTo("boost") == 0){

            scene.setRecordInt(2, count);
        }else if(type.compareTo("slowdown") == 0){

            scene.setRecordInt(3, count);
        }else if(type.compareTo("airstrike") == 0){

            scene.setRecordInt(4, count);
        }
    }

    // stores a level's best score in its record slot
    private void saveLevelStars(String level, int score){

        // Star slots are the even ones: level n uses slot 2n+4, so Level1 is slot 6 and Level15 is
        // slot 34, matching the reads in initSaveData.
        if(level.compareTo("Level1") == 0){

            scene.setRecordInt(6, score);
        }else if(level.compareTo("Level2") == 0){

            scene.setRecordInt(8, score);
        }else if(level.compareTo("Level3") == 0){

            scene.setRecordInt(10, score);
        }else if(level.compareTo("Level4") == 0){

            scene.setRecordInt(12, score);
        }else if(level.compareTo("Level5") == 0){

            scene.setRecordInt(14, score);
        }else if(level.compareTo("Level6") == 0){

            scene.setRecordInt(16, score);
        }else if(level.compareTo("Level7") == 0){

            scene.setRecordInt(18, score);
        }else if(level.compareTo("Level8") == 0){

            scene.setRecordInt(20, score);
        }else if(level.compareTo("Level9") == 0){

            scene.setRecordInt(22, score);
        }else if(level.compareTo("Level10") == 0){

            scene.setRecordInt(24, score);
        }else if(level.compareTo("Level11") == 0){

            scene.setRecordInt(26, score);
        }else if(level.compareTo("Level12") == 0){

            scene.setRecordInt(28, score);
        }else if(level.compareTo("Level13") == 0){

            scene.setRecordInt(30, score);
        }else if(level.compareTo("Level14") == 0){

            scene.setRecordInt(32, score);
        }else if(level.compareTo("Level15") == 0){

            scene.setRecordInt(34, score);
        }
    }

    /**
     * Hands a fixed web address to the scene's openBrowser call; used by the More Games and logo
     * buttons.
     */
    private void openStorePage(){

        scene.openBrowser("http://store.example/publisher/ExampleGames");
    }

    /**
     * The first call, with appState 0, builds the display, back command and scene and returns.
     * Later calls, such as on resume after pauseApp, only leave appState at 1.
     */
    public void startApp() {
    
        if(appState == 0){                  // Init launch
            
            display = Display.getDisplay(this);

            backCommand = new Command("Back", Command.BACK, 1);

            scene = new GameScreen(this, display);
            appState = 1;          // Initial state
            return;
        }

        appState = 5;
        appState = 1;
    }
    
    public void pauseApp() {
        appState = 4;
    }
    
    public void destroyApp(boolean unconditional) {
        appState = 6;
    }

//============================== input-API ==============================

    public final void clearPointer() {
        // Forgets the current pick and press so the branch that handled them in handlePage does
        // not fire again on the next pass; almost every handled button calls this first.
        selectedItem = "";
        pressTarget = "";
        pressState = 0;
        pressX = -1;
        pressY = -1;
    }

    /**
     * Entry point for one update. A press counts as fresh only in pressState 0 with both
     * coordinates at 0 or more, since -1 marks no press; it is then moved to state 1 before the
     * page logic runs.
     */
    public final void handleTap() {
        if (pressState == 0) {
            if (pressX >= 0 && pressY >= 0) {
                pressTarget = "";
                pressState  = 1;
            }
        }

        // The page name comes from resources, not from the scene, so resources must already hold
        // app.currentPage.
        currentPage = (String) resources.get("app.currentPage");

        handlePage(currentPage);
    }

    /**
     * Redraws the layers of the page named in resources and repaints the screen; it runs no game
     * logic and changes no state here.
     */
    public final void refreshPage() {

        currentPage = (String) resources.get("app.currentPage");
        scene.drawLayers(currentPage);

        scene.repaintScreen();
    }

    /**
     * Length of the current level's vehicles array, set by setupLevel. Every vehicle loop runs
     * over this many entries, so it must be set before a level plays.
     */
    private int vehicleCount = 0;
    
    /**
     * Raised by 1 on each successful user spawn in launchVehicleFromLane.
     */
    private int carsPassed = 0;

    /**
     * Shared pass counter. LoadingPage waits on it, state 6 times the win popup with it, the jam
     * tip fires when it hits 250, and updateVehicle uses it for the crash delay. setupLevel,
     * successful user spawns, crash nudges and power-up activation reset it, so a new reset
     * changes all of these timings.
     */
    private int frameTicks = 0;

    /**
     * Passes since a boost or slowdown was last activated; reset on activation and compared with
     * 100 and 150 in state 1.
     */
    private int powerUpTicks = 0;

   /**
    * Runs one pass for the named page. It reads the page's state and branches on the page name,
    * then always raises pagePasses, lets the scene handle touch layers and promotes pressState 1
    * to 2. Most branches react to selectedItem and reach another page through LoadingPage by
    * storing the destination in app.previousPage.
    */
   private void handlePage(String page) {
        int state;

        // Each page keeps its own state integer in the scene. The second argument of changePage
        // selects it, and the branches below move between sub-screens with setInt on it.
        state = scene.getInt(page, "state");
        
        if(page.compareTo("SplashPage") == 0){


            if(firstFrame == 1){

                playSound(0);
                firstFrame = 0;
                }

//------------------------------main menu entities------------------------------


                if(state == 0){

                    // State 0 is the collapsed menu, which shows only the down arrow.
                    hideMainMenu();

                }else if(state == 1){

                    // State 1 shows the five menu buttons 33 pixels apart, from y -3 down to y
                    // 129.
                    scene.setString("TopMenuArrowDown", "visible", "false");
                    
                    scene.setString("ButtonStore", "visible", "true");
                    scene.setInt("ButtonStore", "y", -3);
                    
                    scene.setString("ButtonHowToPlay", "visible", "true");
                    scene.setInt("ButtonHowToPlay", "y", 30);                   

                    scene.setString("ButtonSound", "visible", "true");
                    scene.setInt("ButtonSound", "y", 63);

                    scene.setString("ButtonMoreGames", "visible", "true");
                    scene.setInt("ButtonMoreGames", "y", 96);

                    scene.setString("ButtonMenuArrowUp", "visible", "true");
                    scene.setInt("ButtonMenuArrowUp", "y", 129);

                }

                // The down and up arrows only switch SplashPage between states 1 and 0; the layout
                // above follows on the next pass.
                if(selectedItem.compareTo("TopMenuArrowDown") == 0){

                    clearPointer();
                    scene.changePage("SplashPage", 1);
                } else if(selectedItem.compareTo("ButtonHowToPlay") == 0){

//------------------Tutorial---------------------
                    clearPointer();
                    // previousPage tells LoadingPage where to go. HowToPlayMenu sends it to
                    // HowToPlayPage, and because LoadingPage leaves the value in place,
                    // HowToPlayPage state 4 can tell it was opened from the menu and show Back
                    // instead of Play.
                    scene.setString("app", "previousPage", "HowToPlayMenu");
                    scene.setString("ButtonBack", "visible", "false");
                    scene.setString("ButtonNext", "visible", "true");
                    scene.changePage("LoadingPage", 0);

                }else if(selectedItem.compareTo("ButtonMenuArrowUp") == 0){

                    clearPointer();
                    scene.changePage("SplashPage", 0);

                }else if(selectedItem.compareTo("ButtonSound") == 0){

                    clearPointer();
                    toggleSound();

                }else if(selectedItem.compareTo("ButtonMoreGames") == 0){

                    clearPointer();
                    openStorePage();

                }else if(selectedItem.compareTo("ButtonStore") == 0){

                    clearPointer();

                    // The power-up counts and coin text move to their store positions, since
                    // setupLevel puts them in the HUD row at y 16 when a level starts.
                    scene.setInt("AirStrikeNumber", "x", 25);
                    scene.setInt("AirStrikeNumber", "y", 91);

                    scene.setInt("SlowDownNumber", "x", 25);
                    scene.setInt("SlowDownNumber", "y", 145);

                    scene.setInt("SpeedUpNumber", "x", 25);
                    scene.setInt("SpeedUpNumber", "y", 199);

                    scene.setString("StoreCoins", "visible", "true");
                    scene.setInt("StoreCoins", "x", 53);
                    scene.setInt("StoreCoins", "y", 13);

                    // Resets the store's category buttons, glows and pack buttons to the collapsed
                    // layout before the store opens.
                    layoutStoreButtons();

                    scene.setString("app", "previousPage", "StorePage");
                    scene.changePage("LoadingPage", 0);

                }else if(selectedItem.compareTo("BGSplash") == 0){

                    clearPointer();
                    
                    // Tapping the splash background opens the chapter screen, with ButtonBack
                    // placed at (325, 28) for it.
                    scene.setString("ButtonBack", "visible", "true");
					scene.setInt("ButtonBack", "x", 325);
					scene.setInt("ButtonBack", "y", 28);
					
                    scene.setString("app", "previousPage", "ChaptersPage");
                    scene.changePage("LoadingPage", 0);
                }else if(selectedItem.compareTo("ButtonAbout") == 0){

                    clearPointer();
                    scene.changePage("AboutUsPage", 0);

                }else if(selectedItem.compareTo("ButtonHelp") == 0){

                    clearPointer();
                    // After clearPointer, the pick is rewritten to ButtonHowToPlay, so the next
                    // pass takes the tutorial branch above as if that button had been tapped.
                    selectedItem = "ButtonHowToPlay";

                }else if(selectedItem.compareTo("ButtonExit") == 0){

                    clearPointer();
                    scene.exitApp();

                }

        }else if(page.compareTo("LoadingPage") == 0){

            // Waits until frameTicks exceeds loadingDelay (20), then opens the page named in
            // app.previousPage. frameTicks is not reset on arrival, so the full wait of 21 passes
            // happens only when it arrives at 0, as after setupLevel; a larger leftover value
            // shortens the wait.
            if(frameTicks > loadingDelay){

                // The destination names are tested one after another. A name with no branch keeps
                // the loading screen up while frameTicks keeps rising.
                if(scene.getString("app", "previousPage").compareTo("ChaptersPage") == 0){


                    frameTicks = 0;
                    scene.changePage("ChaptersPage", 0);

                }else if(scene.getString("app", "previousPage").compareTo("SplashPage") == 0){

                    frameTicks = 0;
                    scene.changePage("SplashPage", 0);

                }else if(scene.getString("app", "previousPage").compareTo("HowToPlayMenu") == 0){

                    frameTicks = 0;
                    scene.changePage("HowToPlayPage", 0);

                }else if(scene.getString("app", "previousPage").compareTo("LevelsPage1") == 0){

                    frameTicks = 0;
                    scene.changePage("LevelsPage1", 0);

                }else if(scene.getString("app", "previousPage").compareTo("LevelsPage2") == 0){

                    frameTicks = 0;
                    scene.changePage("LevelsPage2", 0);

                }else if(scene.getString("app", "previousPage").compareTo("ChaptersPage") == 0){

                    frameTicks = 0;
                    scene.changePage("ChaptersPage", 0);

                }else if(scene.getString("app", "previousPage").compareTo("HowToPlayPage") == 0){

                    frameTicks = 0;
                    scene.changePage("HowToPlayPage", 0);

                }else if(scene.getString("app", "previousPage").compareTo("StorePage") == 0){

                    frameTicks = 0;
                    scene.changePage("StorePage", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level1") == 0){

                    frameTicks = 0;
                    
                    // Each level branch clears pause and intro layers left from an earlier visit,
                    // places the level's lights, sets the target label, names the level and resets
                    // play state, then opens the level in state 0, where the intro popup shows.
                    hidePauseMenu();
                    hideLevelIntro();
                    
                    placeRedLights("Level1");

                    // For Levels 1 to 6 setTargetLabel runs before setupLevel, whose write of the
                    // level's stored target then replaces the number given here. From Level7 on it
                    // runs after setupLevel, so its literal number is what stays in TextTarget.
                    setTargetLabel(0, 2);

                    // levelName must be set before setupLevel, which reads the level's vehicles,
                    // target and map through it.
                    levelName = "Level1";

                    setupLevel();
                    scene.changePage("Level1", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level2") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();

                    placeRedLights("Level2");

                    setTargetLabel(1, 4);

                    levelName = "Level2";
                    
                    setupLevel();               
                    scene.changePage("Level2", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level3") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();

                    placeRedLights("Level3");

                    setTargetLabel(2, 6);

                    levelName = "Level3";

                    setupLevel();
                    scene.changePage("Level3", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level4") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();

                    placeRedLights("Level4");

                    setTargetLabel(3, 8);

                    levelName = "Level4";

                    setupLevel();
                    scene.changePage("Level4", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level5") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();

                    placeRedLights("Level5");

                    setTargetLabel(3, 8);

                    levelName = "Level5";

                    setupLevel();
                    scene.changePage("Level5", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level6") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();

                    placeRedLights("Level6");

                    setTargetLabel(3, 8);

                    levelName = "Level6";

                    setupLevel();
                    scene.changePage("Level6", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level7") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();

                    placeRedLights("Level7");

                    levelName = "Level7";
                    setupLevel();
                    // Runs after setupLevel, so TextTarget keeps 10 rather than the stored target.
                    setTargetLabel(4, 10);
                    scene.changePage("Level7", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level8") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();
                    
                    placeRedLights("Level8");

                    levelName = "Level8";
                    setupLevel();
                    setTargetLabel(4, 10);
                    scene.changePage("Level8", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level9") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();
                    
                    placeRedLights("Level9");

                    levelName = "Level9";
                    setupLevel();
                    setTargetLabel(5, 12);
                    scene.changePage("Level9", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level10") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();
                    
                    placeRedLights("Level10");

                    levelName = "Level10";
                    setupLevel();
                    setTargetLabel(6, 15);
                    scene.changePage("Level10", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level11") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();
                    
                    placeRedLights("Level11");

                    levelName = "Level11";
                    setupLevel();
                    setTargetLabel(6, 15);
                    scene.changePage("Level11", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level12") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();

                    placeRedLights("Level12");
                    levelName = "Level12";
                    setupLevel();
                    setTargetLabel(6, 15);
                    scene.changePage("Level12", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level13") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();

                    placeRedLights("Level13");
                    levelName = "Level13";
                    setupLevel();
                    setTargetLabel(7, 18);
                    scene.changePage("Level13", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level14") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();

                    placeRedLights("Level14");
                    levelName = "Level14";
                    setupLevel();
                    setTargetLabel(8, 20);
                    scene.changePage("Level14", 0);

                }else if(scene.getString("app", "previousPage").compareTo("Level15") == 0){

                    frameTicks = 0;

                    hidePauseMenu();
                    hideLevelIntro();

                    placeRedLights("Level15");

                    levelName = "Level15";
                    setupLevel();
                    setTargetLabel(9, 22);
                    scene.changePage("Level15", 0);

                }
            }

            // Counts every LoadingPage pass, including the one that switched pages, so the opened
            // page starts with frameTicks at 1.
            frameTicks++;
            
        }else if(page.compareTo("ChaptersPage") == 0){
        
            // Back returns to the splash through the loading screen, while ButtonLA opens
            // LevelsPage1 at once without one.
            if(selectedItem.compareTo("ButtonBack") == 0){

                clearPointer();

                scene.setString("app", "previousPage", "SplashPage");
                scene.changePage("LoadingPage", 0);

            }else if(selectedItem.compareTo("ButtonLA") == 0){

                clearPointer();

                scene.changePage("LevelsPage1", 0);

            }else if(selectedItem.compareTo("AdBanner") == 0){
                clearPointer();
                // Ad taps go to showAdBanner, which acts only when the banner is enabled.
                showAdBanner();
            }

        }else if(page.compareTo("LevelsPage1") == 0){

            if(selectedItem.compareTo("ButtonRightArrow") == 0){

                scene.changePage("LevelsPage2", 0);   

            }else if(selectedItem.compareTo("ButtonBack") == 0){
                
                scene.changePage("ChaptersPage", 0);

            }else if(selectedItem.compareTo("LevelBox1") == 0 || selectedItem.compareTo("LevelBoxText1") == 0 ){

                // Frame 0 marks a locked level, as set in initSaveData, so a tap on a locked box
                // does nothing.
                if(scene.getInt("LevelBox1", "frame") != 0){

                // Level1 is prepared here but routed through the tutorial: previousPage is set to
                // HowToPlayPage, so LoadingPage opens HowToPlayPage, whose Play button later loads
                // Level1 through LoadingPage and sets it up again.
                placeRedLights("Level1");
                setTargetLabel(0, 2);
                levelName = "Level1";
                setupLevel();

                scene.setString("app", "previousPage", "HowToPlayPage");
                scene.changePage("LoadingPage", 0);
                }
                

            }else if(selectedItem.compareTo("LevelBox2") == 0 || selectedItem.compareTo("LevelBoxText2") == 0 ){

                if(scene.getInt("LevelBox2", "frame") != 0){

                placeRedLights("Level2");
                // For Levels 2 to 8 the setup done here is repeated by LoadingPage's matching
                // branch, which runs setupLevel again before opening the level.
                scene.setString("app", "previousPage", "Level2");

                setTargetLabel(1, 4);

                levelName = "Level2";
                setupLevel();

                scene.changePage("LoadingPage", 0);
                
                }

            }else if(selectedItem.compareTo("LevelBox3") == 0 || selectedItem.compareTo("LevelBoxText3") == 0 ){

                if(scene.getInt("LevelBox3", "frame") != 0){

                placeRedLights("Level3");
                setTargetLabel(2, 6);
                levelName = "Level3";
                setupLevel();

                scene.setString("app", "previousPage", "Level3");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("LevelBox4") == 0 || selectedItem.compareTo("LevelBoxText4") == 0 ){

                if(scene.getInt("LevelBox4", "frame") != 0){

                placeRedLights("Level4");
                setTargetLabel(3, 8);
                levelName = "Level4";
                setupLevel();

                scene.setString("app", "previousPage", "Level4");
                scene.changePage("LoadingPage", 0);             
                }

            }else if(selectedItem.compareTo("LevelBox5") == 0 || selectedItem.compareTo("LevelBoxText5") == 0 ){

                if(scene.getInt("LevelBox5", "frame") != 0){

                placeRedLights("Level5");
                setTargetLabel(3, 8);
                levelName = "Level5";
                setupLevel();

                scene.setString("app", "previousPage", "Level5");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("LevelBox6") == 0 || selectedItem.compareTo("LevelBoxText6") == 0 ){

                if(scene.getInt("LevelBox6", "frame") != 0){

                placeRedLights("Level6");
                setTargetLabel(3, 8);
                levelName = "Level6";
                setupLevel();

                scene.setString("app", "previousPage", "Level6");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("LevelBox7") == 0 || selectedItem.compareTo("LevelBoxText7") == 0 ){

                if(scene.getInt("LevelBox7", "frame") != 0){

                placeRedLights("Level7");
                levelName = "Level7";
                setupLevel();
                setTargetLabel(4, 10);

                scene.setString("app", "previousPage", "Level7");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("LevelBox8") == 0 || selectedItem.compareTo("LevelBoxText8") == 0 ){

                if(scene.getInt("LevelBox8", "frame") != 0){

                placeRedLights("Level8");
                levelName = "Level8";
                setupLevel();
                setTargetLabel(4, 10);
                
                scene.setString("app", "previousPage", "Level8");
                scene.changePage("LoadingPage", 0);
                }

            } else if(selectedItem.compareTo("AdBanner") == 0){

                clearPointer();
                showAdBanner();
            }  

        }else if(page.compareTo("LevelsPage2") == 0){

            // LevelsPage2 holds Levels 9 to 15 and uses the same locked-frame check as
            // LevelsPage1.
            if(selectedItem.compareTo("ButtonLeftArrow") == 0){

                scene.changePage("LevelsPage1", 0);   

            }else if(selectedItem.compareTo("ButtonBack") == 0){

				scene.changePage("ChaptersPage", 0);


            }else if(selectedItem.compareTo("LevelBox9") == 0 || selectedItem.compareTo("LevelBoxText9") == 0 ){

                if(scene.getInt("LevelBox9", "frame") != 0){

                placeRedLights("Level9");
                levelName = "Level9";
                setupLevel();
                setTargetLabel(5, 12); 
                
                scene.setString("app", "previousPage", "Level9");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("LevelBox10") == 0 || selectedItem.compareTo("LevelBoxText10") == 0 ){

                if(scene.getInt("LevelBox10", "frame") != 0){

                placeRedLights("Level10");
                levelName = "Level10";
                setupLevel();
                setTargetLabel(6, 15);

                scene.setString("app", "previousPage", "Level10");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("LevelBox11") == 0 || selectedItem.compareTo("LevelBoxText11") == 0 ){

                if(scene.getInt("LevelBox11", "frame") != 0){

                placeRedLights("Level11");
                levelName = "Level11";
                setupLevel();
                setTargetLabel(6, 15);

                scene.setString("app", "previousPage", "Level11");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("LevelBox12") == 0 || selectedItem.compareTo("LevelBoxText12") == 0 ){

                if(scene.getInt("LevelBox12", "frame") != 0){

                placeRedLights("Level12");
                levelName = "Level12";
                setupLevel();
                setTargetLabel(6, 15);

                scene.setString("app", "previousPage", "Level12");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("LevelBox13") == 0 || selectedItem.compareTo("LevelBoxText13") == 0 ){

                if(scene.getInt("LevelBox13", "frame") != 0){

                placeRedLights("Level13");
                levelName = "Level13";
                setupLevel();
                setTargetLabel(7, 18);

                scene.setString("app", "previousPage", "Level13");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("LevelBox14") == 0 || selectedItem.compareTo("LevelBoxText14") == 0 ){

                if(scene.getInt("LevelBox14", "frame") != 0){

                placeRedLights("Level14");
                levelName = "Level14";
                setupLevel();
                setTargetLabel(8, 20);

                scene.setString("app", "previousPage", "Level14");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("LevelBox15") == 0 || selectedItem.compareTo("LevelBoxText15") == 0 ){

                if(scene.getInt("LevelBox15", "frame") != 0){

                placeRedLights("Level15");
                levelName = "Level15";
                setupLevel();
                setTargetLabel(9, 22);

                scene.setString("app", "previousPage", "Level15");
                scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("AdBanner") == 0){
                clearPointer();
                showAdBanner();
            }
        
        }else if(page.compareTo("HowToPlayPage") == 0){

//------------------------------tutorial entities------------------------------
            if(state == 0){

                // The tutorial shows one of five images for states 0 to 4; ButtonNext changes the
                // state, and the matching layout here is applied on the next pass.
                scene.setString("HowToPlay1", "visible", "true");
                scene.setString("HowToPlay2", "visible", "false");
                scene.setString("HowToPlay3", "visible", "false");
                scene.setString("HowToPlay4", "visible", "false");
                scene.setString("HowToPlay5", "visible", "false");
                
                scene.setString("ButtonBack", "visible", "false");
                scene.setString("ButtonPlay", "visible", "false");
                scene.setString("ButtonNext", "visible", "true");

            }else if(state == 1){

                scene.setString("HowToPlay1", "visible", "false");
                scene.setString("HowToPlay2", "visible", "true");
                scene.setString("HowToPlay3", "visible", "false");
                scene.setString("HowToPlay4", "visible", "false");
                scene.setString("HowToPlay5", "visible", "false");

                scene.setString("ButtonNext", "visible", "true");
                scene.setString("ButtonPlay", "visible", "false");

            }else if(state == 2){

                scene.setString("HowToPlay1", "visible", "false");
                scene.setString("HowToPlay2", "visible", "false");
                scene.setString("HowToPlay3", "visible", "true");
                scene.setString("HowToPlay4", "visible", "false");
                scene.setString("HowToPlay5", "visible", "false");

                scene.setString("ButtonNext", "visible", "true");
                scene.setString("ButtonPlay", "visible", "false");

            }else if(state == 3){

                scene.setString("HowToPlay1", "visible", "false");
                scene.setString("HowToPlay2", "visible", "false");
                scene.setString("HowToPlay3", "visible", "false");
                scene.setString("HowToPlay4", "visible", "true");
                scene.setString("HowToPlay5", "visible", "false");
                
                scene.setString("ButtonNext", "visible", "true");
                scene.setString("ButtonPlay", "visible", "false");

            }else if(state == 4){

                scene.setString("HowToPlay1", "visible", "false");
                scene.setString("HowToPlay2", "visible", "false");
                scene.setString("HowToPlay3", "visible", "false");
                scene.setString("HowToPlay4", "visible", "false");
                scene.setString("HowToPlay5", "visible", "true");

                // On the last image the next button is hidden, and the way out depends on how the
                // tutorial was reached.
                scene.setString("ButtonNext", "visible", "false");

                
                // HowToPlayMenu means the tutorial was opened from the main menu, so Back at (325,
                // 201) returns to the splash. Any other value, such as HowToPlayPage set by the
                // Level1 box, shows Play, which starts Level1.
                if(scene.getString("app", "previousPage").compareTo("HowToPlayMenu") == 0){


                    scene.setString("ButtonBack", "visible", "true");
                    hideMainMenu();
					scene.setInt("ButtonBack", "x", 325);
					scene.setInt("ButtonBack", "y", 201);


                    scene.setString("ButtonPlay", "visible", "false");
                }else{

                    scene.setString("ButtonPlay", "visible", "true");
                    scene.setString("ButtonBack", "visible", "false");
                }
            }

            if(selectedItem.compareTo("ButtonNext") == 0){

                clearPointer();

                // States run from 0 to 4, and a Next at state 4 wraps back to 0.
                if(scene.getInt("HowToPlayPage", "state") < 4){

                    scene.setInt("HowToPlayPage", "state", scene.getInt("HowToPlayPage", "state") + 1);
                }else{

                    scene.setInt("HowToPlayPage", "state", 0);
                }

            }else if(selectedItem.compareTo("ButtonPlay") == 0){

                clearPointer();
                // Play loads Level1 through LoadingPage, which runs the full Level1 setup.
                scene.setString("app", "previousPage", "Level1");
                scene.changePage("LoadingPage", 0);

            }else if(selectedItem.compareTo("ButtonBack") == 0){

                clearPointer();
                scene.setString("app", "previousPage", "SplashPage");
                scene.changePage("LoadingPage", 0);

            }

        }else if((page.substring(0, 5)).compareTo("Level") == 0 && page.compareTo("LevelsPage1") != 0 && page.compareTo("LevelsPage2") != 0){

            //Initialize level
            if(state == 0){

                // State 0 keeps the intro popup up until ButtonStart moves the page to state 1.
                // This branch takes any page whose name starts with Level, except the two
                // LevelsPage screens.
                showLevelIntro();
                handleStartButton(page);

            }else if(state == 1){

//-----------------------------Level traffic function-----------------------------
                if(selectedItem.compareTo("ButtonPause") == 0){

                    // Pausing marks a popup open, so finished cars are not counted, and state 2
                    // hands input to handlePauseButtons; the play loop below does not run while
                    // paused.
                    clearPointer();
                    popupOpen = 1;
                    showPauseMenu();
                    scene.setInt(page, "state", 2);
                }else if(selectedItem.compareTo("ImageTarget") == 0){
                    clearPointer();

                }   

 
                // The level lists its tappable lights in its lights array. Tapping one flips it
                // between state 0, where cars stop at its breaker, and state 1, where queued cars
                // are released.
                int lightCount = scene.getInt(levelName, "lights.length");
                

                for(int i = 0; i < lightCount; i++){

                    String lightsId = scene.getArrayItem(levelName, "lights", i);

                    if(selectedItem.compareTo(lightsId) == 0){

                        clearPointer();
                        toggleRedLight(lightsId);
                    }
                }

                // spawn cooldown
                if(userSpawnCounter == userSpawnInterval){

                    // A spawn happens when a counter equals its interval exactly. Counters rise by
                    // 1 at the end of each state 1 pass and restart at 0 with a newly rolled
                    // interval, so with a roll of 2 the next user car is tried 35 passes later.
                    launchVehicleFromLane("User");
                    rollUserSpawnInterval();
                    userSpawnCounter = 0;
                }

                // AI cars use their own counter and interval. As with user cars, a new interval is
                // rolled whether or not a car was placed.
                if(aiSpawnCounter == aiSpawnInterval){
                    launchVehicleFromLane("AI");
                    rollAiSpawnInterval();
                    aiSpawnCounter = 0;
                }

                // check for boost end
                if(scene.getInt("PowerUps", "Boost") == 1){

                    // The boost ends when powerUpTicks hits exactly 100, counted from activation.
                    if(powerUpTicks == 100){
                        setPowerUp("Boost", 0);
                        userSpeed = 6;
                        restoreBoostedCars();
                    }

                }else if(scene.getInt("PowerUps", "Slowdown") == 1){
                    
                    // Slowdown ends when powerUpTicks hits exactly 150. This else-if is only reached
                    // while no boost is active. Both power-ups share powerUpTicks, so activating one
                    // restarts the other's count.
                    if(powerUpTicks == 150){
                        setPowerUp("Slowdown", 0);
                        aiSpeed = 6;
                        restoreSlowedCars();
                    }
                }
                

                // Per-vehicle work for this pass: score decay, power-up sequences, AI turns and
                // breaker stops. Only entries with active 1 are handled.
                for(int i = 0; i < vehicleCount; i++){

                String vehicleName = scene.getArrayItem(levelName, "vehicles", i);
                int isActive = scene.getInt(vehicleName, "active");


                    if(isActive == 1){

                        // Position, state, direction and sequence are read once here, so a change
                        // made later in this pass, such as a turn, is not seen by the breaker
                        // checks below.
                        int x = getX(vehicleName);
                        int vehicleState = getState(vehicleName);
                        int y = getY(vehicleName);
                        String direction = getDirection(vehicleName);
                        String sequence = getSequence(vehicleName);

                        // waiting user cars lose a point every other 30-frame period
                        if (getBreaker(vehicleName).compareTo("") != 0) {
                            if (getGroup(vehicleName).compareTo("User") == 0) {
                                // pagePasses grows by one per handlePage pass, so blinkPhase
                                // changes every 30 passes. Each odd phase (passes 30-59, 90-119,
                                // and so on) decays scores once, guarded by lastBlinkPhase. For
                                // example, pass 95 gives phase 3, which decays once if phase 3 has
                                // not been handled yet.
                                int blinkPhase = scene.pagePasses / 30;
                                if (blinkPhase % 2 == 1 && lastBlinkPhase != blinkPhase) {

                                    decayVehicleScores();
                                    lastBlinkPhase = blinkPhase;
                                }
                            }
                        }

                        

                        // While boost is on, each user car not already boosting or glowing is
                        // switched to the boost sequence. Moving cars (state 1) go at userSpeed,
                        // which is 10 during boost; stopped cars are stopped again with boost
                        // frames, which also pushes them 3 pixels back. crashActive 1 holds these
                        // changes off during a crash.
                        if(scene.getInt("PowerUps", "Boost") == 1){

                            if(getGroup(vehicleName).compareTo("User") == 0 && crashActive == 0 && sequence.compareTo("boost") != 0 && sequence.compareTo("glow") != 0){
                                if (vehicleState == 1) {
                                    startVehicleMove(vehicleName, "boost", direction, userSpeed);

                                } else {
                                    stopVehicle(vehicleName, "boost", direction);
                                }
                                
                            }
                        }

                        // While slowdown is on, each AI car not already on the slow sequence
                        // restarts with it at aiSpeed, which is 2 during the power-up; crashActive
                        // 1 holds this off too.
                        if(scene.getInt("PowerUps", "Slowdown") == 1){

                            if(getGroup(vehicleName).compareTo("AI") == 0 && crashActive ==  0 && sequence.compareTo("slow") != 0){
                                startVehicleMove(vehicleName, "slow", direction, aiSpeed);
                            }
                        }

                        // AI lanes with a turn.direction make AI cars turn at one point: a car
                        // whose direction differs from the lane id, at exactly x = turn.x with y
                        // greater than turn.y, restarts with the start sequence in the turn
                        // direction. Because x must match exactly, a car whose steps skip over
                        // turn.x keeps going.
                        int aiLaneCount = scene.getInt(levelName + ".map.AI", "lane.length");

                            for(int g = 0; g < aiLaneCount; g++){
                        
                            String AI_laneId = scene.getArrayItem(levelName + ".map.AI", "lane", g);
                            String AI_turnDirection = scene.getString(levelName + ".map.AI." + AI_laneId, "turn.direction");
                            int AI_turnX = scene.getInt(levelName + ".map.AI." + AI_laneId, "turn.x"); 
                            int AI_turnY = scene.getInt(levelName + ".map.AI." + AI_laneId, "turn.y");


                            if(AI_turnDirection.length() > 0 ){

                                if(direction.compareTo(AI_laneId) !=0 ){

                                    if(getGroup(vehicleName).compareTo("AI") == 0 && y > AI_turnY && x == AI_turnX){

                                        startVehicleMove(vehicleName, "start", AI_turnDirection, aiSpeed);
                            
                                    }
                                }

                            }
                        }

                        // Each breaker lane is a stop zone tied to one light. While that light's
                        // state is 0, a car inside the zone with no breaker yet is stopped and
                        // queued; once the light's state is not 0, the cars queued on this breaker
                        // are released.
                        int laneCount = scene.getInt(levelName + ".map.breaker", "lane.length");
                        for(int j = 0; j < laneCount; j++){

                            String laneId = scene.getArrayItem(levelName + ".map.breaker", "lane", j);
                            

                            String lightId = scene.getString(levelName + ".map.breaker." + laneId, "light");
                            String flag = scene.getString(levelName + ".map." + laneId, "flag");

                            // The flag is true while user spawning on this breaker's lane is
                            // blocked. If a car checked here is glowing when frameTicks is exactly
                            // 250, showTipPopup ends the attempt with page state 5.
                            if(flag.compareTo("true") == 0){
                                if(frameTicks == 250){
                                if(sequence.compareTo("glow") == 0){

                                    showTipPopup();
                                    
                                }
                                }
                            }

                                if(scene.getInt(lightId, "state") == 0){
                                    int breakerX = scene.getInt(levelName + ".map.breaker." + laneId, "x");
                                    int breakerY = scene.getInt(levelName + ".map.breaker." + laneId, "y");
                                    int breakerW = scene.getInt(levelName + ".map.breaker." + laneId, "w");
                                    int breakerH = scene.getInt(levelName + ".map.breaker." + laneId, "h");

                                        // All four bounds are strict. For a zone at x 100, y 50, w
                                        // 30, h 40, a car at (110, 60) is caught, but one at x 100
                                        // or y 90 is not.
                                        if (x < breakerX+ breakerW && y > breakerY &&
                                        x > breakerX && y < breakerY + breakerH) {
                                            // A car that already holds a breaker is not queued
                                            // again, so each car is stopped once while the light
                                            // stays in state 0.
                                            if(getBreaker(vehicleName).compareTo("") == 0){

                                                setBreaker(vehicleName, laneId);
                                                queueAtBreaker(vehicleName, laneId);}
                                        
                                        }
                                    }else if(scene.getString(vehicleName, "breaker").compareTo(laneId) == 0){
                                    // Releases every car queued on this breaker that moves in this
                                    // car's direction. Any car holding this breaker triggers it,
                                    // so the release may run several times in one pass; later runs
                                    // find no cars left with this breaker.
                                    releaseWaitingVehicles(direction, laneId);
                                }
                            }
                    }
                }

                // Collisions are checked after all stops and turns of this pass, and then the
                // counters advance. handlePowerButton runs last, so a power-up chosen now takes
                // effect from the next pass.
                checkCollisions();
                frameTicks++;
                powerUpTicks++;
                userSpawnCounter++;
                aiSpawnCounter++;
                handlePowerButton(page);

            }else if(state == 2){

                // States 2 and 3 only wait on the pause or power-up popup; the state 1 loop does
                // not run in them.
                handlePauseButtons(page);

            }else if(state == 3){

                handlePowerConfirm(page);

            }else if(state == 4){

                // State 4 is the crash popup set by showCrashPopup. The shared popup layers are
                // hidden first and showEndPopup runs after them, so they end visible with the
                // crash text frame.
                hideLevelIntro();
                hidePauseMenu();
                hideWinPopup();
                hideFailPopup();
                showEndPopup();
                handleRetryPopup();

            }else if(state == 5){
                
                // State 5 is the jam tip popup set by showTipPopup.
                handleFailPopupWithHide();

            }else if(state == 6){

                // State 6 follows a win. retireVehicle resets frameTicks before setting this
                // state, so the win popup shows for 15 passes before WinPage opens.
                hidePauseMenu();
                hideLevelIntro();
                hideEndPopup();
                hideFailPopup();
                showWinPopup();

                
                if(frameTicks == 15){

                       scene.changePage("WinPage", 0);
                }
                frameTicks++;

            }else if(state == 7){
//------------------------------Jet strike logic---------------------------------------
                int jetState1 = scene.getInt("Jet1", "state");
                // State 7 is an airstrike started in handlePowerConfirm. Each pass compares both
                // jets with every active, moving AI car on the jet's axis, and a car is blasted
                // and retired once the jet has passed its coordinate. updateVehicle returns the
                // page to state 1 when a jet leaves the screen.
                String jetDirection1 = scene.getString("Jet1", "sequence");
                int jetX1 = scene.getInt("Jet1", "x");
                int jetY1 = scene.getInt("Jet1", "y");

                int jetState2 = scene.getInt("Jet2", "state");
                String jetDirection2 = scene.getString("Jet2", "sequence");
                int jetX2 = scene.getInt("Jet2", "x");
                int jetY2 = scene.getInt("Jet2", "y");



                for(int i = 0; i < vehicleCount; i++){

                    String vehicleName = scene.getArrayItem(levelName, "vehicles", i);
                    int vehicleState = getState(vehicleName);
                    String group = getGroup(vehicleName);
                    int isActive = scene.getInt(vehicleName, "active");

                    if(isActive == 1){

                        // Only cars in state 1 are hit, so AI cars stopped in state 0 survive the
                        // strike.
                        if(vehicleState == 1){

                            if(group.compareTo("AI") == 0){

                                int x = getX(vehicleName);
                                int y = getY(vehicleName);
                                String direction = getDirection(vehicleName);

                                // A Left jet hits horizontal cars once the jet's x is below the
                                // car's x, and a Right jet once it is above; Up and Down compare y
                                // the same way. For example a Left jet at x 150 blasts a car
                                // moving Right at x 200, but not one at x 120.
                                if(jetDirection1.compareTo("Left") == 0){

                                    if(direction.compareTo("Left") == 0 || direction.compareTo("Right") == 0){

                                        if(jetX1 < x){

                                            showBlast(vehicleName);
                                            retireVehicle(vehicleName); 
                                        }
                                    }

                                }else if(jetDirection1.compareTo("Right") == 0){

                                    if(direction.compareTo("Right") == 0 || direction.compareTo("Left") == 0){

                                        if(jetX1 > x){

                                            showBlast(vehicleName);
                                            retireVehicle(vehicleName); 
                                        }
                                    }

                                }else if(jetDirection1.compareTo("Up") == 0){

                                    if(direction.compareTo("Up") == 0 || direction.compareTo("Down") == 0){

                                        if(jetY1 < y){
                                            showBlast(vehicleName);
                                            retireVehicle(vehicleName); 
                                        }
                                    }

                                }else if(jetDirection1.compareTo("Down") == 0){

                                    if(direction.compareTo("Down") == 0 || direction.compareTo("Up") == 0){

                                        if(jetY1 > y){
                                            showBlast(vehicleName);
                                            retireVehicle(vehicleName); 
                                        }
                                    }                          
                                }

                                // Jet2 is checked against the same car with the same rules.
                                if(jetDirection2.compareTo("Left") == 0){

                                    if(direction.compareTo("Left") == 0 || direction.compareTo("Right") == 0){

                                        if(jetX2 < x){

                                            showBlast(vehicleName);
                                            retireVehicle(vehicleName); 
                                        }
                                    }

                                }else if(jetDirection2.compareTo("Right") == 0){

                                    if(direction.compareTo("Right") == 0 || direction.compareTo("Left") == 0){

                                        if(jetX2 > x){
                                            showBlast(vehicleName);
                                            retireVehicle(vehicleName); 
                                        }
                                    }

                                }else if(jetDirection2.compareTo("Up") == 0){

                                    if(direction.compareTo("Up") == 0 || direction.compareTo("Down") == 0){

                                        if(jetY2 < y){

                                            showBlast(vehicleName);
                                            retireVehicle(vehicleName); 
                                        }
                                    }

                                }else if(jetDirection2.compareTo("Down") == 0){

                                    if(direction.compareTo("Down") == 0 || direction.compareTo("Up") == 0){

                                        if(jetY2 > y){

                                            showBlast(vehicleName);
                                            retireVehicle(vehicleName); 
                                        }
                                    }                          
                                }


                            }
                        }
                    }           
                }
            }

        }else if(page.compareTo("StorePage") == 0){

            // A category button or its arrow glow toggles that category through selectStoreItem.
            if(selectedItem.compareTo("ButtonAirStrikeS") == 0 || selectedItem.compareTo("ArrowGlowA") == 0 ){

                selectStoreItem("ButtonAirStrikeS");

            }else if(selectedItem.compareTo("ButtonSlowDownS") == 0 || selectedItem.compareTo("ArrowGlowB") == 0 ){

                selectStoreItem("ButtonSlowDownS");

            }else if(selectedItem.compareTo("ButtonSpeedUpS") == 0 || selectedItem.compareTo("ArrowGlowC") == 0){

                selectStoreItem("ButtonSpeedUpS");

            }else if(selectedItem.compareTo("ButtonClose") == 0){

                // Close returns to WinPage when the store was opened from there, clearing
                // previousPage so a later close goes to the splash; otherwise it goes to the
                // splash through the loading screen.
                hideMainMenu();

                if(scene.getString("app", "previousPage").compareTo("WinPage") == 0){
                    scene.setString("app", "previousPage", "");
                    scene.changePage("WinPage", 0);
                }else{
                    scene.setString("app", "previousPage", "SplashPage");
                    scene.changePage("LoadingPage", 0);
                }

            }else if(selectedItem.compareTo("ButtonSingleUseA") == 0){

                clearPointer();
                
                // Each purchase checks the coins against the price first; a shortfall opens
                // NotEnoughCoinsPage in state 1, whose OK returns to the store. Airstrike costs
                // 100, 400 and 700 coins for packs of 1, 5 and 10.
                if(getCoins() >= 100){

                addItemCount("airstrike", 1);
                addCoins(-100);

                saveItemCount("airstrike",getItemCount(0));
                }else{

                scene.changePage("NotEnoughCoinsPage", 1);
                }
            }else if(selectedItem.compareTo("ButtonPackOf5A") == 0){

                clearPointer();

                if(getCoins() >= 400){
                addCoins(-400);
                addItemCount("airstrike", 5);
                saveItemCount("airstrike",getItemCount(0));

                }else{
                    scene.changePage("NotEnoughCoinsPage", 1);
                }
            }else if(selectedItem.compareTo("ButtonPackOf10A") == 0){

                clearPointer();
                if(getCoins() >= 700){
                addCoins(-700);
                addItemCount("airstrike", 10);
                saveItemCount("airstrike",getItemCount(0));

                }else{
                    scene.changePage("NotEnoughCoinsPage", 1);
                }

            }else if(selectedItem.compareTo("ButtonSingleUseC") == 0){

                clearPointer();
                // Boost costs 75, 300 and 500 coins for packs of 1, 5 and 10.
                if(getCoins() >= 75){

                addCoins(-75);
                addItemCount("boost", 1);
                saveItemCount("airstrike",getItemCount(0));
                }else{

                scene.changePage("NotEnoughCoinsPage", 1);
                }
            }else if(selectedItem.compareTo("ButtonPackOf5C") == 0){

                clearPointer();
                if(getCoins() >= 300){

                addCoins(-300);
                addItemCount("boost", 5);
                saveItemCount("airstrike",getItemCount(0));
                }else{

                scene.changePage("NotEnoughCoinsPage", 1);
                }
            }else if(selectedItem.compareTo("ButtonPackOf10C") == 0){

                clearPointer();
                if(getCoins() >= 500){

                addCoins(-500);
                addItemCount("boost", 10);
                saveItemCount("airstrike",getItemCount(0));
                }else{

                scene.changePage("NotEnoughCoinsPage", 1);
                }
            }else if(selectedItem.compareTo("ButtonSingleUseB") == 0){

                clearPointer();
                // Slowdown costs 50, 200 and 400 coins for packs of 1, 5 and 10.
                if(getCoins() >= 50){

                addCoins(-50);
                addItemCount("slowdown", 1);
                saveItemCount("airstrike",getItemCount(0));
                }else{

                scene.changePage("NotEnoughCoinsPage", 1);
                }
            }else if(selectedItem.compareTo("ButtonPackOf5B") == 0){

                clearPointer();
                if(getCoins() >= 200){

                addCoins(-200);
                addItemCount("slowdown", 5);
                saveItemCount("airstrike",getItemCount(0));
                }else{

                scene.changePage("NotEnoughCoinsPage", 1);
                }
            }else if(selectedItem.compareTo("ButtonPackOf10B") == 0){

                clearPointer();
                if(getCoins() >= 400){

                addCoins(-400);
                addItemCount("slowdown", 10);
                saveItemCount("airstrike",getItemCount(0));
                }else{

                scene.changePage("NotEnoughCoinsPage", 1);
                }
            }

        }else if(page.compareTo("WinPage") == 0){

            if(selectedItem.compareTo("ButtonSelectLevel") == 0){

                clearPointer();

                hidePauseMenu();
                hideLevelIntro();

                scene.setString("ButtonBack", "visible", "true");

                // The level number is the part of levelName after its first five characters; for
                // example Level12 gives 12. Levels 1 to 8 return to LevelsPage1 and 9 to 15 to
                // LevelsPage2.
                int level =  Integer.parseInt(levelName.substring(5));

                if(level < 9){

                scene.setString("app", "previousPage", "LevelsPage1");
                }else{

                scene.setString("app", "previousPage", "LevelsPage2");
                }
                scene.changePage("LoadingPage", 0);
                
            }else if(selectedItem.compareTo("ButtonReplay") == 0){

                clearPointer();

                // Replay reloads the same level through LoadingPage, which runs setupLevel with
                // retryFlag 0, so the full target applies again.
                scene.setString("app", "previousPage", levelName);
                scene.changePage("LoadingPage", 0);

            }else if(selectedItem.compareTo("ButtonLogo") == 0){

                clearPointer();
                openStorePage();

            }else if(selectedItem.compareTo("ButtonShop") == 0){

                clearPointer();

                scene.setInt("AirStrikeNumber", "x", 25);
                scene.setInt("AirStrikeNumber", "y", 91);

                scene.setInt("SlowDownNumber", "x", 25);
                scene.setInt("SlowDownNumber", "y", 145);

                scene.setInt("SpeedUpNumber", "x", 25);
                scene.setInt("SpeedUpNumber", "y", 199);

                scene.setString("StoreCoins", "visible", "true");
                scene.setInt("StoreCoins", "x", 53);
                scene.setInt("StoreCoins", "y", 13);

                // Marks WinPage as the origin so the store's Close comes back here, and opens the
                // store directly without the loading screen.
                scene.setString("app", "previousPage", "WinPage");
                layoutStoreButtons();
                scene.changePage("StorePage", 0);

            }else if(selectedItem.compareTo("ButtonNextLevel") == 0){

                clearPointer();
                openNextLevel(Integer.parseInt(levelName.substring(5)));

            }else if(selectedItem.compareTo("AdBanner") == 0){

                clearPointer();
                showAdBanner();
            }

        }else if(page.compareTo("NotEnoughCoinsPage") == 0){

            // State 0 follows a keep-playing tap without enough coins, and its OK restarts the
            // level from scratch. State 1 follows a failed store purchase, and its OK goes back to
            // the store.
            if(state == 0){
                
                if(selectedItem.compareTo("ButtonOk") == 0){

                    clearPointer();
                    popupOpen = 1;
                    hideEndPopup();
                    // LoadingPage runs setupLevel for the reload, which also sets popupOpen back
                    // to 0.
                    scene.setString("app", "previousPage", levelName);
                    scene.changePage("LoadingPage", 0);
                }
            
            }else if(state == 1){

                if(selectedItem.compareTo("ButtonOk") == 0){

                    clearPointer();

                    scene.changePage("StorePage", 0);

                }
            }else if(selectedItem.compareTo("AdBanner") == 0){

                // This ad branch is reached only when the page state is neither 0 nor 1.
                clearPointer();
                showAdBanner();
            }

        }else if(page.compareTo("AboutUsPage") == 0){

            if(selectedItem.compareTo("ButtonOk") == 0){

                clearPointer();
                scene.changePage("SplashPage", 0);
            }
            
        }
                // pagePasses counts handlePage passes and drives the score-decay phases.
                scene.pagePasses++;
                // handleTouchLayers is given the page name from the start of this pass, even when
                // a branch above has already switched pages.
                scene.handleTouchLayers(page);


                // A press first seen in this pass moves on to state 2, so handleTap does not
                // promote it again.
                if(pressState == 1){

            pressState = 2;
        }   

    }

//============================== General ==============================

    private void layoutStoreButtons(){

        //Buttons
        scene.setInt("ButtonAirStrikeS", "x", 11);
        // Collapsed store: the three categories stack at x 11 with y 65, 119 and 173, each arrow
        // glow sits at x 364 with y 80, 130 and 180 on frame 0, all pack buttons are hidden and
        // all three counts are shown. The collapse path of selectStoreItem restores these same
        // positions.
        scene.setInt("ButtonAirStrikeS", "y", 65);
        scene.setString("ButtonAirStrikeS", "visible", "true");

        scene.setInt("ButtonSpeedUpS", "x", 11);
        scene.setInt("ButtonSpeedUpS", "y", 173);
        scene.setString("ButtonSpeedUpS", "visible", "true");

        scene.setInt("ButtonClose", "x", 350);
        scene.setInt("ButtonClose", "y", 8);
        scene.setString("ButtonClose", "visible", "true");
        
        scene.setInt("ButtonSlowDownS", "x", 11);
        scene.setInt("ButtonSlowDownS", "y", 119);
        scene.setString("ButtonSlowDownS", "visible", "true");

        //Arrow Glows
        scene.setInt("ArrowGlowA","x", 364);
        scene.setInt("ArrowGlowA","y", 80);
        scene.setString("ArrowGlowA", "visible", "true");
        scene.setInt("ArrowGlowA", "frame", 0);

        scene.setInt("ArrowGlowB","x", 364);
        scene.setInt("ArrowGlowB","y", 130);
        scene.setString("ArrowGlowB", "visible", "true");
        scene.setInt("ArrowGlowB", "frame", 0);

        scene.setInt("ArrowGlowC","x", 364);
        scene.setInt("ArrowGlowC","y", 180);
        scene.setString("ArrowGlowC", "visible", "true");
        scene.setInt("ArrowGlowC", "frame", 0);


                //Fives-Airstrike
        scene.setString("ButtonPackOf5A", "visible", "false");

                //Tens-Airstrike
        scene.setString("ButtonPackOf10A", "visible", "false");

                //Singles-Airstrike
        scene.setString("ButtonSingleUseA", "visible", "false");

                //Fives-Slowdown
        scene.setString("ButtonPackOf5B", "visible", "false");

                //Tens-Slowdown
        scene.setString("ButtonPackOf10B", "visible", "false");

                //Singles-Slowdown
        scene.setString("ButtonSingleUseB", "visible", "false");

                //Fives-Boost
        scene.setString("ButtonPackOf5C", "visible", "false");

                //Tens-Boost
        scene.setString("ButtonPackOf10C", "visible", "false");

                //Singles-Boost
        scene.setString("ButtonSingleUseC", "visible", "false");

                //Item Numbers
        scene.setString("AirStrikeNumber", "visible", "true");
        scene.setString("SpeedUpNumber", "visible", "true");
        scene.setString("SlowDownNumber", "visible", "true");
    }
    
    /**
     * Opens or closes one category, decided by that button's own state. Opening (state 0 to 1)
     * hides the other categories and glows, moves the chosen button to y 65, its glow to (364, 80)
     * on frame 1 and its count to (25, 91), and shows its three pack buttons; closing (state 1 to
     * 0) undoes this.
     */
    private void selectStoreItem(String item){

        int state;
        // clearPointer runs first so the same pick does not toggle the category back on the next
        // pass.
        clearPointer();
        state = scene.getInt(item, "state");

        if(state == 0){

            scene.setInt(item, "state", 1);

            if(item.compareTo("ButtonAirStrikeS") == 0){

                scene.setString("ButtonSlowDownS", "visible", "false");
                scene.setString("ButtonSpeedUpS", "visible", "false");

                scene.setString("ArrowGlowA", "visible", "true");
                scene.setInt("ArrowGlowA", "x", 364);
                scene.setInt("ArrowGlowA", "y", 80);
                scene.setString("ArrowGlowB", "visible", "false");
                scene.setString("ArrowGlowC", "visible", "false");

                scene.setInt("ArrowGlowA", "frame", 1);

                    //Fives-Airstrike
                scene.setString("ButtonPackOf5A", "visible", "true");

                    //Tens-Airstrike
                scene.setString("ButtonPackOf10A", "visible", "true");

                    //Singles-Airstrike
                scene.setString("ButtonSingleUseA", "visible", "true");

                    //Item numbers
                scene.setString("AirStrikeNumber", "visible", "true");

                // Airstrike already sits on the top row at y 65, so opening it leaves the button
                // in place and only rewrites its count position.
                scene.setInt("AirStrikeNumber", "x", 25);
                scene.setInt("AirStrikeNumber", "y", 91);
                
                scene.setString("SlowDownNumber", "visible", "false");
                scene.setString("SpeedUpNumber", "visible", "false");

            }else if(item.compareTo("ButtonSlowDownS") == 0){

                scene.setString("ButtonSpeedUpS", "visible", "false");
                scene.setString("ButtonAirStrikeS", "visible", "false");

                // SlowDown moves up from y 119 to the top row while it is open.
                scene.setInt("ButtonSlowDownS", "y", 65);

                scene.setString("ArrowGlowB", "visible", "true");
                scene.setString("ArrowGlowC", "visible", "false");
                scene.setString("ArrowGlowA", "visible", "false");
				scene.setInt("ArrowGlowB", "x", 364);
				scene.setInt("ArrowGlowB", "y", 80);
                scene.setInt("ArrowGlowB", "frame", 1);

                    //Fives-SlowDown
                scene.setString("ButtonPackOf5B", "visible", "true");

                    //Tens-SlowDown
                scene.setString("ButtonPackOf10B", "visible", "true");

                    //Singles-SlowDown
                scene.setString("ButtonSingleUseB", "visible", "true");
                scene.setString("ButtonSlowDownS", "visible", "true");

                    //Item numbers
                scene.setString("SlowDownNumber", "visible", "true");

                scene.setInt("SlowDownNumber", "x", 25);
                scene.setInt("SlowDownNumber", "y", 91);

                scene.setString("SpeedUpNumber", "visible", "false");
                scene.setString("AirStrikeNumber", "visible", "false");

            }else if(item.compareTo("ButtonSpeedUpS") == 0){

                scene.setString("ButtonSlowDownS", "visible", "false");
                scene.setString("ButtonAirStrikeS", "visible", "false");

                scene.setString("ArrowGlowB", "visible", "false");
                scene.setString("ArrowGlowA", "visible", "false");

                scene.setString("ArrowGlowC", "visible", "true");
                scene.setInt("ButtonSpeedUpS", "y", 65);
                scene.setInt("ArrowGlowC", "frame", 1);
				scene.setInt("ArrowGlowC", "x", 364);
				scene.setInt("ArrowGlowC", "y", 80);

                    //Fives-SpeedUp
                scene.setString("ButtonPackOf5C", "visible", "true");

                    //Tens-SpeedUp
                scene.setString("ButtonPackOf10C", "visible", "true");

                    //Singles-SpeedUp
                scene.setString("ButtonSingleUseC", "visible", "true");
                scene.setString("ButtonSpeedUpS", "visible", "true");

                    //Item numbers
                scene.setString("SpeedUpNumber", "visible", "true");

                scene.setInt("SpeedUpNumber", "x", 25);
                scene.setInt("SpeedUpNumber", "y", 91);

                scene.setString("SlowDownNumber", "visible", "false");
                scene.setString("AirStrikeNumber", "visible", "false");
            }

        }else{

            scene.setInt(item, "state", 0);

            // Airstrike stays on the top row when closed; only the hidden buttons, glows and
            // counts come back.
            if(item.compareTo("ButtonAirStrikeS") == 0){

                    scene.setString("ButtonSlowDownS", "visible", "true");
                    scene.setString("ButtonSpeedUpS", "visible", "true");
                                            
                    scene.setString("ArrowGlowB", "visible", "true");
                    scene.setString("ArrowGlowC", "visible", "true");
                    scene.setInt("ArrowGlowA", "frame", 0);

                    scene.setString("ButtonAirStrikeS", "visible", "true");

                        //Fives-Airstrike
                scene.setString("ButtonPackOf5A", "visible", "false");

                        //Tens-Airstrike
                scene.setString("ButtonPackOf10A", "visible", "false");

                        //Singles-Airstrike
                scene.setString("ButtonSingleUseA", "visible", "false");

                        //Item numbers
                scene.setString("SlowDownNumber", "visible", "true");
                scene.setString("SpeedUpNumber", "visible", "true");
                scene.setInt("AirStrikeNumber", "x", 25);
                scene.setInt("AirStrikeNumber", "y", 91);

            }else if(item.compareTo("ButtonSlowDownS") == 0){

                scene.setString("ButtonSlowDownS", "visible", "true");
                scene.setString("ButtonSpeedUpS", "visible", "true");
                scene.setString("ButtonAirStrikeS", "visible", "true");

                scene.setString("ArrowGlowA", "visible", "true");
                scene.setString("ArrowGlowB", "visible", "true");
				scene.setInt("ArrowGlowB", "x", 364);
				scene.setInt("ArrowGlowB", "y", 130);
                scene.setInt("ArrowGlowB", "frame", 0);
                scene.setString("ArrowGlowC", "visible", "true");

                // Closing puts SlowDown back at y 119, with its glow at y 130 and its count at y
                // 145.
                scene.setInt("ButtonSlowDownS", "y", 119);

                    //Fives-SlowDown
                scene.setString("ButtonPackOf5B", "visible", "false");

                    //Tens-SlowDown
                scene.setString("ButtonPackOf10B", "visible", "false");

                    //Singles-SlowDown
                scene.setString("ButtonSingleUseB", "visible", "false");

                    //Item numbers
                scene.setString("AirStrikeNumber", "visible", "true");
                scene.setString("SpeedUpNumber", "visible", "true");
                scene.setInt("SlowDownNumber", "x", 25);
                scene.setInt("SlowDownNumber", "y", 145);

            }else if(item.compareTo("ButtonSpeedUpS") == 0){

                scene.setString("ButtonSlowDownS", "visible", "true");
                scene.setString("ButtonSpeedUpS", "visible", "true");
                scene.setString("ButtonAirStrikeS", "visible", "true");


                scene.setString("ArrowGlowA", "visible", "true");
                scene.setString("ArrowGlowB", "visible", "true");
                scene.setString("ArrowGlowC", "visible", "true");
				scene.setInt("ArrowGlowC", "x", 364);
				scene.setInt("ArrowGlowC", "y", 180);
                scene.setInt("ArrowGlowC", "frame", 0);

                // Closing puts SpeedUp back at y 173, with its glow at y 180 and its count at y
                // 199.
                scene.setInt("ButtonSpeedUpS", "y", 173);

                    //Fives-SpeedUp
                scene.setString("ButtonPackOf5C", "visible", "false");

                    //Tens-SpeedUp
                scene.setString("ButtonPackOf10C", "visible", "false");

                    //Singles-SpeedUp
                scene.setString("ButtonSingleUseC", "visible", "false");

                    //Item numbers
                scene.setString("AirStrikeNumber", "visible", "true");
                scene.setString("SlowDownNumber", "visible", "true");
                scene.setInt("SpeedUpNumber", "x", 25);
                scene.setInt("SpeedUpNumber", "y", 199);
            }
        }
    }

    /**
     * Leaves only the down arrow of the main menu visible. SplashPage state 0 calls this on every
     * pass, and the store's Close and the tutorial's last page call it too.
     */
    private void hideMainMenu(){

        scene.setString("TopMenuArrowDown", "visible", "true");
        scene.setString("ButtonStore", "visible", "false");
        scene.setString("ButtonHowToPlay", "visible", "false");
        scene.setString("ButtonSound", "visible", "false");
        scene.setString("ButtonMoreGames", "visible", "false");
        scene.setString("ButtonMenuArrowUp", "visible", "false");
    }

    /**
     * Pause popup layers. GreyBG and BlackStrip are shared with the intro, win, crash and fail
     * popups, so hiding any of those also hides the pause backdrop.
     */
    public final void showPauseMenu(){

        scene.setString("TextPause", "visible", "true");
        scene.setString("GreyBG", "visible", "true");
        scene.setString("BlackStrip", "visible", "true");
        scene.setString("ButtonHome", "visible", "true");
        scene.setString("ButtonRestart", "visible", "true");
        scene.setString("ButtonLevels", "visible", "true");
        scene.setString("ButtonResume", "visible", "true");
    }

    private void hidePauseMenu(){

        scene.setString("TextPause", "visible", "false");
        scene.setString("GreyBG", "visible", "false");
        scene.setString("BlackStrip", "visible", "false");
        scene.setString("ButtonHome", "visible", "false");
        scene.setString("ButtonRestart", "visible", "false");
        scene.setString("ButtonLevels", "visible", "false");
        scene.setString("ButtonResume", "visible", "false");
    }

    /**
     * Intro popup with the start button and level target. The popups choose PopText frames 0 for
     * win, 1 for intro, 2 for crash and 3 for fail.
     */
    private void showLevelIntro(){

        scene.setString("GreyBG", "visible", "true");
        scene.setString("BlackStrip", "visible", "true");
        scene.setString("PopText", "visible", "true");
        scene.setString("ButtonStart", "visible", "true");
        scene.setString("LevelTarget", "visible", "true");
        scene.setInt("PopText", "frame", 1);
    }

    private void hideLevelIntro(){

        scene.setString("GreyBG", "visible", "false");
        scene.setString("BlackStrip", "visible", "false");
        scene.setString("PopText", "visible", "false");
        scene.setString("ButtonStart", "visible", "false");
        scene.setString("LevelTarget", "visible", "false");
    }

    /**
     * Win popup layers, using PopText frame 0; it has no buttons because state 6 moves on to
     * WinPage by itself.
     */
    private void showWinPopup(){

        scene.setString("GreyBG", "visible", "true");
        scene.setString("BlackStrip", "visible", "true");
        scene.setString("PopText", "visible", "true");
        scene.setInt("PopText", "frame", 0);
    }

    private void hideWinPopup(){

        scene.setString("GreyBG", "visible", "false");
        scene.setString("BlackStrip", "visible", "false");
        scene.setString("PopText", "visible", "false");

    }

    /**
     * Pause menu actions for page state 2: Levels goes to the level list for the page's number,
     * Home goes to the splash, Restart reloads the page, and Resume clears popupOpen and returns
     * to state 1.
     */
    private void handlePauseButtons(String page){

        if(selectedItem.compareTo("ButtonLevels") == 0){

            clearPointer();
            hidePauseMenu();
            hideLevelIntro();
            hideEndPopup();

            scene.setString("ButtonBack", "visible", "true");
            
            // Here the page name is a level name, so the text after its first five characters is
            // the level number; Level9 gives 9 and so LevelsPage2.
            int level =  Integer.parseInt(page.substring(5));

            if(level < 9){

                scene.setString("app", "previousPage", "LevelsPage1");
            }else{

                scene.setString("app", "previousPage", "LevelsPage2");

            }

            scene.changePage("LoadingPage", 0);

        }else if(selectedItem.compareTo("ButtonHome") == 0){
            
            clearPointer();

            hidePauseMenu();
            hideLevelIntro();

            scene.setString("app", "previousPage", "SplashPage");
            scene.changePage("LoadingPage", 0);

        }else if(selectedItem.compareTo("ButtonRestart") == 0){

            clearPointer();

            // Restart relies on LoadingPage running setupLevel, which resets the cars, lights,
            // counters and score.
            scene.setString("app", "previousPage", page);
            scene.changePage("LoadingPage", 0);

        }else if(selectedItem.compareTo("ButtonResume") == 0){

            clearPointer();
            hidePauseMenu();
            popupOpen = 0;
            scene.setInt(page, "state", 1);
        }
    }

    /**
     * Intro popup handler for state 0: ButtonStart hides the intro and starts play in state 1.
     */
    private void handleStartButton(String page){

        if(selectedItem.compareTo("ButtonStart") == 0){

            clearPointer();

            hideLevelIntro();
            scene.setInt(page, "state", 1);

        }

        
    }

    /**
     * Opens the yes/no power-up prompt. type becomes the PowerText frame, and handlePowerConfirm
     * reads that frame to pick the power-up: 0 airstrike, 1 boost, 2 slowdown. popupOpen is set
     * and the page enters state 3.
     */
    private void showPowerConfirm(String page, int type){

        popupOpen = 1;
        scene.setInt("PowerText", "frame", type);
        scene.setString("PowerBG", "visible", "true");
        scene.setString("ButtonYes", "visible", "true");
        scene.setString("ButtonNo", "visible", "true");
        scene.setString("PowerText", "visible", "true");
        scene.setInt(page, "state", 3);
        
    }

    private void hidePowerConfirm(){

        scene.setString("PowerBG", "visible", "false");
        scene.setString("ButtonYes", "visible", "false");
        scene.setString("ButtonNo", "visible", "false");
        scene.setString("PowerText", "visible", "false");
    }

    /**
     * No returns to play. Yes spends one of the chosen power-up if any are left and starts it;
     * with none left it just returns to play.
     */
    private void handlePowerConfirm(String page){


        if(selectedItem.compareTo("ButtonNo") == 0){

            clearPointer();
            popupOpen = 0;
            hidePowerConfirm();
            scene.setInt(page, "state", 1);

        }else if(selectedItem.compareTo("ButtonYes") == 0){

            clearPointer();
            if(scene.getInt("PowerText", "frame") == 0){

                if(getItemCount(0) > 0){

                    addItemCount("airstrike", -1);

                    // The page enters state 7 before the jets are placed. popupOpen stays 1 until
                    // updateVehicle sees a jet leave the screen and puts the page back in state 1.
                    scene.changePage(levelName, 7);

                    // The level map lists the airstrike directions; each gets a jet at that
                    // direction's start point, with the direction as its sequence, which the state
                    // 7 tests read.
                    int strikeCount = scene.getInt(levelName + ".map.AI", "airstrike.direction.length");

                    for(int i = 0; i < strikeCount; i++){

                        String direction = scene.getArrayItem(levelName + ".map.AI", "airstrike.direction", i);
                        int x = scene.getInt(levelName + ".map.AI.airstrike." + direction, "x");
                        int y = scene.getInt(levelName + ".map.AI.airstrike." + direction,  "y");

                        String jetId;
                        

                        // Jet1 is taken when its state is 0; otherwise Jet2 is filled, whatever
                        // its state.
                        if(scene.getInt("Jet1", "state") == 0){

                            jetId = "Jet1";
                        }else{

                            jetId = "Jet2";
                        }

                        scene.setString(jetId, "visible", "true");
                        scene.setInt(jetId, "x", x);
                        scene.setInt(jetId, "y", y);
                        scene.setString(jetId, "sequence", direction);

                        scene.setInt(jetId, "state", 1);
                    }

                }else{

                    System.out.println("not enough airstrikes");
                    // Normally not reached, since handlePowerButton opens the prompt only when the
                    // count is above 0.
                    popupOpen = 0;
                    scene.setInt(page, "state", 1);
                }
            }else if(scene.getInt("PowerText", "frame") == 1){

                if(getItemCount(1) > 0){

                    playSound(3);
                    addItemCount("boost", -1);
                    // Boost: user cars run at 10 instead of 6 until powerUpTicks reaches 100, and
                    // powerUpTicks and frameTicks restart here.
                    setPowerUp("Boost", 1);
                    userSpeed = 10;
                    frameTicks = 0;
                    powerUpTicks = 0;
                    popupOpen = 0;
                    scene.setInt(page, "state", 1);

                }else{

                    popupOpen = 0;
                    scene.setInt(page, "state", 1);
                    System.out.println("not enough boost");
                }

            }else if(scene.getInt("PowerText", "frame") == 2){

                if(getItemCount(2) > 0){
                    
                    playSound(4);
                    addItemCount("slowdown", -1);
                    // Slowdown: AI cars run at 2 instead of 6 until powerUpTicks reaches 150.
                    setPowerUp("Slowdown", 1);
                    aiSpeed= 2;
                    frameTicks = 0;
                    powerUpTicks = 0;
                    popupOpen = 0;
                    scene.setInt(page, "state", 1);

                }else{

                    popupOpen = 0;
                    scene.setInt(page, "state", 1);
                    System.out.println("not enough Slowdown");
                }
            }
            
            // Runs for every Yes outcome, including the airstrike, so the prompt does not stay
            // over the jets.
            hidePowerConfirm();
        }
    }

    private void handlePowerButton(String page){


                // A power-up button opens the prompt only when that power-up's count is above 0;
                // with none left the tap has no effect.
                if(selectedItem.compareTo("ButtonAirStrike") == 0 && getItemCount(0) > 0){

                    clearPointer();
                    showPowerConfirm(page, 0);
                    

                }else if(selectedItem.compareTo("ButtonSpeedUp") == 0 && getItemCount(1) > 0){

                    clearPointer();
                    showPowerConfirm(page, 1);



                }else if(selectedItem.compareTo("ButtonSlowDown") == 0 && getItemCount(2) > 0){

                    clearPointer();
                    showPowerConfirm(page, 2);
                }
    }

    /**
     * State 5 handler for the jam tip. The popup layers are rebuilt on every pass, and either
     * button ends the wait.
     */
    private void handleFailPopupWithHide(){

        hidePauseMenu();
        hideLevelIntro();
        hideEndPopup();
        showFailPopup();
        // hideWinPopup hides the shared backdrop and text that showFailPopup has just shown, so
        // showFailPopup runs again after it.
        hideWinPopup();
        showFailPopup();
        // Shown by hand because hideEndPopup hides the coin count and showFailPopup does not set
        // it.
        scene.setString("StoreCoins", "visible", "true");
        
        // Start over reloads the level through LoadingPage with the full target.
        if(selectedItem.compareTo("ButtonStartOver") == 0){

            clearPointer();
            scene.setString("app", "previousPage", levelName);
            scene.changePage("LoadingPage", 0);
            hideFailPopup();

        }else if(selectedItem.compareTo("ButtonKeepPlaying") == 0){

            // Keep playing costs 100 coins. retryFlag must be 1 before setupLevel, which reads it
            // to shrink targetCount by finishedCount and then clears both; with a target of 8 and
            // 5 finished, 3 remain and TextTarget shows 3. Play resumes in state 1 without the
            // intro.
            int cost = 100;
            clearPointer();

            if(getCoins() >= cost){

                retryFlag = 1;
                setupLevel();
                addCoins(-cost);
                hideLevelIntro();
                hideEndPopup();
                scene.changePage(levelName, 1);
            }else{
                popupOpen = 1;
                // Without 100 coins, NotEnoughCoinsPage opens in state 0, whose OK restarts the
                // level.
                scene.changePage("NotEnoughCoinsPage", 0);
            }

         }
    }
    
    /**
     * State 4 handler for the crash popup, with the same choices and the same 100-coin cost as the
     * fail popup.
     */
    private void handleRetryPopup(){

        if(selectedItem.compareTo("ButtonStartOver") == 0){

            clearPointer();
            scene.setString("app", "previousPage", levelName);
            scene.changePage("LoadingPage", 0);
            
            hideEndPopup();

        }else if(selectedItem.compareTo("ButtonKeepPlaying") == 0){

            int cost = 100;
            clearPointer();

            if(getCoins() >= cost){

                retryFlag = 1;
                setupLevel();
                addCoins(-cost);
                hideLevelIntro();
                hideEndPopup();
                scene.changePage(levelName, 1);
            }else{

                popupOpen = 1;

                scene.changePage("NotEnoughCoinsPage", 0);
            }
         }
    }

    /**
     * Crash popup layers with PopText frame 2, the retry buttons and the coin count, which
     * showCrashPopup has placed at (230, 146).
     */
    private void showEndPopup(){

        scene.setString("GreyBG", "visible", "true");
        scene.setString("BlackStrip", "visible", "true");
        scene.setString("PopText", "visible", "true");
        scene.setInt("PopText", "frame", 2);
        scene.setString("ButtonStartOver", "visible", "true");
        scene.setString("ButtonKeepPlaying", "visible", "true");
        scene.setString("TipTextImage", "visible", "true");
        scene.setString("TotalScoreImage", "visible", "true");
        scene.setString("StoreCoins", "visible", "true");
    }

    /**
     * Unlike hideWinPopup, this also hides the coin count and the retry buttons.
     */
    private void hideEndPopup(){

        scene.setString("StoreCoins", "visible", "false");
        scene.setString("GreyBG", "visible", "false");
        scene.setString("BlackStrip", "visible", "false");
        scene.setString("PopText", "visible", "false");
        scene.setString("ButtonStartOver", "visible", "false");
        scene.setString("ButtonKeepPlaying", "visible", "false");
        scene.setString("TipTextImage", "visible", "false");
        scene.setString("TotalScoreImage", "visible", "false");
    }

    private void showFailPopup(){

        scene.setString("GreyBG", "visible", "true");
        scene.setString("BlackStrip", "visible", "true");
        scene.setString("PopText", "visible", "true");
        scene.setInt("PopText", "frame", 3);
        scene.setString("ButtonStartOver", "visible", "true");
        scene.setString("ButtonKeepPlaying", "visible", "true");
        scene.setString("TipTextImage", "visible", "true");
        scene.setString("TotalScoreImage", "visible", "true");
    }

    private void hideFailPopup(){

        scene.setString("StoreCoins", "visible", "false");
        scene.setString("GreyBG", "visible", "false");
        scene.setString("BlackStrip", "visible", "false");
        scene.setString("PopText", "visible", "false");
        scene.setString("ButtonStartOver", "visible", "false");
        scene.setString("ButtonKeepPlaying", "visible", "false");
        scene.setString("TipTextImage", "visible", "false");
        scene.setString("TotalScoreImage", "visible", "false");
    }

    /**
     * Sets the intro's target image frame and the TextTarget number. When setupLevel runs
     * afterwards it overwrites the number with the level's stored target.
     */
    private void setTargetLabel(int imageId, int target){

        scene.setInt("LevelTarget", "frame", imageId);
        scene.setInt("TextTarget", "text", target);

    }

    /**
     * Places the lights a level uses and sets their frames to 0. Some layouts are shared: Levels 1
     * and 2, 9 and 15, 11 and 13, 12 and 14. Lights not placed here keep their last positions;
     * setupLevel resets every light's state and frame.
     */
    private void placeRedLights(String level){
                
        if(level.compareTo("Level1") == 0 || level.compareTo("Level2") == 0){

            scene.setInt("RedLightLeft", "x", 226);
            scene.setInt("RedLightLeft", "y", 168);
            scene.setInt("RedLightLeft", "frame", 0);

        }else if(level.compareTo("Level3") == 0){

            scene.setInt("RedLightUp", "x", 290);
            scene.setInt("RedLightUp", "y", 86);
            scene.setInt("RedLightUp",  "frame", 0);
            
        }else if(level.compareTo("Level4") == 0){

            scene.setInt("RedLightDown", "x", 75);
            scene.setInt("RedLightDown",  "y", 100);
            scene.setInt("RedLightDown",  "frame", 0);

        }else if(level.compareTo("Level5") == 0 || level.compareTo("Level6") == 0){

            if(level.compareTo("Level5") == 0){

                scene.setInt("RedLightUp",  "x", 175);
                scene.setInt("RedLightUp",  "y", 142);
                scene.setInt("RedLightUp",  "frame", 0);

                scene.setInt("RedLightDown",  "x", 286);
                scene.setInt("RedLightDown",  "y", 60);
                scene.setInt("RedLightDown",  "frame", 0);

            }else{

                scene.setInt("RedLightUp",  "x", 286);
                scene.setInt("RedLightUp",  "y", 150);
                scene.setInt("RedLightUp",  "frame", 0);

            }

        }else if(level.compareTo("Level7") == 0){

            scene.setInt("RedLightLeft",  "x", 188);
            scene.setInt("RedLightLeft",  "y", 122);
            scene.setInt("RedLightLeft",  "frame", 0);

        }else if(level.compareTo("Level8") == 0){

            scene.setInt("RedLightUp",  "x", 135);
            scene.setInt("RedLightUp",  "y", 145);
            scene.setInt("RedLightUp",  "frame", 0);

            scene.setInt("RedLightDown",  "x", 246);
            scene.setInt("RedLightDown",  "y", 44);
            scene.setInt("RedLightDown",  "frame", 0);

        }else if(level.compareTo("Level9") == 0 || level.compareTo("Level15") == 0){

            scene.setInt("RedLightRight1",  "x", 98);
            scene.setInt("RedLightRight1",  "y", 172);
            scene.setInt("RedLightRight1",  "frame", 0);

            scene.setInt("RedLightRight2",  "x", 278);
            scene.setInt("RedLightRight2",  "y", 172);
            scene.setInt("RedLightRight2",  "frame", 0);
            

        }else if(level.compareTo("Level11") == 0 || level.compareTo("Level13") == 0){

            scene.setInt("RedLightLeft",  "x", 56);
            scene.setInt("RedLightLeft",  "y", 175);
            scene.setInt("RedLightLeft",  "frame", 0);

            scene.setInt("RedLightUp",  "x", 330);
            scene.setInt("RedLightUp",  "y", 175);
            scene.setInt("RedLightUp",  "frame", 0);

        }else if(level.compareTo("Level10") == 0){

            scene.setInt("RedLightUp",  "x", 35);
            scene.setInt("RedLightUp",  "y", 124);
            scene.setInt("RedLightUp",  "frame", 0);

            scene.setInt("RedLightUp2",  "x", 230);
            scene.setInt("RedLightUp2",  "y", 124);
            scene.setInt("RedLightUp2",  "frame", 0);


        }else if(level.compareTo("Level12") == 0 || level.compareTo("Level14") == 0){

            scene.setInt("RedLightUp",  "x", 35);
            scene.setInt("RedLightUp",  "y", 124);
            scene.setInt("RedLightUp",  "frame", 0);

            scene.setInt("RedLightUp2",  "x", 354);
            scene.setInt("RedLightUp2",  "y", 124);
            scene.setInt("RedLightUp2",  "frame", 0);

        }

        
    }

    /**
     * Per-object hook given an id and its position. It acts only when the object is visible and
     * the scene's current page is the level being played. Moving cars that leave the screen are
     * retired, crashed cars are nudged back and then raise the crash popup, jets that fly off end
     * the airstrike, and finished blasts are hidden for reuse.
     */
    public final void updateVehicle(String id, int x, int y) {
        
        // levelName is null until a level is first set up; an empty name keeps the compareTo below
        // from failing.
        if (levelName == null) {
            levelName = "";
        }

        String isVisible = scene.getString(id, "visible");
        String location = scene.getString("app", "currentPage");

        if (isVisible.compareTo("true") != 0) {
            return;
        }
        // The page is read from the scene's app.currentPage rather than from the currentPage
        // field.
        if (location.compareTo(levelName) == 0) {

            int index = scene.getInt(id, "animationIndex");
            int state = scene.getInt(id, "state");
            String sequence = scene.getString(id, "sequence");
                if(id.compareTo("Car1") == 0){

                    // For a spinning car, the first three animation steps push it 4 pixels back
                    // per call and restart frameTicks. From step 3 on, the animation is held at
                    // step 2. Once frameTicks exceeds crashDelay (10) with crashActive still 1,
                    // the store popup opens at page state 4.
                    if(sequence.compareTo("left") == 0){
                        if(index < 3){

                            nudgeVehicle("Car1");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car1", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car1");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car1", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                    // A moving car is retired once x reaches -40 or 440, or y reaches -40 or 280;
                    // a car in state 0 is left where it is. For example a car moving Left reaches
                    // x -40 and is retired on that call.
                    if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                        if(state == 1){

                            retireVehicle("Car1");
                        }
                    }
                }

            }else if(id.compareTo("Car2") == 0){

                    // Car2 to Car15 repeat Car1's handling, each with its own id.
                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car2");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car2", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car2");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car2", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){
                         
                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car2");
                            }
                    }
                }
            }else if(id.compareTo("Car3") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car3");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car3", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car3");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car3", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){  

                            if(state == 1){

                                retireVehicle("Car3");
                            }
                        }
                    }

            }else if(id.compareTo("Car4") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car4");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car4", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car4");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car4", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car4");
                            }
                        }
                }

            }else if(id.compareTo("Car5") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car5");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car5", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car5");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car5", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car5");
                            }
                        }
                }

            }else if(id.compareTo("Car6") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car6");
                            frameTicks = 0;
                            
                        }else{

                            scene.setInt("Car6", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car6");
                            frameTicks = 0; 

                        }else{

                            scene.setInt("Car6", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car6");
                            }
                        }
                }

            }else if(id.compareTo("Car7") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car7");
                            frameTicks = 0; 

                        }else{


                            scene.setInt("Car7", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }  
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car7");
                            frameTicks = 0;
                        
                        }else{


                            scene.setInt("Car7", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car7");
                            }
                        }
                }
            }else if(id.compareTo("Car8") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car8");
                            frameTicks = 0; 

                        }else{

                            scene.setInt("Car8", "animationIndex", 2);
                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                        
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car8");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car8", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){


                                retireVehicle("Car8");
                            }
                        }
                }
            }else if(id.compareTo("Car9") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car9");
                            frameTicks = 0; 

                        }else{

                            scene.setInt("Car9", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car9");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car9", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car9");
                            }
                        }
                }

            }else if(id.compareTo("Car10") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car10");
                            frameTicks = 0; 

                        }else{

                            scene.setInt("Car10", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                        
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car10");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car10", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }

                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car10");
                            }
                        }
                }

            }else if(id.compareTo("Car11") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car11");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car11", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }

                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car11");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car11", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }

                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car11");
                            }
                        }
                }

            }else if(id.compareTo("Car12") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car12"); 
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car12", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                        
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car12");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car12", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car12");
                            }
                        }
                }

            }else if(id.compareTo("Car13") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car13");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car13", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }

                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car13");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car13", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }

                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car13");
                            }
                        }
                }
            }else if(id.compareTo("Car14") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car14");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car14", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car14");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car14", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car14");
                            }
                        }
                }
            }else if(id.compareTo("Car15") == 0){

                    if(sequence.compareTo("left") == 0){

                        if(index < 3){

                            nudgeVehicle("Car15");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car15", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("right") == 0){

                        if(index < 3){

                            nudgeVehicle("Car15");
                            frameTicks = 0;

                        }else{

                            scene.setInt("Car15", "animationIndex", 2);

                            if(frameTicks > crashDelay){

                                if(crashActive == 1){
                                    showCrashPopup();
                                }
                            }
                        }
                    }else if(sequence.compareTo("start") == 0 || sequence.compareTo("slow") == 0 || sequence.compareTo("boost") == 0){

                        if(x <= -40 || x >= 440 || y <= -40 || y >= 280){

                            if(state == 1){

                                retireVehicle("Car15");
                            }
                        }
                }
            }else if(id.compareTo("Jet1") == 0){         

                // Jet1 ends the airstrike once outside -200 to 600 in x or -200 to 440 in y: it is
                // parked, popupOpen is cleared and the level goes back to state 1.
                if(x <= -200 || x >= 600 || y <= -200 || y >= 440){

                    if(state == 1){
                    parkJet("Jet1");
                    popupOpen = 0;  
					scene.changePage(levelName, 1);

                    }else{

                        popupOpen = 1;
                    }
                }
            }else if(id.compareTo("Jet2") == 0){         

                // Jet2 uses narrower bounds, -130 to 530 in x and -130 to 370 in y. Whichever jet
                // leaves first ends state 7.
                if(x <= -130 || x >= 530 || y <= -130 || y >= 370){

                    if(state == 1){
                    parkJet("Jet2");
                    popupOpen = 0;  
					scene.changePage(levelName, 1);

                    }else{

                        popupOpen = 1;
                    }
                }
            }else if(id.compareTo("Blast1") == 0){

                if(sequence.compareTo("blast") == 0){

                    // Once the blast animation reaches step 6 the layer is hidden and rewound;
                    // showBlast picks Blast1 again as soon as it is hidden.
                    if(index >= 6){

                        scene.setInt("Blast1", "animationIndex", 0);
                        scene.setString("Blast1", "visible", "false");
                        scene.setInt("Blast1", "currentFrame", 0);
                    }
                }
            }else if(id.compareTo("Blast2") == 0){  

                if(sequence.compareTo("blast") == 0){

                    if(index >= 6){

                        scene.setInt("Blast2", "animationIndex", 0);
                        scene.setString("Blast2", "visible", "false");
                        scene.setInt("Blast2", "currentFrame", 0);
                    }
                }
            }
        }
    }
    /**
     * Name of the level being played, for example Level7. It is set before setupLevel; the vehicle
     * loops, map lookups and win handling read it, and the text after its first five characters is
     * parsed as the level number.
     */
    public String levelName;
    
    /**
     * Spawn intervals in passes, rolled by rollUserSpawnInterval and rollAiSpawnInterval.
     */
    private int userSpawnInterval = 0;
    private int aiSpawnInterval = 0;
    /**
     * Pass counters compared for exact equality with the intervals in state 1.
     */
    private int userSpawnCounter = 0;
    private int aiSpawnCounter = 0;
    
    /**
     * Working speed that placeVehicle and releaseWaitingVehicles copy from userSpeed or aiSpeed
     * before starting a car.
     */
    private int currentSpeed = 6;
    /**
     * User cars move 6 per step, or 10 during a boost; AI cars move 6, or 2 during a slowdown.
     */
    private int userSpeed = 6;
    private int aiSpeed = 6;
    /**
     * Lowers by 1 the score of each active user car that holds a breaker, with a floor of 1: 10
     * becomes 9, and a score of 1 stays 1. Scores start at 10 and retireVehicle adds them to
     * levelScore, so waiting at a stopped light lowers the payout.
     */
    private void decayVehicleScores() {

    for (int i = 0; i < vehicleCount; i++) {
        String vehicleId = scene.getArrayItem(levelName, "vehicles", i);

        if (scene.getInt(vehicleId, "active") == 1
                && getGroup(vehicleId).compareTo("User") == 0
                && getBreaker(vehicleId).compareTo("") != 0) {

            if (scene.getInt(vehicleId, "score") <= 1) {
                scene.setInt(vehicleId, "score", 1);
            } else {
                scene.setInt(vehicleId, "score", scene.getInt(vehicleId, "score") - 1);
            }
        }
    }
}
    /**
     * Last odd phase that already decayed the scores. setupLevel does not reset it, so it carries
     * over between levels.
     */
    private int lastBlinkPhase = 0;
 
    /**
     * The user interval is 25 plus 5 for each step of the random roll; a roll of 2 gives 35
     * passes. The value is stored and also returned.
     */
    private int rollUserSpawnInterval() {
        int rand = scene.randomInt(0, 5);
        int interval = (rand * 5) + 25;
        userSpawnInterval = interval;
        return interval;
    }
    /**
     * The AI interval is a per-level base plus 5 for each roll step: 30 for Levels 1 and 2, 15 for
     * 3 to 6, 20 for 7 to 9, 18 for 10 to 12, 15 for 13 to 15, and 0 for any other name. For
     * example Level8 with a roll of 4 gives 40 passes.
     */
    private int rollAiSpawnInterval() {
        int base = 0;

        if(levelName.compareTo("Level1") == 0 || levelName.compareTo("Level2") == 0){

            base = 30;
        }else if(levelName.compareTo("Level3") == 0 || levelName.compareTo("Level4") == 0 || levelName.compareTo("Level5") == 0 || levelName.compareTo("Level6") == 0){

            base = 15;
        }else if(levelName.compareTo("Level7") == 0 || levelName.compareTo("Level8") == 0 || levelName.compareTo("Level9") == 0){

            base = 20;
        }else if(levelName.compareTo("Level10") == 0 || levelName.compareTo("Level11") == 0 || levelName.compareTo("Level12") == 0){

            base = 18;
        }else if(levelName.compareTo("Level13") == 0 || levelName.compareTo("Level14") == 0 || levelName.compareTo("Level15") == 0){

            base = 15;
        }

        int randOffset = scene.randomInt( 0, 10);    //0 to 10
        int interval = (randOffset * 5) + base;
        aiSpawnInterval = interval;
        return interval;
    }

    /**
     * Resets play state for levelName, which must already be set. It reads the vehicle count,
     * zeroes counters and speeds, rolls new intervals, resets the car objects and lights, empties
     * the queues, turns power-ups off, moves the counts to the HUD row, sets the target, rewinds
     * the lane indices, and clears each user lane's breaker flag and lastCar.
     */
    private void setupLevel(){

        vehicleCount = scene.getInt(levelName, "vehicles.length");
        frameTicks = 0;
        userSpawnInterval = 0;
        aiSpawnInterval = 0;
        userSpawnCounter = 0;
        aiSpawnCounter = 0;
        currentSpeed = 6;
        userSpeed = 6;
        aiSpeed = 6;
        popupOpen = 0;
        crashActive = 0;
        rollUserSpawnInterval();
        rollAiSpawnInterval();

        // All fifteen car ids are reset, whatever the level's vehicles array lists.
        resetVehicle("Car1");
        resetVehicle("Car2");
        resetVehicle("Car3");
        resetVehicle("Car4");
        resetVehicle("Car5");
        resetVehicle("Car6");
        resetVehicle("Car7");
        resetVehicle("Car8");
        resetVehicle("Car9");
        resetVehicle("Car10");
        resetVehicle("Car11");
        resetVehicle("Car12");
        resetVehicle("Car13");
        resetVehicle("Car14");
        resetVehicle("Car15");

        // Every light starts in state 0, so cars stop at every breaker until the player taps its
        // light.
        scene.setInt("RedLightLeft", "state", 0);
        scene.setInt("RedLightRight1", "state", 0);
        scene.setInt("RedLightRight2", "state", 0);
        scene.setInt("RedLightDown", "state", 0);
        scene.setInt("RedLightUp", "state", 0);
        scene.setInt("RedLightUp2", "state", 0);

        scene.setInt("RedLightLeft", "frame", 0);
        scene.setInt("RedLightRight1", "frame", 0);
        scene.setInt("RedLightRight2", "frame", 0);
        scene.setInt("RedLightDown", "frame", 0);
        scene.setInt("RedLightUp", "frame", 0);
        scene.setInt("RedLightUp2", "frame", 0);

        clearStack("stack1");
        clearStack("stack2");
        clearStack("stack3");
        clearStack("stack4");
        clearStack("stack5");

        setPowerUp("Boost", 0);
        setPowerUp("Slowdown", 0);
        setPowerUp("Airstrike", 0);

        scene.setString("StoreCoins", "visible", "false");

        // During play the counts sit in the HUD row at y 16; the store paths move them back.
        scene.setString("AirStrikeNumber", "visible", "true");
        scene.setInt("AirStrikeNumber", "x", 23);
        scene.setInt("AirStrikeNumber", "y", 16);

        scene.setString("SlowDownNumber", "visible", "true");
        scene.setInt("SlowDownNumber", "x", 112);
        scene.setInt("SlowDownNumber", "y", 16);

        scene.setString("SpeedUpNumber", "visible", "true");
        scene.setInt("SpeedUpNumber", "x", 66);
        scene.setInt("SpeedUpNumber", "y", 16);

        // a retry keeps only the cars that are still missing
        if(retryFlag == 0){

            // A fresh start shows and uses the level's stored target. A retry uses what was left,
            // computed here before finishedCount is reset below.
            scene.setInt("TextTarget", "text", scene.getInt(levelName, "target"));
            targetCount = scene.getInt(levelName, "target");
        }else{

            targetCount = targetCount - finishedCount;
            scene.setInt("TextTarget", "text", targetCount);
        }

        // Index 0 makes the first spawn of each group use the first lane in its list.
        scene.setInt(levelName + ".map.User", "index", 0);
        scene.setInt(levelName + ".map.AI", "index", 0);

        int laneCount = scene.getInt(levelName + ".map.User", "lane.length");
        for(int i = 0; i < laneCount; i++){

            String laneId = scene.getArrayItem(levelName + ".map.User", "lane", i);
            String breakerId = scene.getString(levelName + ".map.User." + laneId, "breaker");
            // Breaker flags are stored under map plus the breaker id, as launchVehicleFromLane
            // writes them, so a new attempt starts with no blocked lane.
            scene.setString(levelName + ".map." + breakerId, "flag", "false");
            scene.setString(levelName + ".map.User." + laneId, "lastCar", "");
        }

        // retryFlag is cleared here, so only the one setupLevel call after a keep-playing tap uses
        // the shortened target.
        retryFlag = 0;
        finishedCount = 0;
        levelScore = 0;
    }

    /**
     * Returns a car to the pool: inactive, stopped, hidden, with no group or breaker, the stop
     * sequence and a score of 10. findInactiveVehicle can then hand it out again.
     */
    private void resetVehicle(String id){

        setActive(id, 0);
        setState(id, 0);
        setVisible(id, 0);
        setGroup(id, "");
        scene.setString(id, "breaker", "");
        scene.setString(id, "sequence", "stop");
        scene.setInt(id, "score", 10);
    }

    /**
     * When a boost ends, each active user car still on the boost sequence goes back to the start
     * sequence. Free cars move again at userSpeed, which the caller has already set back to 6, and
     * queued cars stay stopped.
     */
    private void restoreBoostedCars(){

        for(int i = 0; i < vehicleCount; i++){

            String vehicleId = scene.getArrayItem(levelName, "vehicles", i);

            if(scene.getInt(vehicleId, "active") == 1 && getGroup(vehicleId).compareTo("User") == 0 && getSequence(vehicleId).compareTo("boost") == 0){

                if(getBreaker(vehicleId).compareTo("") == 0){

                    startVehicleMove(vehicleId, "start", getDirection(vehicleId), userSpeed);
                }else{

                    stopVehicle(vehicleId, "start", getDirection(vehicleId));
                }
            }
        }
    }

    /**
     * When a slowdown ends, active AI cars on the slow sequence restart with the start sequence at
     * aiSpeed, which the caller has already set back to 6.
     */
    private void restoreSlowedCars(){

        for(int i = 0; i < vehicleCount; i++){

            String vehicleId = scene.getArrayItem(levelName, "vehicles", i);

            if(scene.getInt(vehicleId, "active") == 1 && getGroup(vehicleId).compareTo("AI") == 0 && getSequence(vehicleId).compareTo("slow") == 0){

                startVehicleMove(vehicleId, "start", getDirection(vehicleId), aiSpeed);
            }
        }
    }

    /**
     * Returns the first car in the level's vehicles array with active 0, or null when all are in
     * use; the spawn is then skipped.
     */
    private String findInactiveVehicle(){

        for(int i = 0; i < vehicleCount; i++){

            String vehicleId = scene.getArrayItem(levelName, "vehicles", i);

            if(scene.getInt(vehicleId, "active") == 0){

                return vehicleId;
            }
        }

        return null;
    }

    /**
     * Picks one of four colors from a random roll; placeVehicle builds the car image path from the
     * name.
     */
    private String randomColor(){

        String color = null;
        int rand = scene.randomInt(0, 3);

        if(rand == 0){

            color = "Cyan";
        }else if(rand == 1){

            color = "Green";
        }else if(rand == 2){

            color = "Red";
        }else if(rand == 3){

            color = "Yellow";
        }

        return color;
    }

    /**
     * Spawns one car of the given group, using the lanes in turn through the map's index. A user
     * car is placed only when the lane's previous car has cleared the area before its breaker;
     * otherwise the breaker's flag becomes true, which arms the jam tip. An AI car needs only a
     * free car object.
     */
    private void launchVehicleFromLane(String type){

                if(type.compareTo("User") == 0){

                    int canSpawn = 0;

                    int laneCount = scene.getInt(levelName + ".map.User", "lane.length");
                    int laneIndexUser = scene.getInt(levelName + ".map.User", "index");
                    
                    // The stored index is advanced for the next call while this call uses the old
                    // one: with 3 lanes, index 2 spawns on lane 2 and stores 0. It advances even
                    // when no car is placed.
                    if(laneCount - 1 > laneIndexUser){

                        scene.setInt(levelName + ".map.User", "index",  (laneIndexUser + 1));
                    }else{

                        scene.setInt(levelName + ".map.User", "index", 0);
                    }

                    String laneId = scene.getArrayItem(levelName + ".map.User", "lane", laneIndexUser);
                    String color = randomColor();
                    String vehicleId = findInactiveVehicle();
                    String breakerId = scene.getString(levelName + ".map.User." + laneId, "breaker");
                    String laneDirection = scene.getString(levelName + ".map.User." + laneId, "direction");
                    int breakerX = scene.getInt(levelName + ".map.breaker." + breakerId, "x");
                    int breakerY = scene.getInt(levelName + ".map.breaker." + breakerId, "y");
                    // limit scales the clear zone: 30 pixels per unit for Left, Right and Down
                    // lanes and 40 for Up. For a Left lane with breaker x 200 and limit 2, the
                    // last car must be below x 260.
                    int breakerZone = scene.getInt(levelName + ".map.User." + laneId, "limit");
                    String lastCar = scene.getString(levelName + ".map.User." + laneId, "lastCar");

                    // spawn only once the lane's last car has left the zone in front of the breaker
                    if (laneDirection.compareTo("Left") == 0) {
                        if (scene.getInt(lastCar, "x") < (breakerX + (breakerZone * 30))) {
                            canSpawn = 1;
                        }
                    } else if (laneDirection.compareTo("Right") == 0) {
                        // Right lanes allow a spawn once the last car is off the left edge (x
                        // below 0) or past breaker x minus limit times 30, for example beyond 140
                        // for breaker x 200 and limit 2.
                        if (scene.getInt(lastCar, "x") < 0) {
                            canSpawn = 1;
                        }
                        if (scene.getInt(lastCar, "x") > (breakerX - (breakerZone * 30))) {
                            canSpawn = 1;
                        }
                    } else if (laneDirection.compareTo("Up") == 0) {
                        // Up lanes need the last car's y below breaker y minus 10 plus limit times
                        // 40.
                        if (scene.getInt(lastCar, "y") < ((breakerY - 10) + (breakerZone * 40))) {
                            canSpawn = 1;
                        }
                    } else if (laneDirection.compareTo("Down") == 0) {
                        // Down lanes allow a spawn when the last car's y is below 0 or above
                        // breaker y plus 10 minus limit times 30, for example above 50 for breaker
                        // y 100 and limit 2.
                        int check = (breakerY + 10) - (breakerZone * 30);
                        if (scene.getInt(lastCar, "y") < 0) {
                            canSpawn = 1;
                        }
                        if (scene.getInt(lastCar, "y") > check) {
                            canSpawn = 1;
                        }
                    }
                        
                    if(vehicleId != null){
                        if(canSpawn == 1){

                            // The group is set before placeVehicle because placeVehicle chooses
                            // the lane table and speed by group.
                            setGroup(vehicleId, "User");
                            placeVehicle(vehicleId, laneId, color);
                            setVisible(vehicleId, 1);
                            setActive(vehicleId, 1);
                            // Recording the new car as lastCar makes the next spawn on this lane
                            // wait until that car has cleared.
                            scene.setString(levelName + ".map.User." + laneId,  "lastCar", vehicleId);
                            
                            // A placed car clears the breaker's flag, which disarms the jam tip
                            // for this lane.
                            scene.setString(levelName + ".map." + breakerId, "flag", "false");

                            // A successful user spawn restarts the shared frameTicks. The same
                            // counter also times the jam check.
                            frameTicks = 0;

                            carsPassed++;

                        }else{

                            // No room: the breaker's flag is set to true, which arms the jam tip
                            // in the state 1 loop.
                            scene.setString(levelName + ".map." + breakerId, "flag", "true");

                            String jamFlag = scene.getString(levelName + ".map." + breakerId, "flag");

                            if((jamFlag.compareTo("true")) != 0){

                                frameTicks = 0;
                            }
                        }

                    }     
                }else if(type.compareTo("AI") == 0){

                    int laneCount = scene.getInt(levelName + ".map.AI", "lane.length");
                    int laneIndexAI = scene.getInt(levelName + ".map.AI", "index");

                    if(laneCount - 1 > laneIndexAI){

                        scene.setInt(levelName + ".map.AI", "index",  (laneIndexAI + 1));
                    }else{

                        scene.setInt(levelName + ".map.AI", "index", 0);
                    }

                    // AI spawns use the same index scheme on the AI lane list, with no spacing
                    // check.
                    String laneId = scene.getArrayItem(levelName + ".map.AI", "lane", laneIndexAI);
                    String color = randomColor();
                    String vehicleId = findInactiveVehicle();

                    if(vehicleId != null){

                        setGroup(vehicleId, "AI");
                        placeVehicle(vehicleId, laneId, color);
                        setVisible(vehicleId, 1);
                        scene.setString(vehicleId, "sequence", "start");
                        setActive(vehicleId, 1);
                    }   
                    
                }
        }

    /**
     * The level's stored target, used for the star thresholds in retireVehicle.
     */
    private int getTarget(){

        return scene.getInt(levelName, "target");
    }

    /**
     * Ends the attempt with the jam tip: popupOpen stops scoring, a random tip frame is chosen,
     * the coin count is placed at (230, 146) and the level enters state 5.
     */
    private void showTipPopup(){

        popupOpen = 1;
        int tipId;

        tipId = scene.randomInt(0, 2);
        scene.setInt("TipTextImage", "frame", tipId);

        scene.setString("StoreCoins", "visible", "true");
        scene.setInt("StoreCoins", "x", 230);
        scene.setInt("StoreCoins", "y", 146);

        scene.changePage(levelName, 5);

    }

    private void showCrashPopup(){

        // Crash popup: clears crashActive so the next crash sounds again and power-ups apply
        // again, then sets page state 4.
        crashActive = 0;
        popupOpen = 1;
        int tipId;

        tipId = scene.randomInt(0, 2);
        scene.setInt("TipTextImage", "frame", tipId);

        scene.setString("StoreCoins", "visible", "true");
        scene.setInt("StoreCoins", "x", 230);
        scene.setInt("StoreCoins", "y", 146);

        scene.changePage(levelName, 4);
    }

    /**
     * Puts a car at its lane start and sets it moving with the start sequence. The first letter of
     * the lane id gives the direction, L, R, U or D, so lane R1 moves Right. The group must
     * already be set, since it chooses the User or AI lane table and userSpeed or aiSpeed.
     */
    private void placeVehicle(String id, String laneId, String color){

                    String laneDirection = laneId.substring(0, 1);

                    int localX;
                    int localY;

                    if(getGroup(id).compareTo("User") == 0){

                        localX = scene.getInt(levelName + ".map.User." + laneId, "x");
                        localY = scene.getInt(levelName + ".map.User." + laneId, "y");
                    }else{

                        localX = scene.getInt(levelName + ".map.AI." + laneId, "x");
                        localY = scene.getInt(levelName + ".map.AI." + laneId, "y");

                    }          

                        if(getGroup(id).compareTo("User") == 0){

                            currentSpeed = userSpeed;
                        }else{

                            currentSpeed = aiSpeed;
                        }

                        
                    // The car image is loaded by color and stored in resources under the car id
                    // plus .image, replacing any earlier image for that car.
                    Image carImage = scene.getImage("app.Resources.images", "/Car" + color + ".png");     
                    resources.put(id + ".image", carImage);

                        
                    scene.setInt(id,  "x", localX);
                    scene.setInt(id,  "y", localY);
                    

                            // A lane id starting with any other letter leaves the car placed but
                            // without a new sequence.
                            if (laneDirection.compareTo("L") == 0) {
                            startVehicleMove(id, "start", "Left", currentSpeed);
                            } else if (laneDirection.compareTo("R") == 0) {
                            startVehicleMove(id, "start", "Right", currentSpeed);
                            } else if (laneDirection.compareTo("U") == 0) {
                            startVehicleMove(id, "start", "Up", currentSpeed);
                            } else if (laneDirection.compareTo("D") == 0) {
                            startVehicleMove(id, "start", "Down", currentSpeed);
                            
                    }                  
    }

    /**
     * Puts a car in state 1 with the given sequence and direction, rewinds its animation and
     * writes that sequence's steps. start has one step; glow, slow, boost, right and left have
     * four. Moving sequences step by speed along the direction, negative for Left and Up, while
     * right and left spin in place. Each direction uses its own block of eight frames: 0 to 7 for
     * Left, 8 to 15 Right, 16 to 23 Up and 24 to 31 Down.
     */
    private void startVehicleMove(String id, String sequence, String direction, int currentSpeed){

                // Within a direction's block, start uses offset 0, glow 0 and 1, boost 0 and 2,
                // slow 0 and 3, right 4 and 5, and left 6 and 7.
                if(direction.compareTo("Left") == 0){
                            // State 1 is set even when speed is 0, as for crashed cars, and
                            // checkCollisions then treats such a car as moving.
                            setState(id, 1);
                            scene.setInt(id, "animationIndex", 0);
                            scene.setInt(id, "currentFrame", 0);
                            scene.setString(id, "sequence", sequence);
                            setDirection(id, direction);

                            // A sequence name not listed here still gets its state, animation
                            // rewind, sequence and direction set, but no steps are written.
                            if(sequence.compareTo("start") == 0){

                            scene.setInt(id + ".animation", "start[0].frame", 0);
                            scene.setInt(id + ".animation", "start[0].dx", (-currentSpeed));
                            scene.setInt(id + ".animation", "start[0].dy", 0);


                            }else if(sequence.compareTo("glow") == 0){ //glow

                                scene.setInt(id + ".animation", "glow[0].frame", 0);
                                scene.setInt(id + ".animation", "glow[1].frame", 0);
                                scene.setInt(id + ".animation", "glow[2].frame", 1);
                                scene.setInt(id + ".animation", "glow[3].frame", 1);

                                scene.setInt(id + ".animation", "glow[0].dx", (-currentSpeed));
                                scene.setInt(id + ".animation", "glow[1].dx", (-currentSpeed));
                                scene.setInt(id + ".animation", "glow[2].dx", (-currentSpeed));
                                scene.setInt(id + ".animation", "glow[3].dx", (-currentSpeed));

                                scene.setInt(id + ".animation", "glow[0].dy", 0);
                                scene.setInt(id + ".animation", "glow[1].dy", 0);
                                scene.setInt(id + ".animation", "glow[2].dy", 0);
                                scene.setInt(id + ".animation", "glow[3].dy", 0);

                            }else if(sequence.compareTo("slow") == 0){  //slow

                                scene.setInt(id + ".animation", "slow[0].frame", 0);
                                scene.setInt(id + ".animation", "slow[1].frame", 0);
                                scene.setInt(id + ".animation", "slow[2].frame", 3);
                                scene.setInt(id + ".animation", "slow[3].frame", 3);

                                scene.setInt(id + ".animation", "slow[0].dx", (-currentSpeed));
                                scene.setInt(id + ".animation", "slow[1].dx", (-currentSpeed));
                                scene.setInt(id + ".animation", "slow[2].dx", (-currentSpeed));
                                scene.setInt(id + ".animation", "slow[3].dx", (-currentSpeed));

                                scene.setInt(id + ".animation", "slow[0].dy", 0);
                                scene.setInt(id + ".animation", "slow[1].dy", 0);
                                scene.setInt(id + ".animation", "slow[2].dy", 0);
                                scene.setInt(id + ".animation", "slow[3].dy", 0);

                            }else if(sequence.compareTo("boost") == 0){     //boost

                                scene.setAnimationValue(id, "animation", "boost", 0, "dx", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "boost", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "frame", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dx", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "boost", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "frame", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dx", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "boost", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "frame", 2);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dx", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "boost", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "frame", 2);

                            }else if(sequence.compareTo("right") == 0){     //right

                                scene.setAnimationValue(id, "animation", "right", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 0, "frame", 4);
                                scene.setAnimationValue(id, "animation", "right", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 1, "frame", 4);
                                scene.setAnimationValue(id, "animation", "right", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 2, "frame", 5);
                                scene.setAnimationValue(id, "animation", "right", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 3, "frame", 5);

                            }else if(sequence.compareTo("left") == 0){      //left

                                scene.setAnimationValue(id, "animation", "left", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 0, "frame", 6);
                                scene.setAnimationValue(id, "animation", "left", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 1, "frame", 6);
                                scene.setAnimationValue(id, "animation", "left", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 2, "frame", 7);
                                scene.setAnimationValue(id, "animation", "left", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 3, "frame", 7);

                            }

                }else if(direction.compareTo("Right") == 0){

                    setState(id, 1);
                    scene.setInt(id, "animationIndex", 0);
                    scene.setInt(id, "currentFrame", 0);
                    scene.setString(id, "sequence", sequence);
                    setDirection(id, direction);

                            if(sequence.compareTo("start") == 0){

                            scene.setInt(id + ".animation", "start[0].frame", 8);
                            scene.setInt(id + ".animation", "start[0].dx", currentSpeed);
                            scene.setInt(id + ".animation", "start[0].dy", 0);


                            }else if(sequence.compareTo("glow") == 0){      //glow

                                scene.setInt(id + ".animation", "glow[0].frame", 8);
                                scene.setInt(id + ".animation", "glow[1].frame", 8);
                                scene.setInt(id + ".animation", "glow[2].frame", 9);
                                scene.setInt(id + ".animation", "glow[3].frame", 9);

                                scene.setInt(id + ".animation", "glow[0].dx", currentSpeed);
                                scene.setInt(id + ".animation", "glow[1].dx", currentSpeed);
                                scene.setInt(id + ".animation", "glow[2].dx", currentSpeed);
                                scene.setInt(id + ".animation", "glow[3].dx", currentSpeed);

                                scene.setInt(id + ".animation", "glow[0].dy", 0);
                                scene.setInt(id + ".animation", "glow[1].dy", 0);
                                scene.setInt(id + ".animation", "glow[2].dy", 0);
                                scene.setInt(id + ".animation", "glow[3].dy", 0);

                            }else if(sequence.compareTo("slow") == 0){      //slow

                                scene.setInt(id + ".animation", "slow[0].frame", 8);
                                scene.setInt(id + ".animation", "slow[1].frame", 8);
                                scene.setInt(id + ".animation", "slow[2].frame", 11);
                                scene.setInt(id + ".animation", "slow[3].frame", 11);

                                scene.setInt(id + ".animation", "slow[0].dx", currentSpeed);
                                scene.setInt(id + ".animation", "slow[1].dx", currentSpeed);
                                scene.setInt(id + ".animation", "slow[2].dx", currentSpeed);
                                scene.setInt(id + ".animation", "slow[3].dx", currentSpeed);

                                scene.setInt(id + ".animation", "slow[0].dy", 0);
                                scene.setInt(id + ".animation", "slow[1].dy", 0);
                                scene.setInt(id + ".animation", "slow[2].dy", 0);
                                scene.setInt(id + ".animation", "slow[3].dy", 0);

                            }else if(sequence.compareTo("boost") == 0){     //boost

                                scene.setAnimationValue(id, "animation", "boost", 0, "dx", currentSpeed);
                                scene.setAnimationValue(id, "animation", "boost", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "frame", 8);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dx", currentSpeed);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "frame", 8);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dx", currentSpeed);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "frame", 10);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dx", currentSpeed);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "frame", 10);

                            }else if(sequence.compareTo("right") == 0){     //right

                                scene.setAnimationValue(id, "animation", "right", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 0, "frame", 12);
                                scene.setAnimationValue(id, "animation", "right", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 1, "frame", 12);
                                scene.setAnimationValue(id, "animation", "right", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 2, "frame", 13);
                                scene.setAnimationValue(id, "animation", "right", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 3, "frame", 13);

                            }else if(sequence.compareTo("left") == 0){      //left

                                scene.setAnimationValue(id, "animation", "left", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 0, "frame", 14);
                                scene.setAnimationValue(id, "animation", "left", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 1, "frame", 14);
                                scene.setAnimationValue(id, "animation", "left", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 2, "frame", 15);
                                scene.setAnimationValue(id, "animation", "left", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 3, "frame", 15);

                            }

                }else if(direction.compareTo("Up") == 0){

                    setState(id, 1);
                    scene.setInt(id, "animationIndex", 0);
                    scene.setInt(id, "currentFrame", 0);
                    scene.setString(id, "sequence", sequence);
                    setDirection(id, direction);


                    if(sequence.compareTo("start") == 0){

                        scene.setInt(id + ".animation", "start[0].frame", 16);
                        scene.setInt(id + ".animation", "start[0].dx", 0);
                        scene.setInt(id + ".animation", "start[0].dy", (-currentSpeed));


                    }else if(sequence.compareTo("glow") == 0){      //glow

                                scene.setAnimationValue(id, "animation", "glow", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 0, "dy", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "glow", 0, "frame", 16);
                                scene.setAnimationValue(id, "animation", "glow", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 1, "dy", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "glow", 1, "frame", 16);
                                scene.setAnimationValue(id, "animation", "glow", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 2, "dy", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "glow", 2, "frame", 17);
                                scene.setAnimationValue(id, "animation", "glow", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 3, "dy", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "glow", 3, "frame", 17);


                    }else if(sequence.compareTo("boost") == 0){     //boost

                                scene.setAnimationValue(id, "animation", "boost", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "dy", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "boost", 0, "frame", 16);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dy", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "boost", 1, "frame", 16);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dy", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "boost", 2, "frame", 18);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dy", (-currentSpeed));
                                scene.setAnimationValue(id, "animation", "boost", 3, "frame", 18);

                    }else if(sequence.compareTo("slow") == 0){  //slow

                                scene.setInt(id + ".animation", "slow[0].frame", 16);
                                scene.setInt(id + ".animation", "slow[1].frame", 16);
                                scene.setInt(id + ".animation", "slow[2].frame", 19);
                                scene.setInt(id + ".animation", "slow[3].frame", 19);

                                scene.setInt(id + ".animation", "slow[0].dx", 0);
                                scene.setInt(id + ".animation", "slow[1].dx", 0);
                                scene.setInt(id + ".animation", "slow[2].dx", 0);
                                scene.setInt(id + ".animation", "slow[3].dx", 0);

                                scene.setInt(id + ".animation", "slow[0].dy", (-currentSpeed));
                                scene.setInt(id + ".animation", "slow[1].dy", (-currentSpeed));
                                scene.setInt(id + ".animation", "slow[2].dy", (-currentSpeed));
                                scene.setInt(id + ".animation", "slow[3].dy", (-currentSpeed));

                    }else if(sequence.compareTo("right") == 0){     //right

                                scene.setAnimationValue(id, "animation", "right", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 0, "frame", 20);
                                scene.setAnimationValue(id, "animation", "right", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 1, "frame", 20);
                                scene.setAnimationValue(id, "animation", "right", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 2, "frame", 21);
                                scene.setAnimationValue(id, "animation", "right", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 3, "frame", 21);

                    }else if(sequence.compareTo("left") == 0){      //left

                                scene.setAnimationValue(id, "animation", "left", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 0, "frame", 22);
                                scene.setAnimationValue(id, "animation", "left", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 1, "frame", 22);
                                scene.setAnimationValue(id, "animation", "left", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 2, "frame", 23);
                                scene.setAnimationValue(id, "animation", "left", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 3, "frame", 23);

                    }

                }else if(direction.compareTo("Down") == 0){

                    setState(id, 1);
                    scene.setInt(id, "animationIndex", 0);
                    scene.setInt(id, "currentFrame", 0);
                    scene.setString(id, "sequence", sequence);
                    setDirection(id, direction);

                    if(sequence.compareTo("start") == 0){

                                scene.setInt(id + ".animation", "start[0].frame", 24);
                                scene.setInt(id + ".animation", "start[0].dx", 0);
                                scene.setInt(id + ".animation", "start[0].dy", currentSpeed);


                    }else if(sequence.compareTo("glow") == 0){      //glow

                                scene.setAnimationValue(id, "animation", "glow", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 0, "dy", currentSpeed);
                                scene.setAnimationValue(id, "animation", "glow", 0, "frame", 24);
                                scene.setAnimationValue(id, "animation", "glow", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 1, "dy", currentSpeed);
                                scene.setAnimationValue(id, "animation", "glow", 1, "frame", 24);
                                scene.setAnimationValue(id, "animation", "glow", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 2, "dy", currentSpeed);
                                scene.setAnimationValue(id, "animation", "glow", 2, "frame", 25);
                                scene.setAnimationValue(id, "animation", "glow", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 3, "dy", currentSpeed);
                                scene.setAnimationValue(id, "animation", "glow", 3, "frame", 25);


                    }else if(sequence.compareTo("boost") == 0){     //boost

                                scene.setAnimationValue(id, "animation", "boost", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "dy", currentSpeed);
                                scene.setAnimationValue(id, "animation", "boost", 0, "frame", 24);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dy", currentSpeed);
                                scene.setAnimationValue(id, "animation", "boost", 1, "frame", 24);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dy", currentSpeed);
                                scene.setAnimationValue(id, "animation", "boost", 2, "frame", 26);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dy", currentSpeed);
                                scene.setAnimationValue(id, "animation", "boost", 3, "frame", 26);

                    }else if(sequence.compareTo("slow") == 0){      //slow

                                scene.setInt(id + ".animation", "slow[0].frame", 24);
                                scene.setInt(id + ".animation", "slow[1].frame", 24);
                                scene.setInt(id + ".animation", "slow[2].frame", 27);
                                scene.setInt(id + ".animation", "slow[3].frame", 27);

                                scene.setInt(id + ".animation", "slow[0].dx", 0);
                                scene.setInt(id + ".animation", "slow[1].dx", 0);
                                scene.setInt(id + ".animation", "slow[2].dx", 0);
                                scene.setInt(id + ".animation", "slow[3].dx", 0);

                                scene.setInt(id + ".animation", "slow[0].dy", currentSpeed);
                                scene.setInt(id + ".animation", "slow[1].dy", currentSpeed);
                                scene.setInt(id + ".animation", "slow[2].dy", currentSpeed);
                                scene.setInt(id + ".animation", "slow[3].dy", currentSpeed);

                    }else if(sequence.compareTo("right") == 0){     //right

                                scene.setAnimationValue(id, "animation", "right", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 0, "frame", 28);
                                scene.setAnimationValue(id, "animation", "right", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 1, "frame", 28);
                                scene.setAnimationValue(id, "animation", "right", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 2, "frame", 29);
                                scene.setAnimationValue(id, "animation", "right", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "right", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "right", 3, "frame", 29);

                    }else if(sequence.compareTo("left") == 0){      //left

                                scene.setAnimationValue(id, "animation", "left", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 0, "frame", 30);
                                scene.setAnimationValue(id, "animation", "left", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 1, "frame", 30);
                                scene.setAnimationValue(id, "animation", "left", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 2, "frame", 31);
                                scene.setAnimationValue(id, "animation", "left", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "left", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "left", 3, "frame", 31);

                    }
                 }

    }
    
    /**
     * 1 only between a paid keep-playing tap and the setupLevel call it triggers; that call
     * shortens targetCount and sets this back to 0.
     */
    private int retryFlag = 0;

//===============Stops a vehicle in front of a breaker===================
    private void stopVehicle(String id, String sequence, String direction){

                // Stops a car (state 0) with the given sequence, pushing it back 3 pixels against
                // its direction (2 for Down) and giving that sequence's steps zero movement while
                // keeping their frames. For example a Left car at x 150 ends at x 153. Only start,
                // glow and boost get steps written here.
                if(direction.compareTo("Left") == 0){

                    setState(id, 0);
                    scene.setInt(id, "x", (scene.getInt(id, "x") + 3));  //move vehicle
                    scene.setString(id, "sequence", sequence);  //set the sequence of the vehicle
                    scene.setInt(id, "animationIndex", 0);
                    scene.setInt(id, "currentFrame", 0);

                    if(sequence.compareTo("start") == 0){ //start

                                scene.setInt(id + ".animation", "start[0].frame", 0);
                                scene.setInt(id + ".animation", "start[0].dx", 0);
                                scene.setInt(id + ".animation", "start[0].dy", 0);


                    }else if(sequence.compareTo("glow") == 0){ //glow

                                scene.setInt(id + ".animation", "glow[0].dx", 0);
                                scene.setInt(id + ".animation", "glow[1].dx", 0);
                                scene.setInt(id + ".animation", "glow[2].dx", 0);
                                scene.setInt(id + ".animation", "glow[3].dx", 0);

                                scene.setInt(id + ".animation", "glow[0].dy", 0);
                                scene.setInt(id + ".animation", "glow[1].dy", 0);
                                scene.setInt(id + ".animation", "glow[2].dy", 0);
                                scene.setInt(id + ".animation", "glow[3].dy", 0);

                                scene.setInt(id + ".animation", "glow[0].frame", 0);
                                scene.setInt(id + ".animation", "glow[1].frame", 0);
                                scene.setInt(id + ".animation", "glow[2].frame", 1);
                                scene.setInt(id + ".animation", "glow[3].frame", 1);

                    }else if(sequence.compareTo("boost") == 0){     //boost

                                scene.setAnimationValue(id, "animation", "boost", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "frame", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "frame", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "frame", 2);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "frame", 2);
                    }

        }else if(direction.compareTo("Right") == 0){

                    setState(id, 0);
                    scene.setInt(id, "x", (scene.getInt(id, "x") - 3));
                    scene.setString(id, "sequence", sequence);
                    scene.setInt(id, "animationIndex", 0);
                    scene.setInt(id, "currentFrame", 0);


                    if(sequence.compareTo("start") == 0){

                                scene.setInt(id + ".animation", "start[0].frame", 8);
                                scene.setInt(id + ".animation", "start[0].dx", 0);
                                scene.setInt(id + ".animation", "start[0].dy", 0);


                    }else if(sequence.compareTo("glow") == 0){      //glow

                                scene.setInt(id + ".animation", "glow[0].dx", 0);
                                scene.setInt(id + ".animation", "glow[1].dx", 0);
                                scene.setInt(id + ".animation", "glow[2].dx", 0);
                                scene.setInt(id + ".animation", "glow[3].dx", 0);

                                scene.setInt(id + ".animation", "glow[0].dy", 0);
                                scene.setInt(id + ".animation", "glow[1].dy", 0);
                                scene.setInt(id + ".animation", "glow[2].dy", 0);
                                scene.setInt(id + ".animation", "glow[3].dy", 0);

                                scene.setInt(id + ".animation", "glow[0].frame", 8);
                                scene.setInt(id + ".animation", "glow[1].frame", 8);
                                scene.setInt(id + ".animation", "glow[2].frame", 9);
                                scene.setInt(id + ".animation", "glow[3].frame", 9);

                    }else if(sequence.compareTo("boost") == 0){     //boost

                                scene.setAnimationValue(id, "animation", "boost", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "frame", 8);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "frame", 8);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "frame", 10);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "frame", 10);
                    }

        }else if(direction.compareTo("Up") == 0){

                    setState(id, 0);
                    scene.setInt(id, "y", (scene.getInt(id, "y") + 3));
                    scene.setString(id, "sequence", sequence);
                    scene.setInt(id, "animationIndex", 0);
                    scene.setInt(id, "currentFrame", 0);


                    if(sequence.compareTo("start") == 0){

                                scene.setInt(id + ".animation", "start[0].frame", 16);
                                scene.setInt(id + ".animation", "start[0].dx", 0);
                                scene.setInt(id + ".animation", "start[0].dy", 0);


                    }else if(sequence.compareTo("glow") == 0){      //glow

                                scene.setAnimationValue(id, "animation", "glow", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "glow", 0, "frame", 16);
                                scene.setAnimationValue(id, "animation", "glow", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "glow", 1, "frame", 16);
                                scene.setAnimationValue(id, "animation", "glow", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "glow", 2, "frame", 17);
                                scene.setAnimationValue(id, "animation", "glow", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "glow", 3, "frame", 17);

                    }else if(sequence.compareTo("boost") == 0){     //boost

                                scene.setAnimationValue(id, "animation", "boost", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "frame", 16);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "frame", 16);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "frame", 18);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "frame", 18);
                    }

        }else if(direction.compareTo("Down") == 0){

                    setState(id, 0);
                    scene.setInt(id, "y", (scene.getInt(id, "y") - 2));
                    scene.setString(id, "sequence", sequence);
                    scene.setInt(id, "animationIndex", 0);
                    scene.setInt(id, "currentFrame", 0);


                    if(sequence.compareTo("start") == 0){

                                scene.setInt(id + ".animation", "start[0].frame", 24);
                                scene.setInt(id + ".animation", "start[0].dx", 0);
                                scene.setInt(id + ".animation", "start[0].dy", 0);


                    }else if(sequence.compareTo("glow") == 0){      //glow

                                scene.setAnimationValue(id, "animation", "glow", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "glow", 0, "frame", 24);
                                scene.setAnimationValue(id, "animation", "glow", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "glow", 1, "frame", 24);
                                scene.setAnimationValue(id, "animation", "glow", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "glow", 2, "frame", 25);
                                scene.setAnimationValue(id, "animation", "glow", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "glow", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "glow", 3, "frame", 25);

                    }else if(sequence.compareTo("boost") == 0){     //boost

                                scene.setAnimationValue(id, "animation", "boost", 0, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 0, "frame", 24);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 1, "frame", 24);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 2, "frame", 26);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dx", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "dy", 0);
                                scene.setAnimationValue(id, "animation", "boost", 3, "frame", 26);
                    }
        }
    }

//=====================Function used to release vehicles from the breaker stack====================

    private void releaseWaitingVehicles(String travelDirection, String breaker){

        // Sets off every car in the given direction that is queued on the given breaker: its
        // collide mark and breaker are cleared, the breaker's stack is emptied, and it restarts at
        // its group's speed with boost while boost is on, start if it was glowing, or its current
        // sequence otherwise.
        for(int i = 0; i < vehicleCount; i++){

            String vehicleId = scene.getArrayItem(levelName, "vehicles", i);
            String direction = scene.getString(vehicleId, "direction");
            String vehicleBreaker = scene.getString(vehicleId, "breaker");

            if(direction.compareTo(travelDirection) == 0 && vehicleBreaker.compareTo(breaker) == 0){

                scene.setInt(vehicleId, "collide", 0);
                scene.setString(vehicleId, "breaker", "");

                String stack;
                stack = scene.getString(levelName + ".map.breaker." + breaker, "stack");
                // The stack is emptied once for each released car; emptying an already empty stack
                // changes nothing.
                clearStack(stack);

                String vehicleSequence;
                vehicleSequence = getSequence(vehicleId);

                if(getGroup(vehicleId).compareTo("User") == 0){

                    currentSpeed = userSpeed;

                }else{

                    currentSpeed = aiSpeed;

                }

                if(scene.getInt("PowerUps", "Boost") == 1){

                    startVehicleMove(vehicleId, "boost", direction, currentSpeed);

                }else if(vehicleSequence.compareTo("glow") == 0){

                    startVehicleMove(vehicleId, "start", direction, currentSpeed); 
                    
                }else{

                startVehicleMove(vehicleId, vehicleSequence, direction, currentSpeed);

                }


            }
        }
    }

    private void clearStack(String stack){

        if(stack.compareTo("stack1") == 0){
            laneStack1.removeAllElements();
        }else if(stack.compareTo("stack2") == 0){
            laneStack2.removeAllElements();
        }else if(stack.compareTo("stack3") == 0){
            laneStack3.removeAllElements();
        }else if(stack.compareTo("stack4") == 0){
            laneStack4.removeAllElements();
        }else if(stack.compareTo("stack5") == 0){
            laneStack5.removeAllElements();
        } 
    }

    /**
     * Pushes a car onto its breaker's stack and stops it there. The stack size before the push
     * decides the look: at or above the breaker's glow value the car glows and sound 6 plays,
     * otherwise it stops with boost or start frames. With glow 3, the first three cars (sizes 0 to
     * 2) stop plainly and the fourth glows.
     */
    private void queueAtBreaker(String vehicleId, String breakerId){

        String direction;

        String stack;
        stack = scene.getString(levelName + ".map.breaker." + breakerId, "stack");


                    direction = getDirection(vehicleId);



        int stackSize = 0;
        int glow = scene.getInt(levelName + ".map.breaker." + breakerId, "glow");

        // A stack name other than stack1 to stack5 gives size 0, and the car is not pushed
        // anywhere.
        if(stack.compareTo("stack1") == 0){
        stackSize = laneStack1.size();
        }else if(stack.compareTo("stack2") == 0){
        stackSize = laneStack2.size();
        }else if(stack.compareTo("stack3") == 0){
        stackSize = laneStack3.size();
        }else if(stack.compareTo("stack4") == 0){
        stackSize = laneStack4.size();
        }else if(stack.compareTo("stack5") == 0){
        stackSize = laneStack5.size();
        }

        if(stack.compareTo("stack1") == 0){

            laneStack1.push(vehicleId);
        }else if(stack.compareTo("stack2") == 0){

            laneStack2.push(vehicleId);
        }else if(stack.compareTo("stack3") == 0){

            laneStack3.push(vehicleId);
        }else if(stack.compareTo("stack4") == 0){

            laneStack4.push(vehicleId);
        }else if(stack.compareTo("stack5") == 0){

            laneStack5.push(vehicleId);
        }

        // once the queue reaches the breaker's glow limit the car starts glowing
        if(stackSize >= glow){

                    playSound(6);

                    stopVehicle(vehicleId, "glow", direction);

        }else{

            if(scene.getInt("PowerUps", "Boost") == 1){

            stopVehicle(vehicleId, "boost", direction);

            }else{

            stopVehicle(vehicleId, "start", direction);

            }

        }

    }

    /**
     * Flips a light between state 0, where cars stop at its breaker, and state 1, where queued
     * cars are released; the frame follows the state, and sound 2 plays only on the switch to 1.
     */
    private void toggleRedLight(String id){
        if(scene.getInt(id, "state") == 0){
        playSound(2);
        scene.setInt(id, "state", 1);
        scene.setInt(id, "frame", 1);
        }else{
        scene.setInt(id, "state", 0);
        scene.setInt(id, "frame", 0);
        }
    }
//=========================powerup collision functions=========================

    private void showBlast(String vehicleId){

        // Uses Blast1 unless it is visible, otherwise Blast2, so a third blast while both show
        // reuses Blast2. The blast is placed 10 pixels up and to the left of the car.
        String blastId = "";
        String blast1Visible = scene.getString("Blast1", "visible");

        if(blast1Visible.compareTo("true") == 0){

            blastId = "Blast2";
        }else{

            blastId = "Blast1";
        }

		playSound(5);
        scene.setString(blastId, "visible", "true");
        scene.setInt(blastId, "x", (scene.getInt(vehicleId, "x") - 10));
        scene.setInt(blastId, "y", (scene.getInt(vehicleId, "y") - 10));
    }

    /**
     * State 0 marks the jet as free for the next airstrike in handlePowerConfirm.
     */
    private void parkJet(String id){

        scene.setInt(id, "state", 0);
        scene.setString(id, "visible", "false");
    }

    private void crashVehicles(String id1, String id2){

        // A crash. popupOpen 1 stops retireVehicle from counting finished cars. crashActive 1
        // keeps the crash sound from repeating and keeps boost and slowdown from being applied,
        // until showCrashPopup or setupLevel clears it. Both cars get spin sequences at speed 0.
        popupOpen = 1;

  
		if(crashActive == 0){

			playSound(1);
		}

        crashActive = 1;


        // id1, the user car in both of checkCollisions' crash calls, spins right when heading Left
        // or Up and left when heading Right or Down; id2 gets the other spin for each direction.
        // Speed 0 keeps both in place, and updateVehicle then nudges them back.
        if(getDirection(id1).compareTo("Left") == 0){

            startVehicleMove(id1, "right", "Left", 0);
        }

        if(getDirection(id1).compareTo("Right") == 0){

            startVehicleMove(id1, "left", "Right", 0);
        }

        if(getDirection(id1).compareTo("Up") == 0){

            startVehicleMove(id1, "right", "Up", 0);
        }

        if(getDirection(id1).compareTo("Down") == 0){

            startVehicleMove(id1, "left", "Down", 0);
        }
        
        if(getDirection(id2).compareTo("Left") == 0){
            
            startVehicleMove(id2, "left", "Left", 0);
        }

        if(getDirection(id2).compareTo("Right") == 0){
            
            startVehicleMove(id2, "right", "Right", 0);
        }

        if(getDirection(id2).compareTo("Up") == 0){
            
            startVehicleMove(id2, "left", "Up", 0);
        }

        if(getDirection(id2).compareTo("Down") == 0){
            
            startVehicleMove(id2, "right", "Down", 0);
        }
    }

    /**
     * Moves a car 4 pixels back against its direction; a Left car goes from x 100 to x 104.
     */
    private void nudgeVehicle(String id){

        if(getDirection(id).compareTo("Left") == 0){

            scene.setInt(id,  "x", (getX(id) + 4));
            
        }else if(getDirection(id).compareTo("Right") == 0){

            scene.setInt(id,  "x", (getX(id) - 4));
        }else if(getDirection(id).compareTo("Up") == 0){

             scene.setInt(id,  "y", (getY(id) + 4));
        }else if(getDirection(id).compareTo("Down") == 0){

             scene.setInt(id,  "y", (getY(id) - 4));
        } 
    }

    private int getY(String id){
        return scene.getInt(id, "y");
    }

    private int getX(String id){
        return scene.getInt(id, "x");
    }
    
    /**
     * Visibility is stored as the strings true and false, which updateVehicle and showBlast
     * compare against.
     */
    private void setVisible(String id, int flag){

        if(flag == 0){

            scene.setString(id, "visible", "false");
        }else{

            scene.setString(id, "visible", "true");
        }
    }

    private void setGroup(String id, String group){

        scene.setString(id, "group", group);
    }

    private String getGroup(String id){
        return scene.getString(id, "group");
    }
    
    /**
     * State 1 marks a moving car and 0 a stopped one; startVehicleMove and stopVehicle set it and
     * the play loop, airstrike and collision checks read it.
     */
    private void setState(String id, int state){
        scene.setInt(id,  "state", state);
    }

    private int getState(String id){
        return scene.getInt(id, "state");
    }

    private void setActive(String id, int active){
        scene.setInt(id, "active", active);
    }

    private int getActive(String id){
        return scene.getInt(id, "active");
    }

    private void setBreaker(String id, String breaker){
        scene.setString(id, "breaker", breaker);
    }

    private String getBreaker(String id){
        return scene.getString(id, "breaker");
    }

    private void setDirection(String id, String direction){
        scene.setString(id, "direction", direction);
    }

    private String getDirection(String id){
        return scene.getString(id, "direction");
    }

    private String getSequence(String id){
        return scene.getString(id, "sequence");
    }

    /**
     * Power-up flags are stored on the PowerUps object; an unknown name changes nothing.
     */
    private void setPowerUp(String type, int flag){

        if(type.compareTo("Boost") == 0){

            scene.setInt("PowerUps", "Boost", flag);
            
        }else if(type.compareTo("Airstrike") == 0){

            scene.setInt("PowerUps", "Airstrike", flag);
        }else if(type.compareTo("Slowdown") == 0){

            scene.setInt("PowerUps", "Slowdown", flag);
        }
    }


    /**
     * ButtonSound state 1 means sound on and shows frame 0; state 0 shows frame 1. playSound reads
     * the same state.
     */
    private void toggleSound(){
        
		if(scene.getInt("ButtonSound", "state") == 1){

			scene.setInt("ButtonSound", "state", 0);
			scene.setInt("ButtonSound",  "frame", 1);
		}else{

			scene.setInt("ButtonSound", "state",1);
			scene.setInt("ButtonSound",  "frame", 0);
		}
	}

    /**
     * Passes the index to SoundManager only while ButtonSound is in state 1.
     */
    private void playSound(int index){
			
		if(scene.getInt("ButtonSound", "state") == 1){

            SoundManager.play(index);
	}
    }

//===========================Function used to check collisions between cars================================
    private void checkCollisions(){

        // Compares every ordered pair of the level's cars, so each pair is seen twice with the
        // roles swapped. Three tests run per pair: queue chaining for user cars in the same
        // direction, user against AI crashes, and crashes between user cars in different
        // directions.
        for(int i = 0; i < vehicleCount; i++){

            String vehicleId = scene.getArrayItem(levelName, "vehicles", i);
            String vehicleBreaker = scene.getString(vehicleId, "breaker");


            for(int j = 0; j < vehicleCount; j++){

                String otherId = scene.getArrayItem(levelName, "vehicles", j);
                int otherState = getState(otherId);

                // Queue chaining: the first car holds a breaker, the second is moving (state 1),
                // and both share a direction and the User group. When they collide, the second car
                // takes the same breaker and is queued, so a line builds up behind a stopped car.
                if(vehicleId.compareTo(otherId) != 0 && otherState == 1 && vehicleBreaker.compareTo("") != 0){

                    if(getDirection(vehicleId).compareTo(getDirection(otherId)) == 0){

                        String otherDirection = getDirection(otherId);

                        if(getGroup(otherId).compareTo("User") == 0){

                            if(getGroup(vehicleId).compareTo("User") == 0){

                                    if(scene.collides(vehicleId, otherId, otherDirection)){
                                        
                                    scene.setInt(otherId, "collide", 1);
                                    scene.setString(otherId, "breaker", vehicleBreaker);
                                    queueAtBreaker(otherId, vehicleBreaker);
                                }
                            }
                        }
                    }
                }

                // Crash test between a user car and an AI car, both active; collides is called
                // with the mode AI here.
                if(vehicleId.compareTo(otherId) != 0 && getActive(otherId) == 1 && getActive(vehicleId) == 1){

                    if(getGroup(otherId).compareTo("User") == 0 && getGroup(vehicleId).compareTo("AI") == 0){


                        if(scene.collides(vehicleId, otherId, "AI")){

                            crashVehicles(otherId, vehicleId);

                            
                        }
                    }
                }

                // Crossing user cars: different directions and a collision crash both. Since both
                // orders are visited, crashVehicles may run twice for one pair, and crashActive
                // keeps the crash sound to one play.
                if(vehicleId.compareTo(otherId) != 0 && getActive(otherId) == 1 && getActive(vehicleId) == 1){

                    if(getDirection(vehicleId).compareTo(getDirection(otherId)) != 0){
                        if(getGroup(otherId).compareTo("User") == 0 && getGroup(vehicleId).compareTo("User") == 0){
                            
                            if(scene.collides(vehicleId, otherId, "AI")){

                                crashVehicles(otherId, vehicleId);

                                }
                            }
                        }
                    }
                }
            }

            
        }

    /**
     * Takes a car off the road: hidden, stop sequence, inactive and stopped. A user car counts
     * toward the target only while popupOpen is 0, adding its score and resetting it to 10. When
     * finishedCount reaches targetCount the win is settled: stars, best score, next-level unlock
     * and coins, then page state 6.
     */
    private void retireVehicle(String id){

        setVisible(id, 0);
        scene.setString(id, "sequence", "stop");
        scene.setInt(id, "active", 0);
        scene.setInt(id, "state", 0);
        
        if(getGroup(id).compareTo("User") == 0){

            if(popupOpen == 0){

                levelScore += scene.getInt(id, "score");
                finishedCount++;
                // The target shown on screen counts down by 1 for each finished car.
                scene.setInt("TextTarget", "text", (scene.getInt("TextTarget", "text") - 1));
                scene.setInt(id, "score", 10);
        }
		
        }else if(getGroup(id).compareTo("AI") == 0){

                scene.setInt(id, "score", 10);
        }

        // The level is won on exact equality, once: the win sets popupOpen. After a retry,
        // targetCount holds only the remaining cars.
        if(finishedCount == targetCount && popupOpen == 0){

            popupOpen = 1;
            frameTicks = 0;
            // Thresholds come from the level's stored target: gold is target times 60 divided by
            // 10 and silver target times 30 divided by 10, in integer math. For target 8, gold is
            // 48 and silver 24, so 50 points give 3 stars, 30 give 2 and 20 give 1.
            int gold = (getTarget() * 60)/10;
            int silver = (getTarget() * 30)/10;

			int star = 0;
			
            if(levelScore >= gold){

                star = 3;
            }else if(levelScore <= gold && levelScore >= silver){

                star = 2;
            }else{

                star = 1;
            }

            // The score text shows levelScore before it is added to the coins below.
            scene.setInt("LevelScore", "text", levelScore);

            // The level number is the text after Level, for example 12 from Level12.
            int levelInt = Integer.parseInt(levelName.substring(5));

            int starFrame = 0;

            if(star == 3){

                starFrame = 4;
            }else if(star == 2){

                starFrame = 3;
            }else if(star == 1){

                starFrame = 2;
            }else if(star == 0){

                starFrame = 1;
            }

            // Same mapping as initSaveData: 1 to 3 stars show frames 2 to 4, and frame 0 stays
            // reserved for locked levels. Only a new best is shown; completeLevel below saves it.
            int previousBest = scene.getInt("Scores.Level" + levelInt, "score");
            if(star > previousBest){
            scene.setInt("LevelBox" + levelInt, "frame", starFrame);
            }

                // A second mapping for the TotalStar image: 3 stars use frame 2, 2 stars frame 1
                // and 1 star frame 0.
                starFrame = 0;

            if(star == 3){

                starFrame = 2;
            }else if(star == 2){

                starFrame = 1;
            }else if(star == 1){

                starFrame = 0;
            }else if(star == 0){

                starFrame = 1;
            }


            // Only a star count above the saved one is stored by completeLevel, in both the scene
            // and the record slots, and shows NewHS.
            if(star > previousBest){

                scene.setString("NewHS", "visible", "true");
                completeLevel(levelName, 1, star);

            }else{
                scene.setString("NewHS", "visible", "false");

            }


            scene.setInt("TotalStar", "frame", starFrame);

            // Level15 has no next level, so its next button is hidden.
            if(levelInt == 15){

                scene.setString("ButtonNextLevel", "visible", "false");
            }else{

                // A locked next level is unlocked with 0 stars and shown on frame 1, meaning
                // unlocked with no stars; an already unlocked one keeps its stars and frame.
                int nextLevelState = scene.getInt("Scores.Level" + (levelInt + 1), "state");

                if(nextLevelState == 0){


                    completeLevel(("Level" + (levelInt + 1)), 1, 0);
                    scene.setInt("LevelBox" + (levelInt + 1), "frame", 1);
                }
           
                scene.setString("ButtonNextLevel", "visible", "true");

            }


            // The coins grow by the level score and are saved; for example 50 points add 50 coins.
            addCoins(levelScore);
            // State 6 shows the win popup, and frameTicks was reset above so it lasts 15 passes.
            scene.changePage(levelName, 6);
        }
    }

    /**
     * Starts the ad timer only when the AdBanner layer's state is 1 and AdView.display is true.
     */
    private void showAdBanner(){        //Display ad
        if(scene.getInt("AdBanner", "state") == 1 && AdView.display){

                 AdView.startTimer();
        }
    }

    /**
     * LoadingPage opens its destination once frameTicks exceeds this value.
     */
    private int loadingDelay = 20;

    /**
     * Every command is ignored; backCommand is created but not handled here.
     */
    public void commandAction(Command command, Displayable displayable) {}
}
