package com.calravio.webtop.server.util;

import com.calravio.webtop.server.lang.Contract;

/**
 * Point defines a position. This class is not used as a data structure, but
 * rather just as an interface to other classes to use the getX and getY methods
 * consistantly.
 * 
 * @ivar m_x
 * @ivar m_y
 *  
 *
 */
public abstract class Point
{

    private final int m_x;
    private final int m_y;

    /**
     * Constructor providing the x and y coordinates of the point
     * 
     * @param a_x The x coordinate
     * @param a_y The y coordinate
     */
    protected Point(int a_x, int a_y)
    {
        m_x = a_x;
        m_y = a_y;
    }

    /**
     * Constructor providing the x and y coordinates as a string in the format
     * y,x
     */
    protected Point(String a_s)
    {
        String strX = null;
        String strY = null;
        // The order is "y,x", row first, so "3,7" gives y=3 and x=7.
        int pos = a_s.indexOf(",");
        int len = a_s.length();

        // Rejects a string with no comma, with the comma first, or with the comma last, such as
        // "3," or ",7".
        Contract.require(!Contract.isOff() && ((pos <= 0) || (pos >= len - 1))
                ? "Both X and Y values must be supplied" : null);

        strY = a_s.substring(0, pos);
        strX = a_s.substring(pos + 1);

        int x = 0;
        int y = 0;

        try
        {
            // Integer.valueOf does not trim, so "3, 7" raises NumberFormatException.
            x = Integer.valueOf(strX).intValue();
            y = Integer.valueOf(strY).intValue();
        }
        catch (NumberFormatException e)
        {
            Contract.unreachable("Point values are not integers");
        }

        m_x = x;
        m_y = y;
    }

    /**
     * Provides a string representation of the object
     */
    public String toString()
    {
        // Prints x first, the reverse of the constructor string: "3,7" prints "(7,3)".
        return "(" + m_x + "," + m_y + ")";
    }

    int getX()
    {
        return m_x;
    }

    int getY()
    {
        return m_y;
    }
}
