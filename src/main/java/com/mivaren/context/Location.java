package com.mivaren.context;

import com.mivaren.util.TZ;

import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable location sample. Ordering uses only ts, while equals compares every field but address,
 * so two samples with the same ts compare as 0 yet may be unequal.
 */
public final class Location implements Comparable<Location>
{
	Location(String jsondata) throws JSONException
	{
		// Every key but timeZone is required; a missing or mistyped one throws JSONException out
		// of the constructor. timeZone is read with optString, so its absence does not throw.
		JSONObject json = new JSONObject(jsondata);
		this.lat = json.getDouble("lat");
		this.lng = json.getDouble("lng");
		this.alt = json.getDouble("alt");
		this.bea = json.getDouble("bea");
		this.spd = json.getDouble("spd");
		this.acc = json.getDouble("acc");
		// Called before the remaining fields are set, which is fine only because StrActivityType
		// reads no instance state.
		this.state = StrActivityType(json.getString("activityType"));
		this.ts = json.getLong("timeMS");
		this.tz = TZ.FromSvrFmt(json.optString("timeZone"));
		this.address = json.getString("address");
	}

	/**
	 * Values are stored as given, with no range or null checks. tz must be non-null for equals and
	 * hashCode to work.
	 */
	public Location(double lat, double lng, double alt, double bea, double spd,
			 double acc, int state, long ts, SimpleTimeZone tz, String address)
	{
		this.lat = lat;
		this.lng = lng;
		this.alt = alt;
		this.bea = bea;
		this.spd = spd;
		this.acc = acc;
		this.state = state;
		this.ts = ts;
		this.tz = tz;
		this.address = address;
	}

	public final double lat;
	public final double lng;
	public final double alt;
	public final double bea;
	public final double spd;
	public final double acc;
	public final int state;
	public final long ts;
	public final SimpleTimeZone tz;
	public final String address;

	public String StateStr()
	{
		// A state outside 0 to 5 yields an empty string rather than throwing.
		String result = "";

		// Codes here must stay in step with StrActivityType so that a state round-trips through
		// its name.
		switch (state)
		{
			case 0:
				result = "OTHER";
				break;
			case 1:
				result = "TRANSPORTATION";
				break;
			case 2:
				result = "WALKING";
				break;
			case 3:
				result = "STILL";
				break;
			case 4:
				result = "HI_SPEED";
				break;
			case 5:
				result = "TELEMATICS";
				break;
		}

		return result;
	}

	/**
	 * Matching ignores case, so "walking" maps to 2. Any unrecognised name falls back to 0, the
	 * same code as OTHER.
	 */
	public int StrActivityType(String type)
	{
		int result = 0;

		switch (type.toUpperCase())
		{
			case "OTHER":
				result = 0;
				break;

			case "TRANSPORTATION":
				result = 1;
				break;

			case "WALKING":
				result = 2;
				break;

			case "STILL":
				result = 3;
				break;

			case "HI_SPEED":
				result = 4;
				break;

			case "TELEMATICS":
				result = 5;
				break;
		}

		return result;
	}

	/**
	 * Compares this object with the specified object for order. Returns a
	 * negative integer, zero, or a positive integer as this object is less
	 * than, equal to, or greater than the specified object.
	 *
	 * @param another the object to be compared.
	 * @return a negative integer, zero, or a positive integer as this object
	 * is less than, equal to, or greater than the specified object.
	 * @throws ClassCastException if the specified object's type prevents it
	 *                            from being compared to this object.
	 */
	@Override
	public int compareTo(Location another)
	{
		// A null argument compares as 0, and equal timestamps also give 0, so sorting keeps no
		// further order among samples with the same ts.
		int result = 0;

		if(another != null)
		{
			if (ts < another.ts)
			{
				result = -1;
			}
			else if (ts > another.ts)
			{
				result = 1;
			}
		}

		return result;
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 * <p/>
	 * The {@code equals} method implements an equivalence relation
	 * on non-null object references:
	 * <ul>
	 * <li>It is <i>reflexive</i>: for any non-null reference value
	 * {@code x}, {@code x.equals(x)} should return
	 * {@code true}.
	 * <li>It is <i>symmetric</i>: for any non-null reference values
	 * {@code x} and {@code y}, {@code x.equals(y)}
	 * should return {@code true} if and only if
	 * {@code y.equals(x)} returns {@code true}.
	 * <li>It is <i>transitive</i>: for any non-null reference values
	 * {@code x}, {@code y}, and {@code z}, if
	 * {@code x.equals(y)} returns {@code true} and
	 * {@code y.equals(z)} returns {@code true}, then
	 * {@code x.equals(z)} should return {@code true}.
	 * <li>It is <i>consistent</i>: for any non-null reference values
	 * {@code x} and {@code y}, multiple invocations of
	 * {@code x.equals(y)} consistently return {@code true}
	 * or consistently return {@code false}, provided no
	 * information used in {@code equals} comparisons on the
	 * objects is modified.
	 * <li>For any non-null reference value {@code x},
	 * {@code x.equals(null)} should return {@code false}.
	 * </ul>
	 * <p/>
	 * The {@code equals} method for class {@code Object} implements
	 * the most discriminating possible equivalence relation on objects;
	 * that is, for any non-null reference values {@code x} and
	 * {@code y}, this method returns {@code true} if and only
	 * if {@code x} and {@code y} refer to the same object
	 * ({@code x == y} has the value {@code true}).
	 * <p/>
	 * Note that it is generally necessary to override the {@code hashCode}
	 * method whenever this method is overridden, so as to maintain the
	 * general contract for the {@code hashCode} method, which states
	 * that equal objects must have equal hash codes.
	 *
	 * @param o the reference object with which to compare.
	 * @return {@code true} if this object is the same as the obj
	 * argument; {@code false} otherwise.
	 * @see #hashCode()
	 * @see java.util.HashMap
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Location location = (Location) o;

		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which == would
		// not.
		if (Double.compare(location.lat, lat) != 0) return false;
		if (Double.compare(location.lng, lng) != 0) return false;
		if (Double.compare(location.alt, alt) != 0) return false;
		if (Double.compare(location.bea, bea) != 0) return false;
		if (Double.compare(location.spd, spd) != 0) return false;
		if (Double.compare(location.acc, acc) != 0) return false;
		if (location.state != state) return false;
		if (ts != location.ts) return false;
		// Throws NullPointerException when this tz is null.
		return tz.equals(location.tz);

	}

