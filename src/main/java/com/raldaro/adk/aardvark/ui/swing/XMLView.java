/*
 * Colours XML text by scanning its raw bytes once. It writes a token id for each byte into the
 * inherited colorMap, and getTaggedColour turns those ids into colours. The scanner tracks whether
 * it is inside a tag or a comment. A tag's bytes are coloured only when its closing '>' is
 * reached, and a comment's bytes only when its closing "-->" is found. Bytes outside any finished
 * tag or comment are not written.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Color;

public class XMLView extends SyntaxHighlightingEditor {
    protected static final Color COL_TAG = new Color(0, 0, 128); // Dark blue
    protected static final Color COL_COMMENT = new Color(0, 128, 0); // Dark green
    protected static final Color COL_ERROR = Color.red;
    protected static final Color COL_ATTR_NAME = new Color(128, 0, 0); // Very dark red
    protected static final Color COL_ATTR_VALUE = Color.blue;

    protected static final int ID_TAG_NAME = 1;
    protected static final int ID_COMMENT = 2;
    protected static final int ID_ATTR_NAME = 3;
    protected static final int ID_ATTR_VALUE = 4;

    /**
     * The id -1 maps to red, and any id not listed here, including 0, falls through to black.
     */
    protected Color getTaggedColour(byte tag) {
        switch (tag) {
            case -1:
                return COL_ERROR;
            case ID_TAG_NAME:
                return COL_TAG;
            case ID_COMMENT:
                return COL_COMMENT;
            case ID_ATTR_NAME:
                return COL_ATTR_NAME;
            case ID_ATTR_VALUE:
                return COL_ATTR_VALUE;
        }
        return Color.black;
    }

    // A comment starts with "!--" right after the '<' of a tag and ends with "-->".

    protected void setTextColours(byte[] txt) {
        // Index of the most recent '<' seen outside a comment; the tag colouring starts just after
        // it.
        int lastTagStart = -1;

        // Counts the characters of the comment start or end marker seen so far
        int commentChars = 0;
        // Index of the '<' that opened the current comment.
        int lastComment = -1;
        boolean inTag = false;
        boolean inComment = false;

        for (int ctr = 0; ctr < txt.length; ctr++) {
            // Bytes are compared with char literals, so only single-byte ASCII markers are
            // recognised.
            switch (txt[ctr]) {
                // A '!' directly after the '<' counts as the first marker character. Inside a
                // comment, a '!' breaks a run of dashes.
                case '!': // comment start
                    if (inComment)
                        commentChars = 0;
                    if (inTag && ctr == lastTagStart + 1)
                        commentChars++;
                    break;
                case '-':
                    // Inside a comment, each '-' extends the run. '!', '<' and any other byte
                    // except '>' reset it, so a '>' sees a count of 2 or more only after
                    // consecutive dashes.
                    if (inComment)
                        commentChars++;
                    else if (inTag) {
                        // For "<!--" with '<' at 10, the '!' at 11 makes the count 1, the '-' at
                        // 12 makes it 2, and the '-' at 13 makes it 3. The comment then starts,
                        // with lastComment = 13 - 3 = 10. A dash anywhere else in a tag does not
                        // count.
                        if (ctr == lastTagStart + 2 || ctr == lastTagStart + 3)
                            commentChars++;
                        if (commentChars == 3) {
                            inComment = true;
                            inTag = false;
                            lastComment = ctr - 3;
                            commentChars = 0;
                        }
                    }
                    break;
                case '<':
                    if (inComment)
                        commentChars = 0;
                    else {
                        lastTagStart = ctr;
                        inTag = true;
                        commentChars = 0;
                    }
                    break;
                case '>':
                    if (inComment) {
                        // With fewer than two dashes before it, this '>' is ordinary comment text
                        // and the comment continues.
                        if (commentChars >= 2) {
                            // Colours from the opening '<' through this '>' inclusive.
                            for (int innerCtr = lastComment; innerCtr <= ctr; innerCtr++) {
                                colorMap[innerCtr] = ID_COMMENT;
                            }
                            inComment = false;
                        }
                    } else if (inTag) {
                        boolean tagName = true;
                        boolean inAttrVal = false;

                        // The '<' and '>' themselves are left uncoloured. For "a href="x"", 'a'
                        // becomes the tag name. The first space ends the name and is itself
                        // coloured as an attribute name. "href" is an attribute name, '=' is left
                        // unset, and "x" with both quotes becomes the attribute value.
                        for (int innerCtr = lastTagStart + 1; innerCtr <= ctr - 1; innerCtr++) {
                            if (tagName)
                                tagName = txt[innerCtr] != ' '; // If it's space then we've finished the tag name

                            if (tagName)
                                colorMap[innerCtr] = ID_TAG_NAME;
                            else {
                                if (inAttrVal) {
                                    colorMap[innerCtr] = ID_ATTR_VALUE;
                                    // The closing quote is coloured first, then ends the value.
                                    inAttrVal = !(txt[innerCtr] == '"');
                                } else {
                                    if (txt[innerCtr] == '"') {
                                        inAttrVal = true;
                                        colorMap[innerCtr] = ID_ATTR_VALUE;
                                    } else if (txt[innerCtr] != '=')
                                        colorMap[innerCtr] = ID_ATTR_NAME;
                                }
                            }
                        }
                        inTag = false;
                    }
                    break;
                default:
                    if (inComment)
                        commentChars = 0;
            }
        }
    }
}
