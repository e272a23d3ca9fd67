package nl.obrerio.tubularballs;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;

import nl.obrerio.tubularballs.controllers.AssetsManager;
import nl.obrerio.tubularballs.controllers.PreferencesManager;
import nl.obrerio.tubularballs.controllers.SoundManager;
import nl.obrerio.tubularballs.screen.GameScreen;
import nl.obrerio.tubularballs.screen.MainMenuScreen;
import nl.obrerio.tubularballs.util.ApplicationDelegate;

public class TubularBalls extends Game {

    public static final String LOG = "TubularBalls";

    public static ApplicationDelegate delegate;

    public AssetsManager assets;

    private Screen leavingScreen;

    public TubularBalls(ApplicationDelegate applicationDelegate) {
        delegate = applicationDelegate;
    }

    @Override
    public void create() {
        assets = new AssetsManager();
        assets.create();
        AssetsManager.manager.finishLoading();
        assets.comleteLoading();

        SoundManager.getInstance().setEnabled(PreferencesManager.getInstance().isSoundEnabled());

        setScreen(getMainMenuScreen());
    }

    /**
     * Each call builds a new screen, since the constructors read the saved game, the free games
     * and the sign-in flag, and a finished game screen is not reused.
     */
    public MainMenuScreen getMainMenuScreen() {
        return new MainMenuScreen(this);
    }

    public GameScreen getGameScreen() {
        return new GameScreen(this);
    }

    /**
     * The screen left is disposed once the frame has ended, since the switch can come from an
     * action on that screen's own stage.
     */
    @Override
    public void setScreen(Screen screen) {
        leavingScreen = getScreen();
        super.setScreen(screen);
    }

    @Override
    public void render() {
        super.render();

        if (leavingScreen != null) {
            leavingScreen.dispose();
            leavingScreen = null;
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        if (getScreen() != null) {
            getScreen().dispose();
        }
        assets.dispose();
        SoundManager.getInstance().dispose();
    }
}
