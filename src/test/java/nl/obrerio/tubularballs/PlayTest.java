/*
 * Plays the game through the harness as a player would: each test starts a game, sets the tubes
 * with fill or drops the preview ball by tapping, then lets time pass with step so drops, flushes
 * and scoring run. It then checks the grid, the score and stats managers, the labels, the sounds
 * played, the texts shown and what reached the services. Tube patterns give one word per tube,
 * letters being ball type initials from the lowest slot up and dots empty, as SaveTest.types
 * prints a grid.
 */
package nl.obrerio.tubularballs;

import static nl.obrerio.tubularballs.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import nl.obrerio.tubularballs.controllers.GameSaveStateManager;
import nl.obrerio.tubularballs.controllers.GridManager;
import nl.obrerio.tubularballs.controllers.PreferencesManager;
import nl.obrerio.tubularballs.controllers.ScoreManager;
import nl.obrerio.tubularballs.controllers.StatsManager;
import nl.obrerio.tubularballs.model.Ball;
import nl.obrerio.tubularballs.model.Ball.BallType;
import nl.obrerio.tubularballs.model.Highscore;
import nl.obrerio.tubularballs.screen.GameScreen;
import nl.obrerio.tubularballs.screen.MainMenuScreen;
import nl.obrerio.tubularballs.util.AchievementIds;

class PlayTest {
    /**
     * Four full tubes with no four of a colour anywhere: the rows read POBG, BGPO, POBG, BGPO from
     * the bottom, and both diagonals mix colours.
     */
    static final String NO_LINE = "PBPB OGOG BPBP GOGO";

    static GridManager grid(GameScreen screen) {
        return get(screen, "gridManager");
    }

    static ScoreManager score(GameScreen screen) {
        return get(screen, "scoreManager");
    }

    static String label(GameScreen screen, String name) {
        return ((Label) get(screen, name)).getText().toString();
    }

    @Test
    void aTappedTubeTakesThePreviewBallInItsLowestFreeSlot() {
        GameScreen screen = newGame();
        screen.setNextBall("PINK");
        // Kept so the end of the test can check that a new preview style was set after the drops.
        Object preview = ((ImageButton) get(screen, "previewSkipButton")).getStyle();
        tap(91, 580);
        step(1);
        screen.setNextBall("BLUE");
        tap(91, 580);
        step(1);

        Ball[] tube = grid(screen).getGrid()[0];
        assertEquals(BallType.PINK, tube[0].getType());
        assertEquals(BallType.BLUE, tube[1].getType());
        assertEquals(473f, tube[1].getY());
        assertTrue(played("BALL_HIT"));
        assertEquals(2, ((StatsManager) get(screen, "statsManager")).getBallsDropped());
        assertNotSame(preview, ((ImageButton) get(screen, "previewSkipButton")).getStyle());
    }

    @Test
    void aFullTubeRefusesTheBall() {
        newGame();
        // POPO fills the first tube's four slots, so the tap below has nowhere to put the ball and
        // the count stays four.
        GameScreen screen = fill("POPO . . .", new ScoreManager());
        step(1);
        tap(91, 580);
        step(1);
        assertTrue(played("WRONG"));
        assertEquals(4, grid(screen).countGrid());
    }

    @Test
    void aLineIsFlushedAndScored() {
        newGame();
        // The state string starts with score, previous score, rounds and skips and ends with the
        // next skip and round thresholds, as the last test's numbers show; 100 plus a 75-point
        // tube gives 175.
        GameScreen screen = fill("RRRR . . .", new ScoreManager("100,0,1,3,100,500,5000"));
        step(2);
        assertTrue(played("WIN"));
        assertEquals(0, grid(screen).countGrid());
        assertEquals("175", label(screen, "scoreLabel"));
        assertEquals("175", label(screen, "highScoreLabel"));
        assertEquals(175, PreferencesManager.getInstance().getHighScore());
        assertTrue(showing("75"));
        assertEquals("75,0,1,1,0", get(screen, "statsManager").toString());
    }

    @Test
    void pointsAndARainbowRowAtHeightThreeAwardSkipsAndRounds() {
        newGame();
        // At 4950 one 75-point tube reaches 5025 and passes both thresholds at 5000, so skips go 3
        // to 4 and rounds 1 to 2.
        ScoreManager score = new ScoreManager("4950,0,1,3,4950,5000,5000");
        GameScreen screen = fill("RRRR . . .", score);
        step(2);
        assertTrue(played("EXTRA_SKIP"));
        assertTrue(played("EXTRA_LIFE"));
        assertEquals("4", label(screen, "skipsLabel"));
        assertEquals("2", label(screen, "roundsLabel"));

        // The all-rainbow top row pays 250 and each of the three rows beneath it 50, and it earns
        // a round, 2 to 3.
        fill("PBPW OGOW BPBW GOGW", score);
        step(2);
        assertEquals(5025 + 250 + 3 * 50, score.getScore());
        assertEquals("3", label(screen, "roundsLabel"));
        assertEquals(1, ((StatsManager) get(screen, "statsManager")).getRoundsEarned());
        assertTrue(services.unlockedAchievements.contains(AchievementIds.achievementRainbowsAllTheWay));
    }

