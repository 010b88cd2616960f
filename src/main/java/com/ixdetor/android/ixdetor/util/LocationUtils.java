package com.ixdetor.android.ixdetor.util;

import android.content.Context;
import android.location.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import us.zaped.android.util.log.L;

public class LocationUtils {
	/**
	 * Compared with millisecond time differences, so the newness window is 1000 ms.
	 */
	private static final int ONE_SECOND = 1000;

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	public boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean isBetter;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			isBetter = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// With the 1000 ms window, a fix 1500 ms newer wins outright, while one 800 ms newer
			// falls through to the accuracy checks.
			boolean isSignificantlyNewer = timeDelta > ONE_SECOND;
			boolean isSignificantlyOlder = timeDelta < -ONE_SECOND;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				// If the new location is significantly newer than the current one, use the new location
				// because the user has likely moved
				isBetter = true;
			} else if (isSignificantlyOlder) {
				isBetter = false;
			} else {
		        // Check whether the new location fix is more or less accurate
		        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		        boolean isLessAccurate = accuracyDelta > 0;
		        boolean isMoreAccurate = accuracyDelta < 0;
		        // More than 200 m worse than the current fix.
		        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		        // Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		        // Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					isBetter = true;
				} else if (isNewer && !isLessAccurate) {
					isBetter = true;
				} else isBetter = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
			}
		}
		return isBetter;
	}

	/** Checks whether two location providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

    /**
     * Logs the fix fields. A null location logs nothing.
     */
    public static void debugLocation(Context context, Location location) {
        if (location != null) {

            // Get the latitude, in degrees.
            final double lat = location.getLatitude();
            // Get the longitude, in degrees.
            final double lon = location.getLongitude();
            // Get the accuracy of the fix, in meters.
            final float acuracy = location.getAccuracy();			// This is the horizontal accuracy in meters, with 68% confidence.
            final float speed = location.getSpeed();
            final long time = location.getTime();
            final String provider = location.getProvider();
            final String locationDetails = "Latitude: " + lat + "\nLongitude: " + lon +
                    "\nAccuracy: " + acuracy +
                    "\nSpeed: " + speed +
                    "\nTime: " + getFormattedTime(time) +
                    "\nProvider: " + provider + "\n";

            L.d("LocationUtils", locationDetails);
        }
    }

	public static void debugLocation(Location location) {
		debugLocation(null, location);
	}

	private static String getFormattedTime(long time) {
		// Formats in the device's default time zone.
		DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return fmt.format(new Date(time));
	}
}
