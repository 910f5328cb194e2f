package print.io.beans;

/**
 * An address read from the contacts or from Google Places, used to fill the address form. Not the
 * shipping address the server reads (that is productvariants.Address).
 */
public class Address {

	/**
	 * Plain public fields that may stay null, e.g. when a contact has no phone number.
	 */
	public String firstName;
	public String lastName;
	public String street;
	public String street2;
	public String city;
	public String state;
	public String postalCode;
	public String phoneNumber;
	public String emailAddress;
	public String country;
}
