package com.zenralix.doubleagent.service.packageinstaller;

/**
 * Install and uninstall results in the forms callers expect: the legacy PackageManager codes
 * (INSTALL_SUCCEEDED = 1, failures negative) and the public PackageInstaller statuses.
 */
public class StatusCodes
{
	static final int INSTALL_SUCCEEDED = 1;
	static final int INSTALL_FAILED_INTERNAL_ERROR = -110;
	static final int INSTALL_FAILED_ABORTED = -115;

	private static final int DELETE_SUCCEEDED = 1;
	private static final int DELETE_FAILED_INTERNAL_ERROR = -1;

	// PackageInstaller.STATUS_*
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_FAILURE = 1;
	private static final int STATUS_FAILURE_ABORTED = 3;
	private static final int STATUS_FAILURE_INVALID = 4;
	private static final int STATUS_FAILURE_CONFLICT = 5;
	private static final int STATUS_FAILURE_STORAGE = 6;
	private static final int STATUS_FAILURE_INCOMPATIBLE = 7;

	/**
	 * Legacy codes pass through; anything else is not a result the legacy observers know, so it
	 * reads as an internal error.
	 */
	public static int toLegacyReturnCode(int returnCode)
	{
		return returnCode == INSTALL_SUCCEEDED || returnCode < 0 ? returnCode : INSTALL_FAILED_INTERNAL_ERROR;
	}

	/**
	 * The public status of a legacy install result, grouped as PackageManager groups them.
	 */
	public static int toPublicStatus(int returnCode)
	{
		switch(returnCode)
		{
			case INSTALL_SUCCEEDED:
				return STATUS_SUCCESS;
			case -1: // ALREADY_EXISTS
			case -5: // DUPLICATE_PACKAGE
			case -6: // NO_SHARED_USER
			case -7: // UPDATE_INCOMPATIBLE
			case -8: // SHARED_USER_INCOMPATIBLE
			case -10: // REPLACE_COULDNT_DELETE
			case -13: // CONFLICTING_PROVIDER
			case -112: // DUPLICATE_PERMISSION
				return STATUS_FAILURE_CONFLICT;
			case -4: // INSUFFICIENT_STORAGE
			case -18: // CONTAINER_ERROR
			case -19: // INVALID_INSTALL_LOCATION
			case -20: // MEDIA_UNAVAILABLE
				return STATUS_FAILURE_STORAGE;
			case -9: // MISSING_SHARED_LIBRARY
			case -12: // OLDER_SDK
			case -14: // NEWER_SDK
			case -16: // CPU_ABI_INCOMPATIBLE
			case -17: // MISSING_FEATURE
			case -111: // USER_RESTRICTED
			case -113: // NO_MATCHING_ABIS
				return STATUS_FAILURE_INCOMPATIBLE;
			case -21: // VERIFICATION_TIMEOUT
			case -22: // VERIFICATION_FAILURE
			case INSTALL_FAILED_ABORTED:
				return STATUS_FAILURE_ABORTED;
			case INSTALL_FAILED_INTERNAL_ERROR:
				return STATUS_FAILURE;
		}
		// The remaining failures (-2, -3, -11, -15, -23..-25, parse errors -100..-109) are all
		// problems of the package itself.
		return returnCode < 0 ? STATUS_FAILURE_INVALID : STATUS_FAILURE;
	}

	public static String toStatusMessage(int returnCode, String msg)
	{
		String status = returnCode == INSTALL_SUCCEEDED ? "INSTALL_SUCCEEDED" : "INSTALL_FAILED(" + returnCode + ")";
		return msg != null ? status + ": " + msg : status;
	}

	public static int uninstallStatus(boolean success)
	{
		return success ? STATUS_SUCCESS : STATUS_FAILURE;
	}

	public static String uninstallStatusMessage(boolean success)
	{
		return success ? "DELETE_SUCCEEDED" : "DELETE_FAILED_INTERNAL_ERROR";
	}

	public static int uninstallLegacyStatus(boolean success)
	{
		return success ? DELETE_SUCCEEDED : DELETE_FAILED_INTERNAL_ERROR;
	}
}
