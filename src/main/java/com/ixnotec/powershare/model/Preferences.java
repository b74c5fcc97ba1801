/*
 * Serializable holder of a user's preferences in the profile; the app reads none of its values.
 */
package com.ixnotec.powershare.model;

import java.io.Serializable;

public class Preferences implements Serializable
{
	private static final long serialVersionUID = 1L;
}
