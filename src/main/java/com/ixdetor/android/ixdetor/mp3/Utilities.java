package com.ixdetor.android.ixdetor.mp3;

/**
 * Time and progress maths for the player screen's seek bar, whose range is 0 to 100.
 */
public class Utilities {

    /**
     * "m:ss" under an hour, "h:mm:ss" from an hour up: 65000 gives "1:05", 3725000 gives
     * "1:02:05".
     */
    public String milliSecondsToTimer(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }

    /**
     * The position as a percent of the duration, 0 while the duration is not known.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        return (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * The seek bar's percent back to milliseconds of the song: 50 of 180000 gives 90000.
     */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }
}
