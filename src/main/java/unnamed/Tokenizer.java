/*
 * Splits a string on any character from a delimiter set that callers may change mid-stream,
 * consuming exactly one delimiter after each token.
 */
package unnamed;

public final class Tokenizer
{
	private String input;
	private int position;
	public String delimiters;

	public Tokenizer(String string, String delimiters)
	{
		input = string;
		this.delimiters = delimiters;

		position = 0;

		skipDelimiters();
	}

	public final void skipDelimiters()
	{
		while (position < input.length())
		{
			char ch = input.charAt(position);

			if (delimiters.indexOf(ch) >= 0)
			{
				position++;
			}

			else
			{
				break;
			}
		}
	}

	public final boolean hasMoreTokens()
	{
		return position < input.length();
	}

	/**
	 * Adjacent delimiters give null, not an empty string: "a||b" on "|" gives "a", null, "b".
	 */
	public final String nextToken()
	{
		if (position >= input.length())
		{
			return null;
		}

		int startPosition = position;

		while ((position < input.length()) && (delimiters.indexOf(input.charAt(position)) < 0))
		{
			position++;
		}

		int endPosition = position;

		position++;

		if (startPosition == endPosition)
		{
			return null;
		}

		return input.substring(startPosition, endPosition);
	}

	public final String remainder()
	{
		try
		{
			// After the last token, position can be one past the end, which substring rejects,
			// hence the empty fallback.
			return input.substring(position);
		}

		catch (StringIndexOutOfBoundsException error)
		{
			return "";
		}
	}
}
