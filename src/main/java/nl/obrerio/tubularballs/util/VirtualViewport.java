package nl.obrerio.tubularballs.util;

import com.badlogic.gdx.utils.viewport.ExtendViewport;

/**
 * Always shows the whole virtual screen of 640 x 1136 and extends it to the window's aspect. The
 * camera stays on the origin, the middle of the virtual screen.
 */
public class VirtualViewport extends ExtendViewport {

    public VirtualViewport() {
        super(640, 1136);
    }

    @Override
    public void update(int screenWidth, int screenHeight, boolean centerCamera) {
        super.update(screenWidth, screenHeight, false);
    }

    public float getVirtualWidth() {
        return getMinWorldWidth();
    }

    /**
     * The visible width in virtual units.
     */
    public float getWidth() {
        return getWorldWidth();
    }

    public float getHeight() {
        return getWorldHeight();
    }

    /**
     * Window pixels per virtual unit.
     */
    public float getScale() {
        return getScreenWidth() / getWorldWidth();
    }
}
