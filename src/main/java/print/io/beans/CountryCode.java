package print.io.beans;

/**
 * Country codes the address form treats specially (US zip codes are numeric).
 */
public enum CountryCode {
	/**
	 * The code string is the same text as the constant's name.
	 */
	US("US");

	private final String code;

	CountryCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
