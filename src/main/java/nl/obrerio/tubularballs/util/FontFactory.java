package nl.obrerio.tubularballs.util;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.HashMap;

/**
 * One font per name and size, made on first use and kept. The real typefaces are not shipped:
 * libGDX's built-in font, scaled to the size, stands in for each.
 */
public class FontFactory {

    private static FontFactory m_instance = null;

    private final HashMap<String, BitmapFont> fonts = new HashMap<String, BitmapFont>();

    public static FontFactory getInstance() {
        if (m_instance == null) {
            m_instance = new FontFactory();
        }
        return m_instance;
    }

    public BitmapFont getFont(FontName name, int size) {
        String key = name + "-" + size;
        BitmapFont font = fonts.get(key);
        if (font == null) {
            font = new BitmapFont();
            font.getData().setScale(size / 15f);
            fonts.put(key, font);
        }
        return font;
    }

    public enum FontName {
        STANDARD_BOLD, STANDARD_BLACK, FONT_STANDARD_ROMAN
    }
}
