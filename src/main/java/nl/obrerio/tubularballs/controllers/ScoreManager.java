/*
 * Keeps the score, skips and rounds of one game, granting an extra skip every 500 points and an
 * extra round every 5000. Each score change goes through setScore, which saves the previous score,
 * raises and persists the high score, runs the award checks and stores the current score through
 * PreferencesManager. toString and the string constructor carry the state as seven comma-separated
 * values in the same order.
 */
package nl.obrerio.tubularballs.controllers;

import nl.obrerio.tubularballs.TubularBalls;
import nl.obrerio.tubularballs.model.Ball;
import nl.obrerio.tubularballs.util.AchievementIds;

public class ScoreManager {
	private final int MAXSKIPS = 3;
	private final int EMPTY_BONUS = 150;

	private int nextExtraSkip = 500;
	private int nextExtraRound = 5000;

	private long score = 0;
	private long previousScore = 0;

	private long currentHighScore;

	private int currentSkipsLeft;
	private int currentRoundsLeft;

	/**
	 * A fresh game starts with the saved high score, MAXSKIPS skips and one round.
	 */
	public ScoreManager() {
		currentHighScore = PreferencesManager.getInstance().getHighScore();
		currentSkipsLeft = MAXSKIPS;
		currentRoundsLeft = 1;
	}

	/**
	 * Fields are read in toString's order; each value goes through Integer.parseInt, so a value
	 * beyond int range or a string with fewer than seven parts throws.
	 */
	public ScoreManager(String scoreString) {
		String[] looseValues = scoreString.split(",");

		score = Integer.parseInt(looseValues[0]);
		previousScore = Integer.parseInt(looseValues[1]);
		currentRoundsLeft = Integer.parseInt(looseValues[2]);
		currentSkipsLeft = Integer.parseInt(looseValues[3]);
		currentHighScore = Integer.parseInt(looseValues[4]);
		nextExtraSkip = Integer.parseInt(looseValues[5]);
		nextExtraRound = Integer.parseInt(looseValues[6]);
	}

	public void setScore(long newScore) {
		setPreviousScore(score);
		score = newScore;
		if (score > currentHighScore) {
			currentHighScore = score;
			PreferencesManager.getInstance().setHighScore(currentHighScore);
		}
		checkExtraSkip();
		checkExtraRound();
		// update score saved in preferences so it is there if user exits game
		PreferencesManager.getInstance().setCurrentScore(score);
	}

	/**
	 * Recursion handles a jump past several thresholds: going from 480 to 1120 awards at 500 and
	 * 1000, leaving nextExtraSkip at 1500, with one sound per award.
	 */
	private void checkExtraSkip() {
		if (score >= nextExtraSkip) {
			awardSkip();
			SoundManager.getInstance().play(SoundManager.TubularSound.EXTRA_SKIP);
			nextExtraSkip += 500;
			checkExtraSkip();
		}
	}

	/**
	 * Works like checkExtraSkip, with a 5000-point step.
	 */
	private void checkExtraRound() {
		if (score >= nextExtraRound) {
			awardRound();
			SoundManager.getInstance().play(SoundManager.TubularSound.EXTRA_LIFE);
			nextExtraRound += 5000;
			checkExtraRound();
		}
	}

	private void incrementScore(long toIncrement) {
		long newScore = score + toIncrement;
		setScore(newScore);
	}

	public long getScore() {
		return score;
	}

	public long getPreviousScore() {
		return previousScore;
	}

	public void setPreviousScore(long newPreviousScore) {
		previousScore = newPreviousScore;
	}

	/**
	 * A BLUE ball with extra 5 and multiplier 3 adds (5 + 20) * 3 = 75.
	 */
	public void addScoreForBallType(Ball.BallType type, int multiplier, int extra) {
		long toAdd = calculateScore(type);
		incrementScore((extra + toAdd) * multiplier);
	}

	/**
	 * BLACK and any type not listed are worth 0.
	 */
	public int calculateScore(Ball.BallType type) {
		int score = 0;

		switch (type) {
			case BLACK:
				score = 0;
				break;
			case PINK:
				score = 5;
				break;
			case ORANGE:
				score = 10;
				break;
			case BLUE:
				score = 20;
				break;
			case GREEN:
				score = 50;
				break;
			case RED:
				score = 75;
				break;
			case SILVER:
				score = 100;
				break;
			case RAINBOW:
				score = 250;
				break;
			default:
				break;
		}
		return score;
	}

	public void awardEmptyBonus() {
		incrementScore(EMPTY_BONUS);
	}

	public long getHighScore() {
		return currentHighScore;
	}

	/**
	 * There is no lower bound here; canSkip tells whether a skip remains.
	 */
	public void useSkip() {
		currentSkipsLeft--;
	}

	public boolean canSkip() {
		return currentSkipsLeft > 0;
	}

	/**
	 * Every award also unlocks the extra-skip achievement through the delegate.
	 */
	public void awardSkip() {
		TubularBalls.delegate.unlockAchievement(AchievementIds.achievementExtraSkip);
		currentSkipsLeft++;
	}

	public int getSkips() {
		return currentSkipsLeft;
	}

	public void useRound() {
		currentRoundsLeft--;
	}

	public boolean hasRoundLeft() {
		return currentRoundsLeft > 0;
	}

	public void awardRound() {
		TubularBalls.delegate.unlockAchievement(AchievementIds.achievementExtraRound);
		currentRoundsLeft++;
	}

	public int getRounds() {
		return currentRoundsLeft;
	}

	@Override
	public String toString() {
		return "" + score + "," + previousScore + "," + currentRoundsLeft + "," + currentSkipsLeft + "," + currentHighScore + "," + nextExtraSkip + "," + nextExtraRound;
	}
}
