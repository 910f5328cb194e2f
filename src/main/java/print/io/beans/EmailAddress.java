package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An e-mail address of a contact; type is the contacts' e-mail type (home, work...).
 */
public class EmailAddress implements Parcelable {

	public String address;
	/**
	 * The contacts' raw type number, carried through parcels unchanged.
	 */
	public int type;

	public EmailAddress() {
	}

	/**
	 * The address, as a row of the choose dialog shows it.
	 */
	@Override
	public String toString() {
		// Null when no address was set.
		return address;
	}

	/**
	 * Reads in the order writeToParcel writes: the address, then the type.
	 */
	private EmailAddress(Parcel in) {
		address = in.readString();
		type = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeInt(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<EmailAddress> CREATOR = new Parcelable.Creator<EmailAddress>() {
		public EmailAddress createFromParcel(Parcel in) {
			return new EmailAddress(in);
		}

		public EmailAddress[] newArray(int size) {
			return new EmailAddress[size];
		}
	};
}
