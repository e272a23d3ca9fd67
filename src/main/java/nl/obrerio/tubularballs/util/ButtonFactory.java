/*
 * Builds image buttons of a given size with one listener attached, with or without a checked
 * image.
 */
package nl.obrerio.tubularballs.util;

import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

public class ButtonFactory {

    public static ImageButton CreateImageButton(float width, float height, Drawable image, EventListener listener) {
        // Passes no checked image, so the button only ever shows its up image.
        return CreateImageButton(width, height, image, null, listener);
    }

    /**
     * The checked image is shown while the button is checked; a tap toggles it.
     */
    public static ImageButton CreateImageButton(float width, float height, Drawable up, Drawable checked, EventListener listener) {
        // With no down image, the button keeps showing its up image while pressed.
        ImageButton button = new ImageButton(up, null, checked);
        button.setSize(width, height);
        button.addListener(listener);
        return button;
    }
}
