package com.calravio.webtop.util;

public class VersionInfo 
{

    private static final String s_version = "10.4";
    
    private static final String s_formGeneratorVersion = "v047";
    
    // Private variables.
    private static String s_buildNumber = "ZA0052";

    private static String s_buildTime = "23:07";
    
    private static String s_buildDate = "18-May-2012";

    public static void main(final String[] args) 
    {
        System.out.println("Webtop version          :  " + getVersion());
        System.out.println("Build number            :  " + getBuildNumber());
        System.out.println("Build date              :  " + getBuildDate());
        System.out.println("Build time              :  " + getBuildTime());
        System.out.println("Form Generator Version  :  " + getFormGeneratorVersion());
    }

    public static String getVersion() 
    {
	return s_version;
    }

    public static String getBuildNumber() 
    {
    	if ( s_buildNumber.equals("@build.number@") )
    	{
    		s_buildNumber = "unspecified";
    	}
    	return s_buildNumber;
    }

    public static String getBuildTime() 
    {
	if ( s_buildTime.equals("@build.time@") )
	{
		s_buildTime = "unknown";
	}
	return s_buildTime;
    }

    public static String getBuildDate() 
    {
	if ( s_buildDate.equals("@build.date@") )
	{
		s_buildDate = "unknown";
	}
	return s_buildDate;
    }
    
    
    
    /**
     * @return the s_formGeneratorVersion
     */
    public static String getFormGeneratorVersion() {
        return s_formGeneratorVersion;
    }
    
}
