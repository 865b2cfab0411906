/*
 * Runs a small real-time arcade game on a Nokia full-screen canvas. The player moves between
 * positions of a fixed graph, rides platforms in two shafts that move in opposite directions, and
 * opens four hoppers to pass falling cement blocks on before a stack fills. A timer task requests
 * repaints at a difficulty-dependent interval, and each paint advances the game one tick before
 * drawing into a 96x65 off-screen image that is centred on the screen. Board state lives in
 * boolean arrays shared by the update methods and drawScene, while coordinates, images and moves
 * come from lookup tables. newGame and quickLoad reset the board from the menu settings, and quit
 * and cleanUp store eight scalar fields through SingleItemDB.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas {

    private Random random;

    /**
     * Short high tone, 1000 Hz for 50 ms, played once per point when sound is enabled; the
     * constructor sets its gain to 255.
     */
    Sound scoreSound = new Sound(1000, 50L);
    /**
     * Low tone, 200 Hz for 80 ms, played on every second step of the death countdown.
     */
    Sound dyingSound = new Sound(200, 80L);
    
    ///////////////////////////////////////////////////////////
    // GameScreen
    ///////////////////////////////////////////////////////////

    private int currentNode;
    /**
     * One of STATE_READY, STATE_FALLING or STATE_DYING; keys move the player only in READY, and
     * tick skips the board updates while DYING.
     */
    private int phase;
    /**
     * Selects between image columns 6 and 7 of nodes, but only at positions without a hopper.
     */
    private int facing;
    /**
     * Death countdown, set to 12 and lowered once per even frame; its parity also times the beeps
     * and the blinking of the player at NODE_18.
     */
    private int phaseTimer;

    private int lives;
    private int score;
    /**
     * Cycles through 0 to 39 in tick; even values run the player logic, values 0 and 3 modulo 6
     * run the two lanes, and parity drives blinking.
     */
    private int frameCounter;
    /**
     * Index into FRAME_DELAYS, raised by one at each multiple of SCORE_STEP points until it
     * reaches the last index, 10.
     */
    private int difficulty;

    /**
     * Set from a new game or load until game over or quit; cleanUp saves only while it is set, and
     * pause and resume do nothing while it is clear.
     */
    private boolean isRunning;
    private boolean isPaused;
    private boolean soundEnabled;

    /**
     * Milliseconds between timer repaints per level, from 300 at level 0 down to 100 at level 10;
     * since the game advances once per paint, every tick count in the game runs faster at higher
     * levels.
     */
    private static final int FRAME_DELAYS[] = {300, 260, 230, 200, 180, 160, 145, 130, 120, 110, 100};
    /**
     * Each time the score becomes a multiple of this, the game speeds up one level; points arrive
     * one at a time, so every multiple is reached exactly once.
     */
    private static final int SCORE_STEP = 50;

    /**
     * Created on the first paint; the scene is composed here and then drawn centred on the real
     * screen.
     */
    private Image frameImage;
    private Graphics frameGraphics;

    private static final int STATE_READY = 1;
    private static final int STATE_FALLING = 2;
    private static final int STATE_DYING = 3;

    private static final int INACTIVE = 0;
    private static final int ACTIVE = 1;

    private static final int FACING_RIGHT = 1;
    private static final int FACING_LEFT = 0;

    //////////////////////////////////////////////////////////
    // GameBoard
    ///////////////////////////////////////////////////////////

    private boolean[][] cementBlocks = new boolean[2][9];
    /**
     * cementBlocks holds nine slots per lane with a block flag each; this scratch copy lets
     * updateCement decide every move from the previous step rather than from moves already made in
     * the same pass.
     */
    private boolean[][] nextCementBlocks = new boolean[2][9];

    /**
     * One flag per hopper, 0 and 1 on lane 0 and 2 and 3 on lane 1 per column 12 of hopperLayout;
     * an active hopper is drawn open.
     */
    private boolean[] hopperActive = new boolean[4];
    /**
     * Ticks left before the matching hopper closes; activateHopper sets 3 and updateHoppers counts
     * down on every tick that is not dying.
     */
    private int[] hopperTimers = new int[4];

    /**
     * Platform flags per lane over five positions whose y grows with the index; each step lane 0
     * shifts toward higher indices and lane 1 toward lower ones.
     */
    private boolean[][] elevators = new boolean[2][5];

    /**
     * Four positions per lane that a container passes through; a container leaving the last
     * position drops a block into cement slot 0.
     */
    private boolean[][] containers = new boolean[2][4];

    private static final int NODE_0 = 0;
    private static final int NODE_1 = 1;
    private static final int NODE_2 = 2;
    private static final int NODE_3 = 3;
    private static final int NODE_4 = 4;
    private static final int NODE_5 = 5;
    private static final int NODE_6 = 6;
    private static final int NODE_7 = 7;
    private static final int NODE_8 = 8;
    private static final int NODE_9 = 9;
    private static final int NODE_10 = 10;
    private static final int NODE_11 = 11;
    private static final int NODE_12 = 12;
    private static final int NODE_13 = 13;
    private static final int NODE_14 = 14;
    private static final int NODE_15 = 15;
    private static final int NODE_16 = 16;
    private static final int NODE_17 = 17;
    private static final int NODE_18 = 18;
    /**
     * One row per player position. Columns 0 and 1 give the position reached by left and right, 2
     * and 3 the position after a lane 1 or lane 0 platform step, 4 and 5 the drawing x and y, 6
     * and 7 two playerImages indices, 8 the hopper usable there or -1, and 9 and 10 the platform
     * slot and lane that must hold a platform, or -1 for fixed ground. For example row 7 needs
     * lane 0 slot 2, and a lane 0 step takes it to row 8.
     */
    private int[][] nodes = new int[][]
    {
        {NODE_0, NODE_0, NODE_0, NODE_0, 0, 0, 0, 0, -1, -1, -1},
        {NODE_1, NODE_3, NODE_1, NODE_1, 15, 20, 5, 7, 0, -1, -1},
        {NODE_2, NODE_4, NODE_2, NODE_2, 15, 35, 5, 7, 1, -1, -1},
        {NODE_1, NODE_7, NODE_3, NODE_3, 26, 20, 0, 1, -1, -1, -1},
        {NODE_2, NODE_8, NODE_4, NODE_4, 26, 35, 0, 1, -1, -1, -1},
        {NODE_5, NODE_9, NODE_5, NODE_5, 26, 50, 0, 1, -1, -1, -1},
        {NODE_6, NODE_10, NODE_6, NODE_7, 39, 5, 2, 3, -1, 1, 0},
        {NODE_3, NODE_11, NODE_7, NODE_8, 39, 20, 2, 3, -1, 2, 0},
        {NODE_4, NODE_12, NODE_8, NODE_9, 39, 35, 2, 3, -1, 3, 0},
        {NODE_5, NODE_13, NODE_9, NODE_9, 39, 50, 2, 3, -1, 4, 0},
        {NODE_6, NODE_10, NODE_10, NODE_10, 51, 5, 2, 3, -1, 1, 1},
        {NODE_7, NODE_14, NODE_10, NODE_11, 51, 20, 2, 3, -1, 2, 1},
        {NODE_8, NODE_15, NODE_11, NODE_12, 51, 35, 2, 3, -1, 3, 1},
        {NODE_9, NODE_13, NODE_12, NODE_13, 51, 50, 2, 3, -1, 4, 1},
        {NODE_11, NODE_16, NODE_14, NODE_14, 61, 20, 0, 1, -1, -1, -1},
        {NODE_12, NODE_17, NODE_15, NODE_15, 61, 35, 0, 1, -1, -1, -1},
        {NODE_14, NODE_16, NODE_16, NODE_16, 72, 20, 4, 6, 2, -1, -1},
        {NODE_15, NODE_17, NODE_17, NODE_17, 72, 35, 4, 6, 3, -1, -1},
        {NODE_18, NODE_18, NODE_18, NODE_18, 39, 59, 8, 8, -1, -1, -1}
    };

    private static final int SLOT_0 = 0;
    private static final int SLOT_1 = 1;
    private static final int SLOT_2 = 2;
    private static final int SLOT_3 = 3;
    private static final int SLOT_4 = 4;
    private static final int SLOT_5 = 5;
    private static final int SLOT_6 = 6;
    private static final int SLOT_7 = 7;
    private static final int SLOT_8 = 8;
    private static final int SLOT_9 = 9;
    private static final int SLOT_10 = 10;
    private static final int SLOT_11 = 11;
    private static final int SLOT_12 = 12;
    private static final int SLOT_13 = 13;
    /**
     * One row per hopper: columns 0 to 2 hold x, y and hopperImages index of the first part when
     * open, 3 to 5 the first part when closed, 6 to 8 the second part when closed, 9 to 11 the
     * second part when open, 12 the cement lane and 13 the cement slot it empties.
     */
    private int[][] hopperLayout = new int[][]
    {
        {3, 32, SLOT_0, 4, 31, SLOT_1, 13, 25, SLOT_2, 13, 30, SLOT_3, 0, 3},
        {3, 47, SLOT_0, 4, 46, SLOT_1, 13, 40, SLOT_2, 13, 45, SLOT_3, 0, 7},
        {86, 32, SLOT_0, 87, 31, SLOT_1, 80, 25, SLOT_4, 80, 30, SLOT_5, 1, 3},
        {86, 47, SLOT_0, 87, 46, SLOT_1, 80, 40, SLOT_4, 80, 45, SLOT_5, 1, 7}
    };

    private static final int PART_0 = 0;
    private static final int PART_1 = 1;
    private static final int PART_2 = 2;
    private static final int PART_3 = 3;
    /**
     * Per lane and slot: x, y, cementImages index, and how many following slots must be full for a
     * block here to cost a life; only slots 0 and 4 have 3, covering slots 1 to 3 and 5 to 7.
     */
    private int[][][] cementLayout = new int[][][] {
        {
            {5, 18, PART_1, 3},
            {4, 22, PART_0, 0},
            {4, 25, PART_0, 0},
            {4, 28, PART_0, 0},
            {5, 33, PART_1, 3},
            {4, 37, PART_0, 0},
            {4, 40, PART_0, 0},
            {4, 43, PART_0, 0},
            {5, 48, PART_0, 0}
        },
        {
            {88, 18, PART_1, 3},
            {87, 22, PART_0, 0},
            {87, 25, PART_0, 0},
            {87, 28, PART_0, 0},
            {88, 33, PART_1, 3},
            {87, 37, PART_0, 0},
            {87, 40, PART_0, 0},
            {87, 43, PART_0, 0},
            {88, 48, PART_0, 0}
        }
    };

    private static final int LANE_0 = 0;
    private static final int LANE_1 = 1;
    private static final int LANE_2 = 2;
    /**
     * Per lane and position: x, y and elevatorImages index; every entry uses the single image.
     */
    private int[][][] elevatorLayout = new int[][][]
    {
        {
            {37, 2, LANE_0},
            {37, 17, LANE_0},
            {37, 32, LANE_0},
            {37, 47, LANE_0},
            {37, 62, LANE_0}
        },
        {
            {49, 2, LANE_0},
            {49, 17, LANE_0},
            {49, 32, LANE_0},
            {49, 47, LANE_0},
            {49, 62, LANE_0}
        }
    };

    /**
     * Per lane and position: x, y and containerImages index; the last position is drawn at the
     * same spot as the third, with the second image.
     */
    private int[][][] containerLayout = new int[][][]
    {
        {
            {25, 11, LANE_0},
            {14, 11, LANE_0},
            {3, 11, LANE_0},
            {3, 11, LANE_1}
        },
        {
            {64, 11, LANE_0},
            {75, 11, LANE_0},
            {86, 11, LANE_0},
            {86, 11, LANE_1}
        }
    };

    private Image background;
    private Image placeholderImage;

    private Image[] playerImages = new Image[9];

    private Image[] cementImages = new Image[2];

    private Image[] hopperImages = new Image[6];

    private Image[] elevatorImages = new Image[1];

    private Image[] containerImages = new Image[2];

    /**
     * Supplies the difficulty and sound choices, the pause label text and the menu and game-over
     * screens.
     */
    private MenuScreen menu;
    /**
     * Created on the first start and reused; only the task is replaced, because a cancelled
     * TimerTask cannot be scheduled again.
     */
    private Timer timer;
    private FrameUpdateTask updateTask;



    /**
     * Stops the repaint timer as well as setting isPaused, so nothing is redrawn until resume or
     * showNotify restarts it.
     */
    public void pause() {
        if (!isRunning) {
            return;
        }
        isPaused = true;
        stopTimer();
    }

    /**
     * Restarts the timer but leaves isPaused set, so the frozen board is shown with the pause
     * label until KEY_NUM0 is pressed.
     */
    public void resume() {
        if (!isRunning) {
            return;
        }
        startTimer();
    }

    /**
     * Moves every block of one lane one slot on, except blocks at hopper slots 3 and 7 or with an
     * occupied next slot, which stay. All tests read the old array, results go to nextCementBlocks
     * and are copied back at the end. For example blocks at 1 and 2: the block at 1 sees 2 full
     * and stays, while 2 moves to 3, leaving 1 and 3.
     */
    private void updateCement(int lane) {
        
        int j;
        
        // clean the nextCementBlocks buffer
        for (j = 0; j < cementBlocks[lane].length; j++) {
            nextCementBlocks[lane][j] = false;
        }
        
        // A block in the last slot scores a point and then disappears, because the loop below
        // never carries slot 8 into the new buffer.
        if (cementBlocks[lane][8]) {
                        addScore(1);
        }

        // Stops before the last slot so j + 1 stays within the nine slots.
        for (j = 0; j < cementBlocks[lane].length -1; j++) {
            if (cementBlocks[lane][j] == false) {
                continue;
            }
            int upperHopperSlot = 3;
            int lowerHopperSlot = 7;

            // Hopper slots hold their block until activateHopper pushes it on.
            if (j == upperHopperSlot
             || j == lowerHopperSlot
             || cementBlocks[lane][j + 1]) {
                // Only slots 0 and 4 have a count; for example a block waiting at 0 while 1, 2 and
                // 3 are all full means that stack is full.
                if (cementLayout[lane][j][3] > 0) {
                    boolean ready = true;
                    for (int k = 0; k < cementLayout[lane][j][3]; k++) {
                        if (!cementBlocks[lane][j + 1 + k]) {
                            ready = false;
                            break;
                        }
                    }
                    if (ready) {
                        // stack is full: the player loses a life
                        phase = STATE_DYING;
                        // Same countdown as after a fall, but currentNode stays where it is, so
                        // the player does not blink during this death.
                        phaseTimer = 12;
                    }
                }
                nextCementBlocks[lane][j] = true;
            } else {
                nextCementBlocks[lane][j + 1] = true;
            }
        }
        
        // Remove one item from last slot.
        if (cementBlocks[lane][cementBlocks[lane].length - 1]) {
            cementBlocks[lane][cementBlocks[lane].length - 1] = false;
        }
        
        // apply changes back to cementBlocks
        for (j = 0; j < cementBlocks[lane].length; j++) {
            cementBlocks[lane][j] = nextCementBlocks[lane][j];
        }
    }

    /**
     * Empties a container at the last position into cement slot 0, then shifts the row one place
     * toward that end. A new container starts at position 0 with one chance in five, and only when
     * positions 1 and 2 are empty after the shift, which keeps at least two empty positions behind
     * each container.
     */
    private void updateContainers(int lane) {
        if (containers[lane][containers[lane].length - 1]) {
            // Runs after updateCement in tick, so the new block first moves on the lane's next
            // step; a slot 0 already holding a block just stays set.
            cementBlocks[lane][0] = true;
        }
        for (int j = (containers[lane].length - 1); j > 0; j--) {
            containers[lane][j] = containers[lane][j - 1];
        }
        if (!containers[lane][1] && !containers[lane][2] && (Math.abs(random.nextInt()) % 5) == 0) {
            containers[lane][0] = true;
        } else {
            containers[lane][0] = false;
        }
    }

    /**
     * Advances one lane's platforms, carries a standing player with them through column 3 or 2 of
     * nodes, and may add a platform at the entry end: index 0 for lane 0, which moves toward
     * higher indices, and index 4 for lane 1, which moves lower. The platform shifted off the far
     * end is dropped.
     */
    private void updateElevators(int lane) {
        int sum = 0;
        if (lane == LANE_0) {
            for (int i = 4; i > 0; i--) {
                elevators[LANE_0][i] = elevators[LANE_0][i - 1];
                if (i < 4) {
                    // sum counts the platforms at indices 1 to 3 after the shift.
                    if (elevators[LANE_0][i]) { sum++; }
                }
            }
            // A falling player is moved by updatePlayerState instead; on positions outside this
            // lane column 3 holds the row itself, so the assignment changes nothing.
            if (phase != STATE_FALLING) {
                currentNode = nodes[currentNode][3];
            }
            // A new platform needs index 1 empty, and if any platform is at 1 to 3 it also has to
            // pass a coin flip. For example with only index 3 occupied, sum is 1 and a platform
            // appears about half the time; with none it always appears.
            if (!((sum > 0) && (Math.abs(random.nextInt()) % 4 < 2)) && !elevators[LANE_0][1]) {
                elevators[LANE_0][0] = true;
            } else {
                elevators[LANE_0][0] = false;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                elevators[LANE_1][i] = elevators[LANE_1][i + 1];
                if (i > 0) {
                    if (elevators[LANE_1][i]) { sum++; }
                }
            }
            if (phase != STATE_FALLING) {
                currentNode = nodes[currentNode][2];
            }
            // Mirror of lane 0: the entry is index 4, blocked when index 3 holds a platform.
            if (!((sum > 0) && (Math.abs(random.nextInt()) % 4 < 2)) && !elevators[LANE_1][3]) {
                elevators[LANE_1][4] = true;
            } else {
                elevators[LANE_1][4] = false;
            }
        }
    }

    /**
     * Counts down the open time of one lane's two hoppers and closes each when its count reaches
     * zero; a count already at zero is left alone, so a closed hopper stays closed.
     */
    private void updateHoppers(int lane) {
        if (lane == LANE_0) {
            // update left
            if (hopperTimers[0] > 0) {
                hopperTimers[0]--;
                if (hopperTimers[0] == 0) {
                    hopperActive[0] = false;
                }
            }
            if (hopperTimers[1] > 0) {
                hopperTimers[1]--;
                if (hopperTimers[1] == 0) {
                    hopperActive[1] = false;
                }
            }
        }
        else {
            // update right
            if (hopperTimers[2] > 0) {
                hopperTimers[2]--;
                if (hopperTimers[2] == 0) {
                    hopperActive[2] = false;
                }
            }
            if (hopperTimers[3] > 0) {
                hopperTimers[3]--;
                if (hopperTimers[3] == 0) {
                    hopperActive[3] = false;
                }
            }
        }
    }

    /**
     * Once FALLING, each call drops the player one node (6 to 9, or 10 to 13), and from 9 or 13 to
     * node 18, which starts the death sequence. Nothing here sets the phase back to READY. Death
     * takes 12 calls, 24 frames since tick calls this every other frame, beeping on even counts.
     */
    private void updatePlayerState() {
        if (phase == STATE_FALLING) {
            if (currentNode == NODE_9 || currentNode == NODE_13) {
                currentNode = NODE_18;
                // start the dying animation
                phase = STATE_DYING;
                phaseTimer = 12;
            } else {
                currentNode++;
            }
        }
        if (phase == STATE_DYING) {
            if (phaseTimer % 2 == 0 && soundEnabled) {
                dyingSound.play(1);
            }
            // Vibration starts only on the first call of the countdown.
            if (phaseTimer == 12) {
                try {
                    DeviceControl.startVibra(50, 500L);  // intensity 50, 500 ms
                } catch (Exception e) {
                }
            }
            phaseTimer--;
            if (phaseTimer == 0) {
                lives--;
                // Losing the last life ends the game; otherwise resetBoard clears the board and
                // puts the player back at NODE_1 in READY.
                if (lives == 0) {
                    // As in quit: a finished game is not saved by cleanUp.
                    isRunning = false;
                    menu.showGameOver(score);
                } else {
                    resetBoard();
                }
                // Skips the platform check below for this call.
                return;
            }
        }
        // A player on a shaft position without a platform under it starts falling; this is checked
        // on even frames, after an earlier lane step may have moved the platform away.
        int elev = nodes[currentNode][10];
        int slot = nodes[currentNode][9];
        if (elev != -1) {
            if (!elevators[elev][slot]) {
                phase = STATE_FALLING;
            }
        }
    }

    /**
     * Advances the game by one frame; paint calls it once per repaint when not paused. Player
     * logic runs on even frames, hoppers every frame, and each lane every sixth frame, three
     * frames apart. Because 40 is not a multiple of 6, at the wrap lane 0 steps at 36 and again at
     * 0, and lane 1 at 39 and then 3, four frames apart instead of six.
     */
    private void tick() {
        frameCounter++;
        if (frameCounter == 40) {
            frameCounter = 0;
        }
        if (frameCounter % 2 == 0) {
            updatePlayerState();
        }
        // During the death countdown the board stays frozen and only updatePlayerState keeps
        // running.
        if (phase == STATE_DYING) {
            return;
        }
        updateHoppers(LANE_0);
        updateHoppers(LANE_1);
        if (frameCounter % 6 == 0) {
            updateCement(LANE_0);
            updateElevators(LANE_0);
            updateContainers(LANE_0);
        }
        if (frameCounter % 6 == 3) {
            updateCement(LANE_1);
            updateElevators(LANE_1);
            updateContainers(LANE_1);
        }
    }

    /**
     * Draws hoppers, cement blocks, platforms, containers, the player, then score and lives, in
     * that order so later items cover earlier ones; every position and image comes from the layout
     * tables.
     */
    private void drawScene(Graphics g) {
        int i, j, k;
        for (i = 0; i < hopperActive.length; i++) {
            if (hopperActive[i]) {
                g.drawImage(hopperImages[hopperLayout[i][2]],
                        hopperLayout[i][0],
                        hopperLayout[i][1],
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(hopperImages[hopperLayout[i][11]],
                        hopperLayout[i][9],
                        hopperLayout[i][10],
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(hopperImages[hopperLayout[i][5]],
                        hopperLayout[i][3],
                        hopperLayout[i][4],
                        Graphics.TOP | Graphics.LEFT);
                g.drawImage(hopperImages[hopperLayout[i][8]],
                        hopperLayout[i][6],
                        hopperLayout[i][7],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // full stacks blink
        for (i = 0; i < 2; i++) {
            for (j = 0; j < cementBlocks[0].length; j++) {
                if (cementBlocks[i][j] == false) {
                    continue;
                }
                // frameCounter keeps counting during the death countdown, so a full stack keeps
                // blinking while the board is frozen.
                if (cementLayout[i][j][3] > 0 && frameCounter % 2 == 0) {
                    boolean ready = true;
                    for (k = 0; k < cementLayout[i][j][3]; k++) {
                        if (!cementBlocks[i][j + 1 + k]) {
                            ready = false;
                            break;
                        }
                    }
                    if (ready) {
                        continue;
                    }
                }
                g.drawImage(cementImages[cementLayout[i][j][2]],
                        cementLayout[i][j][0],
                        cementLayout[i][j][1],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        for (i = 0; i < 2; i++) {
            for (j = 0; j < elevators[0].length; j++) {
                if (elevators[i][j]) {
                    g.drawImage(elevatorImages[elevatorLayout[i][j][2]],
                            elevatorLayout[i][j][0],
                            elevatorLayout[i][j][1],
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (i = 0; i < 2; i++) {
            for (j = 0; j < containers[0].length; j++) {
                if (containers[i][j]) {
                        g.drawImage(containerImages[containerLayout[i][j][2]],
                                containerLayout[i][j][0],
                                containerLayout[i][j][1],
                                Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        int animNum;
        // Positions without a hopper pick the image by facing; hopper positions show column 7
        // while their hopper is open and column 6 otherwise, whatever the facing.
        if (nodes[currentNode][8] == -1) {
            animNum = (facing == FACING_RIGHT) ? 6 : 7;
        } else {
            animNum = hopperActive[nodes[currentNode][8]] ? 7 : 6;
        }
        // the player blinks at the dying node
        if (currentNode != NODE_18 || phaseTimer % 2 != 0) {
            g.drawImage(playerImages[nodes[currentNode][animNum]],
                    nodes[currentNode][4],
                    nodes[currentNode][5],
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0, 0, 0);
        g.drawString(Integer.toString(score), 0, 0, Graphics.TOP | Graphics.LEFT);
        // Lives are right-aligned to x 96, the right edge of the buffer.
        g.drawString(Integer.toString(lives), 96, 0, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Opens hopper h for three ticks and, if a block waits at its slot, pushes it one slot on for
     * a point. A hopper that is already open ignores the press, so repeated presses cannot extend
     * its timer.
     */
    private void activateHopper(int h) {
        int lane;
        int slot;
        if (hopperActive[h]) {
            return;
        }
        hopperActive[h] = true;
        hopperTimers[h] = 3;
        lane = hopperLayout[h][12];
        slot = hopperLayout[h][13];
        if (cementBlocks[lane][slot] == true) {
            cementBlocks[lane][slot] = false;
            cementBlocks[lane][slot + 1] = true;
            addScore(1);
        }
    }

    /**
     * Image load failures are only printed, leaving the failed entries null; random is created at
     * the start of loadImages, before any load can throw.
     */
    public GameScreen(MenuScreen menu) {
        this.menu = menu;
        scoreSound.setGain(255);
        try {
            loadImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the current task with a new one that repaints at once and then at the current
     * level's delay; Math.max maps a negative level to the slowest delay.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (updateTask != null) {
            updateTask.cancel();
        }
        updateTask = new FrameUpdateTask();
        timer.schedule(updateTask, 0L, FRAME_DELAYS[Math.max(0, difficulty)]);
    }

    /**
     * Cancels only the task; the Timer thread is kept for the next start.
     */
    private void stopTimer() {
        if (updateTask != null) {
            updateTask.cancel();
        }
    }

    private void loadImages() throws Exception {
        random = new Random();
        background = GameMidlet.getImage("base");
        playerImages[0] = GameMidlet.getImage("player1");
        playerImages[1] = GameMidlet.getImage("player2");
        playerImages[2] = GameMidlet.getImage("player3");
        playerImages[3] = GameMidlet.getImage("player4");
        playerImages[4] = GameMidlet.getImage("player5");
        playerImages[5] = GameMidlet.getImage("player6");
        playerImages[6] = GameMidlet.getImage("player7");
        playerImages[7] = GameMidlet.getImage("player8");
        playerImages[8] = GameMidlet.getImage("player9");
        cementImages[0] = GameMidlet.getImage("cement1");
        cementImages[1] = GameMidlet.getImage("cement2");
        hopperImages[0] = GameMidlet.getImage("hopper1");
        hopperImages[1] = GameMidlet.getImage("hopper2");
        hopperImages[2] = GameMidlet.getImage("hopper3");
        hopperImages[3] = GameMidlet.getImage("hopper4");
        hopperImages[4] = GameMidlet.getImage("hopper5");
        hopperImages[5] = GameMidlet.getImage("hopper6");
        elevatorImages[0] = GameMidlet.getImage("elev1");
        containerImages[0] = GameMidlet.getImage("cont1");
        containerImages[1] = GameMidlet.getImage("cont2");
    }

    /**
     * Ties the repaint timer to visibility: it starts when the canvas is shown and stops in
     * hideNotify.
     */
    public void showNotify() {
        startTimer();
    }

    public void hideNotify() {
        stopTimer();
    }

    /**
     * Puts the player on fixed ground at NODE_1, the position of hopper 0.
     */
    private void resetPlayer() {
        currentNode = NODE_1;
        facing = FACING_RIGHT;
        phase = STATE_READY;
    }

    private void resetBoard() {
        resetPlayer();
        frameCounter = 0;
        for (int i = 0; i < hopperActive.length; i++) {
            hopperActive[i] = false;
        }
        for (int i = 0; i < cementBlocks.length; i++) {
            for (int j = 0; j < cementBlocks[i].length; j++) {
                cementBlocks[i][j] = false;
            }
        }
        for (int i = 0; i < elevators.length; i++) {
            for (int j = 0; j < elevators[i].length; j++) {
                elevators[i][j] = false;
            }
        }
        for (int i = 0; i < containers.length; i++) {
            for (int j = 0; j < containers[i].length; j++) {
                containers[i][j] = false;
            }
        }
    }

    public void newGame() {
        startNewGame();
    }

    private void startNewGame() {
        // Sets one below the target so that increaseDifficulty both raises it and starts the
        // timer; for example selected index 0 gives -1, raised to 0 with 300 ms, and index 1 gives
        // 1, raised to 2 with 230 ms.
        difficulty = (menu.difficulty.getSelectedIndex() * 2) - 1;
        soundEnabled = (menu.sound.getSelectedIndex() == 0);
        increaseDifficulty();
        lives = 3;
        score = 0;
        isRunning = true;
        isPaused = false;
        resetBoard();
    }

    /**
     * Moves to the next faster delay and restarts the timer so it takes effect; at the last index
     * it does nothing.
     */
    private void increaseDifficulty() {
        if (difficulty >= FRAME_DELAYS.length - 1) {
            return;
        }
        difficulty++;
        stopTimer();
        startTimer();
    }

    private void addScore(int points) {
        if (soundEnabled) {
            scoreSound.play(1);
        }
        score += points;
        if ((score % SCORE_STEP) == 0) {
            increaseDifficulty();
        }
    }

    /**
     * Clears isRunning before saving here, so a later cleanUp does not save the same game again.
     */
    public void quit() {
        isRunning = false;
        quickSave();
        menu.showMenu();
    }

    /**
     * Moves the player or uses a hopper only in READY and not paused. KEY_NUM0 toggles pause at
     * any time, the direction keys and 2 and 8 do nothing else, and any other key saves and
     * returns to the menu. The platform check at the end makes a step onto an empty shaft position
     * start a fall at once.
     */
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (phase == STATE_READY && !isPaused) {
            int hopper;
            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                // doesn't matter which one of phase DYING or phase FALLING
                // it's independent of us pressing the key
                if (phase != STATE_FALLING && phase != STATE_DYING) {
                    // Column 0 holds the left neighbour; at an edge it is the row itself, so the
                    // move does nothing.
                    currentNode = nodes[currentNode][0];
                    facing = FACING_LEFT;
                }
            } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                if (phase != STATE_FALLING && phase != STATE_DYING) {
                    currentNode = nodes[currentNode][1];
                    facing = FACING_RIGHT;
                }
            } else if (gameAction == FIRE || keyCode == KEY_NUM5) {
                if (phase != STATE_FALLING && phase != STATE_DYING) {
                    hopper = nodes[currentNode][8];
                    if (hopper != -1){
                        activateHopper(hopper);
                    }
                }
            }

        }
        // Toggling isPaused leaves the timer running, so the paused frame keeps being redrawn with
        // the label.
        if (keyCode == KEY_NUM0) {
            isPaused = !isPaused;
        }
        
        // quit on any other key
        if (gameAction != FIRE && gameAction != DOWN &&
            gameAction != UP && gameAction != RIGHT &&
            gameAction != LEFT &&
            keyCode != KEY_NUM0 && keyCode != KEY_NUM2 &&
            keyCode != KEY_NUM4 && keyCode != KEY_NUM5 &&
            keyCode != KEY_NUM6 && keyCode != KEY_NUM8) {
            quit();
        }
        
        // For example stepping right from row 3 to row 7 while elevators[0][2] is clear sets
        // FALLING here, before the next tick.
        int elev = nodes[currentNode][10];
        int slot = nodes[currentNode][9];
        if (elev != -1) {
            if (!elevators[elev][slot]) {
                phase = STATE_FALLING;
            }
        }
    }

    public void keyReleased(int keyCode) {
    }

    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Each call advances the game one tick unless paused, so the game runs at the repaint rate;
     * the white fill covers the screen area around the centred 96x65 frame.
     */
    protected void paint(Graphics g) {
        if (frameImage == null) {
            frameImage = Image.createImage(96, 65);
            frameGraphics = frameImage.getGraphics();
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        frameGraphics.drawImage(background, 0, 0,
                Graphics.TOP | Graphics.LEFT);
        if (!isPaused) {
            tick();
        }
        drawScene(frameGraphics);
        g.drawImage(frameImage,
                getWidth() / 2,
                getHeight() / 2,
                Graphics.VCENTER | Graphics.HCENTER);
        // The pause label goes over the frame.
        if (isPaused) {
            g.setColor(0, 0, 0);
            // Label text comes from entry 12 of the menu's string table.
            g.drawString(menu.str[12],
                    getWidth() / 2, getHeight() / 2,
                    Graphics.BASELINE | Graphics.HCENTER);
        }

    }

    /**
     * Cancels the whole Timer, not just the task, then saves a game still in progress.
     */
    public void cleanUp() {
        if (timer != null) {
            timer.cancel();
        }
        if (isRunning) {
            quickSave();
        }
    }

    /**
     * Serialises the eight scalar fields through writeState and stores them as one record,
     * returning false if either step fails; the board arrays are not part of the record.
     */
    public boolean quickSave() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        if (!writeState(dos)) {
            return false;
        }
        if (!SingleItemDB.save("QuickSave", baos.toByteArray())) {
            return false;
        }
        return true;
    }

    /**
     * The record is deleted only after a successful read, so a failed load leaves it stored.
     */
    public boolean quickLoad() {
        byte[] data = SingleItemDB.load("QuickSave");
        if (data == null) {
            return false;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        if (!readState(dis)) {
            return false;
        }
        SingleItemDB.delete("QuickSave");
        return true;
    }

    /**
     * The write order here must match readState, which reads the eight ints back in the same
     * order.
     */
    private boolean writeState(DataOutputStream os) {
        try {
            os.writeInt(currentNode);
            os.writeInt(phase);
            os.writeInt(facing);
            os.writeInt(phaseTimer);
            os.writeInt(lives);
            os.writeInt(score);
            os.writeInt(frameCounter);
            os.writeInt(difficulty);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Starts a fresh game first, so the board is empty and the menu settings apply, then
     * overwrites the scalars with the saved values. On success the game resumes paused, and
     * startTimer applies the loaded level's delay. If a read fails, fields already read keep their
     * new values and false is returned.
     */
    private boolean readState(DataInputStream is) {
        startNewGame();
        try {
            currentNode = is.readInt();
            phase = is.readInt();
            facing = is.readInt();
            phaseTimer = is.readInt();
            lives = is.readInt();
            score = is.readInt();
            frameCounter = is.readInt();
            difficulty = is.readInt();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        isPaused = true;
        startTimer();
        return true;
    }

    /**
     * Each run only requests a repaint; the game step itself happens in paint.
     */
    private class FrameUpdateTask extends TimerTask {

        public void run() {
            repaint();
        }
    }
}
