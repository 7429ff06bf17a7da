/*
 * Wraps a single Account as a Parcelable so that arrays of accounts can pass through the account
 * service's binder calls, writing the nested Account with writeParcelable and reading it back the
 * same way.
 */
package com.zenralix.doubleagent.service.account;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An account of a virtual user, as the account service hands it to a client process.
 */
public class AccountWrapper implements Parcelable
{
	public Account account;

	public AccountWrapper(Account account)
	{
		this.account = account;
	}

	protected AccountWrapper(Parcel in)
	{
		// Needs Account's class loader so the nested parcelable can be rebuilt on the receiving
		// side.
		account = in.readParcelable(Account.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(account, flags);
	}

	public static final Creator<AccountWrapper> CREATOR = new Creator<AccountWrapper>()
	{
		@Override
		public AccountWrapper createFromParcel(Parcel in)
		{
			return new AccountWrapper(in);
		}

		@Override
		public AccountWrapper[] newArray(int size)
		{
			return new AccountWrapper[size];
		}
	};
}
