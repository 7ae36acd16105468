/*
 * Stand-in for the vendor's remote licence (registration) service. The real service, and the
 * address it is reached at, are not part of this code base; General.valEA asks it whether a
 * registration e-mail address is valid. This stand-in makes no network call and always
 * refuses, so no installation becomes registered through it.
 */
package example.vendor.licence;

public class LicenceService
{
	/**
	 * Asks the licence service whether the e-mail address belongs to a registered licence.
	 *
	 * @param emailAddress the address the user registered with
	 * @return always false: the stand-in refuses every address
	 */
	public static boolean isRegistered(String emailAddress)
	{
		return false;
	}
}
