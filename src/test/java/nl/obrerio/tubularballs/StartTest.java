/*
 * Starting with no argument and waiting half a second must leave the main menu showing.
 */
package nl.obrerio.tubularballs;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

import nl.obrerio.tubularballs.screen.MainMenuScreen;

class StartTest {

    @Test
    void startOpensTheMainMenu() {
        TubularBalls game = Harness.start(null);
        Harness.step(0.5f);
        assertInstanceOf(MainMenuScreen.class, game.getScreen());
    }
}
