/*
 * One active or inactive time window on a day of the week, kept as JSON with the day as its short
 * code and the start and end as "HH:MM" strings. Getters turn these back into DayOfWeek and Time
 * values, falling back to SUNDAY and 00:00 when a value is missing or unknown.
 */
package com.mivaren.context;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleEntry extends CkBase
{
	private static final String TAG = "ScheduleEntry";

	public ScheduleEntry(DayOfWeek dayOfWeekId,
			Time start,
			Time end,
			boolean isActive)
	{
		try
		{
			// Stores the enum's short code, for example MONDAY as "M", which DayOfWeekId later
			// maps back.
			jsonObj.put("dayOfWeekId", dayOfWeekId.toString());
			jsonObj.put("start", start.toString());
			jsonObj.put("end", end.toString());
			jsonObj.put("isActive", isActive);
		}
		catch(JSONException e)
		{
			Diag.w(TAG, "Failed to create ScheduleEntry", e);
		}
	}

	@SuppressWarnings("unused")
	private ScheduleEntry(String json) { super(json); }

	@SuppressWarnings("unused")
	public ScheduleEntry(String dayOfWeekId,
			Time start,
			Time end,
			boolean isActive)
	{
		// Unknown codes become SUNDAY through FromString.
		this(DayOfWeek.FromString(dayOfWeekId), start, end, isActive);
	}

	/*package*/ ScheduleEntry(JSONObject json)
	{
		super(json);
	}

	public boolean Active()
	{
		return jsonObj.optBoolean("isActive", false);
	}

	/**
	 * Any unrecognized or missing code reads as SUNDAY, so an entry stored with "X" equals one
	 * stored with "SU" when the other fields agree.
	 */
	public DayOfWeek DayOfWeekId()
	{
		DayOfWeek id = DayOfWeek.SUNDAY;
		String idStr = jsonObj.optString("dayOfWeekId", "");

		switch(idStr)
		{
			case "SU":
				id = DayOfWeek.SUNDAY;
				break;

			case "M":
				id = DayOfWeek.MONDAY;
				break;

			case "TU":
				id = DayOfWeek.TUESDAY;
				break;

			case "W":
				id = DayOfWeek.WEDNESDAY;
				break;

			case "TH":
				id = DayOfWeek.THURSDAY;
				break;

			case "F":
				id = DayOfWeek.FRIDAY;
				break;

			case "SA":
				id = DayOfWeek.SATURDAY;
				break;

			default:
				id = DayOfWeek.SUNDAY;
				break;
		}

		return id;
	}

	public Time End()
	{
		return new Time(jsonObj.optString("end", "00:00"));
	}

	public Time Start()
	{
		return new Time(jsonObj.optString("start", "00:00"));
	}

	/**
	 * Compares the decoded day, start, end and active flag; toString leaves out the active flag,
	 * so two entries can print alike yet not be equal.
	 */
	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ScheduleEntry that = (ScheduleEntry) o;

		if (DayOfWeekId() != that.DayOfWeekId()) return false;
		if(!Start().equals(that.Start())) return false;
		if (!End().equals(that.End())) return false;
		return Active() == that.Active();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ScheduleEntry{ ").append('\n')
				.append(" DayOfWeek: ").append(DayOfWeekId().toString()).append('\n')
				.append(" Start: ").append(Start().toString()).append('\n')
				.append(" End:   ").append(End().toString()).append('\n')
				.append("}");

		return sb.toString();
	}

	/**
	 * Each constant carries the short code used in JSON; toString returns it and FromString maps
	 * it back, with unknown strings giving SUNDAY.
	 */
	public enum DayOfWeek
	{
		SUNDAY("SU"),
		MONDAY("M"),
		TUESDAY("TU"),
		WEDNESDAY("W"),
		THURSDAY("TH"),
		FRIDAY("F"),
		SATURDAY("SA");

		private final String text;

		DayOfWeek(String text)
		{
			this.text = text;
		}

		public static DayOfWeek FromString(String str)
		{
			DayOfWeek d = SUNDAY;

			if		(str.equals("SU"))	d = SUNDAY;
			else if (str.equals("M"))	d = MONDAY;
			else if (str.equals("TU"))	d = TUESDAY;
			else if (str.equals("W"))	d = WEDNESDAY;
			else if (str.equals("TH"))	d = THURSDAY;
			else if (str.equals("F"))	d = FRIDAY;
			else if (str.equals("SA"))	d = SATURDAY;

			return d;
		}

		@Override
		public String toString()
		{
			return text;
		}
	}
}
