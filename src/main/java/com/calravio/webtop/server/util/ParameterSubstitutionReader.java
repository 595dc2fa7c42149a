/*
 * Wraps a Reader and replaces each tag of uppercase letters between two percent signs with its
 * value from the map, passing all other text through unchanged. m_buffer holds characters already
 * taken from the wrapped reader but not yet handed out. read() serves them from its head, and
 * atEnd() refills it through tryToFillBuffer() only once it is empty. A fill reads one character
 * and, if that character opens a tag, tryToPerformSubstitution() reads on to the closing delimiter
 * and swaps the whole tag for its value. With USERNAME mapped to "bob", the input "Hi %USERNAME%!"
 * reads as "Hi bob!".
 */
package com.calravio.webtop.server.util;

import com.calravio.webtop.server.lang.Contract;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Decorates another reader (often, but not necessarily, a FileReader that
 * supplies the input to be filtered) by substituting tags, such as
 * %USERNAME%, with the respective values taken from the parameter map.
 * <p>
 * 
 */
public class ParameterSubstitutionReader extends FilterReader
{
    /**
     * Starts empty so that the first atEnd() call triggers a fill. After a fill it holds a single
     * plain character, a tag's value, or text that turned out not to be a complete tag.
     */
    private String m_buffer = "";
    /**
     * Values are cast to String on lookup, so every value in the map must be a String.
     */
    private final Hashtable m_parameterMap;

    public ParameterSubstitutionReader(Reader a_reader, Hashtable a_parameterMap)
    {
        super(a_reader);
        m_parameterMap = a_parameterMap;
    }

    /**
     * @see Reader#read(char[], int, int)
     */
    public int read(char[] a_charArray, int a_offset, int a_length) throws IOException
    {
        // Each check passes null when checking is off or the argument is fine; a message is built
        // only for a failing argument.
        Contract.require(!Contract.isOff() && a_charArray == null ? "a valid char array was expected" : null);
        Contract.require(!Contract.isOff() && a_offset < 0 ? "offset is " + a_offset
                + ", but should be non-negative" : null);
        Contract.require(!Contract.isOff() && a_length < 0 ? "length is " + a_length
                + ", but should be non-negative" : null);
        Contract.require(!Contract.isOff() && a_charArray.length < a_offset + a_length ? new String(a_charArray)
                + " should be at least " + a_offset + " + " + a_length + " long, but is "
                + a_charArray.length + " long" : null);

        // A zero length returns 0 rather than -1, even at end of input.
        if (a_length > 0 && atEnd())
            return -1;

        // Stops early at end of input and returns how many characters were copied; for example, it
        // returns 3 when only "bob" remains and 8 were requested.
        for (int i = 0; i < a_length; ++i)
        {
            if (atEnd())
            {
                return i;
            }

            // Each character goes through read(), so a tag value longer than the request is handed
            // out over several calls.
            a_charArray[a_offset + i] = (char) read();
        }

        return a_length;
    }

    /**
     * @see Reader#read(char[])
     */
    public int read(char[] a_charArray) throws IOException
    {
        return read(a_charArray, 0, a_charArray.length);
    }

    /**
     * @see Reader#read
     */
    public int read() throws IOException
    {
        // atEnd() both tests and refills, so after a false result the buffer holds at least one
        // character.
        if (atEnd())
            return -1;
        Contract.check(!Contract.isOff() && bufferIsEmpty() ? "the buffer should not be empty now" : null);

        char theChar = m_buffer.charAt(0);
        m_buffer = m_buffer.substring(1);
        return theChar;
    }

    /**
     * @see java.io.BufferedReader#ready()
     */
    public boolean ready() throws IOException
    {
        // Buffered characters count as ready; otherwise the wrapped reader decides.
        return !bufferIsEmpty() || super.ready();
    }

    private boolean isOpeningDelimiter(char a_char)
    {
        return a_char == '%';
    }

