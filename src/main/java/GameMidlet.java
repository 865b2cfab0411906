import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private MenuScreen menu;
    private GameScreen game;

    /**
     * The first call builds the screens and shows the menu; a call after pauseApp resumes the
     * game.
     */
    protected void startApp() {
        if (menu == null) {
            menu = new MenuScreen(this);
            game = new GameScreen(menu);
            menu.game = game;
            menu.showMenu();
        } else {
            game.resume();
        }
    }

    protected void pauseApp() {
        game.pause();
    }

    protected void destroyApp(boolean unconditional) {
        game.cleanUp();
    }

    static Image getImage(String name) throws IOException {
        return Image.createImage("/" + name + ".png");
    }
}
