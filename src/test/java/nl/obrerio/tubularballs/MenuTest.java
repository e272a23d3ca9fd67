/*
 * Drives the main menu through taps on the virtual screen. It covers the tutorial pages and
 * cycling hints, the high-score, info and credits panels sliding in and out, the links they open,
 * the mute state across restarts, and sign-in toggling the service buttons. Panels and buttons are
 * read from the shown screen's private fields by name.
 */
package nl.obrerio.tubularballs;

import static nl.obrerio.tubularballs.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import nl.obrerio.tubularballs.controllers.PreferencesManager;
import nl.obrerio.tubularballs.model.Highscore;
import nl.obrerio.tubularballs.model.HighscoreCell;
import nl.obrerio.tubularballs.screen.GameScreen;
import nl.obrerio.tubularballs.util.AchievementIds;

class MenuTest {

    static Actor actor(String name) {
        return get(game.getScreen(), name);
    }

    /**
     * An open panel has its y at -568, which is the virtual screen's bottom edge in stage
     * coordinates. A closed one sits a full 1136 lower, at -1704. The menu buttons fade to alpha 0
     * while a panel is open and back to 1 after it closes.
     */
    static void assertPanelSlides(String panel, float openX, float openY, float doneX, float doneY) {
        tap(openX, openY);
        step(1.2f);
        assertEquals(-568, actor(panel).getY(), 1);
        assertEquals(0, actor("menuButtons").getColor().a, 0.01);
        tap(doneX, doneY);
        step(1.2f);
        assertEquals(-568 - 1136, actor(panel).getY(), 1);
        assertEquals(1, actor("menuButtons").getColor().a, 0.01);
    }

    @Test
    void theTutorialRunsSixPagesThenHintsCycle() {
        start(null);
        tap(320, 788);
        step(2);
        GameScreen screen = (GameScreen) game.getScreen();
        // A tap there while the tutorial is up plays no SKIP sound.
        tap(321, 1050);
        assertFalse(played("SKIP"));

        ImageButton[] pages = get(screen, "tutorialScreens");
        // Each tap moves to the next page. Pages 1 to 5 end at x -320, the virtual screen's left
        // edge. The sixth tap closes the tutorial and marks it seen.
        for (int page = 1; page <= 6; page++) {
            tap(320, 500);
            step(1);
            if (page < 6) assertEquals(-320, pages[page].getX(), 1);
        }
        assertTrue(PreferencesManager.getInstance().isTutorialSeen());
        assertTrue(services.unlockedAchievements.contains(AchievementIds.achievementGettingTheHangOfThings));
        assertTrue(showing("Press a tube to drop ball"));
        // The hints change every five seconds, in a fixed order.
        step(5);
        assertTrue(showing("Line up four identical balls"));
        step(5);
        assertTrue(showing("Rainbow balls go anywhere"));

        // Ending the game and starting a new one still builds tutorial pages, even though the
        // tutorial was seen.
        tap(320, 44);
        step(0.5f);
        tap(320, 578);
        step(1.2f);
        assertNotNull(get(game.getScreen(), "tutorialScreens"));
    }

    @Test
    void theHighScorePanelShowsTheFiveBestHighestFirst() {
        start(null);
        // With no saved scores, the panel holds a single child and no rows.
        assertEquals(1, ((WidgetGroup) actor("highscoreScreen")).getChildren().size);

        // Seven scores are saved unsorted. The panel shows the five highest, in Highscore's
        // descending order, so a 10 and g 20 drop out.
        start(() -> PreferencesManager.getInstance().saveHighscores(new ArrayList<Highscore>(Arrays.asList(new Highscore("a", 10),
                new Highscore("b", 70), new Highscore("c", 30), new Highscore("d", 60), new Highscore("e", 20), new Highscore("f", 50), new Highscore("g", 40)))));
        StringBuilder rows = new StringBuilder();
        for (Actor row : ((WidgetGroup) actor("highscoreScreen")).getChildren()) {
            if (row instanceof HighscoreCell) {
                for (Actor label : ((HighscoreCell) row).getChildren()) {
                    if (label instanceof Label) rows.append(((Label) label).getText()).append(' ');
                }
            }
        }
        assertEquals("b 70 d 60 f 50 g 40 c 30 ", rows.toString());
        assertPanelSlides("highscoreScreen", 320, 473, 320, 89);
    }

    @Test
    void infoAndCreditsSlideUpAndTheirLinksOpen() {
        start(null);
        assertPanelSlides("infoScreen", 320, 368, 320, 989);

        tap(320, 89);
        step(1.2f);
        tap(80, 188);
        tap(500, 980);
        tap(220, 185);
        tap(560, 208);
        // openedLinks records each URI in the order its button was tapped.
        assertEquals(Arrays.asList("http://www.studio.example", "mailto:feedback@studio.example", "http://www.studio.example/apps",
                "http://www.studio.example/facebook"), openedLinks);
        step(1);
        assertPanelSlides("creditsScreen", 320, 89, 120, 1002);
    }

    @Test
    void muteSilencesEverySoundAndTheNextStartKeepsIt() {
        start(null);
        // The button at 47, 89 toggles sound. While sound is off, the mute button reads unchecked,
        // and the TRANSFER sound from opening the high-score panel stays silent.
        tap(47, 89);
        assertFalse(PreferencesManager.getInstance().isSoundEnabled());
        assertFalse(((ImageButton) actor("muteButton")).isChecked());
        log.clear();
        tap(320, 473);
        assertFalse(played("TRANSFER"));

        // The restart reads the stored sound setting, so sound stays off until the button is
        // tapped again.
        restart();
        assertFalse(((ImageButton) actor("muteButton")).isChecked());
        tap(320, 473);
        assertFalse(played("TRANSFER"));

        tap(47, 89);
        assertTrue(PreferencesManager.getInstance().isSoundEnabled());
        tap(320, 473);
        assertTrue(played("TRANSFER"));
    }

    @Test
    void signInShowsSignOutAndTheServiceButtons() {
        start(null);
        tap(320, 263);
        for (String name : new String[] {"signOutButton", "achievementsButton", "leaderboardsButton"}) assertTrue(actor(name).isVisible(), name);
        assertFalse(actor("signInButton").isVisible());
        tap(47, 189);
        tap(47, 289);
        assertTrue(log.stream().anyMatch(line -> line.startsWith("openAchievements")));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("openLeaderboards")));

        // The sign-in flag is stored, so a restart still shows the signed-in buttons. A second tap
        // at 320, 263 signs out and clears the flag.
        restart();
        assertTrue(actor("signOutButton").isVisible());
        assertTrue(actor("achievementsButton").isVisible());
        tap(320, 263);
        assertTrue(actor("signInButton").isVisible());
        assertFalse(actor("leaderboardsButton").isVisible());
        assertFalse(PreferencesManager.getInstance().isSignedinGoogle());
    }

    @Test
    void rateOpensTheRatingLink() {
        start(null);
        // The rate button hands the rating link to Gdx.net, and that link is the only one opened.
        tap(611, 274);
        assertEquals(Arrays.asList("http://www.studio.example/rate"), openedLinks);
    }
}
