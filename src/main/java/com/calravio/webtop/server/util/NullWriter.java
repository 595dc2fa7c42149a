package com.calravio.webtop.server.util;

import java.io.Writer;

/**
 * A writer that discards any output.
 * <p>
 * The implementation of the methods is empty to reach a quick execution of
 * them.
 * 
 * @see java.io.Writer
 * 
 */
public class NullWriter extends Writer
{

    ////////////////////
    // CONSTRUCTORS //
    ////////////////////

    /**
     * Creates a new null Writer.
     * 
     */
    public NullWriter()
    {
        // With no argument, Writer uses this object as its lock. Writer's other write methods pass
        // through write(char[], int, int), so that empty method alone discards all output, even
        // after close().
        super();
    }

    /////////////////////////
    // OTHER OPERATIONS //
    /////////////////////////

    /**
     * Discards the given array of characters.
     */
    public void write(char[] a_chars, int a_start, int a_length)
    {
    }

    /**
     * Flushes the Writer. In the case of the NullWriter it is not necessary to
     * perform any action on flushing this stream, therefore there is no code to
     * execute and the method body is consequently empty.
     * 
     * @see java.io.Writer#flush
     */
    public void flush()
    {
    }

    /**
     * Closes the Writer. In the case of the NullWriter it is not necessary to
     * perform any action on closing this stream, so the method body is
     * consequently empty.
     * 
     * @see java.io.Writer#close
     */
    public void close()
    {
    }

}
