/*
 * Serializable response carrying an array of contacts, beside the inherited return code, message
 * and action.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class ContactsResponse extends BasicResponse implements Serializable
{
	private static final long serialVersionUID = 5314078640509801993L;
	public Contact[] contacts;
}
