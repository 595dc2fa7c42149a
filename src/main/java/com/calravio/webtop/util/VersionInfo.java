/*
 * Holds the fixed version strings and the build metadata, which the build process may write into
 * the source; main prints all five values, one per line. Each build getter checks whether its
 * placeholder token is still present and, if so, replaces the field with a fallback word and keeps
 * it. Later calls therefore return that fallback directly.
 */
package com.calravio.webtop.util;

public class VersionInfo
{

	// The webtop version
    private static final String s_version = "10.24";

    // The version of the form generator used
    private static final String s_formGeneratorVersion = "v047";
    
    // The following three variables are filled dynamically during the build process
    private static String s_buildNumber    = "OR0114";
    private static String s_buildTime      = "18:10";
    private static String s_buildDate      = "09-Jun-2020";

    
    public static void main(String a_arguments[])
    {

        // Prints through the getters so that placeholder replacement applies to the output.
        System.out.println("Webtop version          :  "+ getVersion());
        System.out.println("Build number            :  "+ getBuildNumber());
        System.out.println("Build date              :  "+ getBuildDate());
        System.out.println("Build time              :  "+ getBuildTime());
        System.out.println("Form Generator Version  :  "+ getFormGeneratorVersion());
    }

    
    public static String getVersion()
    {
        return s_version;
    }

    
    public static String getBuildNumber()
    {
        // The token survives only if the build did not fill in the value; the field is not final,
        // so it can be overwritten here.
        if(s_buildNumber.equals("@build.number@"))
        {
            s_buildNumber = "unspecified";
        }
        
	    return s_buildNumber;
    }

    
    public static String getBuildTime()
    {
        // Same pattern as getBuildNumber(), but with "unknown" as the fallback.
        if(s_buildTime.equals("@build.time@"))
        {
            s_buildTime = "unknown";
        }
        
	    return s_buildTime;
    }

    
    public static String getBuildDate()
    {
        if(s_buildDate.equals("@build.date@"))
        {
            s_buildDate = "unknown";
        }
        
	    return s_buildDate;
    }


	public static String getFormGeneratorVersion()
	{
		return s_formGeneratorVersion;
	}
}
