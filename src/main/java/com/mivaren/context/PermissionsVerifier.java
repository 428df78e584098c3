/*
 * Checks whether the device is set up for location work, returning 0 when it is or a numeric error
 * code. Verify runs the location setting check, then a package lookup, then the Google Play
 * services check, each only while the code is still 0, so the first failure decides the result.
 */
package com.mivaren.context;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.GoogleApiAvailability;

public class PermissionsVerifier
{
	private static final String LOG_AREA = "PermissionsVerifier";

	// Result codes: 0 ok, 1001 permission error, 1002 location disabled, 1003 play services out of date
	public static int Verify(Context context)
	{
		int code = 0;

		try
		{
			code = VerifyLocPerms(context);

			if (code == 0)
			{
				try
				{
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Diag.e(LOG_AREA, "Permission error: " + e);
					code = 1001;
				}
			}

			if (code == 0)
			{
				int status =
						GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

				if (status != 0)
				{
					Diag.e(LOG_AREA, "Google play status is " + status);
					Diag.e(LOG_AREA, "Google play is out of date");
					code = 1003;
				}
			}

		}
		catch(Exception e)
		{
			// Any exception that escapes the checks, including one from the pre-KitKat settings
			// read, is reported as 1001.
			Diag.e(LOG_AREA, "Error querying permissions: " + e);
			code = 1001;
		}

		return code;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static int VerifyLocPerms(Context context)
	{
		int code = 0;
		boolean isSetup = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			try
			{
				int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

				if (mode == Settings.Secure.LOCATION_MODE_OFF)
				{
					Diag.e(LOG_AREA, "Location permissions disabled: " + mode);
					isSetup = false;
				}
			}
			catch(Settings.SettingNotFoundException e)
			{
				Diag.e(LOG_AREA, e.toString());
				// A missing setting leaves isSetup true, so this 1001 is returned rather than
				// 1002.
				code = 1001;
			}
		}
		else
		{
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

			// Before KitKat, the device counts as set up only if "gps" appears in the allowed
			// provider list.
			isSetup = locationProviders.contains("gps");
		}

		if (!isSetup)
		{
			code = 1002;
		}

		return code;
	}

}
