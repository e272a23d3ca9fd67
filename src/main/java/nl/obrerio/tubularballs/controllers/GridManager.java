/*
 * Holds the 4x4 board as four tubes, where slot 0 of each tube is the bottom, and runs one round
 * of play on it. addBall and flushBall change the grid and set gridChanged. Each updateGrid() call
 * then lets balls settle downward and animates them to their slot heights. Once nothing moves or
 * blinks, it looks for lines of four. A found line blinks, then it and the balls beneath it are
 * flushed and GameScreen.winlineFound is called; a full board with no line flushes everything and
 * ends the round.
 */
package nl.obrerio.tubularballs.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Json;

import java.util.ArrayList;
import java.util.HashSet;

import nl.obrerio.tubularballs.TubularBalls;
import nl.obrerio.tubularballs.model.Ball;
import nl.obrerio.tubularballs.screen.GameScreen;
import nl.obrerio.tubularballs.util.UtilFunctions;

public class GridManager {

    private GameScreen gameScreen;

    /**
     * Indexed [tube][slot]; slot 0 sits at relativeTubeY and each slot above it is ballHeight
     * higher.
     */
    private Ball[][] gameGrid;
    private float relativeTubeY;
    /**
     * Set by any add or flush, and cleared only after a settled board has been analysed; while it
     * is set, canAddBallToTube refuses new balls.
     */
    private boolean gridChanged;
    /**
     * Written as a side effect of isWinLine and reset at the start of each analyseGrid.
     */
    private boolean winlineFound;

    private int ballCount;

    private static final float ballHeight = 108f;

    public GridManager(GameScreen screen) {
        gameScreen = screen;
        gameGrid = new Ball[4][4];
        gridChanged = false;
    }

    /**
     * Rebuilds a board from the JSON string that GameSaveStateManager.saveState stored.
     */
    public GridManager(GameScreen screen, String gridJsonString)
    {
        this(screen);
        Json json = new Json();
        gameGrid = json.fromJson(Ball[][].class, gridJsonString);

        // Json reads an empty slot back as a ball without a type, so such slots are emptied again.
        for (Ball[] tube : gameGrid) {
            for (int i = 0; i < tube.length; i++) {
                if (tube[i].getType() == null) tube[i] = null;
            }
        }
    }

    /**
     * Each call advances the board one step: it resettles the grid, starts animations, and
     * analyses the board once balls and blinking have stopped.
     */
    public void updateGrid()
    {
        // IS THE GRID FUCKED?
        if (gridChanged)
        {
            countGrid();
            verifyGrid();
        }

        // VERIFY BALL POSITION
        boolean ballsMoving = verifyBallPosition();

        // Analysis waits until no ball is animating and no win line is blinking, so a line is
        // judged only on the settled board and a second win cannot start during the first one's
        // blink.
        if(gridChanged && !ballsMoving && !gameScreen.isBlinking()) {
            analyseGrid();
            gridChanged = false;

            // 16 balls fill all four tubes; with no line left to clear, every tube is flushed and
            // the round ends.
            if(ballCount == 16 && !winlineFound) {
                Gdx.app.log(TubularBalls.LOG, "FULL");
                flushGrid();
                gameScreen.roundOver();
            }
        }
    }

    /**
     * Also caches the count in ballCount, which the full-board test in updateGrid reads.
     */
    public int countGrid()
    {
        int newCount = 0;

        for(int k = 0; k < gameGrid.length; k++)
        {
            for(int i = 0; i < gameGrid[k].length; i++)
            {
                if(gameGrid[k][i] != null) {
                    newCount++;
                }
            }
        }

        ballCount = newCount;
        return ballCount;
    }

    public int getBallCount() {
        return ballCount;
    }

    /**
     * Makes sure that the grid is filled up from the bottom
     */
    public void verifyGrid()
    {
        // Each tube is walked from the top slot down, and a ball moves into an empty slot beneath
        // it; the index then steps down with the ball, so one pass drops it all the way, e.g.
        // {null, null, null, A} becomes {A, null, null, null}.
        for(int k = gameGrid.length - 1; k >= 0; k--)
        {
            for(int i = gameGrid[k].length - 1; i >= 0; i--)
            {
                if(i > 0 && gameGrid[k][i - 1] == null)
                {
                    gameGrid[k][i - 1] = gameGrid[k][i];
                    gameGrid[k][i] = null;
                }
            }
        }
    }

