/*
 * Shows one piece of text side by side as Unicode and as UTF-8, each in plain-text, hex and
 * decimal form, in a Swing window of six linked text areas. Each area has a Handler that checks
 * keystrokes and converts between what the area shows and a canonical string. For Unicode areas
 * that string is the text itself; for UTF-8 areas it holds one char per encoded byte, with values
 * 0 to 255. A key typed into the focused area is checked first. Then run() is queued on the event
 * thread; it reads that area's canonical string, converts it to the other encoding and writes the
 * result into the five other areas. focusGained tracks the focused area and handler, and toggling
 * the signed checkbox re-propagates from the Unicode text area.
 */
package com.raldaro.adk.aardvark.tools.utf8;

import com.raldaro.adk.aardvark.ui.swing.ADKGridBagConstraints;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class UTF8Displayer implements FocusListener, KeyListener, Runnable, ItemListener
{
	public static void main(final String[] parameters)
	{
		SwingUtils.tweakPLAF();
		new UTF8Displayer(parameters).show();
	}

	/**
	 * Ordinals of both enums index the first and second dimension of textArea and handler, so
	 * reordering constants changes which area each cell holds.
	 */
	public enum REPRESENTATION
	{
		TEXT, HEX, DECIMAL
	};

	/**
	 * The constructor relies on UNICODE having ordinal 0 when it passes ei == 0 as the Unicode
	 * flag.
	 */
	public enum ENCODING
	{
		UNICODE, UTF8
	}

	/**
	 * REPORT makes encode throw CharacterCodingException instead of substituting, for example for
	 * an unpaired surrogate, and updateOtherHandlers turns that into an error message.
	 */
	private static final CharsetEncoder UTF_8_CHARSET_ENCODER = Charset.forName("UTF-8").newEncoder()
			.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);

	/**
	 * Likewise decode throws on malformed byte sequences, such as a lone continuation byte 0x80,
	 * so bad UTF-8 input shows an error rather than replacement characters.
	 */
	private static final CharsetDecoder UTF_8_CHARSET_DECODER = Charset.forName("UTF-8").newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);

	private final JFrame frame;

	/**
	 * One area per cell, indexed [representation][encoding]; handler holds the matching Handler at
	 * the same indices.
	 */
	private final JTextArea[][] textArea = new JTextArea[REPRESENTATION.values().length][ENCODING.values().length];

	/**
	 * Set by focusGained together with focussedHandler; keyTyped and run() act on this pair.
	 */
	private JTextArea focussedTextArea;

	private final Handler[][] handler = new Handler[REPRESENTATION.values().length][ENCODING.values().length];

	/**
	 * When null, keyTyped skips validation and run() propagates nothing.
	 */
	private Handler focussedHandler;

	private final JCheckBox signedDecimalCheckbox = new JCheckBox("Signed decimal", true);

	private final JLabel errorLabel = new JLabel("                                                                  ");

	public UTF8Displayer(final String[] paramaters)
	{
		for (int ri = 0; ri < REPRESENTATION.values().length; ri++)
		{
			for (int ei = 0; ei < ENCODING.values().length; ei++)
			{
				// Every area shares this object as focus and key listener, so the listeners must
				// map the event's component back to its cell.
				textArea[ri][ei] = new JTextArea(8, 70);
				textArea[ri][ei].setLineWrap(true);
				textArea[ri][ei].setWrapStyleWord(true);
				textArea[ri][ei].addFocusListener(this);
				textArea[ri][ei].addKeyListener(this);
				textArea[ri][ei].setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

				switch (REPRESENTATION.values()[ri])
				{
				case TEXT:
					// ei == 0 marks the Unicode column, as UNICODE is the first ENCODING constant.
					handler[ri][ei] = new TextHandler(textArea[ri][ei], ei == 0);
					break;
				case DECIMAL:
					handler[ri][ei] = new DecimalHandler(textArea[ri][ei], ei == 0);
					break;
				case HEX:
					handler[ri][ei] = new HexHandler(textArea[ri][ei], ei == 0);
					break;
				default:
					break;
				}
			}
		}

		signedDecimalCheckbox.addItemListener(this);
		signedDecimalCheckbox.setFont(SwingUtils.PLAIN_FONT);

		errorLabel.setForeground(Color.red.darker());

		frame = new JFrame("UTF-8 Displayer");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.getContentPane().setLayout(new GridBagLayout());
		final ADKGridBagConstraints c = new ADKGridBagConstraints(new Insets(2, 2, 2, 2));

		// Grid row 0 holds the column headings; each later nextY() starts a row with its label,
		// then the Unicode area, then the UTF-8 area.
		frame.add(new JLabel(""), c.constrainLabel().setInsets("T=10, L=4, R=2"));
		frame.add(new JLabel("Unicode"), c.nextX().constrainLabel().setInsets("T=10, L=4, R=2"));
		frame.add(new JLabel("UTF-8"), c.nextX().constrainLabel().setInsets("T=10, L=4, R=2"));
		c.addXFiller(frame);

		frame.add(new JLabel("Text"), c.nextY().constrainLabelTop().setInsets("T=2, L=6, R=2"));
		frame.add(textArea[REPRESENTATION.TEXT.ordinal()][ENCODING.UNICODE.ordinal()], c.nextX().constrainFillBoth());
		frame.add(textArea[REPRESENTATION.TEXT.ordinal()][ENCODING.UTF8.ordinal()], c.nextX().constrainFillBoth()
				.setInsets("R=6"));
		c.addXFiller(frame);

		frame.add(new JLabel("Hex"), c.nextY().constrainLabelTop().setInsets("T=6, L=6, R=2"));
		frame.add(textArea[REPRESENTATION.HEX.ordinal()][ENCODING.UNICODE.ordinal()], c.nextX().constrainFillBoth());
		frame.add(textArea[REPRESENTATION.HEX.ordinal()][ENCODING.UTF8.ordinal()], c.nextX().constrainFillBoth()
				.setInsets("R=6"));
		c.addXFiller(frame);

		frame.add(new JLabel("Decimal"), c.nextY().constrainLabelTop().setInsets("T=6, L=6, R=2"));
		frame.add(textArea[REPRESENTATION.DECIMAL.ordinal()][ENCODING.UNICODE.ordinal()], c.nextX().constrainFillBoth());
		frame.add(textArea[REPRESENTATION.DECIMAL.ordinal()][ENCODING.UTF8.ordinal()], c.nextX().constrainFillBoth()
				.setInsets("R=6"));
		c.addXFiller(frame);

		frame.add(new JLabel(""), c.nextY().constrainLabel());
		frame.add(signedDecimalCheckbox, c.nextX().constrainCompHoriz().setGridwidth(2));
		c.addXFiller(frame);

		frame.add(errorLabel, c.nextY().constrainCompHoriz().setGridwidth(2).setInsets("T=6, L=6, R=2"));
		c.addXFiller(frame);

		c.addXYFiller(frame, 3).setWeighty(1);

		frame.setSize(600, 500);
		frame.pack();

		SwingUtils.centreDialog(frame);
	}

	public void show()
	{
		frame.setVisible(true);
	}

	@Override
	public void focusGained(final FocusEvent focusEvent)
	{
		// Cleared first so that if no area matches, keystrokes go unvalidated rather than through
		// a stale handler.
		focussedHandler = null;
		if (focusEvent.getComponent() instanceof JTextArea)
		{
			focussedTextArea = (JTextArea) focusEvent.getComponent();
			for (int ri = 0; ri < REPRESENTATION.values().length; ri++)
			{
				for (int ei = 0; ei < ENCODING.values().length; ei++)
				{
					if (textArea[ri][ei] == focussedTextArea)
					{
						focussedHandler = handler[ri][ei];
						// Only leaves the inner loop; the outer loop keeps scanning but cannot
						// match again, since each area sits in one cell.
						break;
					}
				}
			}
		}
		else
		{
			focussedTextArea = null;
		}

	}

	@Override
	public void focusLost(final FocusEvent focusEvent)
	{
		// Not used
	}

	@Override
	public void keyPressed(final KeyEvent keyEvent)
	{
		// Not used
	}

	@Override
	public void keyReleased(final KeyEvent keyEvent)
	{
		// Not used
	}

	@Override
	public void keyTyped(final KeyEvent keyEvent)
	{
		// Backspace skips validation so deleting is always possible, but it still clears the error
		// and triggers propagation below.
		if (keyEvent.getKeyChar() != '\b' && focussedHandler != null)
		{
			if (!focussedHandler.charAllowed(keyEvent.getKeyChar()))
			{
				// Consuming the event stops the text area from inserting the character.
				keyEvent.consume();
				Toolkit.getDefaultToolkit().beep();
				errorLabel.setText("Invalid character");
				return;
			}

			if (focussedTextArea != null)
			{
				final String currentText = focussedTextArea.getText();
				// Tests the text as if the key were added after the current text; for example,
				// typing '-' after "12" gives "12-", which DecimalHandler rejects.
				if (!focussedHandler.textAllowed(currentText + keyEvent.getKeyChar()))
				{
					keyEvent.consume();
					Toolkit.getDefaultToolkit().beep();
					errorLabel.setText("Invalid character sequence");
					return;
				}
			}
		}

		errorLabel.setText("");
		// keyTyped runs before the area inserts the typed character, so reading its text is
		// deferred to run(), queued on the event thread behind that insertion.
		SwingUtilities.invokeLater(this);
	}

	private void updateOtherHandlers(final String text, final Handler sourceHandler)
	{
		if (sourceHandler != null)
		{
			String unicodeText = null;
			String utf8Text = null;

			if (sourceHandler.isUnicode())
			{
				unicodeText = text;
				try
				{
					utf8Text = unicodeToUTF8(unicodeText);
					errorLabel.setText(" ");
				}
				catch (final Exception exception)
				{
					// On failure the other encoding is blanked in all its areas, while areas in
					// the source's own encoding still show the typed text.
					utf8Text = "";
					errorLabel.setText("Invalid Unicode character sequence");
				}
			}
			else
			{
				utf8Text = text;
				try
				{
					unicodeText = utf8ToUNICODE(utf8Text);
					errorLabel.setText(" ");
				}
				catch (final Exception exception)
				{
					unicodeText = "";
					errorLabel.setText("Invalid UTF-8 character sequence");
				}
			}

			for (int ri = 0; ri < REPRESENTATION.values().length; ri++)
			{
				for (int ei = 0; ei < ENCODING.values().length; ei++)
				{
					// Same-encoding areas receive the source string too, so the other
					// representations of what was typed are refreshed as well.
					if (handler[ri][ei] != sourceHandler)
					{
						if (handler[ri][ei].isUnicode())
						{
							handler[ri][ei].setText(unicodeText);
						}
						else
						{
							handler[ri][ei].setText(utf8Text);
						}
					}
				}
			}
		}
	}

	private String utf8ToUNICODE(final String pUTF8Text) throws CharacterCodingException
	{
		final byte[] convertedBytes = new byte[pUTF8Text.length()];
		for (int bi = 0; bi < pUTF8Text.length(); bi++)
		{
			convertedBytes[bi] = (byte) pUTF8Text.charAt(bi);
		}

		final ByteBuffer byteBuffer = ByteBuffer.wrap(convertedBytes);
		// Throws CharacterCodingException on malformed bytes, for example a lone 0xC3 with no
		// continuation byte after it.
		final CharBuffer decodedChars = UTF_8_CHARSET_DECODER.decode(byteBuffer);
		final StringBuilder stringBuffer = new StringBuilder();

		stringBuffer.append(decodedChars);

		return stringBuffer.toString();
	}

	private String unicodeToUTF8(final String pUnicodeText) throws CharacterCodingException, UnsupportedEncodingException
	{
		// Throws CharacterCodingException on input that cannot be encoded, such as an unpaired
		// surrogate.
		final ByteBuffer byteBuffer = UTF_8_CHARSET_ENCODER.encode(CharBuffer.wrap(pUnicodeText));
		final byte[] encodedBytes = new byte[byteBuffer.limit()];
		byteBuffer.get(encodedBytes);

		// Widen each UTF-8 byte into a big-endian UTF-16 code unit, so every byte becomes one char
		final byte[] convertedBytes = new byte[encodedBytes.length * 2];
		int ci = 0;
		for (int bi = 0; bi < encodedBytes.length; bi++)
		{
			convertedBytes[ci++] = 0;
			convertedBytes[ci++] = encodedBytes[bi];
		}

		return new String(convertedBytes, "UTF-16");
	}

	@Override
	public void run()
	{
		// Reached through invokeLater from keyTyped, after the typed character is already in the
		// area.
		if (focussedHandler != null)
		{
			updateOtherHandlers(focussedHandler.getText(), focussedHandler);
		}
	}

	@Override
	public void itemStateChanged(final ItemEvent itemEvent)
	{
		// Re-propagating from the Unicode text area re-renders the decimal areas under the new
		// signed setting; the source area itself is left as it is.
		final Handler sourceHandler = handler[REPRESENTATION.TEXT.ordinal()][ENCODING.UNICODE.ordinal()];
		updateOtherHandlers(sourceHandler.getText(), sourceHandler);
	}

	/**
	 * Each implementation owns one text area and converts between its display and the canonical
	 * string used by updateOtherHandlers, where a UTF-8 string carries one char per byte.
	 */
	interface Handler
	{
		/**
		 * Determines whether the given character is allowed.
		 * 
		 * <p>Note that this checks the characters as a stand-alone characters, not
		 * how they work within the current text.
		 * 
		 * @param charToCheck
		 *            to check
		 * @return <code>true</code> if allowed, <code>false</code> if not
		 */
		boolean charAllowed(char charToCheck);

		/**
		 * Determines whether the given text is allowed.
		 * 
		 * <p>Note that this checks the text as a whole, including partly typed text.
		 * 
		 * @return <code>true</code> if allowed, <code>false</code> if not
		 */
		boolean textAllowed(String pString);

		/**
		 * @return the text, as compatible with the format of handler
		 */
		String getText();

		/**
		 * Set the text as passed in, but represented according to the handler.
		 * 
		 * @param text
		 *            to set
		 */
		void setText(String text);

		/** @return <code>true</code> if the text is unicode, <code>false</code> if it's UTF */
		boolean isUnicode();
	}

	/**
	 * Shows the canonical string as is and accepts any input; in the UTF-8 column, utf8ToUNICODE
	 * reads each char as one byte.
	 */
	class TextHandler implements Handler
	{
		private final JTextArea handlerTextArea;

		private final boolean isUNICODE;

		public TextHandler(final JTextArea pTextArea, final boolean pIsUNICODE)
		{
			handlerTextArea = pTextArea;
			isUNICODE = pIsUNICODE;
		}

		@Override
		public boolean charAllowed(final char charToCheck)
		{
			return true;
		}

		@Override
		public boolean textAllowed(final String pString)
		{
			return true;
		}

		@Override
		public String getText()
		{
			return handlerTextArea.getText();
		}

		@Override
		public void setText(final String text)
		{
			handlerTextArea.setText(text);
		}

		@Override
		public boolean isUnicode()
		{
			return isUNICODE;
		}
	}

	class HexHandler implements Handler
	{
		private final JTextArea handlerTextArea;

		private final boolean isUNICODE;

		public HexHandler(final JTextArea pTextArea, final boolean pIsUNICODE)
		{
			handlerTextArea = pTextArea;
			isUNICODE = pIsUNICODE;
		}

		@Override
		public boolean charAllowed(final char charToCheck)
		{
			// Only hex digits in either case and the whitespace that getText splits on are
			// accepted.
			return "0123456789ABCDEF \r\n\t".indexOf(Character.toUpperCase(charToCheck)) >= 0;
		}

		@Override
		public boolean textAllowed(final String pString)
		{
			return true;
		}

		@Override
		public String getText()
		{
			String text = "";
			// Each whitespace-separated token is one code point in hex; Character.toChars gives
			// two chars for values above 0xFFFF, so "1f600" yields a surrogate pair.
			final StringTokenizer tokenizer = new StringTokenizer(handlerTextArea.getText(), " \r\n\t");
			while (tokenizer.hasMoreTokens())
			{
				final String charText = tokenizer.nextToken().toLowerCase();
				final int charValue = Integer.valueOf(charText, 16);
				final char[] chars = Character.toChars(charValue);
				text += chars[0];
				if (chars.length > 1)
				{
					text += chars[1];
				}
			}

			return text;
		}

		@Override
		public void setText(final String text)
		{
			String hexText = "";
			// Writes each char, not each code point, so a surrogate pair appears as two tokens;
			// toHexString gives lowercase digits without padding, so 'é' shows as "e9".
			for (int ci = 0; ci < text.length(); ci++)
			{
				final char c = text.charAt(ci);
				if (hexText.length() > 0)
				{
					hexText += " ";
				}
				hexText += Integer.toHexString(c);
			}
			handlerTextArea.setText(hexText);
		}

		@Override
		public boolean isUnicode()
		{
			return isUNICODE;
		}
	}

	class DecimalHandler implements Handler
	{
		private final JTextArea handlerTextArea;

		private final boolean isUNICODE;

		public DecimalHandler(final JTextArea pTextArea, final boolean pIsUNICODE)
		{
			handlerTextArea = pTextArea;
			isUNICODE = pIsUNICODE;
		}

		@Override
		public boolean charAllowed(final char charToCheck)
		{
			// With the checkbox cleared, no negative numbers can be typed, matching getText, which
			// adds 256 only in signed mode.
			if (!signedDecimalCheckbox.isSelected() && charToCheck == '-')
			{
				return false;
			}

			return "-0123456789 ".indexOf(charToCheck) >= 0;
		}

		@Override
		public boolean textAllowed(final String pString)
		{
			// Each '-' must start the text or follow a space, and must end the text or come before
			// a digit or space; "-61 5" passes, while "6-1" fails.
			int startPos = 0;
			int minusPos = -1;
			while ((minusPos = pString.indexOf('-', startPos)) >= 0)
			{
				if (minusPos >= 0)
				{
					if (minusPos > 0 && pString.charAt(minusPos - 1) != ' ')
					{
						return false;
					}

					if (minusPos < pString.length() - 1)
					{
						final char nextChar = pString.charAt(minusPos + 1);
						if ("01234567890 ".indexOf(nextChar) < 0)
						{
							return false;
						}
					}
				}
				startPos = minusPos + 1;
			}

			// A bare "-" is a number still being typed and is skipped; any other token must parse
			// as an int.
			final StringTokenizer tokenizer = new StringTokenizer(pString, " ");
			while (tokenizer.hasMoreTokens())
			{
				final String token = tokenizer.nextToken();
				if (token.equals("-"))
				{
					continue;
				}
				try
				{
					Integer.parseInt(token);
				}
				catch (final NumberFormatException exception)
				{
					return false;
				}
			}

			return true;
		}

		@Override
		public String getText()
		{
			String text = "";
			final StringTokenizer tokenizer = new StringTokenizer(handlerTextArea.getText(), " ");
			while (tokenizer.hasMoreTokens())
			{
				final String charText = tokenizer.nextToken();
				// A sign still waiting for its digits adds no char to the result.
				if (charText.equals("-"))
				{
					continue;
				}
				int charValue = Integer.valueOf(charText);
				// In signed mode -61 becomes 195 (0xC3), undoing the mapping in setText; values
				// from -128 to -1 map to 128 to 255.
				if (charValue < 0 && signedDecimalCheckbox.isSelected())
				{
					charValue += 256;
				}
				final char[] chars = Character.toChars(charValue);
				text += chars[0];
				if (chars.length > 1)
				{
					text += chars[1];
				}
			}

			return text;
		}

		@Override
		public void setText(final String text)
		{
			String decText = "";
			for (int ci = 0; ci < text.length(); ci++)
			{
				int c = text.charAt(ci);
				if (decText.length() > 0)
				{
					decText += " ";
				}
				if (signedDecimalCheckbox.isSelected() && c > 127 && c < 256)
				{
					c -= 256;
				}
				decText += Integer.toString(c);
			}
			handlerTextArea.setText(decText);
		}

		@Override
		public boolean isUnicode()
		{
			return isUNICODE;
		}
	}
}
