import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MenuScreen extends Form implements CommandListener {

    /**
     * The texts the menu and the game show; GameScreen draws str[12] while paused.
     */
    String[] str = {"Cement", "New game", "Continue", "Exit", "Difficulty", "Easy", "Hard",
            "Sound", "On", "Off", "Game over", "Score: ", "Paused"};

    /**
     * Index 0 or 1, read by GameScreen.startNewGame.
     */
    ChoiceGroup difficulty = new ChoiceGroup(str[4], Choice.EXCLUSIVE,
            new String[] {str[5], str[6]}, null);
    /**
     * Index 0 is on, 1 off.
     */
    ChoiceGroup sound = new ChoiceGroup(str[7], Choice.EXCLUSIVE,
            new String[] {str[8], str[9]}, null);

    Command newGame = new Command(str[1], Command.SCREEN, 1);
    Command continueGame = new Command(str[2], Command.SCREEN, 2);
    Command exit = new Command(str[3], Command.EXIT, 3);

    GameScreen game;
    private GameMidlet midlet;

    public MenuScreen(GameMidlet midlet) {
        super(null);
        this.midlet = midlet;
        setTitle(str[0]);
        append(difficulty);
        append(sound);
        addCommand(newGame);
        addCommand(continueGame);
        addCommand(exit);
        setCommandListener(this);
    }

    public void showMenu() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * The score shows for two seconds, then the menu.
     */
    public void showGameOver(int score) {
        Alert alert = new Alert(str[10], str[11] + score, null, AlertType.INFO);
        alert.setTimeout(2000);
        Display.getDisplay(midlet).setCurrent(alert, this);
    }

    /**
     * Continue shows the game only when a saved game was loaded; otherwise the menu stays.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == newGame) {
            game.newGame();
            Display.getDisplay(midlet).setCurrent(game);
        } else if (c == continueGame) {
            if (game.quickLoad()) {
                Display.getDisplay(midlet).setCurrent(game);
            }
        } else if (c == exit) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }
}