    /**
     * Starts a drop animation for every idle ball whose y differs from its slot's height, and
     * returns true while any ball is moving so that updateGrid can wait for the board to settle.
     */
    public boolean verifyBallPosition()
    {
        boolean ballMoved = false;

        for(int k = 0; k < 4; k++)
        {
            for(int i = 0; i < 4; i++)
            {
                final int tubeIdx = k;
                final int ballIdx = i;

                Ball ball = gameGrid[k][i];

                if(ball != null && !ball.isAnimating()) {

                    // Slot height example: with relativeTubeY at 200, slot 2 targets 108 * 2 + 200
                    // = 416.
                    float targetPos = ballHeight * i + relativeTubeY;
                    float currentPos = gameGrid[k][i].getY();

                    if(targetPos != currentPos) {
                        // When the move ends, the ball is marked idle and GameScreen.ballDropped
                        // gets the tube and slot the ball had when the move began.
                        ball.addAction(Actions.sequence(Actions.moveTo(ball.getX(), targetPos,
                                UtilFunctions.calculateAnimationTime(currentPos - targetPos), new Interpolation.ExpIn(2f, 4f)), new Action() {
                            @Override
                            public boolean act(float delta) {
                                ball.setAnimating(false);
                                gameScreen.ballDropped(ball, tubeIdx, ballIdx);
                                return true;
                            }
                        }));
                        // Marking the ball busy keeps later calls from stacking a second move on
                        // it before this one ends.
                        ball.setAnimating(true);
                        ballMoved = true;
                    }
                }

                if(ball != null && ball.isAnimating())
                    ballMoved = true;
            }
        }

        return ballMoved;
    }

    /**
     * Flushes all the tubes
     */
    public void flushGrid()
    {
        for(int i = 0; i < 4; i++) {
            // Passing false means the full-board clear plays no flush sound.
            flushTube(i, false);
        }
    }

    /**
     * Flush one specific tube on the grid
     * @param tubeIndex index of the tube to flush
     */
    public void flushTube(int tubeIndex, boolean playSound)
    {
        for(int i = 0; i < 4; i++) {
            flushBall(tubeIndex, i);
        }

        if(playSound) {
            SoundManager.getInstance().play(SoundManager.TubularSound.FLUSH_TUBE);
        }
    }

    public void flushBall(int tubeIndex, int ballIndex) {
        Ball ball = gameGrid[tubeIndex][ballIndex];

        if(ball != null)
        {
            // flush the ball
            float targetPos = relativeTubeY - ball.getHeight();
            // The slot is cleared at once while the ball slides to just below the tube's bottom,
            // relativeTubeY minus its height, and is then removed from the stage; gridChanged
            // makes the next update resettle and recount.
            float animationTime = UtilFunctions.calculateAnimationTime(ball.getY() - targetPos);
            ball.addAction(Actions.sequence(Actions.moveTo(ball.getX(), targetPos, animationTime, new Interpolation.ExpIn(2f, 4f)), Actions.removeActor()));
            gameGrid[tubeIndex][ballIndex] = null;
            gridChanged = true;
        }
    }

    public void setRelativeTubeY(float tubeY)
    {
        relativeTubeY = tubeY;
    }

    public void addBall(Ball toAdd, int tubeIndex)
    {
        gridChanged = true;
        // The ball goes into the lowest empty slot of the tube; canAddBallToTube tells whether one
        // exists.
        gameGrid[tubeIndex][findFirstOpenSpot(tubeIndex)] = toAdd;
    }

    /**
     * Returns the lowest empty slot, or -1 when all four slots are taken.
     */
    private int findFirstOpenSpot(int tubeIndex)
    {
        int returnval = 0;

        for(int i = 0; i < 4; i++)
        {
            if(gameGrid[tubeIndex][i] == null)
            {
                returnval = i;
                break;
            }

            if(i == 3) returnval = -1;
        }

        return returnval;
    }

    public void analyseGrid()
    {
        // isWinLine sets the flag again for any direction that matches.
        winlineFound = false;
        Ball[][] winlines = new Ball[4][4];

        winlines[0] = checkDiagonalDown();
        winlines[1] = checkDiagonalUp();
        // A one-element array lets checkHorizontal report the row it matched; it stays 0 when
        // there is no row line.
        int[] foundYPosition = new int[1];
        winlines[2] = checkHorizontal(foundYPosition);
        winlines[3] = checkVertical();

        if (winlineFound)
        {
            handleWinlines(winlines, foundYPosition[0]);
        }
    }

    /**
     * The set merges balls shared by crossing lines, so a row and a column meeting in one ball
     * give seven balls, not eight; the list order then follows the set, not the grid.
     */
    private ArrayList<Ball> mergeWinLines(Ball[][] winlines)
    {
        HashSet<Ball> winBalls = new HashSet<Ball>();
        for(Ball[] arr : winlines) {
            if(arr != null)
            {
                for(Ball b : arr)
                {
                    winBalls.add(b);
                }
            }
        }

        return new ArrayList<Ball>(winBalls);
    }

