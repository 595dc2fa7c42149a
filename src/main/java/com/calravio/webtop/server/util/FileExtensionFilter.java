package com.calravio.webtop.server.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Applies to files that satisfy a particular file extension specified in the
 * constructor.
 * <p>
 * 
 * Example:
 * <code>FileFilter jpegFilter = new FileExtensionFilter("jpeg");</code>
 * <p>
 * 
 * Handy methods for filtering files:
 * <ul>
 * <li><code>java.io.File(String a_directoryName).list(FilenameFilter)</code>
 * <li><code>java.io.File(String a_directoryName).listFiles(FilenameFilter)</code>
 * </ul>
 * 
 * @see FileRangeFilter
 * 
 * 
 */
public class FileExtensionFilter implements FilenameFilter
{

    ////////////////////
    // ATTRIBUTES //
    ////////////////////

    private String m_filter;

    ////////////////////
    // CONSTRUCTORS //
    ////////////////////

    public FileExtensionFilter(String a_filter)
    {
        // The filter is lowercased once here, so a null filter throws NullPointerException at
        // construction.
        m_filter = a_filter.toLowerCase();
    }

    /////////////////////////
    // OTHER OPERATIONS //
    /////////////////////////

    public boolean accept(File a_dir, String a_name)
    {

        File file = new File(a_dir, a_name);
        // isFile() is false for directories and for names that do not exist, so neither is ever
        // accepted.
        if (file.isFile())
        {
            String fileName = file.getName().toLowerCase();
            // Only the text after the last period counts, so "photo.tar.jpeg" matches "jpeg"; a
            // name with no period never matches.
            int lastPeriodIndex = fileName.lastIndexOf('.');
            if (lastPeriodIndex >= 0)
            {
                return m_filter.equalsIgnoreCase(fileName.substring(lastPeriodIndex + 1));
            }

        }

        return false;
    }
}
