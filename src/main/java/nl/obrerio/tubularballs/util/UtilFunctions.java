package nl.obrerio.tubularballs.util;

import nl.obrerio.tubularballs.model.Ball;

public class UtilFunctions {

    /**
     * Seconds a ball takes to fall or be flushed over the distance: one second per 1000 units.
     */
    public static float calculateAnimationTime(float distance) {
        return Math.abs(distance) / 1000f;
    }

    /**
     * The ball's {tube, slot} in the grid, or null when the grid does not hold it.
     */
    public static int[] getBallLocation(Ball[][] grid, Ball ball) {
        for (int tube = 0; tube < grid.length; tube++) {
            for (int slot = 0; slot < grid[tube].length; slot++) {
                if (grid[tube][slot] == ball) {
                    return new int[] {tube, slot};
                }
            }
        }
        return null;
    }
}
