/*
 * Starts the game in a 360 x 640 desktop window, handing it the device services object that the
 * game reaches through TubularBalls.delegate.
 */
package nl.obrerio.tubularballs.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import nl.obrerio.tubularballs.TubularBalls;

public class DesktopLauncher {

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Tubular Balls");
        config.setWindowedMode(360, 640);
        new Lwjgl3Application(new TubularBalls(new PhoneServicesStandIn()), config);
    }
}
