package nl.obrerio.tubularballs;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessNet;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import nl.obrerio.tubularballs.controllers.GridManager;
import nl.obrerio.tubularballs.controllers.LicenseManager;
import nl.obrerio.tubularballs.controllers.PreferencesManager;
import nl.obrerio.tubularballs.controllers.ScoreManager;
import nl.obrerio.tubularballs.controllers.StatsManager;
import nl.obrerio.tubularballs.desktop.PhoneServicesStandIn;
import nl.obrerio.tubularballs.model.Ball;
import nl.obrerio.tubularballs.model.Ball.BallType;
import nl.obrerio.tubularballs.screen.GameScreen;

/**
 * Runs the game on libGDX's headless backend, one frame at a time on the test's thread, with a GL
 * double that answers every shader compiled and linked. Taps go through the shown stage at
 * positions on the virtual 640 x 1136 screen.
 */
public class Harness {
    public static final List<String> log = new ArrayList<String>();
    public static final List<String> openedLinks = new ArrayList<String>();
    private static HeadlessApplication app;
    private static InputProcessor input;

    public static TubularBalls game;
    public static PhoneServicesStandIn services;

    /** A first start on a clean machine, after the given preferences are stored. */
    public static TubularBalls start(Runnable storedBefore) {
        if (app == null) {
            HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
            config.updatesPerSecond = -1;
            app = new HeadlessApplication(new ApplicationAdapter() {}, config);
            Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[] {GL20.class}, (proxy, method, args) -> {
                if (method.getName().equals("glGetShaderiv") || method.getName().equals("glGetProgramiv")) ((IntBuffer) args[2]).put(0, 1);
                Class<?> type = method.getReturnType();
                return type == int.class ? (Object) 1 : type == boolean.class ? (Object) false : type == float.class ? (Object) 0f : type == String.class ? "" : null;
            });
            // Sounds that refuse to play once disposed, as freed ones would on a device.
            Gdx.audio = (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class[] {Audio.class}, (audio, newSound, file) -> {
                boolean[] disposed = {false};
                return Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class[] {Sound.class}, (sound, method, args) -> {
                    disposed[0] |= method.getName().equals("dispose");
                    if (method.getName().equals("play") && disposed[0]) throw new IllegalStateException("a disposed sound played");
                    return method.getReturnType() == long.class ? (Object) 0L : null;
                });
            });
            Gdx.graphics = new MockGraphics() {
                public int getWidth() { return 360; }
                public int getHeight() { return 640; }
                public float getDeltaTime() { return 1 / 30f; }
            };
            Gdx.input = new MockInput() {
                public void setInputProcessor(InputProcessor processor) { input = processor; }
                public InputProcessor getInputProcessor() { return input; }
            };
            Gdx.net = new HeadlessNet(config) {
                public boolean openURI(String uri) { return openedLinks.add(uri); }
            };
            app.setApplicationLogger(new ApplicationLogger() {
                public void log(String tag, String message) { log.add(message); }
                public void log(String tag, String message, Throwable exception) { log.add(message); }
                public void error(String tag, String message) { log.add(message); }
                public void error(String tag, String message, Throwable exception) { log.add(message); }
                public void debug(String tag, String message) { }
                public void debug(String tag, String message, Throwable exception) { }
            });
        }
        Gdx.app.getPreferences("tubularballs").clear();
        if (storedBefore != null) storedBefore.run();
        return restart();
    }

    /** A start that keeps what earlier starts stored. */
    public static TubularBalls restart() {
        set(LicenseManager.class, null, "m_instance", null);
        log.clear();
        openedLinks.clear();
        services = new PhoneServicesStandIn();
        game = new TubularBalls(services);
        game.create();
        return game;
    }

    /** Frames of 1/30 s, each running what was posted to the render thread first. */
    public static void step(float seconds) {
        for (int frame = 0; frame < seconds * 30; frame++) {
            app.executeRunnables();
            game.render();
        }
    }

    /** A tap at a point of the virtual screen, measured from its bottom-left corner. */
    public static void tap(float x, float y) {
        Stage stage = (Stage) input;
        Vector2 point = stage.stageToScreenCoordinates(new Vector2(x - 320, y - 568));
        stage.touchDown((int) point.x, (int) point.y, 0, 0);
        stage.touchUp((int) point.x, (int) point.y, 0, 0);
        step(0.1f);
    }

    /** A started game with the tutorial seen, as New Game on the menu gives it. */
    public static GameScreen newGame() {
        start(() -> PreferencesManager.getInstance().setTutorialSeen(true));
        tap(320, 788);
        step(1.2f);
        return (GameScreen) game.getScreen();
    }

    /**
     * Puts balls in the shown game's tubes, as a resumed game does, but as new balls whose lines
     * count: one word a tube, bottom first, a letter a ball (KPOBGRSW in BallType order, . none).
     */
    public static GameScreen fill(String tubes, ScoreManager score) {
        GameScreen screen = (GameScreen) game.getScreen();
        GridManager grid = new GridManager(screen);
        String[] words = tubes.split(" ");
        for (int tube = 0; tube < 4; tube++) {
            for (char letter : words[tube].toCharArray()) {
                if (letter == '.') continue;
                BallType type = BallType.values()["KPOBGRSW".indexOf(letter)];
                grid.addBall(new Ball(type, game.assets.getBallsAtlas().createSprite(type.name().toLowerCase())), tube);
            }
        }
        screen.setStatedManagers(grid, score, new StatsManager());
        return screen;
    }

    public static Stage stage() {
        return (Stage) input;
    }

    /** Whether a visible label on the shown stage reads the text. */
    public static boolean showing(String text) {
        return showing(stage().getRoot(), text);
    }

    private static boolean showing(Actor actor, String text) {
        if (actor instanceof Label && actor.isVisible() && ((Label) actor).getText().toString().equals(text)) return true;
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                if (showing(child, text)) return true;
            }
        }
        return false;
    }

    public static boolean played(String sound) {
        return log.contains("Playing sound: " + sound);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
