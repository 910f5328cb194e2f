package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A contact picked from the phone's contacts, with all its postal addresses, phone numbers and
 * e-mail addresses. The address form lets the user choose one of each where there are several.
 */
public class ContactInfo implements Parcelable {

	public String firstName;
	public String lastName;
	/**
	 * The lists may be null; every method here checks for null before it calls size or get.
	 */
	public List<PostalAddress> postalAdresses;
	public List<EmailAddress> emailAddresses;
	public List<PhoneNumber> phoneNumbers;

	public ContactInfo() {
	}

	/**
	 * True while the contact has more than one postal address, phone number or e-mail address.
	 */
	public boolean hasMultipleInfo() {
		// One kind with two or more entries is enough. Null and empty lists count as not multiple.
		return (postalAdresses != null && postalAdresses.size() > 1)
				|| (phoneNumbers != null && phoneNumbers.size() > 1)
				|| (emailAddresses != null && emailAddresses.size() > 1);
	}

	public boolean hasAddress() {
		return postalAdresses != null && !postalAdresses.isEmpty();
	}

	/**
	 * The name with the first postal address, phone number and e-mail address (fields stay null
	 * where the contact has none).
	 */
	public Address toAddress() {
		Address address = new Address();
		address.firstName = firstName;
		address.lastName = lastName;
		// Only the first postal address is used, and street2 is never set here.
		if (hasAddress()) {
			PostalAddress postal = postalAdresses.get(0);
			address.street = postal.street;
			address.city = postal.city;
			address.state = postal.state;
			address.postalCode = postal.postalCode;
			address.country = postal.country;
		}
		if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
			address.phoneNumber = phoneNumbers.get(0).number;
		}
		if (emailAddresses != null && !emailAddresses.isEmpty()) {
			address.emailAddress = emailAddresses.get(0).address;
		}
		return address;
	}

	/**
	 * Reads in the order writeToParcel writes: the names, then the postal, e-mail and phone lists.
	 * Changing one side alone garbles every later field.
	 */
	private ContactInfo(Parcel in) {
		firstName = in.readString();
		lastName = in.readString();
		postalAdresses = in.createTypedArrayList(PostalAddress.CREATOR);
		emailAddresses = in.createTypedArrayList(EmailAddress.CREATOR);
		phoneNumbers = in.createTypedArrayList(PhoneNumber.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeTypedList(postalAdresses);
		dest.writeTypedList(emailAddresses);
		dest.writeTypedList(phoneNumbers);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
		public ContactInfo createFromParcel(Parcel in) {
			return new ContactInfo(in);
		}

		public ContactInfo[] newArray(int size) {
			return new ContactInfo[size];
		}
	};
}
