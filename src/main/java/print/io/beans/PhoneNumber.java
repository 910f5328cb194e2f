package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone number of a contact; type is the contacts' phone type (home, mobile...).
 */
public class PhoneNumber implements Parcelable {

	public String number;
	public int type;

	public PhoneNumber() {
	}

	/**
	 * The number, as a row of the choose dialog shows it.
	 */
	@Override
	public String toString() {
		return number;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. A change to one must be made to the
	 * other, or the parcel reads shifted values.
	 */
	private PhoneNumber(Parcel in) {
		number = in.readString();
		type = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		dest.writeInt(type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
		public PhoneNumber createFromParcel(Parcel in) {
			return new PhoneNumber(in);
		}

		public PhoneNumber[] newArray(int size) {
			return new PhoneNumber[size];
		}
	};
}
