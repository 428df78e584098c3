/*
 * Weekly schedule for an organization stored as JSON, with a label, active flag, time zone and a
 * list of ScheduleEntry items. Entries are not cached: the getter rebuilds them from the
 * "scheduleEntries" array on each call and the setter replaces that whole array, so edits to
 * returned entries take effect only when written back.
 */
package com.mivaren.context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class Schedule extends CkBase
{
	private static final String TAG = "Schedule";

	/**
	 * A new schedule gets the current time in milliseconds and a random UUID as its id; a JSON
	 * failure is logged and leaves the object partly filled.
	 */
	public Schedule(int orgId, String label, boolean isActive, TimeZone tz)
	{
		try {
			jsonObj.put("orgId", orgId);
			jsonObj.put("label", label);
			jsonObj.put("isActive", isActive);
			jsonObj.put("time", System.currentTimeMillis());
			SetTimezone("timeZone", tz);
			SetUuid("id", UUID.randomUUID());
		}
		catch (JSONException e)
		{
			Diag.w(TAG, "Exception in ctor", e);
		}
	}

	private Schedule(String json) { super(json); }

	/**
	 * Order-free comparison in which each stored entry must remove one equal entry from a copy of
	 * the argument, so duplicates must match in count. For example, [Mon 09:00-17:00, Mon
	 * 09:00-17:00] against [Mon 09:00-17:00, Tue 09:00-17:00] matches the first Monday, finds no
	 * second one and returns false.
	 */
	@SuppressWarnings({"SimplifiableIfStatement", "unchecked"})
	private boolean EntriesEqual(ArrayList<ScheduleEntry> entries) {
		ArrayList<ScheduleEntry> es = Entries();

		if(entries.size() == es.size())
		{
			// Removals go to this clone and to the fresh list from Entries(), so neither the
			// caller's list nor the stored JSON changes.
			ArrayList<ScheduleEntry> copy = (ArrayList<ScheduleEntry>) entries.clone();
			Iterator<ScheduleEntry> entItr = es.iterator();

			while (entItr.hasNext())
			{
				ScheduleEntry entry = entItr.next();
				Iterator<ScheduleEntry> copyItr = copy.iterator();
				boolean found = false;
				while(copyItr.hasNext())
				{
					if(entry.equals(copyItr.next()))
					{
						copyItr.remove();
						found = true;
						break;
					}
				}

				if(!found) return false;

				entItr.remove();
			}

			return copy.size() == 0 && es.size() == 0;
		}

		return false;
	}

	public boolean Active()
	{
		return jsonObj.optBoolean("isActive", false);
	}

	public ArrayList<ScheduleEntry> Entries()
	{
		ArrayList<ScheduleEntry> entryList = new ArrayList<>();

		try
		{
			// A missing array is logged and yields an empty list.
			JSONArray arr = jsonObj.getJSONArray("scheduleEntries");

			int numEntries = arr.length();

			for (int i = 0; i < numEntries; i++)
			{
				ScheduleEntry entry = new ScheduleEntry(arr.getJSONObject(i));
				entryList.add(entry);
			}
		}
		catch (JSONException e)
		{
			Diag.w(TAG, "Exception getting schedule entries", e);
		}

		return entryList;
	}

	public void Entries(ArrayList<ScheduleEntry> entries)
	{
		JSONArray arr = new JSONArray();

		for (ScheduleEntry ent : entries)
		{
			arr.put(ent.ToJson());
		}

		try
		{
			jsonObj.put("scheduleEntries", arr);
		}
		catch (JSONException e)
		{
			Diag.w(TAG, "Exception setting schedule entries", e);
		}
	}

	public String Label()
	{
		return jsonObj.optString("label", "");
	}

	public int OrgId()
	{
		return jsonObj.optInt("orgId", 0);
	}

	public TimeZone TimeZone()
	{
		return GetTimezone("timeZone");
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Schedule schedule = (Schedule) o;

		// OrgId is not part of equality.
		if(!Label().equals(schedule.Label())) return false;
		if(Active() != schedule.Active()) return false;
		if(TimeZone() != schedule.TimeZone()) return false;
		return EntriesEqual(schedule.Entries());
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder()
				.append(" Schedule{ ").append('\n')
				.append(" OrgId: ").append(OrgId()).append('\n')
				.append(" Label: ").append(Label()).append('\n')
				.append(" Active: ").append(Active()).append('\n')
				.append(" TimeZone ").append(TimeZone().toString()).append('\n')
				.append(" Entries [").append('\n');

		ArrayList<ScheduleEntry> entries = Entries();
		for(ScheduleEntry ent : entries)
		{
			sb.append("         ").append(ent.toString()).append('\n');
		}

		sb.append(" ]").append('\n').append("}").toString();

		return sb.toString();
	}
}
