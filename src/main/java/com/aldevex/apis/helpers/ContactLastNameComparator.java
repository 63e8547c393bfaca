/*
 * Orders contacts by last name, placing null contacts after all non-null ones; sortByLastName
 * sorts the given list in place with this comparator and returns that same list.
 */
package com.aldevex.apis.helpers;

import com.aldevex.apis.IMraContact;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactLastNameComparator  implements Comparator
{
	public  int compare(final Object o1, final Object o2)
	{
		// Casts both arguments to IMraContact, so any other element type throws ClassCastException
		// during a sort.
		final IMraContact contact1 = (IMraContact) o1;
		final IMraContact contact2 = (IMraContact) o2;
		return compareLastNames(contact1, contact2);
	}

	public static List<IMraContact> sortByLastName(List<IMraContact> list)
	{
		Collections.sort(list, new ContactLastNameComparator());
		return list;
	}

	// null contacts are sorted to the end
	public int compareLastNames(IMraContact contact1, IMraContact contact2)
	{
		if (contact1 == null && contact2 == null) return 0;
		if (contact1 == null) return 1;
		if (contact2 == null) return -1;
		// Non-null contacts compare by String.compareTo, which is case-sensitive: "Zed" sorts
		// before "adams".
		return contact1.getLastName().compareTo(contact2.getLastName());
	}
}
