/*
 * Decides whether an app update is required or just available. It compares the installed version
 * code with numbers in a JSON object shaped like {"version": {"min_allowed": n, "latest": m}}. A
 * null object or a missing "version" entry answers false.
 */
package com.tornetia.db;

import org.json.JSONObject;

public class AppInfo {

    public AppInfo (JSONObject info, int currentVersion)
    {
        json = info;
        currentVersionCode = currentVersion;    
    }
    
    public boolean isUpdateRequired()
    {
        boolean result = false;
        
        if (json == null)
            return false;
        
        JSONObject versionObject = json.optJSONObject(VERSION);
        if (versionObject != null)
        {
            // optInt gives 0 when the key is missing or not numeric, so a missing minimum never
            // forces an update. Example: min_allowed 12 with current 10 is true.
            int allowedVersion = versionObject.optInt(MIN_ALLOWED);
            
            if (allowedVersion > currentVersionCode)
                result = true;
        }
        
        return result;        
    }

    public boolean isUpdateAvailable()
    {
        boolean result = false;
        
        if (json == null)
            return false;
        
        JSONObject versionObject = json.optJSONObject(VERSION);
        if (versionObject != null)
        {
            int latestVersion = versionObject.optInt(LATEST);
            
            // The comparison is strict: latest 10 with current 10 is false, and 11 is true.
            if (latestVersion > currentVersionCode)
                result = true;
        }
        
        return result;        
    }
    
    
    private JSONObject json;
    private int currentVersionCode;

    private static final String MIN_ALLOWED = "min_allowed";
    private static final String LATEST = "latest";
    private static final String VERSION = "version";
    
}
