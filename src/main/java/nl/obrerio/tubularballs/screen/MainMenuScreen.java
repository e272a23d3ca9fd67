/*
 * Builds and runs the game's main menu on a scene2d stage: a column of menu buttons plus three
 * full-screen panels (info, credits, highscores) that wait off-screen and slide into view when
 * asked for. Opening a panel fades out the menu group and mute button and moves the panel to
 * virtual y 0; the panel's done button reverses both steps. Sign-in state lives in signedIn and in
 * which of the sign-in, sign-out, achievements and leaderboards buttons are visible, and the two
 * public runnables and the sign-out handler keep these in step. Starting a game goes through
 * attemptStartNewgame, which checks the licence or the daily free-game allowance before it
 * switches screens. Platform actions such as rating, ads, purchases, Google sign-in and feedback
 * are handed to TubularBalls.delegate.
 */
package nl.obrerio.tubularballs.screen;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;

import java.util.ArrayList;
import java.util.Collections;

import nl.obrerio.tubularballs.TubularBalls;
import nl.obrerio.tubularballs.controllers.GameSaveStateManager;
import nl.obrerio.tubularballs.controllers.LicenseManager;
import nl.obrerio.tubularballs.controllers.PreferencesManager;
import nl.obrerio.tubularballs.controllers.SoundManager;
import nl.obrerio.tubularballs.controllers.SoundManager.TubularSound;
import nl.obrerio.tubularballs.model.Highscore;
import nl.obrerio.tubularballs.model.HighscoreCell;
import nl.obrerio.tubularballs.util.ButtonFactory;
import nl.obrerio.tubularballs.util.FontFactory;
import nl.obrerio.tubularballs.util.FontFactory.FontName;

public class MainMenuScreen extends AbstractScreen {

	/**
	 * Seeded from preferences in the constructor before createMenu runs, because createMenu reads
	 * it to decide which sign-in buttons start visible.
	 */
	private boolean signedIn = false;
	
	/**
	 * Passed to the delegate as the success callback for sign-in and sign-out. It can run before
	 * createMenu has assigned the buttons, so each button is null-checked before its visibility is
	 * changed.
	 */
	public final Runnable signinCompleteRunnable = new Runnable() {
		@Override
		public void run() {
			Gdx.app.log("Login", "Complete");
			signedIn = true;
			if (signInButton != null){
				signInButton.setVisible(false);
			}
			if (signOutButton != null){
				signOutButton.setVisible(true);
			}
			if (achievementsButton != null){
				achievementsButton.setVisible(true);
			}
			if (leaderboardsButton != null){
				leaderboardsButton.setVisible(true);
			}
		}
	};

	/**
	 * The failure counterpart of signinCompleteRunnable. It shows only the sign-in button and
	 * hides sign-out, achievements and leaderboards, with the same null guards.
	 */
	public final Runnable signinFailedRunnable = new Runnable() {
		@Override
		public void run() {
			Gdx.app.log("Login", "Failed");
			signedIn = false;
			if (signInButton != null){
				signInButton.setVisible(true);
			}
			if (signOutButton != null){
				signOutButton.setVisible(false);
			}
			if (achievementsButton != null){
				achievementsButton.setVisible(false);
			}
			if (leaderboardsButton != null){
				leaderboardsButton.setVisible(false);
			}
		}
	};

	private Image background, backgroundTube;
	private Drawable muteDown, muteUp;
	private ImageButton rateButton, muteButton, leaderboardsButton,
			achievementsButton;
	private ImageButton buyButton, signOutButton, signInButton, resumeButton;

	private WidgetGroup menuButtons, infoScreen, creditsScreen, highscoreScreen;

	private Image currentScoreDisplay, freeGamecounterDisplay;
	private Label currentScore, freeGameCounter;

	/**
	 * Size handed to ButtonFactory for every button in the menu column. It also sets the column's
	 * centring: x = virtualWidth/2 - 207.
	 */
	private static final float BUTTON_WIDTH = 414f;
	private static final float BUTTON_HEIGHT = 78f;

