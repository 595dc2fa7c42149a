package com.calravio.webtop.server.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Applies to all files taht satisfy the given range. For example, all files
 * from "a" up to and including "b" will be accepted by a filter configured like
 * so:
 * <p>
 * <code>FileFilter alphabetFilter = new FileRangeFilter("a", "b");
 * </code>
 * <p>
 * Constructor arguments are interpreted case-insensitively. A file is accepted
 * by this filter if its file name (including file extensions) is inside the
 * range by comparing lexicographical orders.
 * <p>
 * The range must exist of two strings but may be of varying length as follows:
 * <p>
 * <pre>
 * startValue = [a-zA-Z]+ {[0-9]+ [a-zA-Z]}*$
 * endValue   = [a-zA-Z]+ {[0-9]+ [a-zA-Z]}*$
 * </pre>
 * <p>
 * 
 * Handy methods for filtering files:
 * <ul>
 * <li><code>java.io.File(String a_directoryName).list(FilenameFilter)</code>
 * <li><code>java.io.File(String a_directoryName).listFiles(FilenameFilter)</code>
 * </ul>
 * 
 * 
 * @invar getTo() != null;
 * @invar getFrom() != null;
 * @invar getFrom().compareToIgnoreCase(m_to) <= 0;
 * 
 * @see FileExtensionFilter
 * 
 */
public class FileRangeFilter implements FilenameFilter
{

    // ///////////////////
    // ATTRIBUTES //
    // ///////////////////

    /** The filter start value. */
    private final String m_from;

    /** The filter end value. */
    private final String m_to;

    // //////////////////
    // CONSTRUCTORS //
    // //////////////////

    /**
     * Constructs a new range filter for files in the range as specified.
     * 
     * @param a_from the start value.
     * @param a_to the end value.
     * 
     * @require a_from != null && a_to != null;
     * @require a_from.compareToIgnoreCase(a_to) <= 0;
     * @ensure getFrom().equals(a_from);
     * @ensure getTo().equals(a_to);
     * 
     */
    public FileRangeFilter(String a_from, String a_to)
    {
        // Bounds keep their case as given; accept compares them case-insensitively, and both must
        // be non-null because accept reads their lengths.
        m_from = a_from;
        m_to = a_to;
    }

    // //////////////////////
    // OTHER OPERATIONS //
    // //////////////////////

    public boolean accept(File a_dir, String a_name)
    {

        // A null name is never accepted. a_dir is not consulted, so directories can match as well
        // as files.
        if (a_name != null)
        {
            // names shorter than a bound are compared as a whole
            int fromComparison = a_name.substring(0, Math.min(m_from.length(), a_name.length()))
                    .compareToIgnoreCase(m_from);
            int toComparison = a_name.substring(0, Math.min(m_to.length(), a_name.length()))
                    .compareToIgnoreCase(m_to);
            // Only the name's first characters are compared, up to the length of each bound. With
            // range "a".."b", "apple" and "banana" pass and "cherry" fails. With "abc".."abd", the
            // name "ab" fails because "ab" sorts before "abc".
            if (fromComparison >= 0 && toComparison <= 0)
                return true;
        }

        return false;
    }
}
