/*
 * Answers ApplicationDelegate calls by logging each one and keeping unlocked achievements, summed
 * increments, posted scores and the ad flag in public fields; sign-in always reports success on
 * the next frame, sign-out calls neither callback, and a purchase succeeds only when paid is set.
 */
package nl.obrerio.tubularballs.desktop;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import nl.obrerio.tubularballs.controllers.LicenseManager;
import nl.obrerio.tubularballs.controllers.PreferencesManager;
import nl.obrerio.tubularballs.util.ApplicationDelegate;

/**
 * STAND-IN for the phone's services, which are not rebuilt on the desktop: Play Games sign-in,
 * achievements and leaderboards, ads and in-app billing. It logs every call. Sign-in succeeds at
 * once as a local player; achievements and scores are only kept here; billing answers unpaid.
 * Links open in the desktop's browser.
 */
public class PhoneServicesStandIn implements ApplicationDelegate {

    private static final String TAG = "PhoneServicesStandIn";
    private static final String SITE = "http://www.studio.example";

    public final LinkedHashSet<String> unlockedAchievements = new LinkedHashSet<String>();
    public final LinkedHashMap<String, Integer> incrementedAchievements = new LinkedHashMap<String, Integer>();
    public final ArrayList<Long> postedScores = new ArrayList<Long>();
    public boolean adsShown;
    /** Set by tests alone: a purchase then succeeds. */
    public boolean paid;

    @Override
    public String getKey() {
        return "licence.premium";
    }

    @Override
    public void showAds(boolean show) {
        adsShown = show;
        Gdx.app.log(TAG, "showAds " + show);
    }

    @Override
    public void unlockAchievement(String achievementId) {
        unlockedAchievements.add(achievementId);
        Gdx.app.log(TAG, "unlockAchievement " + achievementId);
    }

    @Override
    public void incrementAchievement(String achievementId, int steps) {
        incrementedAchievements.merge(achievementId, steps, Integer::sum);
        Gdx.app.log(TAG, "incrementAchievement " + achievementId + " by " + steps);
    }

    @Override
    public void postScore(long score) {
        postedScores.add(score);
        Gdx.app.log(TAG, "postScore " + score);
    }

    @Override
    public void rateApp() {
        open("rateApp", SITE + "/rate");
    }

    @Override
    public void openLeaderboards() {
        Gdx.app.log(TAG, "openLeaderboards: scores posted " + postedScores);
    }

    @Override
    public void openAchievements() {
        Gdx.app.log(TAG, "openAchievements: unlocked " + unlockedAchievements + ", incremented " + incrementedAchievements);
    }

    @Override
    public void sendFeedback() {
        open("sendFeedback", "mailto:feedback@studio.example");
    }

    @Override
    public void openMoreApps() {
        open("openMoreApps", SITE + "/apps");
    }

    @Override
    public void openFacebook() {
        open("openFacebook", SITE + "/facebook");
    }

    @Override
    public void openIAPScreen(Runnable onPurchased) {
        if (paid) {
            Gdx.app.log(TAG, "openIAPScreen: paid");
            LicenseManager.getInstance(this).unlockPro();
            onPurchased.run();
        } else {
            Gdx.app.log(TAG, "openIAPScreen: unpaid, nothing bought");
        }
    }

    @Override
    public void signInGoogle(Runnable onComplete, Runnable onFailed) {
        Gdx.app.log(TAG, "signInGoogle: signed in as the local player");
        PreferencesManager.getInstance().signinGoogle(true);
        Gdx.app.postRunnable(onComplete);
    }

    @Override
    public void signOutGoogle(Runnable onComplete, Runnable onFailed) {
        Gdx.app.log(TAG, "signOutGoogle: the local player signed out");
    }

    private void open(String call, String link) {
        Gdx.app.log(TAG, call + " " + link);
        Gdx.net.openURI(link);
    }
}
