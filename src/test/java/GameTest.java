import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Plays the real MIDlet in MicroEmulator's headless mode. Game state is read back through the
 * game's own quick save record: node, phase, facing, phase timer, lives, score, frame, difficulty.
 */
public class GameTest {

    static final int NODE = 0, PHASE = 1, FACING = 2, LIVES = 4, SCORE = 5, FRAME = 6,
            DIFFICULTY = 7;

    GameMidlet midlet;
    GameScreen game;
    Image screen;

    @Before
    public void startPhone() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        // A game left running by the previous test is saved as the emulator replaces it.
        SingleItemDB.delete("QuickSave");
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }

    Displayable waitFor(Class type) throws Exception {
        for (int i = 0; i < 100; i++) {
            Displayable d = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(d)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " shown");
    }

    MenuScreen choose(int difficulty, int sound) throws Exception {
        MenuScreen menu = (MenuScreen) waitFor(MenuScreen.class);
        menu.difficulty.setSelectedIndex(difficulty, true);
        menu.sound.setSelectedIndex(sound, true);
        return menu;
    }

    void newGame(int difficulty, int sound) throws Exception {
        MenuScreen menu = choose(difficulty, sound);
        menu.commandAction(menu.newGame, menu);
        game = (GameScreen) waitFor(GameScreen.class);
        screen = Image.createImage(game.getWidth(), game.getHeight());
    }

    /**
     * The phone's pause stops the game's timer and key 0 unpauses it, so from here on the board
     * moves only on step. A fixed seed makes the board the same on every run.
     */
    void takeOver() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        game.serviceRepaints();
        game.keyPressed(Canvas.KEY_NUM0);
        Field random = GameScreen.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(game, new Random(7));
    }

    void step(int frames) {
        for (int i = 0; i < frames; i++) {
            game.paint(screen.getGraphics());
        }
    }

    void press(int gameAction) {
        game.keyPressed(game.getKeyCode(gameAction));
    }

    int[] state() throws Exception {
        assertTrue(game.quickSave());
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(SingleItemDB.load("QuickSave")));
        int[] state = new int[8];
        for (int i = 0; i < state.length; i++) {
            state[i] = in.readInt();
        }
        return state;
    }

    /**
     * Whether the pixel at x, y of the 96 by 65 frame, drawn at the screen's centre, is not white.
     */
    boolean shows(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, game.getWidth() / 2 - 48 + x, game.getHeight() / 2 - 32 + y, 1, 1);
        return (rgb[0] & 0xFFFFFF) != 0xFFFFFF;
    }

    void stepUntilShown(int x, int y) {
        for (int i = 0; i < 1000 && !shows(x, y); i++) {
            step(1);
        }
        assertTrue(shows(x, y));
    }

    int stepUntil(int field, int value) throws Exception {
        for (int i = 0; i < 1000; i++) {
            if (state()[field] == value) {
                return i;
            }
            step(1);
        }
        throw new AssertionError("field " + field + " never " + value);
    }

    boolean pauseLabelShown() {
        int[] rgb = new int[56 * 18];
        screen.getRGB(rgb, 0, 56, game.getWidth() / 2 - 28, game.getHeight() / 2 - 16, 56, 18);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0) {
                return true;
            }
        }
        return false;
    }

    void restartPhone() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void startShowsMenuWithSettings() throws Exception {
        MenuScreen menu = (MenuScreen) waitFor(MenuScreen.class);
        assertEquals(2, menu.size());
        assertEquals(2, menu.difficulty.size());
        assertEquals(2, menu.sound.size());
    }

    @Test
    public void newGameStartsAtTheChosenSpeed() throws Exception {
        for (int choice = 0; choice < 2; choice++) {
            newGame(choice, choice);
            int[] state = state();
            assertEquals(1, state[NODE]);
            assertEquals(3, state[LIVES]);
            assertEquals(0, state[SCORE]);
            // 300 ms a frame at index 0, 230 ms at index 2
            assertEquals(choice * 2, state[DIFFICULTY]);
            // the whole screen is painted over, not only the frame
            screen.getGraphics().fillRect(0, 0, game.getWidth(), game.getHeight());
            step(1);
            assertFalse(shows(-1, -1));
            game.keyPressed(Canvas.KEY_STAR);
        }
    }

    @Test
    public void movesAlongNodesAndFallsFromEmptySlot() throws Exception {
        newGame(0, 1);
        takeOver();
        press(Canvas.LEFT);
        assertEquals(1, state()[NODE]);
        press(Canvas.RIGHT);
        assertEquals(3, state()[NODE]);
        game.keyPressed(Canvas.KEY_NUM4);
        assertEquals(1, state()[NODE]);
        assertEquals(0, state()[FACING]);
        game.keyPressed(Canvas.KEY_NUM6);
        // on to the left elevator's slot 2, where none has come yet: the fall starts at once, and
        // keys wait until it ends
        game.keyPressed(Canvas.KEY_NUM6);
        assertEquals(7, state()[NODE]);
        assertEquals(2, state()[PHASE]);
        game.keyPressed(Canvas.KEY_NUM4);
        assertEquals(7, state()[NODE]);
        stepUntil(NODE, 18);
        stepUntil(LIVES, 2);
        assertEquals(1, state()[NODE]);
        assertEquals(1, state()[PHASE]);
    }

    @Test
    public void hoppersPushBlocksOnAndScore() throws Exception {
        // a saved game one point short of 50
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] saved = {1, 1, 1, 0, 3, 49, 0, 0};
        for (int i = 0; i < saved.length; i++) {
            out.writeInt(saved[i]);
        }
        SingleItemDB.save("QuickSave", bytes.toByteArray());
        MenuScreen menu = choose(0, 1);
        menu.commandAction(menu.continueGame, menu);
        game = (GameScreen) waitFor(GameScreen.class);
        screen = Image.createImage(game.getWidth(), game.getHeight());
        takeOver();
        stepUntilShown(6, 29);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        // the repeat press is ignored; at 50 points the game speeds up, restarting its timer
        assertEquals(50, state()[SCORE]);
        assertEquals(1, state()[DIFFICULTY]);
        takeOver();
        // ride the lane 0 elevator down from node 7 to node 8, then walk to the lower hopper
        press(Canvas.RIGHT);
        stepUntilShown(38, 33);
        press(Canvas.RIGHT);
        stepUntil(NODE, 8);
        assertEquals(1, state()[PHASE]);
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        assertEquals(2, state()[NODE]);
        stepUntilShown(6, 44);
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(51, state()[SCORE]);
        // the block now at the last slot scores on the lane's next step
        stepUntil(SCORE, 52);
    }

    @Test
    public void fullStacksCostLivesUntilGameOver() throws Exception {
        newGame(0, 1);
        takeOver();
        // standing still at the first hopper, only full stacks cost lives
        stepUntil(LIVES, 2);
        for (int i = 0; i < 1000 && !(Display.getDisplay(midlet).getCurrent() instanceof Alert); i++) {
            step(1);
        }
        Alert alert = (Alert) Display.getDisplay(midlet).getCurrent();
        assertEquals("Score: 0", alert.getString());
        waitFor(MenuScreen.class);
        // a finished game is not saved when the phone closes the MIDlet; state() saved before
        SingleItemDB.delete("QuickSave");
        restartPhone();
        MenuScreen menu = (MenuScreen) waitFor(MenuScreen.class);
        menu.commandAction(menu.continueGame, menu);
        Thread.sleep(500);
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof MenuScreen);
    }

    @Test
    public void keyZeroPausesAndUnpauses() throws Exception {
        newGame(0, 1);
        takeOver();
        step(1);
        game.keyPressed(Canvas.KEY_NUM0);
        int frame = state()[FRAME];
        step(3);
        assertEquals(frame, state()[FRAME]);
        assertTrue(pauseLabelShown());
        press(Canvas.RIGHT);
        assertEquals(1, state()[NODE]);
        game.keyPressed(Canvas.KEY_NUM0);
        step(3);
        assertEquals(frame + 3, state()[FRAME]);
        assertFalse(pauseLabelShown());
    }

    @Test
    public void otherKeySavesAndContinueRestoresOnce() throws Exception {
        MenuScreen menu = (MenuScreen) waitFor(MenuScreen.class);
        menu.commandAction(menu.continueGame, menu);
        Thread.sleep(500);
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof MenuScreen);
        newGame(0, 1);
        takeOver();
        press(Canvas.RIGHT);
        game.keyPressed(Canvas.KEY_STAR);
        waitFor(MenuScreen.class);
        menu.commandAction(menu.continueGame, menu);
        waitFor(GameScreen.class);
        assertNull(SingleItemDB.load("QuickSave"));
        int[] restored = state();
        assertEquals(3, restored[NODE]);
        step(3);
        assertEquals(restored[FRAME], state()[FRAME]);
    }

    @Test
    public void phonePauseAndResumeStopAndRestartTheGame() throws Exception {
        newGame(0, 1);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        game.serviceRepaints();
        int frame = state()[FRAME];
        Thread.sleep(700);
        assertEquals(frame, state()[FRAME]);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        game.keyPressed(Canvas.KEY_NUM0);
        Thread.sleep(1000);
        assertTrue(state()[FRAME] != frame);
    }

    @Test
    public void closingThePhoneSavesTheGameForContinue() throws Exception {
        newGame(0, 1);
        takeOver();
        press(Canvas.RIGHT);
        restartPhone();
        MenuScreen menu = (MenuScreen) waitFor(MenuScreen.class);
        menu.commandAction(menu.continueGame, menu);
        game = (GameScreen) waitFor(GameScreen.class);
        assertEquals(3, state()[NODE]);
    }
}
