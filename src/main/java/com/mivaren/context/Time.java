/*
 * Hour and minute of day, parsed from or printed as a zero-padded "HH:MM" string, with value
 * equality and a matching hashCode.
 */
package com.mivaren.context;

public class Time
{
	private static final String TAG = "Time";

	private int hour;
	private int minute;

	public Time(int hour, int minute)
	{
		this.hour = hour;
		this.minute = minute;
	}

	public Time(String timeString)
	{
		hour = 0;
		minute = 0;

		// Only five-character input is split, so "09:30" gives 9 and 30, while "9:30" is logged
		// and stays 00:00. Non-digit parts make parseInt throw.
		if(timeString.length() != 5)
		{
			Diag.w(TAG, "Unexpected length of " + timeString.length() + " defaulting to 00:00");
		}
		else
		{
			String[] split = timeString.split(":");
			if(split.length != 2)
			{
				Diag.w(TAG, "Failed to split defaulting to 00:00");
			}
			else
			{
				hour = Integer.parseInt(split[0]);
				minute = Integer.parseInt(split[1]);
			}
		}
	}

	public int Hour()
	{
		return hour;
	}

	public int Minute()
	{
		return minute;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Time time = (Time) o;

		if (hour != time.hour) return false;
		return minute == time.minute;
	}

	@Override
	public int hashCode()
	{
		int result = hour;
		result = 31 * result + minute;
		return result;
	}

	@Override
	public String toString()
	{
		// Pads both fields to two digits, so Time(7, 5) prints "07:05".
		return String.format("%1$02d:%2$02d",hour, minute);
	}
}