    /**
     * Blinks every ball of the found lines and collects the balls beneath them. It counts one
     * multiplier step per line direction, and after the blink flushes all of these balls and
     * reports the win to the screen.
     */
    private void handleWinlines(Ball[][] winlines, int winlineHeight)
    {
        SoundManager.getInstance().play(SoundManager.TubularSound.WIN);

        boolean diagonal = false;
        int multiplier = 0;
        final HashSet<Ball> toFlush = new HashSet<Ball>();
        final ArrayList<Ball> toBlink = mergeWinLines(winlines);
        Ball[] toFlushDown;

        // DIAGONAL DOWN
        if(winlines[0] != null)
        {
            diagonal = true;

            // Diagonal down runs from the top of tube 0 to the bottom of tube 3; tube z is scanned
            // from slot 3 - z down to 0, so every ball under the line is collected.
            for(int z = 0; z < 4; z++)
            {
                for(int x = 3 - z; x >= 0; x--)
                {
                    if(!toBlink.contains(gameGrid[z][x]))
                    {
                        Gdx.app.log("flush", "" + z + " " + x);
                        toFlush.add(gameGrid[z][x]);
                    }
                }
            }

            multiplier++;
        }

        // DIAGONAL UP
        if(winlines[1] != null)
        {
            diagonal = true;

            // Diagonal up holds tube z's line ball at slot z, so slots 0 to z are scanned and the
            // balls below the line are collected.
            for(int z = 0; z < 4; z++)
            {
                for(int x = 0; x < z + 1; x++)
                {
                    if(!toBlink.contains(gameGrid[z][x]))
                    {
                        toFlush.add(gameGrid[z][x]);
                    }
                }
            }

            multiplier++;
        }

        // HORIZONTAL
        if(winlines[2] != null)
        {
            // Every ball of a row line sits in the same slot, so the slot of whichever ball is
            // found last is the row's height.
            int foundY = 0;

            for(Ball ball : winlines[2])
            {
                for(int z = 0; z < 4; z++)
                {
                    for(int y = 0; y < 4; y++)
                    {
                        if(ball == gameGrid[z][y])
                        {
                            foundY = y;
                            break;
                        }
                    }
                }
            }

            // Every ball in the rows below the line, across all four tubes, is marked for
            // flushing.
            for(int i = foundY - 1; i >= 0; i--)
            {
                if(!toBlink.contains(gameGrid[0][i])) {
                    toFlush.add(gameGrid[0][i]);
                }

                if(!toBlink.contains(gameGrid[1][i])) {
                    toFlush.add(gameGrid[1][i]);
                }

                if(!toBlink.contains(gameGrid[2][i])) {
                    toFlush.add(gameGrid[2][i]);
                }

                if(!toBlink.contains(gameGrid[3][i])) {
                    toFlush.add(gameGrid[3][i]);
                }
            }

            multiplier++;
        }

        // VERTICAL
        if(winlines[3] != null)
        {
            // A column adds to the multiplier only while the multiplier is below 3, so three or
            // four lines at once both give 3, while a row plus a column gives 2.
            if(multiplier < 3) multiplier++;
        }

        toFlushDown = toFlush.toArray(new Ball[0]);

        // All blinks start together and last 1.06 seconds in total; the flag holds off
        // updateGrid's analysis until the first ball finishes.
        gameScreen.setBlinking(true);
        final int lineMultiplier = multiplier;
        final boolean isDiagonalWinlines = diagonal;
        for(final Ball ball : toBlink)
        {
            ball.addAction(Actions.sequence(
                    Actions.fadeOut(0.15f),
                    Actions.fadeIn(0.15f),
                    Actions.fadeOut(0.10f),
                    Actions.fadeIn(0.10f),
                    Actions.fadeOut(0.08f),
                    Actions.fadeIn(0.08f),
                    Actions.fadeOut(0.05f),
                    Actions.fadeIn(0.05f),
                    Actions.fadeOut(0.05f),
                    Actions.fadeIn(0.05f),
                    Actions.fadeOut(0.05f),
                    Actions.fadeIn(0.05f),
                    Actions.fadeOut(0.05f),
                    Actions.fadeIn(0.05f),
                    new Action() {
                        @Override
                        public boolean act(float delta) {
                            gameScreen.setBlinking(false);
                            return true;
                        }
                    },
                    new Action() {
                        @Override
                        public boolean act(float delta) {
                            // Every blinking ball reaches this action, but only the last one in
                            // the list clears the board, so the flush and the winlineFound call
                            // happen once.
                            if(toBlink.indexOf(ball) == toBlink.size() - 1)
                            {
                                for(Ball ball1 : toBlink)
                                {
                                    int[] ballLocation = UtilFunctions.getBallLocation(gameGrid, ball1);
                                    flushBall(ballLocation[0], ballLocation[1]);
                                }

                                // The balls below the line are looked up again, and a null
                                // location means the ball is no longer on the grid, so it is
                                // skipped.
                                for(Ball ball1 : toFlushDown)
                                {
                                    int[] ballLocation = UtilFunctions.getBallLocation(gameGrid, ball1);
                                    if(ballLocation != null) {
                                        flushBall(ballLocation[0], ballLocation[1]);
                                    }
                                }

                                countGrid();
                                // The line type comes from the merged balls, and the height is the
                                // matched row, or 0 without a row line; the diagonal flag tells
                                // the screen whether a diagonal was part of the win.
                                gameScreen.winlineFound(findLineType(toBlink), lineMultiplier, winlineHeight, isDiagonalWinlines);
                            }
                            return true;
                        }
                    })
            );
        }


    }

