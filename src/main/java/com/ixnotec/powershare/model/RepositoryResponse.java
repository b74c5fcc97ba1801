/*
 * Response carrying the user's other repositories.
 */
package com.ixnotec.powershare.model;

import java.util.List;

public class RepositoryResponse extends BasicResponse
{
	public List<Repository> repositories;
}
