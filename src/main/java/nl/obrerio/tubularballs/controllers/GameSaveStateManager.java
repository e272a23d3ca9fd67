/*
 * Saves and restores an unfinished game as strings in preferences, under the keys grid,
 * scoremanager, stats and nextBall. The grid and the next ball are stored as JSON, while score and
 * stats round-trip through their own toString() and string constructors. isStateAvailable() looks
 * only at the grid key, so clearState() emptying that key is what marks the save as gone.
 */
package nl.obrerio.tubularballs.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;

import nl.obrerio.tubularballs.TubularBalls;
import nl.obrerio.tubularballs.model.Ball;
import nl.obrerio.tubularballs.screen.GameScreen;

public class GameSaveStateManager
{
    public static void saveState(GridManager grid, ScoreManager score, StatsManager stats, Ball.BallType nextBall)
    {
        Json json = new Json();

        String jsonString = json.toJson(grid.getGrid());
        PreferencesManager.getInstance().saveState("grid", jsonString);
        String scoreManagerString = score.toString();
        PreferencesManager.getInstance().saveState("scoremanager", scoreManagerString);
        // The menu shows this as the saved game's score; a new game has not written it yet.
        PreferencesManager.getInstance().setCurrentScore(score.getScore());
        String statsString = stats.toString();
        PreferencesManager.getInstance().saveState("stats", statsString);
        PreferencesManager.getInstance().saveState("nextBall", json.toJson(nextBall));
        Gdx.app.log(TubularBalls.LOG, scoreManagerString);
    }

    public static void clearState()
    {
        // nextBall is not cleared; the empty grid alone is enough to make isStateAvailable()
        // return false.
        PreferencesManager.getInstance().saveState("grid", "");
        PreferencesManager.getInstance().saveState("scoremanager", "");
        PreferencesManager.getInstance().saveState("stats", "");
    }

    public static boolean isStateAvailable()
    {
        return !PreferencesManager.getInstance().loadState("grid").equals("");
    }

    /**
     * The three managers are rebuilt from their stored strings and handed to the screen together;
     * the next ball goes over as its raw JSON string.
     */
    public static void loadState(GameScreen gameScreen)
    {
        String gridJsonString = PreferencesManager.getInstance().loadState("grid");
        GridManager gridManager = new GridManager(gameScreen, gridJsonString);
        String scoreString = PreferencesManager.getInstance().loadState("scoremanager");
        ScoreManager scoreManager = new ScoreManager(scoreString);
        String statsString = PreferencesManager.getInstance().loadState("stats");
        StatsManager statsManager = new StatsManager(statsString);
        gameScreen.setStatedManagers(gridManager, scoreManager, statsManager);
        gameScreen.setNextBall(PreferencesManager.getInstance().loadState("nextBall"));
    }
}
