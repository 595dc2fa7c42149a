package com.calravio.webtop.server.lang;

/**
 * Design by contract checks. Callers pass null when a condition holds and a message when it is
 * violated, usually written as <code>Contract.require(!Contract.isOff() &amp;&amp; bad ? "message" : null)</code>.
 * Checking is on unless the system property contract.checking is "off".
 */
public final class Contract
{
    private Contract()
    {
    }

    public static boolean isOff()
    {
        return "off".equalsIgnoreCase(System.getProperty("contract.checking"));
    }

    /** A precondition: throws IllegalArgumentException when a message is given. */
    public static void require(String a_violation)
    {
        if (a_violation != null)
        {
            throw new IllegalArgumentException("Precondition violated: " + a_violation);
        }
    }

    /** An intermediate condition: throws IllegalStateException when a message is given. */
    public static void check(String a_violation)
    {
        if (a_violation != null)
        {
            throw new IllegalStateException("Check violated: " + a_violation);
        }
    }

    /** A postcondition: throws IllegalStateException when a message is given. */
    public static void ensure(String a_violation)
    {
        if (a_violation != null)
        {
            throw new IllegalStateException("Postcondition violated: " + a_violation);
        }
    }

    /** Marks code that must never run: always throws IllegalStateException. */
    public static void unreachable(String a_message)
    {
        throw new IllegalStateException("Unreachable code reached: " + a_message);
    }
}
