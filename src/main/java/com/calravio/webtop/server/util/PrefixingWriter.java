package com.calravio.webtop.server.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A decorator for Writer that writes a prefix at the start of every line: before the first
 * character written and before the first character after each line separator (\n, \r or \r\n).
 *
 * @see PrefixingPrintWriter
 */
public class PrefixingWriter extends FilterWriter
{
    private final String m_prefix;
    private boolean m_atLineStart = true;
    private boolean m_afterCarriageReturn = false;

    public PrefixingWriter(Writer a_writer, String a_prefix)
    {
        super(a_writer);
        m_prefix = a_prefix;
    }

    public void write(int a_char) throws IOException
    {
        synchronized (lock)
        {
            // the \n of \r\n belongs to the line that the \r ended
            if (m_atLineStart && !(a_char == '\n' && m_afterCarriageReturn))
            {
                out.write(m_prefix);
                m_atLineStart = false;
            }
            out.write(a_char);
            m_afterCarriageReturn = a_char == '\r';
            if (a_char == '\n' || a_char == '\r')
            {
                m_atLineStart = true;
            }
        }
    }

    public void write(char[] a_chars, int a_offset, int a_length) throws IOException
    {
        for (int i = a_offset; i < a_offset + a_length; i++)
        {
            write(a_chars[i]);
        }
    }

    public void write(String a_string, int a_offset, int a_length) throws IOException
    {
        write(a_string.toCharArray(), a_offset, a_length);
    }
}