    private boolean isClosingDelimiter(char a_char)
    {
        return a_char == '%';
    }

    private boolean isParameterIdentifierPart(char a_char)
    {
        // Only uppercase letters qualify, so digits, underscores and lowercase letters end a tag
        // scan; in "%USER_NAME%" the text up to the underscore is emitted as read.
        return Character.isJavaIdentifierPart(a_char) && Character.isUpperCase(a_char);
    }

    private boolean atEnd() throws IOException
    {
        if (bufferIsEmpty())
        {
            // The wrapped reader is read only when nothing is left in the buffer.
            tryToFillBuffer();
        }

        boolean result = bufferIsEmpty();

        Contract.ensure(!Contract.isOff() && !result && bufferIsEmpty()
                ? "if the result of atEnd() is false, then the buffer should not be empty" : null);

        return result;
    }

    private boolean bufferIsEmpty()
    {
        return m_buffer.length() == 0;
    }

    private void tryToFillBuffer() throws IOException
    {
        Contract.require(!Contract.isOff() && !bufferIsEmpty() ? "the buffer should be empty" : null);

        // Loops because a value may be empty: with X mapped to "" and input "%X%a", the first pass
        // leaves the buffer empty and the second yields "a". It returns with an empty buffer only
        // at end of input.
        do
        {
            int charOrMinusOne = getNextCharacterOrMinusOne();
            if (charOrMinusOne == -1)
            {
                return;
            }
            char nextChar = (char) charOrMinusOne;
            m_buffer = new String(new char[] { nextChar });

            tryToPerformSubstitution();

        } while (bufferIsEmpty());

        Contract.ensure(!Contract.isOff() && bufferIsEmpty() ? "the buffer should be empty" : null);
    }

    private void tryToPerformSubstitution() throws IOException
    {
        Contract.require(!Contract.isOff() && m_buffer.length() != 1
                ? "the buffer should contain exactly one character, instead of " + m_buffer : null);

        char currentChar = m_buffer.charAt(0);

        // Any other character stays as the single buffered character.
        if (!isOpeningDelimiter(currentChar))
        {
            return; 
        }

        do
        {
            int charOrMinusOne = getNextCharacterOrMinusOne();
            if (charOrMinusOne == -1)
            {
                // End of input inside a tag leaves the partial tag, such as "%AB", to be emitted
                // as read.
                return; 
            }
            currentChar = (char) charOrMinusOne;
            m_buffer += currentChar;
            // The character that broke the tag stays in the buffer, so "%a" is emitted as both
            // characters.
            if (!isParameterIdentifierPart(currentChar) && !isClosingDelimiter(currentChar))
            {
                return;
            }
        } while (!isClosingDelimiter(currentChar));

        Contract.check(!Contract.isOff() && m_buffer.length() < 2
                ? "at least two characters (opening + closing delimiter) should have been read, instead of "
                        + m_buffer : null);

        // "%%" is emitted as two literal percent signs and is not looked up.
        if (m_buffer.length() == 2)
        {
            return; 
        }

        // Strips both delimiters, so "%USERNAME%" gives the name "USERNAME".
        String parameterName = m_buffer.substring(1, m_buffer.length() - 1);
        m_buffer = getParameterValue(parameterName);
    }

    private String getParameterValue(String a_parameterName)
    {
        // Every tag name found in the input must be a key of the map. With checking off, an unknown
        // tag, which the buffer holds as read, is kept.
        Contract.require(!Contract.isOff() && !m_parameterMap.containsKey(a_parameterName) ? "parameter "
                + a_parameterName + " should occur in map " + m_parameterMap : null);
        return (String) m_parameterMap.getOrDefault(a_parameterName, m_buffer);
    }

    private int getNextCharacterOrMinusOne() throws IOException
    {
        // Yields -1 at end of the wrapped input.
        return getUnderlyingReader().read();
    }

    private Reader getUnderlyingReader()
    {
        return in;
    }
}