	/**
	 * Returns a hash code value for the object. This method is
	 * supported for the benefit of hash tables such as those provided by
	 * {@link java.util.HashMap}.
	 * <p/>
	 * The general contract of {@code hashCode} is:
	 * <ul>
	 * <li>Whenever it is invoked on the same object more than once during
	 * an execution of a Java application, the {@code hashCode} method
	 * must consistently return the same integer, provided no information
	 * used in {@code equals} comparisons on the object is modified.
	 * This integer need not remain consistent from one execution of an
	 * application to another execution of the same application.
	 * <li>If two objects are equal according to the {@code equals(Object)}
	 * method, then calling the {@code hashCode} method on each of
	 * the two objects must produce the same integer result.
	 * <li>It is <em>not</em> required that if two objects are unequal
	 * according to the {@link Object#equals(Object)}
	 * method, then calling the {@code hashCode} method on each of the
	 * two objects must produce distinct integer results.  However, the
	 * programmer should be aware that producing distinct integer results
	 * for unequal objects may improve the performance of hash tables.
	 * </ul>
	 * <p/>
	 * As much as is reasonably practical, the hashCode method defined by
	 * class {@code Object} does return distinct integers for distinct
	 * objects. (This is typically implemented by converting the internal
	 * address of the object into an integer, but this implementation
	 * technique is not required by the
	 * Java<font size="-2"><sup>TM</sup></font> programming language.)
	 *
	 * @return a hash code value for this object.
	 * @see #equals(Object)
	 * @see System#identityHashCode
	 */
	@Override
	public int hashCode()
	{
		int result;
		long temp;
		temp = Double.doubleToLongBits(lat);
		// Folds the 64-bit pattern into 32 bits, as Double.hashCode does. For example, bits
		// 0x0000000100000005 give 5 ^ 1 = 4.
		result = (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lng);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(alt);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bea);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(spd);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(acc);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		// Same fold on ts: 2^32 + 5 becomes (2^32 + 5) ^ 1 = 2^32 + 4, which casts to 4.
		result = 31 * result + (int) (ts ^ (ts >>> 32));
		// tz must be non-null, otherwise this throws. Like equals, this leaves address out.
		result = 31 * result + tz.hashCode();
		result = 31 * result + state;
		return result;
	}

	/**
	 * Returns a string representation of the object. In general, the
	 * {@code toString} method returns a string that
	 * "textually represents" this object. The result should
	 * be a concise but informative representation that is easy for a
	 * person to read.
	 * It is recommended that all subclasses override this method.
	 * <p/>
	 * The {@code toString} method for class {@code Object}
	 * returns a string consisting of the name of the class of which the
	 * object is an instance, the at-sign character `{@code @}', and
	 * the unsigned hexadecimal representation of the hash code of the
	 * object. In other words, this method returns a string equal to the
	 * value of:
	 * <blockquote>
	 * <pre>
	 * getClass().getName() + '@' + Integer.toHexString(hashCode())
	 * </pre></blockquote>
	 *
	 * @return a string representation of the object.
	 */
	@Override
	public String toString()
	{
		return "Location{" +
				"lat=" + lat +
				", lng=" + lng +
				", alt=" + alt +
				", bea=" + bea +
				", spd=" + spd +
				", acc=" + acc +
				", state=" + state +
				", ts=" + ts +
				", tz='" + tz + '\'' +
				", address='" + address + '\'' +
				'}';
	}
}
