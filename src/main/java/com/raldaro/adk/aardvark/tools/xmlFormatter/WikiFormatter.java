package com.raldaro.adk.aardvark.tools.xmlFormatter;

/**
 * Format text for Wikis.
 */
@SuppressWarnings("unused")
public class WikiFormatter
{
	/**
	 * Single buffer that every add method appends to, in call order; nothing is ever removed or
	 * rewritten.
	 */
	private StringBuilder wikiString = new StringBuilder();

	/**
	 * Return formatted text.
	 *
	 * @return String.
	 */
	public String getFormattedText()
	{
		return wikiString.toString();
	}

	/**
	 * Returns true if string is null or length is zero or if last char is
	 * a newline.
	 *
	 * @param string String to check
	 *
	 * @return boolean
	 */
	public boolean endsWithNL(String string)
	{
		// Null or empty counts as ending in a newline, so the first block added to an empty buffer
		// gets no leading newline.
		return string == null || string.length() == 0 || string.charAt(string.length() - 1) == '\n';
	}

	/**
	 * Returns true if string is not null, not empty and its first char is
	 * a newline.
	 *
	 * @param string String to check
	 *
	 * @return boolean
	 */
	public boolean startsWithNL(String string)
	{
		// Unlike endsWithNL, null or empty gives false here.
		return !(string == null || string.length() == 0) && string.charAt(0) == '\n';
	}

	/**
	 * Add text to new line.
	 *
	 * @param text Text to append.
	 */
	private void addToNewLine(String text)
	{
		// A newline is added only when the buffer doesn't already end with one, so back-to-back
		// block starts never leave a blank line between them.
		if (!endsWithNL(wikiString.toString()))
			wikiString.append('\n');
		wikiString.append(text);
	}

	/**
	 * Add preformatted text.
	 *
	 * @param text Text to append.
	 */
	public void addPreformattedText(String text)
	{
		// The text goes between the markers exactly as given; endPreformattedText then closes the
		// block whether or not the text ends in a newline.
		startPreformattedText();

		wikiString.append(text);

		endPreformattedText();
	}

	/**
	 * Start preformatted text.
	 */
	public void startPreformattedText()
	{
		addToNewLine("@@@@\n");
	}

	/**
	 * End preformatted text.
	 */
	public void endPreformattedText()
	{
		// The block always ends with exactly one blank line, e.g. "abc" becomes "abc\n\n" and
		// "abc\n" also becomes "abc\n\n".
		if (endsWithNL(wikiString.toString()))
			wikiString.append("\n");
		else
			wikiString.append("\n\n");
	}

	/**
	 * Add text.
	 *
	 * @param text Text to append
	 */
	public void addText(String text)
	{
		wikiString.append(text);
	}

	/**
	 * Add a link.
	 *
	 * @param text Title of the linked page
	 */
	public void addLink(String text)
	{
		wikiString.append("[[").append(text).append("]]");
	}

	/**
	 * Add italicised text.
	 *
	 * @param text Text to append.
	 */
	public void addItalicised(String text)
	{
		wikiString.append("''").append(text).append("''");
	}

	/**
	 * Add bold text.
	 *
	 * @param text Text to append.
	 */
	public void addBold(String text)
	{
		wikiString.append("'''").append(text).append("'''");
	}

	/**
	 * Add bold and italicised text.
	 *
	 * @param text Text to append.
	 */
	public void addBoldItalicised(String text)
	{
		wikiString.append("''''").append(text).append("''''");
	}

	/**
	 * Add underlined text.
	 *
	 * @param text Text to append.
	 */
	@SuppressWarnings("SameParameterValue")
	public void addUnderlined(String text)
	{
		wikiString.append("===").append(text).append("===");
	}

	/**
	 * Add centred text.
	 *
	 * @param text Text to append.
	 */
	public void addCentred(String text)
	{
		wikiString.append("::").append(text).append("::");
	}

	/**
	 * Add superscripted text.
	 *
	 * @param text Text to append.
	 */
	public void addSupered(String text)
	{
		wikiString.append("^^").append(text).append("^^");
	}

	/**
	 * Add subscripted text.
	 *
	 * @param text Text to append.
	 */
	public void addSubbed(String text)
	{
		wikiString.append("~~").append(text).append("~~");
	}

	/**
	 * Add stricken text.
	 *
	 * @param text Text to append.
	 */
	@SuppressWarnings("SameParameterValue")
	public void addStricken(String text)
	{
		wikiString.append("--").append(text).append("--");
	}

	/**
	 * Add big headline text.
	 *
	 * @param text Text to append.
	 */
	public void addBigHeadline(String text)
	{
		wikiString.append("!!!").append(text).append("!!!");
	}

	/**
	 * Add medium headline text.
	 *
	 * @param text Text to append.
	 */
	public void addMediumHeadline(String text)
	{
		wikiString.append("!!").append(text).append("!!");
	}

	/**
	 * Add small headline text.
	 *
	 * @param text Text to append.
	 */
	public void addSmallHeadline(String text)
	{
		wikiString.append("!").append(text).append("!");
	}

	/**
	 * Add bullet to new line.
	 */
	public void addBullet()
	{
		addToNewLine("   *");
	}

	/**
	 * Add bulletted item to new line.
	 *
	 * @param text Text to append.
	 */
	public void addBullettedItem(String text)
	{
		// The item text stays on the marker's line and no newline follows it; the next
		// addToNewLine call supplies the line break.
		addBullet();

		wikiString.append(text);
	}

	/**
	 * Add numbered item to new line.
	 *
	 * @param text Text to append.
	 */
	public void addNumberedItem(String text)
	{
		addToNewLine("   #");

		wikiString.append(text);
	}

	/**
	 * Add list line break.
	 */
	public void addListLineBreak()
	{
		addToNewLine("@@\n");
	}

	/**
	 * Add HTML text.
	 * @param text Text to append.
	 */
	@SuppressWarnings("SameParameterValue")
	public void addHTMLText(String text)
	{
		wikiString.append("[<html>] <!--").append(text).append("--> [</html>]");
	}

	/**
	 * Add Java text.
	 *
	 * @param text Text to append.
	 */
	public void addJava(String text)
	{
		wikiString.append("[<java>]").append(text).append("[</java>]");
	}

	/**
	 * Add line.
	 */
	public void addLine()
	{
		addToNewLine("----\n");
	}
}
