/*
 * Collects per-game statistics as counters that start at zero and only grow, plus the best single
 * score line seen. toString writes the five values comma-separated and the string constructor
 * reads them back in that order.
 */
package nl.obrerio.tubularballs.controllers;

public class StatsManager {
    private int highestScoreLine;
    private int ballsDropped;
    private int winlines;
    private int fieldsCleared;
    private int roundsEarned;

    public StatsManager() {
    }

    /**
     * Expects exactly toString's order; fewer than five parts or a non-integer part throws.
     */
    public StatsManager(String stateString) {
        String[] looseValues = stateString.split(",");
        highestScoreLine = Integer.parseInt(looseValues[0]);
        ballsDropped = Integer.parseInt(looseValues[1]);
        winlines = Integer.parseInt(looseValues[2]);
        fieldsCleared = Integer.parseInt(looseValues[3]);
        roundsEarned = Integer.parseInt(looseValues[4]);
    }

    /**
     * Keeps the maximum: after 120, a call with 80 leaves 120.
     */
    public void setHighestScoreLine(int newScore) {
        if(highestScoreLine < newScore) {
            highestScoreLine = newScore;
        }
    }

    public void incrementBallsDropped() {
        ballsDropped++;
    }

    public void incrementWinlines() {
        winlines++;
    }

    public void incrementFieldsCleared() {
        fieldsCleared++;
    }

    public void incrementRoundsEarned() {
        roundsEarned++;
    }

    public int getHighestScoreLine() {
        return highestScoreLine;
    }

    public int getBallsDropped() {
        return ballsDropped;
    }

    public int getWinlines() {
        return winlines;
    }

    public int getFieldsCleared() {
        return fieldsCleared;
    }

    public int getRoundsEarned() {
        return roundsEarned;
    }

    /**
     * The order here must stay matched to the string constructor.
     */
    @Override
    public String toString() {
        return "" + highestScoreLine + "," + ballsDropped + "," + winlines + "," + fieldsCleared + "," + roundsEarned;
    }
}