    @ParameterizedTest
    @CsvSource({
            "RRRR . . ., 75", // a tube
            "B B B B, 20", // the bottom row
            "PB OB GB SB, 70", // a higher row flushes the rows beneath: the empty field pays 50 a row
            "R PR OBR GSPR, 200", // diagonal up, with the balls beneath it; a cleared diagonal pays 125
            "PGSR OBR PR R, 200", // diagonal down
            "RWRW . . ., 75", // rainbow balls stand in for red
            "RBWR . . ., 0" // mixed colours make no line
    })
    void linesInEveryDirectionScore(String tubes, long points) {
        newGame();
        // A default ScoreManager starts at zero, so the score is exactly what the lines paid.
        GameScreen screen = fill(tubes, new ScoreManager());
        step(2.5f);
        assertEquals(points, score(screen).getScore());
    }

    @Test
    void aBlackBallFlushesItsTube() {
        newGame();
        // The black ball dropped into the first tube empties it, leaving only the green in the
        // second tube.
        GameScreen screen = fill("PO G . .", new ScoreManager());
        step(1);
        screen.setNextBall("BLACK");
        tap(91, 580);
        step(1.5f);
        assertTrue(played("FLUSH_TUBE"));
        assertNull(grid(screen).getGrid()[0][0]);
        assertEquals(1, grid(screen).countGrid());
    }

    @Test
    void thePreviewSkipsWhileSkipsAreLeft() {
        GameScreen screen = newGame();
        // A game starts with three skips; (321, 1016) is the preview skip button, so three taps
        // use them all.
        for (int i = 0; i < 3; i++) tap(321, 1016);
        assertTrue(played("SKIP"));
        assertEquals("0", label(screen, "skipsLabel"));

        BallType preview = get(screen, "nextBall");
        // Clearing the log lets the checks below see only the fourth tap, which must be refused.
        log.clear();
        tap(321, 1016);
        assertTrue(played("WRONG"));
        assertFalse(played("SKIP"));
        assertSame(preview, get(screen, "nextBall"));
    }

    @Test
    void aFullGridWithoutALineSpendsTheSpareRound() {
        newGame();
        // A default ScoreManager holds one spare round, which the full grid spends instead of
        // ending the game.
        GameScreen screen = fill(NO_LINE, new ScoreManager());
        step(1);
        assertTrue(played("LIFE_GONE"));
        assertEquals(0, grid(screen).countGrid());
        assertEquals("0", label(screen, "roundsLabel"));
        assertTrue(showing("Tubes full"));
        step(2);
        assertTrue(showing("Last round"));
        assertFalse(showing("Game Over"));
    }

    @Test
    void aFullGridWithNoRoundLeftEndsTheGame() {
        newGame();
        tap(91, 580);
        step(1);
        // Rounds are 0 here, so the full grid ends the game.
        fill(NO_LINE, new ScoreManager("120,0,0,3,120,500,5000"));
        step(1);
        assertTrue(played("GAME_OVER"));
        assertTrue(showing("Game Over"));
        step(2);
        // Typed keys go straight into the focused name field, so A and n become the name An stored
        // below.
        assertInstanceOf(TextField.class, stage().getKeyboardFocus());
        stage().keyTyped('A');
        stage().keyTyped('n');
        assertTrue(services.postedScores.contains(120L));
        assertTrue(services.unlockedAchievements.contains(AchievementIds.achievementTheFirstBall));
        assertTrue(services.unlockedAchievements.contains(AchievementIds.achievementFirstGame));
        assertEquals(1, services.incrementedAchievements.get(AchievementIds.achievementMasterBallDropper));

        tap(150, 989);
        step(1.5f);
        assertInstanceOf(MainMenuScreen.class, game.getScreen());
        Highscore entry = PreferencesManager.getInstance().loadHighscores().get(0);
        assertEquals("An", entry.getName());
        assertEquals(120, entry.getValue());
        assertFalse(GameSaveStateManager.isStateAvailable());
        assertFalse(((ImageButton) get(game.getScreen(), "resumeButton")).isVisible());
    }

    @Test
    void aComboLineUnlocksItsAchievements() {
        GameScreen screen = newGame();
        fill("PBPR OGOR BPBR RRR", new ScoreManager("100,0,1,3,100,500,5000"));
        step(1);
        screen.setNextBall("RED");
        // x 551 is the fourth tube, whose RRR becomes four reds while the top row turns all red,
        // so two lines score at once.
        tap(551, 580);
        step(2.5f);
        assertEquals(100 + (75 + 3 * 50) * 2, score(screen).getScore());
        for (String id : new String[] {AchievementIds.achievementTheFirstBall, AchievementIds.achievementCombo,
                AchievementIds.achievementEmptyTubes, AchievementIds.achievement500}) {
            assertTrue(services.unlockedAchievements.contains(id), id);
        }
    }

    @Test
    void scoreThresholdsPayEveryStepCrossedAndTheStateRoundTrips() {
        Harness.start(null);
        ScoreManager score = new ScoreManager();
        // Each threshold crossed pays once: 1600 passes 500, 1000 and 1500 for 6 skips; 10000
        // passes 17 more for 23, and the round thresholds 5000 and 10000 take rounds from 1 to 3.
        score.setScore(400);
        assertEquals(3, score.getSkips());
        score.setScore(1600);
        assertEquals(6, score.getSkips());
        score.setScore(10000);
        assertEquals(23, score.getSkips());
        assertEquals(3, score.getRounds());
        assertEquals(1600, score.getPreviousScore());
        assertEquals(score.toString(), new ScoreManager(score.toString()).toString());
        assertEquals("10000,1600,3,23,10000,10500,15000", score.toString());
    }
}