    /**
     * Refuses while the grid has unsettled changes, so only one ball is added between analyses;
     * otherwise it allows any tube with fewer than four balls.
     */
    public boolean canAddBallToTube(int tubeIndex)
    {
        boolean result = false;

        if(!gridChanged) {
            int ballsInTube = 0;
            for (Ball ball : gameGrid[tubeIndex]) {
                if (ball != null) ballsInTube++;
            }

            if (ballsInTube < 4)
                result = true;
        }

        return result;
    }

    private Ball[] checkHorizontal(int[] foundYPosition)
    {
        Ball winlines[] = null;

        // Rows are tested from the bottom up, so the lowest complete row is the one returned.
        for(int y = 0; y < 4; y++)
        {
            Ball a[] = gameGrid[0];
            Ball b[] = gameGrid[1];
            Ball c[] = gameGrid[2];
            Ball d[] = gameGrid[3];
            winlines = new Ball[] {a[y], b[y], c[y], d[y]};

            if(isWinLine(winlines))
            {
                foundYPosition[0] = y;
                return winlines;
            }
        }

        return null;
    }

    private Ball[] checkVertical()
    {
        Ball winlines[] = null;

        for(int x = 0; x < 4; x++)
        {
            // Each tube's own array is tested directly as a column line.
            winlines = gameGrid[x];

            if(isWinLine(winlines)) {
                return winlines;
            }
        }

        return null;
    }

    private Ball[] checkDiagonalUp()
    {
        Ball winlines[] = new Ball[] {gameGrid[0][0], gameGrid[1][1], gameGrid[2][2], gameGrid[3][3]};
        boolean isWin = isWinLine(winlines);

        if(!isWin) {
            winlines = null;
        }

        return winlines;
    }

    private Ball[] checkDiagonalDown()
    {
        Ball winlines[] = new Ball[] {gameGrid[0][3], gameGrid[1][2], gameGrid[2][1], gameGrid[3][0]};
        boolean isWin = isWinLine(winlines);

        if(!isWin) {
            winlines = null;
        }

        return winlines;
    }

    /**
     * The line takes the type of its first non-rainbow ball; a line of only rainbow balls is
     * RAINBOW, and an empty array gives null.
     */
    private Ball.BallType findLineType(Ball[] line)
    {
        Ball.BallType lineType = null;
        for(int b = 0; b < line.length; b++)
        {
            if(line[b].getType() != Ball.BallType.RAINBOW)
            {
                lineType = line[b].getType();
                break;
            }

            if(b == line.length - 1 && lineType == null)
                lineType = Ball.BallType.RAINBOW;
        }

        return lineType;
    }

    /**
     * Applies the same rule to the merged list, so the first non-rainbow ball in list order
     * decides the type.
     */
    private Ball.BallType findLineType(ArrayList<Ball> line)
    {
        Ball.BallType lineType = null;
        int b = 0;
        for(Ball ball : line)
        {
            if(ball.getType() != Ball.BallType.RAINBOW)
            {
                lineType = ball.getType();
                break;
            }

            if(b == line.size() - 1 && lineType == null)
                lineType = Ball.BallType.RAINBOW;
            b++;
        }

        return lineType;
    }

    /**
     * A line wins when all four slots are filled and every ball is either rainbow or matches the
     * line type, e.g. {RAINBOW, X, RAINBOW, X} wins as X, while {X, Y, RAINBOW, X} does not.
     */
    private boolean isWinLine(Ball[] line)
    {
        boolean result = false;

        // check for nulls
        for(int i = 0; i < 4; i++)
            if(line[i] == null)
                return result;

        Ball.BallType lineType = findLineType(line);

        if(lineType == null)
        {
            return result;
        }
        else
        {
            for(int i = 0; i < line.length; i++) {
                if(line[i].getType() != Ball.BallType.RAINBOW &&
                        line[i].getType() != lineType) {
                    return result;
                }
            }
        }

        // Setting this shared flag is how analyseGrid learns that some direction matched.
        winlineFound = true;
        result = true;

        return result;
    }

    /**
     * Returns the live array, which saveState serialises directly.
     */
    public Ball[][] getGrid()
    {
        return gameGrid;
    }
}
