/*
 * Runs the play screen of a ball-dropping game. The constructor builds the scene2d actors
 * (background, four tubes, overlay, labels and a preview button for the next ball) inside one
 * group laid out in virtual coordinates. Tube touches become balls handed to GridManager, which is
 * stepped once per frame from render. The public event methods (ballDropped, winlineFound,
 * roundOver, setBlinking) update ScoreManager, StatsManager, achievements and labels. The grid,
 * score, stats and next ball are saved through GameSaveStateManager when the player leaves, and
 * setStatedManagers and setNextBall restore them. While showTutorial is true, tube drops and skips
 * are ignored.
 */
package nl.obrerio.tubularballs.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Json;

import java.util.ArrayList;
import java.util.Random;

import nl.obrerio.tubularballs.TubularBalls;
import nl.obrerio.tubularballs.controllers.GameSaveStateManager;
import nl.obrerio.tubularballs.controllers.GridManager;
import nl.obrerio.tubularballs.controllers.LicenseManager;
import nl.obrerio.tubularballs.controllers.PreferencesManager;
import nl.obrerio.tubularballs.controllers.ScoreManager;
import nl.obrerio.tubularballs.controllers.SoundManager;
import nl.obrerio.tubularballs.controllers.StatsManager;
import nl.obrerio.tubularballs.model.Ball;
import nl.obrerio.tubularballs.model.Ball.BallType;
import nl.obrerio.tubularballs.model.Highscore;
import nl.obrerio.tubularballs.util.AchievementIds;
import nl.obrerio.tubularballs.util.FontFactory;

public class GameScreen extends AbstractScreen {

    /**
     * All six styles use the same bold font at size 33 or 60. The play styles share one light cyan
     * colour, while each results style has a white version and a black version so the numbers can
     * be drawn over a shadow.
     */
    private Label.LabelStyle numberLabelStyle = new Label.LabelStyle(FontFactory.getInstance().getFont(FontFactory.FontName.STANDARD_BOLD, 33), new Color(87f / 255f, 1, 254f / 255f, 1));
    private Label.LabelStyle overlayLabelStyle = new Label.LabelStyle(FontFactory.getInstance().getFont(FontFactory.FontName.STANDARD_BOLD, 60), new Color(87f / 255f, 1, 254f / 255f, 1));
    private Label.LabelStyle resultsScoreScreenLabelStyle = new Label.LabelStyle(FontFactory.getInstance().getFont(FontFactory.FontName.STANDARD_BOLD, 60), new Color(1f, 1f, 1f, 1));
    private Label.LabelStyle resultsScoreShadowScreenLabelStyle = new Label.LabelStyle(FontFactory.getInstance().getFont(FontFactory.FontName.STANDARD_BOLD, 60), new Color(0f, 0f, 0f, 1));
    private Label.LabelStyle resultsScreenLabelStyle = new Label.LabelStyle(FontFactory.getInstance().getFont(FontFactory.FontName.STANDARD_BOLD, 33), new Color(1f, 1f, 1f, 1));
    private Label.LabelStyle resultsScreenShadowLabelStyle = new Label.LabelStyle(FontFactory.getInstance().getFont(FontFactory.FontName.STANDARD_BOLD, 33), new Color(0f, 0f, 0f, 1));

    /**
     * Ball sprites are looked up by the BallType name in lower case, so every type needs a
     * matching region in this atlas.
     */
    private TextureAtlas ballsAtlas;
    private TextureAtlas tutorialAtlas;

    /**
     * Created in the constructor, then replaced by setStatedManagers when a saved game is
     * restored.
     */
    private GridManager gridManager;
    private ScoreManager scoreManager;
    private StatsManager statsManager;

    /**
     * Holds every gameplay actor, including each ball. It is placed at the virtual origin, so
     * child positions are given in layout units.
     */
    private WidgetGroup gameGroup;
    /**
     * Always four. The array index is the tube index passed to GridManager and the index used by
     * the tube listeners.
     */
    private ImageButton[] tubes;
    private Image background;
    private Image overlay;
    private Image machineBack;
    private Image previewBackground;
    private ImageButton backToMenuButton;

    private Label instructionLabel;
    private Label scoreLabel;
    private Label highScoreLabel;
    private Label skipsLabel;
    private Label roundsLabel;

    /**
     * The type that the next addBall creates and that the preview button shows. It is also saved
     * with the game state.
     */
    private Ball.BallType nextBall;

    /**
     * While true, touches on a tube that has room drop nothing. Only setBlinking changes it.
     */
    private boolean isBlinking;

    private ImageButton previewSkipButton;
    private ImageButton[] tutorialScreens;

    /**
     * Index of the tutorial page on screen. It reaches 6 after the last page is tapped.
     */
    private int currentPage;

    /**
     * Set by createTutorial and cleared after the sixth page. While set, it blocks ball drops and
     * skips.
     */
    private boolean showTutorial;

    /**
     * Chooses in dispose between saving the game and clearing the saved state.
     */
    private boolean quitDueGameOver;

    /**
     * Assigned only in createTutorial. currentHint cycles through 0 to 3.
     */
    private String[] hints;
    private int currentHint;

