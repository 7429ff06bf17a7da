/*
 * Reports whether AccessManager says it is enabled. A SecurityException from obtaining the manager
 * or from the check counts as disabled.
 */
package com.zenralix.sticker.utility;

import android.content.Context;

import com.zenralix.sticker.AccessManager;

public final class SecurityCheck
{
    public static boolean isEnabled(Context context)
    {
        boolean rc = false;
        try
        {
        	AccessManager dam = getManager(context);
        	rc = dam.isEnabled();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            rc = false;
        }

        return rc;
    }

    public static AccessManager getManager(Context context)
    {
        // Each call asks AccessManager.getInstance for the manager with the given context.
        return AccessManager.getInstance(context);
    }


}