	public MainMenuScreen(TubularBalls tubularBalls) {
		super(tubularBalls);

		signedIn = PreferencesManager.getInstance().isSignedinGoogle();
		
		setTextureAtlas(this.game.assets.getMainScreenAtlas());

		background = new Image(new SpriteDrawable(getTextureAtlas().createSprite("background")));
		
		backgroundTube = new Image(new SpriteDrawable(getTextureAtlas().createSprite("longtube")));
		
		this.muteDown = new SpriteDrawable(getTextureAtlas().createSprite("btnmute"));
		this.muteUp = new SpriteDrawable(getTextureAtlas().createSprite("btnunmute"));

		SpriteDrawable rate = new SpriteDrawable(getTextureAtlas().createSprite("btnrate"));
		// The rate button is the only one given a height of 424 rather than BUTTON_HEIGHT.
		this.rateButton = ButtonFactory.CreateImageButton(58, 424, rate, new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				TubularBalls.delegate.rateApp();
			}
		});

		muteButton = ButtonFactory.CreateImageButton(94, BUTTON_HEIGHT, muteUp, muteDown, new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				// The button toggles its checked state when the click completes, which comes after
				// touchDown. So !isChecked() here is still the state before the tap, and the sound
				// flag is stored as the opposite of it.
				PreferencesManager.getInstance().setSoundEnabled(!muteButton.isChecked());
				SoundManager.getInstance().setEnabled(!muteButton.isChecked());
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
			}
		});

		SpriteDrawable leaderboards = new SpriteDrawable(getTextureAtlas().createSprite("btnleaderboards"));
		leaderboardsButton = ButtonFactory.CreateImageButton(94, BUTTON_HEIGHT, leaderboards, new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				TubularBalls.delegate.openLeaderboards();
			}
		});
		// Hidden until sign-in is known. createMenu or signinCompleteRunnable makes it visible
		// again.
		leaderboardsButton.setVisible(false);

		SpriteDrawable achievements = new SpriteDrawable(getTextureAtlas().createSprite("btnachievements"));
		achievementsButton = ButtonFactory.CreateImageButton(94, BUTTON_HEIGHT, achievements, new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				TubularBalls.delegate.openAchievements();
			}
		});
		achievementsButton.setVisible(false);

		// Checked means sound is enabled. This matches the touchDown handler, which stores
		// !isChecked() just before the tap flips the state.
		muteButton.setChecked(PreferencesManager.getInstance().isSoundEnabled());

		// createMenu sets the visibility of achievementsButton and leaderboardsButton, so it has
		// to run after those buttons are created above.
		menuButtons = createMenu();
		menuButtons.setPosition(calculateVirtualX(0), calculateVirtualY(0));

		infoScreen = createInfoScreen();
		// The three panels start parked at virtual y -1136 and slide to y 0 when opened. Their
		// done buttons move them back to the same spot.
		infoScreen.setPosition(calculateVirtualX(0), calculateVirtualY(-1136));

		creditsScreen = createCreditsScreen();
		creditsScreen.setPosition(calculateVirtualX(0), calculateVirtualY(-1136));

		highscoreScreen = createHighscoreScreen();
		highscoreScreen.setPosition(calculateVirtualX(0), calculateVirtualY(-1136));

		// Actors are drawn in the order they are added. The panels come last, so a panel that
		// slides in covers the background, the side buttons and the menu.
		stage.addActor(background);
		stage.addActor(backgroundTube);
		stage.addActor(muteButton);
		stage.addActor(rateButton);
		stage.addActor(achievementsButton);
		stage.addActor(leaderboardsButton);
		stage.addActor(menuButtons);
		stage.addActor(infoScreen);
		stage.addActor(creditsScreen);
		stage.addActor(highscoreScreen);
		
		// Ads are shown only when the pro licence is not enabled.
		TubularBalls.delegate.showAds(!LicenseManager.getInstance(TubularBalls.delegate).isProEnabled());
	}
	
	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		// Places the background at minus half its own width, measured in stage units, so its
		// horizontal centre sits at x 0.
		int backgroundX = - (int)background.getWidth()/2;
		background.setPosition(backgroundX, calculateVirtualY(0));
		// Centres the tube in the virtual width, then passes that x through calculateVirtualX like
		// the other virtual positions.
		backgroundTube.setPosition(calculateVirtualX(virtualViewport.getVirtualWidth()/2 - backgroundTube.getWidth()/2), calculateVirtualY(0));
		// The side buttons are stacked at virtual y 50, 150 and 250 and share one x,
		// calculateRealX(0). They are placed again on every resize, not only when built.
		muteButton.setPosition(calculateRealX(0), calculateVirtualY(50));
		achievementsButton.setPosition(calculateRealX(0), calculateVirtualY(150));
		leaderboardsButton.setPosition(calculateRealX(0), calculateVirtualY(250));
		// Right-aligns the rate button by subtracting its own width from the viewport width.
		rateButton.setPosition(calculateRealX(virtualViewport.getWidth() - rateButton.getWidth()), calculateVirtualY(62));
	}

	private WidgetGroup createHighscoreScreen() {

		WidgetGroup layout = new WidgetGroup();

		// A null result skips the list entirely, and the panel then holds only the done button.
		ArrayList<Highscore> highscores = PreferencesManager.getInstance().loadHighscores();
		if (highscores != null){
			// Sorted in place using Highscore's own ordering, so the first five entries in that
			// order are the ones drawn.
			Collections.sort(highscores);
			// Shows at most five cells. With 3 saved scores the loop runs 3 times; with 8 it stops
			// after 5.
			for (int i = 0; i < (highscores.size() > 5 ? 5 : highscores.size()); i++){
				Highscore score = highscores.get(i);
				HighscoreCell cell = new HighscoreCell(score.getName(), score.getValue(), getTextureAtlas());
				// Rows run down from y 900 in steps of 150: i=0 is at 900 and i=4 is at 300, which
				// stays above the done button at y 50.
				cell.setPosition(virtualViewport.getVirtualWidth()/2 - cell.getWidth()/2, (1136 - 236) - (i * 150));
				layout.addActor(cell);
			}
		}

		// The done sprite comes from the credits atlas even though this panel belongs to the
		// highscore view.
		Sprite done = game.assets.getCreditsScreenAtlas().createSprite("btndone");
		ImageButton doneBtn = new ImageButton(new SpriteDrawable(done));

		doneBtn.addListener(new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				// Slides the panel back to its parked position over one second. The menu and mute
				// button start fading in 0.25 s later and finish after 0.75 s, so the fade
				// overlaps the end of the slide.
				highscoreScreen.addAction(Actions.moveTo(calculateVirtualX(0), calculateVirtualY(-1136), 1, Interpolation.swing));
				menuButtons.addAction(sequence(delay(0.25f), Actions.fadeIn(0.5f)));
				muteButton.addAction(sequence(delay(0.25f), Actions.fadeIn(0.5f)));
			}
		});

		doneBtn.setPosition(virtualViewport.getVirtualWidth()/2 - doneBtn.getWidth()/2, 50);

		layout.addActor(doneBtn);

		return layout;
	}

	private WidgetGroup createCreditsScreen(){

		// Three label styles for the credits text: 24 pt black-font feedback link, 30 pt bold grey
		// "more apps" link and a faint 20 pt build label at 20% alpha.
		final LabelStyle feedbackStyle = new LabelStyle(FontFactory.getInstance().getFont(FontName.STANDARD_BLACK, 24), Color.WHITE);
		final LabelStyle moreAppsLabelStyle = new LabelStyle(FontFactory.getInstance().getFont(FontName.STANDARD_BOLD, 30), new Color(0xAAAAAAFF));
		final LabelStyle buildLabelStyle = new LabelStyle(FontFactory.getInstance().getFont(FontName.FONT_STANDARD_ROMAN, 20), new Color(1,1,1,0.2f));

		WidgetGroup group = new WidgetGroup();

		TextureAtlas creditsAtlas = game.assets.getCreditsScreenAtlas();
		Image credits = new Image(new SpriteDrawable(creditsAtlas.createSprite("credits")));
		Sprite doneImg = creditsAtlas.createSprite("btndone");

		ImageButton done = new ImageButton( new SpriteDrawable(doneImg));

		// Unlike most buttons here, this uses ClickListener, so it fires on release inside the
		// button rather than on touch down.
		done.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x,float y) {
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				creditsScreen.addAction(Actions.moveTo(calculateVirtualX(0), calculateVirtualY(-1136), 1, Interpolation.swing));
				menuButtons.addAction(sequence(delay(0.25f), Actions.fadeIn(0.5f)));
				muteButton.addAction(sequence(delay(0.25f), Actions.fadeIn(0.5f)));
			}
		});


		ImageButton gpiLogo = new ImageButton( new SpriteDrawable(creditsAtlas.createSprite("gpilogo")));
		// The size is set by hand, so the button does not use the sprite's natural size.
		gpiLogo.setSize(145.6f, 126f);

		gpiLogo.addListener(new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				Gdx.net.openURI("http://www.studio.example");
			}
		});

		Label feedback = new Label("FEEDBACK", feedbackStyle);
		feedback.addListener(new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				TubularBalls.delegate.sendFeedback();
			}
		});

		Label buildLabel = new Label("build 1.0.0", buildLabelStyle);

		Label moreApps = new Label("MORE APPS", moreAppsLabelStyle);
		moreApps.addListener(new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				TubularBalls.delegate.openMoreApps();
			}
		});

		ImageButton facebook = new ImageButton(new SpriteDrawable(creditsAtlas.createSprite("facebook")));
		facebook.addListener(new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				TubularBalls.delegate.openFacebook();
			}
		});

		// A second Image sharing the main background's drawable sits first in the group, so the
		// panel is opaque and hides the menu behind it as it slides in.
		group.addActor(new Image(background.getDrawable()));
		group.addActor(credits);
		group.addActor(done);
		group.addActor(gpiLogo);
		group.addActor(feedback);
		group.addActor(buildLabel);
		group.addActor(moreApps);
		group.addActor(facebook);

		// All credit positions are fixed offsets inside the group, in the same virtual coordinates
		// as the panel itself.
		credits.setPosition(0, 0);
		done.setPosition(20, 963);
		gpiLogo.setPosition(8, 125);
		feedback.setPosition(459, 970);
		buildLabel.setPosition(469, 930);
		moreApps.setPosition(165, 168);
		facebook.setPosition(520, 168);

		return group;
	}

	private WidgetGroup createInfoScreen(){
		WidgetGroup layout = new WidgetGroup();
		Image infoImage = new Image(getTextureAtlas().createSprite("infoscreen"));

		SpriteDrawable doneImg = new SpriteDrawable(getTextureAtlas().createSprite("btndone"));
		ImageButton doneButton = ButtonFactory.CreateImageButton(BUTTON_WIDTH, BUTTON_HEIGHT, doneImg, new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				infoScreen.addAction(Actions.moveTo(calculateVirtualX(0), calculateVirtualY(-1136), 1, Interpolation.swing));
				menuButtons.addAction(sequence(delay(0.25f), Actions.fadeIn(0.5f)));
				muteButton.addAction(sequence(delay(0.25f), Actions.fadeIn(0.5f)));
			}
		});

		infoImage.setPosition(0, 0);
		// Centred horizontally at y 950, near the top of the panel.
		doneButton.setPosition(virtualViewport.getVirtualWidth()/2 - doneButton.getWidth()/2, 950);

		layout.addActor(infoImage);
		layout.addActor(doneButton);

		return layout;
	}

	private WidgetGroup createMenu(){
		WidgetGroup layout = new WidgetGroup();

		SpriteDrawable resumeGameImg = new SpriteDrawable(getTextureAtlas().createSprite("btnresumegame"));
		resumeGameImg.getMinWidth();

		// Loading the saved state into the shared GameScreen before setScreen means the game opens
		// on the restored board rather than a fresh one.
		resumeButton = ButtonFactory.CreateImageButton(BUTTON_WIDTH, BUTTON_HEIGHT, resumeGameImg, new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				
				SoundManager.getInstance().play(TubularSound.TRANSFER);

				Gdx.app.log(TubularBalls.LOG, "button pressed.");

				GameScreen gameScreen = game.getGameScreen();
				GameSaveStateManager.loadState(gameScreen);
				game.setScreen(gameScreen);
			}
		});

		currentScoreDisplay = new Image(getTextureAtlas().createSprite("display"));
		// Reads the score stored in preferences once, when the menu is built. It is not refreshed
		// afterwards.
		String currentScoreString = "SCORE: " + PreferencesManager.getInstance().getCurrentScore();
		LabelStyle numberLabelStyle = new LabelStyle(FontFactory.getInstance().getFont(FontName.FONT_STANDARD_ROMAN, 18), Color.WHITE);
		currentScore = new Label(currentScoreString, numberLabelStyle);

		SpriteDrawable newGameImg = new SpriteDrawable(getTextureAtlas().createSprite("btnnewgame"));
		ImageButton newGameButton = ButtonFactory.CreateImageButton(BUTTON_WIDTH, BUTTON_HEIGHT, newGameImg, new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				Gdx.app.log(TubularBalls.LOG, "New Game button pressed.");
				attemptStartNewgame();
			}
		});

		
		// Without a saved game, the resume button and its score display and label are hidden.
		// Their slots in the layout stay reserved, so nothing moves up.
		if (!GameSaveStateManager.isStateAvailable()){
			resumeButton.setVisible(false);
			currentScoreDisplay.setVisible(false);
			currentScore.setVisible(false);
		}

		freeGamecounterDisplay = new Image(getTextureAtlas().createSprite("display"));
		// Read only at construction, like the score label, so the text stays the same while the
		// screen is alive.
		int freeGamesCount = LicenseManager.getInstance(TubularBalls.delegate).calculateFreeGamesRemaining();
		String freeGamesText;
		// 777 is the count reported for an unlocked premium licence
		if (freeGamesCount == 777){
			freeGamesText = "Premium unlocked";
		}else{
			freeGamesText = "FREE GAMES REMAINING TODAY: " + freeGamesCount;
		}
		freeGameCounter = new Label(freeGamesText, numberLabelStyle );

		SpriteDrawable buyrestore = new SpriteDrawable(getTextureAtlas().createSprite("btnbuy"));

		buyButton = ButtonFactory.CreateImageButton(BUTTON_WIDTH, BUTTON_HEIGHT, buyrestore, new ActorGestureListener(){

			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				
				SoundManager.getInstance().play(TubularSound.TRANSFER);
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				
				// The runnable given to the delegate hides the buy button when the delegate runs
				// it.
				TubularBalls.delegate.openIAPScreen(new Runnable() {
					@Override
					public void run() {
						buyButton.setVisible(false);
					}
				});
				
				Gdx.app.log(TubularBalls.LOG, "Test end buy");
			}

		});
		
		// A pro licence hides the buy button from the start, whatever happens in the callback
		// above.
		if (LicenseManager.getInstance(TubularBalls.delegate).isProEnabled()){
			buyButton.setVisible(false);
		}

		SpriteDrawable tutorial = new SpriteDrawable(getTextureAtlas().createSprite("btntutorial"));
		ImageButton tutorialButton = ButtonFactory.CreateImageButton(BUTTON_WIDTH, BUTTON_HEIGHT, tutorial, new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				// Clearing the flag before the attempt means the tutorial flag stays cleared even
				// if attemptStartNewgame refuses to start because no free games are left.
				PreferencesManager.getInstance().setTutorialSeen(false);
				attemptStartNewgame();
			}
		});

		SpriteDrawable highscores = new SpriteDrawable(getTextureAtlas().createSprite("btnhighscores"));
		ImageButton highscoresButton = ButtonFactory.CreateImageButton(BUTTON_WIDTH, BUTTON_HEIGHT, highscores, new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				SoundManager.getInstance().play(TubularSound.TRANSFER);
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				menuButtons.addAction(Actions.fadeOut(0.5f));
				muteButton.addAction(Actions.fadeOut(0.5f));
				// Only the menu group and mute button fade. The rate, achievements and
				// leaderboards buttons stay on stage and are covered by the panel as it slides up.
				highscoreScreen.addAction(Actions.moveTo(calculateVirtualX(0), calculateVirtualY(0), 1, Interpolation.swing));
			}
		});

		SpriteDrawable info = new SpriteDrawable(getTextureAtlas().createSprite("btninfo"));
		ImageButton infoButton = ButtonFactory.CreateImageButton(BUTTON_WIDTH, BUTTON_HEIGHT, info, new ActorGestureListener(){

			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				
				SoundManager.getInstance().play(TubularSound.TRANSFER);
				
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				
				menuButtons.addAction(Actions.fadeOut(0.5f));
				muteButton.addAction(Actions.fadeOut(0.5f));
				infoScreen.addAction(Actions.moveTo(calculateVirtualX(0), calculateVirtualY(0), 1, Interpolation.swing));				
			}

		});

		SpriteDrawable signIn = new SpriteDrawable(getTextureAtlas().createSprite("btnsignin"));
		// The delegate receives both runnables, and whichever it calls updates signedIn and the
		// four sign-in-related buttons.
		signInButton = ButtonFactory.CreateImageButton(BUTTON_WIDTH, BUTTON_HEIGHT, signIn, new ActorGestureListener() {
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				SoundManager.getInstance().play(TubularSound.TRANSFER);
				TubularBalls.delegate.signInGoogle(signinCompleteRunnable, signinFailedRunnable);
			}
		});

		SpriteDrawable signOut = new SpriteDrawable(getTextureAtlas().createSprite("btnsignout"));
		signOutButton = ButtonFactory.CreateImageButton(BUTTON_WIDTH, BUTTON_HEIGHT, signOut, new ActorGestureListener() {

			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
				SoundManager.getInstance().play(TubularSound.TRANSFER);
				// The screen state is updated and stored before signOutGoogle is called, so the
				// menu shows signed out even if the delegate later calls back.
				signedIn = false;
				signOutButton.setVisible(false);
				signInButton.setVisible(true);
				achievementsButton.setVisible(false);
				leaderboardsButton.setVisible(false);
				PreferencesManager.getInstance().signinGoogle(false);
				TubularBalls.delegate.signOutGoogle(signinCompleteRunnable, signinFailedRunnable);
			}

		});
		
		SpriteDrawable credits = new SpriteDrawable(getTextureAtlas().createSprite("btncredits"));
		ImageButton creditsButton = ButtonFactory.CreateImageButton(BUTTON_WIDTH, BUTTON_HEIGHT, credits, new ActorGestureListener(){
			@Override
			public void touchDown(InputEvent event, float x, float y, int pointer,int button) {
				SoundManager.getInstance().play(TubularSound.TRANSFER);
				Gdx.app.log(TubularBalls.LOG, "button pressed.");
				menuButtons.addAction(Actions.fadeOut(0.5f));
				muteButton.addAction(Actions.fadeOut(0.5f));
				creditsScreen.addAction(Actions.moveTo(calculateVirtualX(0), calculateVirtualY(0), 1, Interpolation.swing));
			}
		});
		
		// On the signed-out branch, achievements and leaderboards are left as the constructor set
		// them, which is hidden.
		if (signedIn){
			Gdx.app.log("Login", "Logged in on init by flag");
			signOutButton.setVisible(true);
			signInButton.setVisible(false);
			achievementsButton.setVisible(true);
			leaderboardsButton.setVisible(true);
		}else{
			signOutButton.setVisible(false);
			signInButton.setVisible(true);
		}

		// Worked layout with interval 78 + 27 = 105: resume y 852, score display 824, new game
		// 749, free-games display 721, buy 644, tutorial 539, highscores 434, info 329, sign
		// in/out 224. Credits is pinned at 50.
		float buttonCenteredX = virtualViewport.getVirtualWidth()/2 - BUTTON_WIDTH/2;
		float buttonInterval = BUTTON_HEIGHT + 27f;
		float displayOffset = 28f;
		resumeButton.setPosition(buttonCenteredX, 852);
		currentScoreDisplay.setPosition(virtualViewport.getVirtualWidth()/2 - currentScoreDisplay.getWidth()/2, resumeButton.getY() - displayOffset);
		newGameButton.setPosition(buttonCenteredX, currentScoreDisplay.getY() - 75);
		// Uses currentScoreDisplay's width for centring. Both displays are made from the same
		// "display" sprite.
		freeGamecounterDisplay.setPosition(virtualViewport.getVirtualWidth()/2 - currentScoreDisplay.getWidth()/2, newGameButton.getY() - displayOffset);
		buyButton.setPosition(buttonCenteredX, newGameButton.getY() - buttonInterval);
		tutorialButton.setPosition(buttonCenteredX, buyButton.getY() - buttonInterval);
		highscoresButton.setPosition(buttonCenteredX, tutorialButton.getY() - buttonInterval);
		infoButton.setPosition(buttonCenteredX, highscoresButton.getY() - buttonInterval);
		// Sign-in and sign-out share one slot. The visibility rules keep exactly one of them
		// shown.
		signInButton.setPosition(buttonCenteredX, infoButton.getY() - buttonInterval);
		signOutButton.setPosition(buttonCenteredX, infoButton.getY() - buttonInterval);
		creditsButton.setPosition(buttonCenteredX, 50f);

		// Each label is centred on its own width and raised 10 units above the bottom of its
		// display image.
		freeGameCounter.setPosition(virtualViewport.getVirtualWidth()/2 - freeGameCounter.getWidth()/2, freeGamecounterDisplay.getY() + 10);
		currentScore.setPosition(virtualViewport.getVirtualWidth()/2 - currentScore.getWidth()/2, currentScoreDisplay.getY() + 10);

		// Each display image is added before its label, so the text draws on top of it.
		layout.addActor(currentScoreDisplay);
		layout.addActor(currentScore);
		layout.addActor(resumeButton);
		layout.addActor(freeGamecounterDisplay);
		layout.addActor(freeGameCounter);
		layout.addActor(newGameButton);
		layout.addActor(buyButton);
		layout.addActor(tutorialButton);
		layout.addActor(highscoresButton);
		layout.addActor(infoButton);
		layout.addActor(signInButton);
		layout.addActor(signOutButton);
		layout.addActor(creditsButton);

		return layout;
	}

	/**
	 * A new game is allowed when the pro licence is on or at least one free game remains today.
	 * For example, without pro and with 0 remaining, only the WRONG sound plays and the counter is
	 * not incremented.
	 */
	protected void attemptStartNewgame() {
		LicenseManager lm = LicenseManager.getInstance(TubularBalls.delegate);
		if (lm.isProEnabled() || lm.calculateFreeGamesRemaining() > 0){
			SoundManager.getInstance().play(TubularSound.TRANSFER);
			// The daily counter goes up as soon as the attempt is accepted, before the screen
			// actually changes.
			PreferencesManager.getInstance().incrementGamesPlayedToday();
			// sequence runs the custom action only after the one-second slide ends. The custom
			// action switches to the game screen and returns true, so it finishes after a single
			// act call and runs only once.
			menuButtons.addAction(sequence(Actions.moveTo(calculateVirtualX(0), calculateVirtualY(-1136), 1, Interpolation.swing), new Action() {
				
				@Override
				public boolean act(float delta) {
					game.setScreen(game.getGameScreen());
					return true;
				}
			}));
		}else{
			SoundManager.getInstance().play(TubularSound.WRONG);
		}
	}
}
