package com.calravio.webtop.server.util;

/**
 * Unchecked exception of the Webtop server. Besides its message it carries a details text that
 * is meant for the person reading a report, such as the file a failure is about.
 */
public class WebTopException extends RuntimeException
{
	private final String m_details;

	protected WebTopException(String message, String details, Throwable cause)
	{
		super(message, cause);
		m_details = details;
	}

	/**
	 * Creates a general exception. With withCause the cause's message is added to the details.
	 */
	public static WebTopException createGeneralException(String message, String details,
			Throwable cause, boolean withCause)
	{
		String fullDetails = details == null ? "" : details;
		if (withCause && cause != null)
		{
			fullDetails += (fullDetails.isEmpty() ? "" : "\n") + cause;
		}
		return new WebTopException(message, fullDetails, cause);
	}

	/**
	 * The message followed by the details and the cause, one per line.
	 */
	public String getDetailsMessage()
	{
		StringBuilder sb = new StringBuilder(String.valueOf(getMessage()));
		if (m_details != null && !m_details.isEmpty())
		{
			sb.append('\n').append(m_details);
		}
		if (getCause() != null && (m_details == null || !m_details.contains(getCause().toString())))
		{
			sb.append("\nCaused by: ").append(getCause());
		}
		return sb.toString();
	}
}
