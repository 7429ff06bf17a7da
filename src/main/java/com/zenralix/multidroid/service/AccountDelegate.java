/*
 * Holds the AccountSyncHelper that PluginServiceClient hands to its package-private constructor.
 */
package com.zenralix.multidroid.service;

import com.zenralix.doubleagent.service.account.AccountSyncHelper;

public class AccountDelegate {



	private AccountSyncHelper accountManager;

	AccountDelegate(AccountSyncHelper accountManager)
	{
		this.accountManager = accountManager;
	}

}
