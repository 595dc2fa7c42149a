package com.calravio.webtop.server.util;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrefixingPrintWriter is a decorator for PrintWriter that adds a prefix to
 * the output whenever a (line terminator like a) newline is printed using the
 * println() method or when a line separator is encountered in the output using
 * the print() or write() methods.
 * 
 * 
 * @see PrefixingWriter
 */
public class PrefixingPrintWriter extends PrintWriter
{
    public PrefixingPrintWriter(Writer a_writer, String a_prefix)
    {
        // The prefixing is done by PrefixingWriter; this class adds PrintWriter's print methods.
        // Autoflush is off, so println does not flush.
        super(new PrefixingWriter(a_writer, a_prefix));
    }
}
