package nl.obrerio.tubularballs.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;

import nl.obrerio.tubularballs.util.FontFactory;

/**
 * One row of the high-score panel: the name on the left and the value on the right, over the
 * cell's background from the atlas handed in.
 */
public class HighscoreCell extends WidgetGroup {

    public HighscoreCell(String name, long value, TextureAtlas atlas) {
        Image background = new Image(atlas.createSprite("highscorecell"));
        setSize(background.getWidth(), background.getHeight());

        Label.LabelStyle style = new Label.LabelStyle(FontFactory.getInstance().getFont(FontFactory.FontName.STANDARD_BOLD, 33), Color.WHITE);
        Label nameLabel = new Label(name, style);
        Label valueLabel = new Label("" + value, style);

        nameLabel.setPosition(20f, getHeight() / 2f - nameLabel.getHeight() / 2f);
        valueLabel.setPosition(getWidth() - valueLabel.getWidth() - 20f, nameLabel.getY());

        addActor(background);
        addActor(nameLabel);
        addActor(valueLabel);
    }
}
