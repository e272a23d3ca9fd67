/*
 * Loads the game's texture atlases through one libGDX AssetManager and hands them out. create()
 * builds the manager with a resolution-aware loader, waits until the splash atlas is ready, and
 * queues the other five atlases. Once that queue has finished, comleteLoading() copies them into
 * fields that the getters return. The manager and the loaded flag are static, and the instance
 * that ran create() becomes the one getInstance() returns, so create() must run before the other
 * methods.
 */
package nl.obrerio.tubularballs.controllers;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureAtlasLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.ResolutionFileResolver;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

public class AssetsManager {

    private static AssetsManager m_instance = null;

    /**
     * Shared by every instance and null until create() runs; comleteLoading() and dispose()
     * dereference it, so they need create() first.
     */
    public static AssetManager manager;
    /**
     * Only comleteLoading() sets this to true; create() resets it so that the atlases of a fresh
     * manager are fetched again.
     */
    public static boolean loaded = false;

    private TextureAtlas mainMenuAtlas;
    private TextureAtlas gameScreenAtlas;
    private TextureAtlas ballsAtlas;
    private TextureAtlas tutorialsAtlas;
    private TextureAtlas creditsAtlas;
    private TextureAtlas splashAtlas;

    public void create() {

        // The resolver has only this one entry to choose from, so every atlas path is resolved for
        // 640x1136.
        ResolutionFileResolver.Resolution resolutions[] = {
                new ResolutionFileResolver.Resolution(640, 1136, "640x1136")
        };

        ResolutionFileResolver fileResolver = new ResolutionFileResolver(new InternalFileHandleResolver(), resolutions);

        manager = new AssetManager();
        manager.setLoader(TextureAtlas.class, new TextureAtlasLoader(fileResolver));

        loaded = false;

        m_instance = this;

        load();
    }

    /**
     * Lazily builds a bare instance without calling create(); its atlas fields stay null until
     * create() and comleteLoading() have run on it.
     */
    public static AssetsManager getInstance() {
        if(m_instance == null) {
            m_instance = new AssetsManager();
        }
        return m_instance;
    }

    private void load()
    {
        manager.load("atlas/splashscreen/splashscreen.atlas", TextureAtlas.class);
        // finishLoading blocks until everything queued so far is loaded, which here is only the
        // splash atlas, so the splash screen can draw before the rest arrives.
        manager.finishLoading();
        splashAtlas = manager.get("atlas/splashscreen/splashscreen.atlas", TextureAtlas.class);

        // These calls only queue the atlases; AssetManager loads them as update() or
        // finishLoading() is called on it, and only then can comleteLoading() fetch them.
        manager.load("atlas/mainmenu/mainmenu.atlas", TextureAtlas.class);
        manager.load("atlas/gamescreen/gamescreen.atlas", TextureAtlas.class);
        manager.load("atlas/gamescreen/balls/balls.atlas", TextureAtlas.class);
        manager.load("atlas/gamescreen/tutorials/tutorials.atlas", TextureAtlas.class);
        manager.load("atlas/credits/credits.atlas", TextureAtlas.class);
    }

    public void comleteLoading()
    {
        // manager.get throws for an atlas that has not finished loading; once all five have been
        // fetched, the flag turns later calls into no-ops.
        if(!loaded)
        {
            mainMenuAtlas = manager.get("atlas/mainmenu/mainmenu.atlas", TextureAtlas.class);
            gameScreenAtlas = manager.get("atlas/gamescreen/gamescreen.atlas", TextureAtlas.class);
            ballsAtlas = manager.get("atlas/gamescreen/balls/balls.atlas", TextureAtlas.class);
            tutorialsAtlas = manager.get("atlas/gamescreen/tutorials/tutorials.atlas", TextureAtlas.class);
            creditsAtlas = manager.get("atlas/credits/credits.atlas", TextureAtlas.class);
            loaded = true;
        }
    }

    public TextureAtlas getMainScreenAtlas() {
        return mainMenuAtlas;
    }

    public TextureAtlas getSplashScreenAtlas() {
        return splashAtlas;
    }

    public TextureAtlas getGameScreenAtlas() {
        return gameScreenAtlas;
    }

    public TextureAtlas getBallsAtlas() {
        return ballsAtlas;
    }

    public TextureAtlas getTutorialsAtlas() {
        return tutorialsAtlas;
    }

    public TextureAtlas getCreditsScreenAtlas() {
    return  creditsAtlas;
    }

    /**
     * Each null check skips an atlas that was never fetched, for example the five main atlases
     * when comleteLoading() never ran; the manager itself is disposed last.
     */
    public void dispose() {
        if(mainMenuAtlas != null)
            mainMenuAtlas.dispose();
        if(splashAtlas != null)
            splashAtlas.dispose();
        if(gameScreenAtlas != null)
            gameScreenAtlas.dispose();
        if(ballsAtlas != null)
            ballsAtlas.dispose();
        if(tutorialsAtlas != null)
            tutorialsAtlas.dispose();
        if(creditsAtlas != null)
            creditsAtlas.dispose();
        manager.dispose();
    }

}
