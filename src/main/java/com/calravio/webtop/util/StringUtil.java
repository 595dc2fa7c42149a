package com.calravio.webtop.util;

/**
 * String helpers.
 */
public class StringUtil
{
    /**
     * Turns any text into a Java identifier: each character that cannot be part of one becomes
     * '_', and '_' goes in front of a first character that cannot start one ("" gives "_").
     */
    public static String stringToIdentifier(String a_string)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : a_string.toCharArray())
        {
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0)))
        {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    public static boolean notEmpty(String a_string)
    {
        return a_string != null && a_string.length() > 0;
    }

    /**
     * Tidies a query string: empty pairs, such as those a leading, trailing or doubled '&amp;'
     * leaves, are dropped ("&amp;a=1&amp;&amp;b=2&amp;" gives "a=1&amp;b=2").
     */
    public static String normalize(String a_query)
    {
        StringBuilder sb = new StringBuilder();
        for (String pair : a_query.split("&"))
        {
            if (pair.trim().length() > 0)
            {
                sb.append(sb.length() > 0 ? "&" : "").append(pair);
            }
        }
        return sb.toString();
    }
}
