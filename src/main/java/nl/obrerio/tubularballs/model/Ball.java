package nl.obrerio.tubularballs.model;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import nl.obrerio.tubularballs.controllers.AssetsManager;

/**
 * A ball on screen. A saved game holds only its type; a ball read back takes its sprite from the
 * balls atlas.
 */
public class Ball extends Image implements Json.Serializable {

    private BallType type;
    private boolean animating;

    private Ball() {
    }

    public Ball(BallType type, Sprite sprite) {
        super(new SpriteDrawable(sprite));
        this.type = type;
    }

    public BallType getType() {
        return type;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    @Override
    public void write(Json json) {
        json.writeValue("type", type);
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // Json hands an empty slot (null) to a new ball too; that ball keeps no type.
        if (jsonData.isNull()) return;
        type = json.readValue("type", BallType.class, jsonData);
        setDrawable(new SpriteDrawable(AssetsManager.getInstance().getBallsAtlas().createSprite(type.name().toLowerCase())));
        setSize(getPrefWidth(), getPrefHeight());
    }

    /**
     * The lower-case name is the ball's region in the balls atlas.
     */
    public enum BallType {
        BLACK, PINK, ORANGE, BLUE, GREEN, RED, SILVER, RAINBOW
    }
}
