package nl.obrerio.tubularballs.util;

/**
 * The services of the device the game runs on: sign-in, achievements and leaderboards, ads,
 * billing and links.
 */
public interface ApplicationDelegate {

    /**
     * The preference key the premium licence is stored under.
     */
    String getKey();

    void showAds(boolean show);

    void unlockAchievement(String achievementId);

    void incrementAchievement(String achievementId, int steps);

    void postScore(long score);

    void rateApp();

    void openLeaderboards();

    void openAchievements();

    void sendFeedback();

    void openMoreApps();

    void openFacebook();

    /**
     * Runs onPurchased once premium is bought.
     */
    void openIAPScreen(Runnable onPurchased);

    void signInGoogle(Runnable onComplete, Runnable onFailed);

    void signOutGoogle(Runnable onComplete, Runnable onFailed);
}