    public GameScreen(final TubularBalls game) {
        super(game);

        setTextureAtlas(game.assets.getGameScreenAtlas());

        ballsAtlas = game.assets.getBallsAtlas();
        tutorialAtlas = game.assets.getTutorialsAtlas();

        // The grid manager is given this screen. Its tube baseline of 365 matches the y of the
        // tubes placed below.
        gridManager = new GridManager(this);

        gridManager.setRelativeTubeY(365f);
        scoreManager = new ScoreManager();
        statsManager = new StatsManager();

        gameGroup = new WidgetGroup();

        tubes = new ImageButton[4];

        tubes[0] = new ImageButton(new SpriteDrawable(getTextureAtlas().createSprite("tube1")));
        tubes[1] = new ImageButton(new SpriteDrawable(getTextureAtlas().createSprite("tube2")));
        tubes[2] = new ImageButton(new SpriteDrawable(getTextureAtlas().createSprite("tube3")));
        tubes[3] = new ImageButton(new SpriteDrawable(getTextureAtlas().createSprite("tube4")));

        background = new Image(new SpriteDrawable(getTextureAtlas().createSprite("background")));
        overlay = new Image(new SpriteDrawable(getTextureAtlas().createSprite("overlay")));
        machineBack = new Image(new SpriteDrawable(getTextureAtlas().createSprite("machineback")));
        previewBackground = new Image(new SpriteDrawable(getTextureAtlas().createSprite("previewbackground")));

        backToMenuButton = new ImageButton(new SpriteDrawable(getTextureAtlas().createSprite("menubutton")));
        // The state is saved before the screen switch, so the game can be restored when the player
        // comes back.
        backToMenuButton.addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log(TubularBalls.LOG, "menu pressed.");
                GameSaveStateManager.saveState(gridManager, scoreManager, statsManager, nextBall);

                GameScreen.this.game.setScreen(game.getMainMenuScreen());
            }
        });

        instructionLabel = new Label("", numberLabelStyle);
        scoreLabel = new Label("", numberLabelStyle);
        highScoreLabel = new Label("", numberLabelStyle);
        skipsLabel = new Label("", numberLabelStyle);
        roundsLabel = new Label("", numberLabelStyle);

        highScoreLabel.setAlignment(Align.bottom, Align.center);
        roundsLabel.setAlignment(Align.bottom, Align.center);

        // The cast applies to the width before the division, so the division is an integer one. A
        // width of 1281 gives 1281 / 2 = 640 and an x of -640.
        int backgroundX = 0 - (int) background.getWidth() / 2;

        background.setPosition(backgroundX, calculateVirtualY(0));
        // Every position set below on a gameGroup child is relative to this virtual origin.
        gameGroup.setPosition(calculateVirtualX(0), calculateVirtualY(0));

        overlay.setPosition(0, 0);
        highScoreLabel.setPosition(1026f / 2 - highScoreLabel.getWidth() / 2f, 1010);

        scoreLabel.setPosition(250f / 2 - scoreLabel.getWidth() / 2f, 1010);
        skipsLabel.setPosition(1006f / 2f, 922);
        roundsLabel.setPosition(250f / 2, 902);

        instructionLabel.setPosition(overlay.getX() + overlay.getWidth() / 2f - instructionLabel.getWidth() / 2f, 78);

        machineBack.setPosition(30f / 2f, 594f / 2f);

        // The tubes are laid out left to right. Tube 0 starts at x 32, and each later tube starts
        // after the previous one's width plus a gap of 35, or 36 for the last. With 200-wide tubes
        // this gives 32, 267, 502 and 738.
        tubes[0].setPosition(64f / 2f, 365f);
        tubes[1].setPosition(tubes[0].getX() + tubes[0].getWidth() + 70f / 2f, 365f);
        tubes[2].setPosition(tubes[1].getX() + tubes[1].getWidth() + 70f / 2f, 365f);
        tubes[3].setPosition(tubes[2].getX() + tubes[2].getWidth() + 36f, 365f);

        previewBackground.setPosition(490f / 2f, 952f);

        // Centred on the overlay and placed 16 units above its bottom edge.
        backToMenuButton.setPosition(overlay.getX() + overlay.getWidth() / 2f - backToMenuButton.getWidth() / 2f, 32f / 2f);

        // The labels are filled before the first frame, so they show the manager values at once
        // and are never blank.
        updateHighScoreLabel();
        updateScoreLabel();
        updateSkipsLabel();
        updateRoundsLabel();

        // The tube listeners are registered here, before the tubes are added to the group by
        // addTopLayerActors.
        setTubeListeners();

        stage.addActor(background);
        gameGroup.addActor(previewBackground);
        gameGroup.addActor(machineBack);

        // The first selection creates the preview button and adds it to gameGroup. Because this
        // happens before addTopLayerActors, the tubes and overlay sit above it.
        selectNextBall();

        addTopLayerActors();

        // The overlay covers the play area. Turning off its touch lets taps reach the tubes and
        // the preview button below it.
        overlay.setTouchable(Touchable.disabled);

        stage.addActor(gameGroup);
        // The tutorial is built only for a player who has not yet seen it. Otherwise showTutorial
        // stays false and input works at once.
        if (!PreferencesManager.getInstance().isTutorialSeen()) {
            createTutorial();
        }

        TubularBalls.delegate.showAds(false);
    }

    /**
     * Swaps in restored managers and rebuilds the ball actors from their grid. The tube baseline
     * is set again because the incoming GridManager may not have it. The grid is read as
     * [tube][slot] with four tubes of four slots, and empty slots are null. Each ball falls from
     * the tube mouth to y = 365 + 108 * slot, so slot 2 lands at 581. A drop sound plays once for
     * each restored ball.
     */
    public void setStatedManagers(GridManager gridManager, ScoreManager scoreManager, StatsManager statsManager) {
        this.gridManager = gridManager;
        this.gridManager.setRelativeTubeY(365f);
        this.scoreManager = scoreManager;
        this.statsManager = statsManager;

        Ball[][] grid = gridManager.getGrid();
        for (int tube = 0; tube < 4; tube++) {
            for (int ballIdx = 0; ballIdx < 4; ballIdx++) {
                Ball ball = grid[tube][ballIdx];
                if (ball != null) {
                    dropBall(ball, tube);
                    // It falls into its slot marked as animating, so the grid does not count it
                    // as a newly dropped ball.
                    ball.setAnimating(true);
                    ball.addAction(Actions.sequence(Actions.moveTo(ball.getX(), 365f + 108f * ballIdx, 0.4f, Interpolation.pow2In), Actions.run(() -> ball.setAnimating(false))));
                }
            }
        }

        updateHighScoreLabel();
        updateScoreLabel();
        updateSkipsLabel();
        updateRoundsLabel();
    }

    /**
     * Builds six tutorial pages waiting off screen to the right and slides the first one in. Each
     * tap on a page slides that page out to the left and the next page in. After the sixth tap,
     * the achievement is unlocked, the tutorial is stored as seen, input is released and the hint
     * loop starts. hints is only assigned at the end of this method, so showNextHint depends on
     * this method having run.
     */
    private void createTutorial() {
        showTutorial = true;
        tutorialScreens = new ImageButton[6];

        for (int i = 1; i < 7; i++) {
            ImageButton button = new ImageButton(new SpriteDrawable(tutorialAtlas.createSprite("screen_" + i)));

            // The start x uses the real screen width plus the page width, which places each page
            // fully past the right edge.
            float originalX = Gdx.graphics.getWidth() + button.getWidth();
            Gdx.app.log(TubularBalls.LOG, "" + originalX);

            button.setPosition(originalX, calculateVirtualY(100));
            button.addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Turning off touch on the tapped page keeps a second tap during its slide
                    // from moving the page count forward twice.
                    tutorialScreens[currentPage].setTouchable(Touchable.disabled);

                    // The counter is raised before the animations, so currentPage - 1 is the page
                    // leaving and currentPage is the page coming in.
                    currentPage++;

                    // Move current screen out of view
                    tutorialScreens[currentPage - 1].addAction(Actions.parallel(
                            Actions.fadeOut(0.5f),
                            Actions.moveTo(calculateRealX(0 - tutorialScreens[currentPage - 1].getWidth() / virtualViewport.getScale()), tutorialScreens[currentPage - 1].getY(), 0.6f, Interpolation.pow2)
                            , new Action() {
                                // The parallel action calls this on every frame of the slide, so
                                // the end of the tutorial is handled once, on the first frame of
                                // the last page's slide-out.
                                @Override
                                public boolean act(float delta) {
                                    // Check if it is the last screen, kill tutorial
                                    if (currentPage >= 6 && showTutorial) {
                                        TubularBalls.delegate.unlockAchievement(AchievementIds.achievementGettingTheHangOfThings);

                                        // Mark tutorial as seen in preferences
                                        PreferencesManager.getInstance().setTutorialSeen(true);
                                        showTutorial = false;
                                        showNextHint();
                                    }
                                    return true;
                                }
                            }));

                    // Move in next screen
                    if (currentPage < 6) {
                        tutorialScreens[currentPage].addAction(Actions.moveTo(calculateVirtualX(0), tutorialScreens[currentPage].getY(), 0.9f, Interpolation.pow2Out));
                    }
                }
            });

            tutorialScreens[i - 1] = button;
            stage.addActor(button);
        }

        // Pages start at index 0. Each tap raises the index by one, from 0 up to 6.
        currentPage = 0;

        tutorialScreens[currentPage].addAction(Actions.moveTo(calculateVirtualX(0), tutorialScreens[currentPage].getY(), 0.8f, Interpolation.pow2));

        hints = new String[4];
        hints[0] = "Press a tube to drop ball";
        hints[1] = "Line up four identical balls";
        hints[2] = "Rainbow balls go anywhere";
        hints[3] = "The black ball flushes a tube";
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void render(float delta) {
        // Stage actions and drawing run first, then the grid is advanced once per frame.
        super.render(delta);

        gridManager.updateGrid();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
    }

    /**
     * Shows hints[currentHint] and advances the index, wrapping from 3 back to 0. It waits five
     * seconds, then queues a fresh copy of itself on the stage, so the hints repeat 0, 1, 2, 3, 0
     * with no end. Each call starts one more loop, so calling it twice makes two loops run side by
     * side.
     */
    public void showNextHint() {
        stage.addAction(Actions.sequence(new Action() {
            @Override
            public boolean act(float delta) {
                setInstruction(hints[currentHint]);

                currentHint++;

                if (currentHint > 3) {
                    currentHint = 0;
                }

                return true;
            }
        }, Actions.delay(5), new Action() {
            @Override
            public boolean act(float delta) {
                showNextHint();

                return true;
            }
        }));
    }

    /**
     * Adding an actor that the group already holds leaves it in place, so each is also moved to the
     * end of the child list. Calling this again therefore puts the tubes, overlay, labels and menu
     * button back on top of any ball added since.
     */
    public void addTopLayerActors() {
        for (ImageButton t : tubes) {
            gameGroup.addActor(t);
        }
        gameGroup.addActor(overlay);
        gameGroup.addActor(scoreLabel);
        gameGroup.addActor(highScoreLabel);
        gameGroup.addActor(instructionLabel);
        gameGroup.addActor(roundsLabel);
        gameGroup.addActor(skipsLabel);
        gameGroup.addActor(backToMenuButton);
        for (Actor actor : new Actor[] {tubes[0], tubes[1], tubes[2], tubes[3], overlay, scoreLabel, highScoreLabel, instructionLabel, roundsLabel, skipsLabel, backToMenuButton}) {
            actor.toFront();
        }
    }

    /**
     * The four listeners differ only in their tube index. A full tube always plays the wrong
     * sound, even during blinking or the tutorial. A tube with room drops the next ball only when
     * neither of those is active.
     */
    public void setTubeListeners() {
        tubes[0].addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log(TubularBalls.LOG, "button pressed.");

                // Check if tube is full
                if (gridManager.canAddBallToTube(0)) {
                    if (!isBlinking && !showTutorial) {
                        addBall(0);
                    }
                } else {
                    SoundManager.getInstance().play(SoundManager.TubularSound.WRONG);
                }

            }
        });
        tubes[1].addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log(TubularBalls.LOG, "button pressed.");

                // Check if tube is full
                if (gridManager.canAddBallToTube(1)) {
                    if (!isBlinking && !showTutorial) {
                        addBall(1);
                    }
                } else {
                    SoundManager.getInstance().play(SoundManager.TubularSound.WRONG);
                }
            }
        });
        tubes[2].addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log(TubularBalls.LOG, "button pressed.");

                // Check if tube is full
                if (gridManager.canAddBallToTube(2)) {
                    if (!isBlinking && !showTutorial) {
                        addBall(2);
                    }
                } else {
                    SoundManager.getInstance().play(SoundManager.TubularSound.WRONG);
                }
            }
        });
        tubes[3].addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log(TubularBalls.LOG, "button pressed.");

                // Check if tube is full
                if (gridManager.canAddBallToTube(3)) {
                    if (!isBlinking && !showTutorial) {
                        addBall(3);
                    }
                } else {
                    SoundManager.getInstance().play(SoundManager.TubularSound.WRONG);
                }
            }
        });

    }

    /**
     * The instant fade-out before the fade-in restarts the animation, so a repeated call on
     * visible text still flashes in.
     */
    public void setInstruction(String aInstruction) {
        instructionLabel.setText(aInstruction);
        instructionLabel.setAlignment(Align.bottom, Align.center);
        instructionLabel.invalidate();
        instructionLabel.addAction(Actions.sequence(Actions.fadeOut(0), Actions.fadeIn(0.2f)));
    }

    public void clearInstructions() {
        instructionLabel.setText("");
        instructionLabel.addAction(Actions.fadeOut(0.2f));
    }

    /**
     * The ball is created from nextBall at the top of the tube, three units in from its left edge.
     * The top layer is then raised again so the ball draws behind the tube and the overlay. Only
     * after GridManager has the ball is a new next ball chosen, so the ball dropped is always the
     * one that was previewed.
     */
    public void addBall(int tubeIndex) {
        Ball ball = new Ball(nextBall, ballsAtlas.createSprite(nextBall.name().toLowerCase()));
        ball.setPosition(tubes[tubeIndex].getX() + 3f, tubes[tubeIndex].getY() + tubes[tubeIndex].getHeight());

        gameGroup.addActor(ball);
        addTopLayerActors();

        gridManager.addBall(ball, tubeIndex);

        SoundManager.getInstance().play(SoundManager.TubularSound.BALl_DROP_2);
        setInstruction("Whoosh");

        selectNextBall();
    }

    /**
     * Works like addBall, but does not register the ball with GridManager and does not change
     * nextBall. It is used for balls that a restored grid already holds.
     */
    private void dropBall(Ball ball, int tubeIndex) {
        ball.setPosition(tubes[tubeIndex].getX() + 3f, tubes[tubeIndex].getY() + tubes[tubeIndex].getHeight());

        gameGroup.addActor(ball);
        addTopLayerActors();

        SoundManager.getInstance().play(SoundManager.TubularSound.BALl_DROP_2);
    }


    /**
     * Picks the next ball type and shows it on the preview button.
     */
    public void selectNextBall() {
        Random randomizer = new Random();

        //
        // CHANCES:
        //
        // Rainbow: 10%
        // Silver: 10%
        // Orange: 10%
        // Blue: 10%
        // Red: 15%
        // Green: 20% (may turn into black, depending on the ball count)
        // Pink: 25%
        int randomNumber = randomizer.nextInt(1001);

        // The default is pink, which covers every value from 750 up that no branch below catches.
        nextBall = BallType.PINK;

        if (randomNumber < 100) {
            nextBall = BallType.RAINBOW;
        } else if (randomNumber < 100 + 100) {
            nextBall = BallType.SILVER;
        } else if (randomNumber < 100 + 100 + 100) {
            nextBall = BallType.ORANGE;
        } else if (randomNumber < 100 + 100 + 100 + 200) {
            nextBall = BallType.GREEN;
            // Check if we will drop Black Ball

            int flushChance = randomizer.nextInt(17) + randomizer.nextInt(4);
            int ballCount = gridManager.countGrid();

            if (ballCount > 0 && ballCount < 16 && flushChance < ballCount) {
                nextBall = BallType.BLACK;
            }
        } else if (randomNumber < 100 + 100 + 100 + 200 + 100) {
            nextBall = BallType.BLUE;
        } else if (randomNumber < 100 + 100 + 100 + 200 + 100 + 150) {
            nextBall = BallType.RED;
        }

        // The first call creates the button, its skip listener and its position. Later calls only
        // replace the ball image in the button's style.
        if (previewSkipButton == null) {
            previewSkipButton = new ImageButton(new SpriteDrawable(ballsAtlas.createSprite(nextBall.name().toLowerCase())));
            previewSkipButton.addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    Gdx.app.log(TubularBalls.LOG, "Skip");

                    if (!showTutorial) {
                        handleSkipButton();
                    }
                }
            });
            // Group coordinates (265, 962). These match the position used in setNextBall.
            previewSkipButton.setPosition(530f / 2f, 1924f / 2f);
            gameGroup.addActor(previewSkipButton);
        } else {
            previewSkipButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, new SpriteDrawable(ballsAtlas.createSprite(nextBall.name().toLowerCase())), null, null));
        }
    }

    /**
     * The new ball is chosen before the skip is used up. An empty skip count only plays the wrong
     * sound and leaves nextBall unchanged.
     */
    public void handleSkipButton() {
        if (scoreManager.canSkip()) {
            selectNextBall();
            SoundManager.getInstance().play(SoundManager.TubularSound.SKIP);
            scoreManager.useSkip();
            updateSkipsLabel();
        } else {
            SoundManager.getInstance().play(SoundManager.TubularSound.WRONG);
        }
    }

    /**
     * Each landed ball counts toward the stats. A black ball flushes its own tube.
     */
    public void ballDropped(Ball ball, int tubeIndex, int ballIndex) {
        TubularBalls.delegate.unlockAchievement(AchievementIds.achievementTheFirstBall);
        SoundManager.getInstance().play(SoundManager.TubularSound.BALL_HIT);
        statsManager.incrementBallsDropped();

        if (ball.getType() == BallType.BLACK) {
            gridManager.flushTube(tubeIndex, true);
        }

    }

    /**
     * Adds the line's score and bonuses, updates stats and achievements, and shows the line value
     * on the overlay.
     */
    public void winlineFound(BallType lineType, int multiplier, int winlineHeight, boolean diagonal) {
        int extra = 0;

        // The bonus applies only when countGrid reports zero, meaning the board was cleared. The
        // bonus is 50 per unit of line height, plus 125 for a diagonal. A height-3 diagonal gives
        // 150 + 125 = 275.
        if (gridManager.countGrid() == 0) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievementEmptyTubes);
            statsManager.incrementFieldsCleared();
            extra += winlineHeight * 50;

            if (diagonal) {
                extra += 125;
            }
        }

        if (multiplier > 1) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievementCombo);
        }

        scoreManager.addScoreForBallType(lineType, multiplier, extra);

        // The line value is worked out again here for the stats and the overlay. With
        // calculateScore at 40, an extra of 275 and a multiplier of 2, it gives (40 + 275) * 2 =
        // 630.
        int score = (scoreManager.calculateScore(lineType) + extra) * multiplier;

        statsManager.setHighestScoreLine(score);
        statsManager.incrementWinlines();

        // Rainbow line at height 3 awards an extra round
        if (lineType == BallType.RAINBOW && winlineHeight == 3) {
            scoreManager.awardRound();
            statsManager.incrementRoundsEarned();
            updateRoundsLabel();
            SoundManager.getInstance().play(SoundManager.TubularSound.EXTRA_LIFE);
        }

        if (lineType == BallType.RAINBOW) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievementRainbowsAllTheWay);
        }

        // Check achievements
        long totalScore = scoreManager.getScore();
        // Each threshold is tested on its own. One large jump therefore unlocks every lower level
        // as well, and the unlocks are sent again on every later line.
        if (totalScore >= 500) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievement500);
        }
        if (totalScore >= 1000) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievement1000);
        }
        if (totalScore >= 1500) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievement1500);
        }
        if (totalScore >= 2000) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievement2000);
        }
        if (totalScore >= 3000) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievement3000);
        }
        if (totalScore >= 4000) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievement4000);
        }
        if (totalScore >= 5000) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievement5000);
        }
        if (totalScore >= 7500) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievement7500);
        }
        if (totalScore >= 10000) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievement10000);
        }

        // A line can change the score, high score, skips and rounds, so all four labels are
        // refreshed.
        updateScoreLabel();
        updateHighScoreLabel();
        updateSkipsLabel();
        updateRoundsLabel();

        showOverlayText("" + score, null);
    }

    public void updateScoreLabel() {
        String scoreString = "" + scoreManager.getScore();


        scoreLabel.setText(scoreString);
        scoreLabel.setAlignment(Align.bottom, Align.center);
        scoreLabel.invalidate();
    }

    public void updateRoundsLabel() {
        roundsLabel.setText("" + scoreManager.getRounds());
        highScoreLabel.setAlignment(Align.bottom, Align.center);
        roundsLabel.invalidate();
    }

    public void updateSkipsLabel() {
        skipsLabel.setText("" + scoreManager.getSkips());
        skipsLabel.setAlignment(Align.bottom, Align.center);
        skipsLabel.invalidate();
    }

    public void updateHighScoreLabel() {
        String highScoreString = "" + scoreManager.getHighScore();

        highScoreLabel.setText(highScoreString);
        highScoreLabel.setAlignment(Align.bottom, Align.center);
        highScoreLabel.invalidate();
    }


    /**
     * GridManager-side code uses this to stop tube input while a line blinks. The tube listeners
     * read the flag through isBlinking.
     */
    public void setBlinking(boolean toSet) {
        Gdx.app.log(TubularBalls.LOG, "Setting blinking to: " + toSet);
        isBlinking = toSet;
    }

    public boolean isBlinking() {
        return isBlinking;
    }

    /**
     * If a round is left, it is spent and "Tubes full" is shown. "Last round" follows only if that
     * left zero rounds. Otherwise the saved state is cleared, so a finished game cannot be
     * resumed. The "Game Over" text then fades the board and opens the results screen.
     */
    public void roundOver() {
        Gdx.app.log(TubularBalls.LOG, "Round over");

        if (scoreManager.hasRoundLeft()) {
            scoreManager.useRound();
            updateRoundsLabel();
            SoundManager.getInstance().play(SoundManager.TubularSound.LIFE_GONE);
            showOverlayText("Tubes full", new Action() {
                @Override
                public boolean act(float delta) {

                    // This runs after "Tubes full" has finished its rise and fade, so the two
                    // texts do not overlap.
                    if (scoreManager.getRounds() == 0) {
                        showOverlayText("Last round", null);
                    }

                    return true;
                }
            });
        } else {
            GameSaveStateManager.clearState();
            SoundManager.getInstance().play(SoundManager.TubularSound.GAME_OVER);
            showOverlayText("Game Over", new Action() {
                @Override
                public boolean act(float delta) {
                    gameGroup.addAction(Actions.fadeOut(0.5f));

                    showResultsScreen();
                    return true;
                }
            });

        }
    }

    /**
     * Each call creates a new label on the stage, outside gameGroup, so several texts can be on
     * screen at once. The label starts at calculateRealY(0) and moves to y 0. It then rises to the
     * viewport height while fading over half a second. onFinish runs only after that rise, and
     * then the label removes itself.
     */
    public void showOverlayText(String toShow, Action onFinish) {
        final Label overlayText = new Label(toShow, overlayLabelStyle);
        overlayText.setAlignment(Align.bottom, Align.center);
        overlayText.invalidate();

        stage.addActor(overlayText);

        // The label's own width is subtracted before converting, which centres the text on the
        // overlay.
        float centerX = calculateVirtualX(overlay.getX() + overlay.getWidth() / 2 - overlayText.getWidth() / 2);
        overlayText.setPosition(centerX, calculateRealY(0));

        if (onFinish != null) {
            // When a callback is given, the first move takes 0.8 seconds instead of 1.
            overlayText.addAction(Actions.sequence(Actions.moveTo(centerX, 0, 0.8f, Interpolation.pow2), Actions.parallel(Actions.moveTo(centerX, virtualViewport.getHeight(), 1, Interpolation.pow2), Actions.fadeOut(0.5f)), onFinish, new Action() {
                @Override
                public boolean act(float delta) {
                    overlayText.remove();
                    return true;
                }
            }));
        } else {
            overlayText.addAction(Actions.sequence(Actions.moveTo(centerX, 0, 1, Interpolation.pow2), Actions.parallel(Actions.moveTo(centerX, virtualViewport.getHeight(), 1, Interpolation.pow2), Actions.fadeOut(0.5f)), new Action() {
                @Override
                public boolean act(float delta) {
                    overlayText.remove();
                    return true;
                }
            }));
        }
    }

    /**
     * Reports the final score and end-of-game achievements, and shows ads unless the pro license
     * is enabled. It then builds the results panel. Each statistic has a white label over a black
     * copy offset 2 right and 2 down. The shadows are added to the group first, so they draw
     * underneath.
     */
    private void showResultsScreen() {
        TubularBalls.delegate.postScore(scoreManager.getScore());
        TubularBalls.delegate.unlockAchievement(AchievementIds.achievementFirstGame);
        TubularBalls.delegate.incrementAchievement(AchievementIds.achievementBeginner, 1);
        TubularBalls.delegate.incrementAchievement(AchievementIds.achievementCompetentBallDropper, 1);
        TubularBalls.delegate.incrementAchievement(AchievementIds.achievementProficientBallDropper, 1);
        TubularBalls.delegate.incrementAchievement(AchievementIds.achievementExpertBallDropper, 1);
        TubularBalls.delegate.incrementAchievement(AchievementIds.achievementMasterBallDropper, 1);
        TubularBalls.delegate.showAds(!LicenseManager.getInstance(TubularBalls.delegate).isProEnabled());

        if (scoreManager.getScore() == 0) {
            TubularBalls.delegate.unlockAchievement(AchievementIds.achievementUnlucky);
        }

        final WidgetGroup resultsScreen = new WidgetGroup();

        Image resultsBackground = new Image(getTextureAtlas().createSprite("gameend"));

        Label scoreLabel = new Label("" + scoreManager.getScore(), resultsScoreScreenLabelStyle);
        Label scoreShadowLabel = new Label("" + scoreManager.getScore(), resultsScoreShadowScreenLabelStyle);

        SpriteDrawable cursor = new SpriteDrawable(getTextureAtlas().createSprite("cursor"));
        TextField.TextFieldStyle nameFieldStyle = new TextField.TextFieldStyle(FontFactory.getInstance().getFont(FontFactory.FontName.STANDARD_BOLD, 35),
                new Color(1, 1, 1, 1),
                cursor,
                cursor,
                null);

        // The name field starts empty, and nothing checks its content before it is saved.
        final TextField nameField = new TextField("", nameFieldStyle);

        Label bestMoveLabel = new Label("" + statsManager.getHighestScoreLine(), resultsScreenLabelStyle);
        Label bestMoveLabelShadow = new Label("" + statsManager.getHighestScoreLine(), resultsScreenShadowLabelStyle);

        Label ballsDroppedLabel = new Label("" + statsManager.getBallsDropped(), resultsScreenLabelStyle);
        Label ballsDroppedShadowLabel = new Label("" + statsManager.getBallsDropped(), resultsScreenShadowLabelStyle);

        Label winlinesLabel = new Label("" + statsManager.getWinlines(), resultsScreenLabelStyle);
        Label winlinesShadowLabel = new Label("" + statsManager.getWinlines(), resultsScreenShadowLabelStyle);

        Label fieldsCleared = new Label("" + statsManager.getFieldsCleared(), resultsScreenLabelStyle);
        Label fieldsShadowCleared = new Label("" + statsManager.getFieldsCleared(), resultsScreenShadowLabelStyle);

        Label roundsEarned = new Label("" + statsManager.getRoundsEarned(), resultsScreenLabelStyle);
        Label roundsShadowEarned = new Label("" + statsManager.getRoundsEarned(), resultsScreenShadowLabelStyle);

        // With the fixed 200 width below, the numbers end at labelX + 200 whatever their length.
        scoreLabel.setAlignment(Align.right);
        bestMoveLabel.setAlignment(Align.right);
        ballsDroppedLabel.setAlignment(Align.right);
        winlinesLabel.setAlignment(Align.right);
        fieldsCleared.setAlignment(Align.right);
        roundsEarned.setAlignment(Align.right);

        scoreShadowLabel.setAlignment(Align.right);
        bestMoveLabelShadow.setAlignment(Align.right);
        ballsDroppedShadowLabel.setAlignment(Align.right);
        winlinesShadowLabel.setAlignment(Align.right);
        fieldsShadowCleared.setAlignment(Align.right);
        roundsShadowEarned.setAlignment(Align.right);

        // With the right alignment set above, each number ends at labelX + 200, whatever its
        // length.
        scoreLabel.setWidth(200f);
        bestMoveLabel.setWidth(200f);
        ballsDroppedLabel.setWidth(200f);
        winlinesLabel.setWidth(200f);
        fieldsCleared.setWidth(200f);
        roundsEarned.setWidth(200f);

        scoreShadowLabel.setWidth(200f);
        bestMoveLabelShadow.setWidth(200f);
        ballsDroppedShadowLabel.setWidth(200f);
        winlinesShadowLabel.setWidth(200f);
        fieldsShadowCleared.setWidth(200f);
        roundsShadowEarned.setWidth(200f);

        // All statistic labels share this x. Their y values are spaced down from the score at
        // 1365.
        int labelX = 685;

        resultsScreen.setPosition(calculateVirtualX(0), calculateVirtualY(0));

        scoreLabel.setPosition(resultsScreen.getX() + labelX, resultsScreen.getY() + 1365);
        nameField.setPosition(resultsScreen.getX() + 550f, resultsScreen.getY() + 1245f);
        nameField.setWidth(650f / 2f);

        // The field takes keyboard focus and opens the on-screen keyboard, so typing goes straight
        // to the name.
        stage.setKeyboardFocus(nameField);
        nameField.getOnscreenKeyboard().show(true);

        bestMoveLabel.setPosition(resultsScreen.getX() + labelX, resultsScreen.getY() + 1120);
        ballsDroppedLabel.setPosition(resultsScreen.getX() + labelX, resultsScreen.getY() + 1045);
        winlinesLabel.setPosition(resultsScreen.getX() + labelX, resultsScreen.getY() + 970);
        fieldsCleared.setPosition(resultsScreen.getX() + labelX, resultsScreen.getY() + 900);
        roundsEarned.setPosition(resultsScreen.getX() + labelX, resultsScreen.getY() + 830);

        int shadowXOffset = 2;
        int shadowYOffset = 2;

        scoreShadowLabel.setPosition(scoreLabel.getX() + shadowXOffset, scoreLabel.getY() - shadowYOffset);
        bestMoveLabelShadow.setPosition(bestMoveLabel.getX() + shadowXOffset, bestMoveLabel.getY() - shadowYOffset);
        ballsDroppedShadowLabel.setPosition(ballsDroppedLabel.getX() + shadowXOffset, ballsDroppedLabel.getY() - shadowYOffset);
        winlinesShadowLabel.setPosition(winlinesLabel.getX() + shadowXOffset, winlinesLabel.getY() - shadowYOffset);
        fieldsShadowCleared.setPosition(fieldsCleared.getX() + shadowXOffset, fieldsCleared.getY() - shadowYOffset);
        roundsShadowEarned.setPosition(roundsEarned.getX() + shadowXOffset, roundsEarned.getY() - shadowYOffset);

        ImageButton doneButton = new ImageButton(new SpriteDrawable(getTextureAtlas().createSprite("btndone")));
        // Appends the name and score to the stored high score list and saves it. The panel then
        // slides down out of view before the menu opens.
        doneButton.addListener(new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log(TubularBalls.LOG, "button pressed.");

                ArrayList<Highscore> highscores = PreferencesManager.getInstance().loadHighscores();
                nameField.getOnscreenKeyboard().show(false);

                highscores.add(new Highscore(nameField.getText(), scoreManager.getScore()));

                PreferencesManager.getInstance().saveHighscores(highscores);

                resultsScreen.addAction(Actions.sequence(Actions.moveTo(calculateVirtualX(0), calculateVirtualY(-1136f), 1f, Interpolation.pow2),
                        new Action() {
                            @Override
                            public boolean act(float time) {
                                // The flag is set before the switch, so the save in dispose is
                                // replaced by clearing the state.
                                quitDueGameOver = true;
                                GameScreen.this.game.setScreen(game.getMainMenuScreen());
                                return true;
                            }
                        }
                ));
            }
        });

        resultsScreen.addActor(resultsBackground);

        resultsScreen.addActor(scoreShadowLabel);
        resultsScreen.addActor(bestMoveLabelShadow);
        resultsScreen.addActor(ballsDroppedShadowLabel);
        resultsScreen.addActor(winlinesShadowLabel);
        resultsScreen.addActor(fieldsShadowCleared);
        resultsScreen.addActor(roundsShadowEarned);

        resultsScreen.addActor(scoreLabel);
        resultsScreen.addActor(nameField);
        resultsScreen.addActor(bestMoveLabel);
        resultsScreen.addActor(ballsDroppedLabel);
        resultsScreen.addActor(winlinesLabel);
        resultsScreen.addActor(fieldsCleared);
        resultsScreen.addActor(roundsEarned);

        resultsScreen.addActor(doneButton);

        // The button's left edge sits a quarter of its width to the right of the virtual centre,
        // at y 950.
        float centerX = calculateVirtualX(virtualViewport.getVirtualWidth() / 2f);

        doneButton.setPosition(doneButton.getWidth() / 4f + centerX, 1900 / 2f);

        stage.addActor(resultsScreen);
    }

    /**
     * On any exit other than a finished game, the current state is saved. This includes the menu
     * button, which has already saved once. After game over, the state is cleared instead.
     */
    @Override
    public void dispose() {
        if (!quitDueGameOver) {
            GameSaveStateManager.saveState(gridManager, scoreManager, statsManager, nextBall);
        } else {
            GameSaveStateManager.clearState();
        }
    }

    /**
     * Reads the saved next-ball type from a JSON string with libGDX's Json, instead of picking one
     * at random. It then creates or updates the preview button the same way selectNextBall does.
     */
    public void setNextBall(String loadState) {
        Json json = new Json();
        nextBall = json.fromJson(BallType.class, loadState);

        if (previewSkipButton == null) {
            previewSkipButton = new ImageButton(new SpriteDrawable(ballsAtlas.createSprite(nextBall.name().toLowerCase())));
            previewSkipButton.addListener(new ActorGestureListener() {
                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    Gdx.app.log(TubularBalls.LOG, "Skip");

                    if (!showTutorial) {
                        handleSkipButton();
                    }

                }
            });

            previewSkipButton.setPosition(530f / 2f, 1924f / 2f);

            gameGroup.addActor(previewSkipButton);
        } else {
            previewSkipButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null, new SpriteDrawable(ballsAtlas.createSprite(nextBall.name().toLowerCase())), null, null));
        }
    }
}
