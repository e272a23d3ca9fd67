/*
 * Tests the daily limit on free games and the premium licence through taps on the menu. A day
 * allows five free games. services.paid decides whether a purchase succeeds, and a bought licence
 * is stored as 666 under the delegate's key. With that licence, New Game always opens a game and
 * ads stay hidden on the menu and the results. Every test begins with start, so each one begins
 * from cleared preferences.
 */
package nl.obrerio.tubularballs;

import static nl.obrerio.tubularballs.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;

import org.junit.jupiter.api.Test;

import nl.obrerio.tubularballs.controllers.LicenseManager;
import nl.obrerio.tubularballs.controllers.PreferencesManager;
import nl.obrerio.tubularballs.controllers.ScoreManager;
import nl.obrerio.tubularballs.desktop.PhoneServicesStandIn;
import nl.obrerio.tubularballs.screen.GameScreen;
import nl.obrerio.tubularballs.screen.MainMenuScreen;

class LicenceTest {
    /**
     * The licence is stored and read under this key, the same key the game gets from its services.
     */
    static final String KEY = new PhoneServicesStandIn().getKey();

    /**
     * Marks the tutorial seen and the last play as now, so the count set afterwards counts as
     * today's.
     */
    static void playedToday(int games) {
        PreferencesManager.getInstance().setTutorialSeen(true);
        PreferencesManager.getInstance().updateLastPlayed();
        PreferencesManager.getInstance().setGamesPlayedToday(games);
    }

    /** Premium the way a player gets it: a paid purchase, then a new start that reads the licence. */
    static void buyPremium() {
        services.paid = true;
        // The tap at 320, 683 is the buy button, and the purchase completes inside it.
        tap(320, 683);
        // The restart builds a fresh LicenseManager, which then reads the stored licence.
        restart();
    }

    static boolean buyShown() {
        return ((ImageButton) get(game.getScreen(), "buyButton")).isVisible();
    }

    @Test
    void newGameSpendsAFreeGameAndWithNoneLeftStartsNothing() {
        // Four games played leave 1 free game. Spending it and ending the game leaves 0.
        start(() -> playedToday(4));
        assertTrue(showing("FREE GAMES REMAINING TODAY: 1"));
        tap(320, 788);
        step(1.2f);
        assertInstanceOf(GameScreen.class, game.getScreen());
        tap(320, 44);
        step(0.5f);
        assertTrue(showing("FREE GAMES REMAINING TODAY: 0"));

        log.clear();
        tap(320, 788);
        step(1.2f);
        // With no free game left, New Game only plays the WRONG sound and the menu stays.
        assertTrue(played("WRONG"));
        assertInstanceOf(MainMenuScreen.class, game.getScreen());

        // A tap at 320, 891 still opens a game screen while the count stays at 5, so that path
        // spends no free game.
        tap(320, 891);
        step(1);
        assertInstanceOf(GameScreen.class, game.getScreen());
        assertEquals(5, PreferencesManager.getInstance().getGamesPlayedToday());
    }

    @Test
    void anUnpaidPurchaseChangesNothing() {
        start(null);
        tap(320, 683);
        assertEquals(0, PreferencesManager.getInstance().getLicence(KEY));
        assertTrue(buyShown());
        assertFalse(LicenseManager.getInstance(services).isProEnabled());
        assertTrue(showing("FREE GAMES REMAINING TODAY: 5"));
    }

    @Test
    void aPaidPurchaseUnlocksPremiumAtOnce() {
        start(() -> playedToday(5));
        services.paid = true;
        tap(320, 683);
        // The licence is stored during the tap itself, and the buy button hides without a restart.
        assertEquals(666, PreferencesManager.getInstance().getLicence(KEY));
        assertFalse(buyShown());

        tap(320, 788);
        step(1.2f);
        assertInstanceOf(GameScreen.class, game.getScreen());
        tap(320, 44);
        step(0.5f);
        assertTrue(showing("Premium unlocked"));
        assertFalse(services.adsShown);
    }

    @Test
    void aStoredLicenceAllowsAnyNumberOfGames() {
        // Nine games played today would leave none, yet the licence lets New Game through.
        start(() -> playedToday(9));
        buyPremium();
        assertTrue(showing("Premium unlocked"));
        assertFalse(buyShown());
        tap(320, 788);
        step(1.2f);
        assertInstanceOf(GameScreen.class, game.getScreen());
    }

    @Test
    void adsShowOnTheMenuAndResultsOnlyWithoutPremium() {
        // Runs the same steps without and with premium. During play the ads are hidden either way.
        for (boolean premium : new boolean[] {false, true}) {
            start(() -> playedToday(0));
            if (premium) buyPremium();
            assertEquals(!premium, services.adsShown);
            tap(320, 788);
            step(1.2f);
            assertFalse(services.adsShown);
            // A grid with no line, plus a score state, ends the game, and three seconds later the
            // results are up.
            fill(PlayTest.NO_LINE, new ScoreManager("0,0,0,3,0,500,5000"));
            step(3);
            assertEquals(!premium, services.adsShown);
        }
    }

    @Test
    void freeGamesFollowTheCalendarDay() {
        start(null);
        Preferences stored = Gdx.app.getPreferences("tubularballs");
        PreferencesManager preferences = PreferencesManager.getInstance();
        LicenseManager licence = LicenseManager.getInstance(services);
        long day = 24 * 60 * 60 * 1000L;

        // With the preferences empty, asking for the free games stamps a last-played time and
        // gives 5.
        stored.clear();
        assertEquals(5, licence.calculateFreeGamesRemaining());
        assertNotEquals(0, preferences.getLastPlayed());

        preferences.setGamesPlayedToday(2);
        assertEquals(3, licence.calculateFreeGamesRemaining());

        // A last play two days back resets the stored count to 0 and gives the full 5.
        stored.putLong("lastplayed", System.currentTimeMillis() - 2 * day);
        preferences.setGamesPlayedToday(5);
        assertEquals(5, licence.calculateFreeGamesRemaining());
        assertEquals(0, preferences.getGamesPlayedToday());

        // A last play a day ahead gives no free games.
        stored.putLong("lastplayed", System.currentTimeMillis() + day);
        assertEquals(0, licence.calculateFreeGamesRemaining());
    }
}
