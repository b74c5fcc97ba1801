/*
 * Orders contacts by accountName alphabetically, ignoring letter case, so that contacts sharing a
 * first letter sort next to each other.
 */
package com.ixnotec.powershare;

import com.ixnotec.powershare.model.Contact;

import java.util.Comparator;

/**
 * 
 * The class compares two contacts.
 * 
 */
public class CustomContactComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact lhs, Contact rhs) {

		return lhs.accountName.compareToIgnoreCase(rhs.accountName);
	}

}
