/*
 * Holds the string ids of the achievements, passed to the delegate's unlockAchievement and
 * incrementAchievement calls. MenuTest checks that achievementGettingTheHangOfThings is unlocked
 * once the tutorial's last page is passed.
 */
package nl.obrerio.tubularballs.util;

/**
 * Each value is the field name split into lower-case words joined by underscores. Renaming a field
 * leaves its id as it is, while changing a value changes what the device services are asked to
 * unlock or increment.
 */
public class AchievementIds {
    public static final String achievementTheFirstBall = "achievement_the_first_ball";
    public static final String achievementGettingTheHangOfThings = "achievement_getting_the_hang_of_things";
    public static final String achievementFirstGame = "achievement_first_game";
    public static final String achievementUnlucky = "achievement_unlucky";
    public static final String achievementCombo = "achievement_combo";
    public static final String achievementEmptyTubes = "achievement_empty_tubes";
    public static final String achievementRainbowsAllTheWay = "achievement_rainbows_all_the_way";
    public static final String achievementExtraSkip = "achievement_extra_skip";
    public static final String achievementExtraRound = "achievement_extra_round";
    /**
     * Ids ending in a number keep that number as digits in the string, so achievement500 is sent
     * as achievement_500.
     */
    public static final String achievement500 = "achievement_500";
    public static final String achievement1000 = "achievement_1000";
    public static final String achievement1500 = "achievement_1500";
    public static final String achievement2000 = "achievement_2000";
    public static final String achievement3000 = "achievement_3000";
    public static final String achievement4000 = "achievement_4000";
    public static final String achievement5000 = "achievement_5000";
    public static final String achievement7500 = "achievement_7500";
    public static final String achievement10000 = "achievement_10000";
    public static final String achievementBeginner = "achievement_beginner";
    public static final String achievementCompetentBallDropper = "achievement_competent_ball_dropper";
    public static final String achievementProficientBallDropper = "achievement_proficient_ball_dropper";
    public static final String achievementExpertBallDropper = "achievement_expert_ball_dropper";
    public static final String achievementMasterBallDropper = "achievement_master_ball_dropper";
}
