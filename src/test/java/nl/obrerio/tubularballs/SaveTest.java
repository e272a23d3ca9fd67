/*
 * Checks that a game leaves and comes back whole: the menu button saves and shows the main menu,
 * resume builds a new GameScreen with the same tubes, slot positions, score, stats, preview and
 * labels, and disposing the game mid-play keeps the game for the next start.
 */
package nl.obrerio.tubularballs;

import static nl.obrerio.tubularballs.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nl.obrerio.tubularballs.controllers.GridManager;
import nl.obrerio.tubularballs.controllers.PreferencesManager;
import nl.obrerio.tubularballs.controllers.ScoreManager;
import nl.obrerio.tubularballs.model.Ball;
import nl.obrerio.tubularballs.screen.GameScreen;
import nl.obrerio.tubularballs.screen.MainMenuScreen;

class SaveTest {

    /**
     * Prints each tube from slot 0 up, one type initial or a dot per slot and a space after each
     * tube, such as "G... .... .... .... ".
     */
    static String types(GameScreen screen) {
        StringBuilder types = new StringBuilder();
        for (Ball[] tube : ((GridManager) get(screen, "gridManager")).getGrid()) {
            for (Ball ball : tube) types.append(ball == null ? "." : ball.getType().name().charAt(0));
            types.append(' ');
        }
        return types.toString();
    }

    @Test
    void theMenuButtonSavesAndResumeRestoresTheGame() {
        newGame();
        GameScreen screen = fill("RRRR POB G .", new ScoreManager("0,0,2,1,0,500,5000"));
        // The red tube flushes for 75 before saving, so the saved score is 75.
        step(2.5f);
        screen.setNextBall("SILVER");
        String saved = types(screen);
        tap(320, 44);
        step(0.5f);
        assertInstanceOf(MainMenuScreen.class, game.getScreen());
        assertTrue(showing("SCORE: 75"));

        tap(320, 891);
        step(1);
        GameScreen resumed = (GameScreen) game.getScreen();
        assertNotSame(screen, resumed);
        assertEquals(saved, types(resumed));
        assertEquals(473f, ((GridManager) get(resumed, "gridManager")).getGrid()[1][1].getY());
        assertEquals("75,0,2,1,75,500,5000", get(resumed, "scoreManager").toString());
        assertEquals("75,0,1,0,0", get(resumed, "statsManager").toString());
        assertEquals("SILVER", get(resumed, "nextBall").toString());
        assertEquals("1", PlayTest.label(resumed, "skipsLabel"));
        assertEquals("2", PlayTest.label(resumed, "roundsLabel"));

        // Dropping the restored SILVER preview and saving again shows the resumed screen writes
        // its own state.
        tap(551, 580);
        step(1);
        tap(320, 44);
        step(0.5f);
        assertTrue(PreferencesManager.getInstance().loadState("grid").contains("SILVER"));
        assertEquals("75,1,1,0,0", PreferencesManager.getInstance().loadState("stats"));
    }

    @Test
    void closingMidGameSavesItForTheNextStart() {
        GameScreen screen = newGame();
        PreferencesManager.getInstance().setCurrentScore(175);
        screen.setNextBall("GREEN");
        tap(91, 580);
        step(1);
        // Disposing mid-game is what leaves the saved game for restart to resume.
        game.dispose();

        restart();
        assertTrue(showing("SCORE: 0"));
        tap(320, 891);
        assertTrue(played("TRANSFER"));
        step(1);
        assertEquals("G... .... .... .... ", types((GameScreen) game.getScreen()));
    }
}
