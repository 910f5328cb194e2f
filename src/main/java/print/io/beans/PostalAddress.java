package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A postal address of a contact; type is the contacts' address type (home, work...).
 */
public class PostalAddress implements Parcelable {

	public String street;
	public String city;
	public String state;
	public String postalCode;
	public String country;
	public int type;

	public PostalAddress() {
	}

	/**
	 * The address on one line, as a row of the choose dialog shows it, e.g.
	 * "1 Main St, Springfield, IL 62701, USA"; empty parts are left out.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		// State and postal code share one part, joined by a space: "IL" and "62701" give "IL
		// 62701". With only one of them, the trim drops the space, and with neither, the part is
		// empty and skipped.
		String stateZip = ((state != null ? state : "") + " " + (postalCode != null ? postalCode : "")).trim();
		for (String part : new String[] { street, city, stateZip, country }) {
			if (part != null && part.trim().length() > 0) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(part.trim());
			}
		}
		return text.toString();
	}

	/**
	 * Reads the fields in the same order as writeToParcel; keep the two in step.
	 */
	private PostalAddress(Parcel in) {
		street = in.readString();
		city = in.readString();
		state = in.readString();
		postalCode = in.readString();
		country = in.readString();
		type = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(street);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(postalCode);
		dest.writeString(country);
		dest.writeInt(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PostalAddress> CREATOR = new Parcelable.Creator<PostalAddress>() {
		public PostalAddress createFromParcel(Parcel in) {
			return new PostalAddress(in);
		}

		public PostalAddress[] newArray(int size) {
			return new PostalAddress[size];
		}
	};
}
