/*
 * Read-only view over a DAUser; each getter returns one public field. fromUser turns a null user
 * into a null result, so an instance always wraps a non-null user.
 */
package com.zenralix.multidroid.service;

import com.zenralix.doubleagent.service.DAUser;

public class UserInfo {

    private DAUser user;

    /**
     * Private, so fromUser is the only way to build one and the null check cannot be skipped.
     */
    private UserInfo(DAUser user)
    {
        this.user = user;
    }

    public String getUserName()
    {
        return user.name;
    }

    public String getUserPath()
    {
        return user.path;
    }

    public String getUserAlias()
    {
        return user.alias;
    }

    public String getUserType()
    {
        return user.type;
    }

    public String getUserStatus()
    {
        return user.status;
    }

    public static UserInfo fromUser(DAUser user)
    {
        return user == null ? null : new UserInfo(user); 
    }
}
