/*
 * Keeps the AccountHelper passed in by PluginServiceClient through a package-private constructor.
 */
package com.zenralix.multidroid.service;

import com.zenralix.doubleagent.service.account.AccountHelper;

public class AccountWrapper {



	private AccountHelper accountService;

	AccountWrapper(AccountHelper accountService)
	{
		this.accountService = accountService;
	}

}
