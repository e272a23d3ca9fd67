/*
 * Decides whether the paid mode is on and how many free games remain today. The flag comes from a
 * licence value stored in preferences under the app delegate's key, and unlockPro() sets it. The
 * free-game count is derived from the stored last-played time and a games-played-today counter,
 * which this class resets on a new calendar day. The first getInstance() call fixes the delegate
 * for the rest of the program.
 */
package nl.obrerio.tubularballs.controllers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.obrerio.tubularballs.util.ApplicationDelegate;

public class LicenseManager {

    private static LicenseManager m_instance = null;

    private ApplicationDelegate appDelegate;

    private boolean proEnabled;

    private final int maxFreeGames = 5;
    private final int freeGamesADay = 1;
    private final int millisecondsPerDay = 86400;

    /**
     * proEnabled is read from preferences here; unlockPro stores the value and sets this flag.
     */
    public LicenseManager(ApplicationDelegate appDelegate) {
        this.appDelegate = appDelegate;
        PreferencesManager prefManager = PreferencesManager.getInstance();
        if(prefManager.getLicence(appDelegate.getKey()) == 666)
            proEnabled = true;

    }

    /**
     * Later calls return the first instance and ignore their argument.
     */
    public static LicenseManager getInstance(ApplicationDelegate appDelegate) {
        if(m_instance == null) {
            m_instance = new LicenseManager(appDelegate);
        }

        return m_instance;
    }

    public boolean isProEnabled() {
        return proEnabled;
    }

    public void unlockPro() {
        PreferencesManager prefManager = PreferencesManager.getInstance();
        prefManager.unlockPro(appDelegate.getKey(), 666);
        proEnabled = true;
    }

    /**
     * Returns 777 in pro mode and 5 on the very first check; otherwise it returns 5 minus today's
     * played games, or 0 when the clock reads earlier than the last play.
     */
    public int calculateFreeGamesRemaining() {

        int freeGames = 0;

        if(proEnabled)
        {
            freeGames = 777;
        }
        else
        {
            PreferencesManager prefManager = PreferencesManager.getInstance();
            long lastPlayed = prefManager.getLastPlayed();

            // A stored 0 means no play was ever recorded, so the dates and the counter are
            // initialised here.
            if(lastPlayed == 0L)
            {
                prefManager.setFirstPlayDate();
                prefManager.updateLastPlayed();
                prefManager.setGamesPlayedToday(0);
                freeGames = maxFreeGames;
            }
            else
            {
                // GET CURRENT TIME AND DATE
                long currentEpoch = System.currentTimeMillis();
                long firstPlayed = prefManager.getFirstPlayedString();

                Calendar nowCalendar = Calendar.getInstance();
                // Days are compared as dd-MM-yyyy strings in the default time zone, so a new day
                // starts at local midnight rather than 24 hours after the last play: last played
                // at 23:00 yesterday and now 09:00 resets the count.
                SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
                String todayString = format1.format(nowCalendar.getTime());

                // GET LAST TIME PLAYED
                Calendar lastPlayedCalendar = Calendar.getInstance();
                lastPlayedCalendar.setTimeInMillis(lastPlayed);
                String lastPlayedDateString = format1.format(lastPlayedCalendar.getTime());

                // CALCULATE THE TIME DIFFERENCE
                long timeDifference = currentEpoch - lastPlayed;

                // The counter resets only when the date changed and time moved forward, so setting
                // the clock back never clears it.
                if(!lastPlayedDateString.equals(todayString) && timeDifference > 0)
                {
                    prefManager.updateLastPlayed();
                    prefManager.setGamesPlayedToday(0);
                }

                // For example, 3 games played today leaves 5 - 3 = 2.
                if(timeDifference >= 0)
                {
                    int gamesAllowedToday = maxFreeGames;
                    int gamesPlayedToday = prefManager.getGamesPlayedToday();
                    freeGames = gamesAllowedToday - gamesPlayedToday;
                }
                else if(timeDifference < 0)
                {
                    // A clock that reads earlier than the last recorded play gives no free games.
                    freeGames = 0;
                }
            }
        }

        return freeGames;
    }


}
