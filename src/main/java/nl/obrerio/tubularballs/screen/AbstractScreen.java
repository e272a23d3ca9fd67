package nl.obrerio.tubularballs.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Stage;

import nl.obrerio.tubularballs.TubularBalls;
import nl.obrerio.tubularballs.util.VirtualViewport;

/**
 * A screen with one stage over the virtual 640 x 1136 screen, whose middle is the origin.
 */
public abstract class AbstractScreen implements Screen {

    protected final TubularBalls game;
    protected final VirtualViewport virtualViewport;
    protected final Stage stage;

    private TextureAtlas textureAtlas;

    public AbstractScreen(TubularBalls game) {
        this.game = game;
        virtualViewport = new VirtualViewport();
        stage = new Stage(virtualViewport);
    }

    public void setTextureAtlas(TextureAtlas textureAtlas) {
        this.textureAtlas = textureAtlas;
    }

    public TextureAtlas getTextureAtlas() {
        return textureAtlas;
    }

    /**
     * From the virtual screen's left edge to stage coordinates.
     */
    public float calculateVirtualX(float x) {
        return x - virtualViewport.getVirtualWidth() / 2f;
    }

    public float calculateVirtualY(float y) {
        return y - virtualViewport.getMinWorldHeight() / 2f;
    }

    /**
     * From the visible area's left edge, which lies left of the virtual screen on a wide window,
     * to stage coordinates.
     */
    public float calculateRealX(float x) {
        return x - virtualViewport.getWidth() / 2f;
    }

    public float calculateRealY(float y) {
        return y - virtualViewport.getHeight() / 2f;
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        virtualViewport.update(width, height);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        stage.dispose();
    }
}
