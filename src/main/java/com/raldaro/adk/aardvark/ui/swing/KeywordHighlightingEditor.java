/*
 * Colours keywords and delimited regions of text using per-collector rules loaded once from
 * Keywords.xml in the configuration directory. For each lower-cased collector name, the static
 * block builds a list of keyword sets and a list of regex groups, giving each entry a byte tag.
 * setCollectorName picks one rule set, setTextColours writes tags per character into the inherited
 * colorMap, and getTaggedColour turns a tag back into a colour. Keyword sets are numbered first
 * and groups after them, and both later methods depend on that numbering.
 */
package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

public class KeywordHighlightingEditor extends SyntaxHighlightingEditor {

    private static final String KEYWORDS_FILENAME = "Keywords.xml";

    private static class HighlightDef {
        protected List<KeywordColours> keywords = new ArrayList<KeywordColours>();
        protected List<GroupColour> lineColours = new ArrayList<GroupColour>();
    }

    protected static class KeywordColours {
        protected byte tag;
        protected Color colour;
        protected String description;
        protected Set<String> keywords = new HashSet<String>();
    }

    protected static class GroupColour {
        protected byte tag;
        protected Color colour;
        protected Pattern regex;
    }

    /**
     * Keys are lower-cased collector names. If reading or parsing fails, the stack trace is
     * printed and the map keeps whatever entries were added before the failure.
     */
    private static final Map<String, HighlightDef> collectorNames = new HashMap<String, HighlightDef>();
    static {
        try {
            File keywordsFile = new File(FileUtils.getConfigurationDirectory(), KEYWORDS_FILENAME);
            Document doc = XMLHelper.build(keywordsFile, false);
            for (Element wordlist : CollectionUtils.cast(doc.getRootElement().getChildren("wordlist"), Element.class)) {
                String collectorName = wordlist.getAttributeValue("collectorName");
                KeywordColours kwSet = new KeywordColours();
                kwSet.description = wordlist.getAttributeValue("type");
                kwSet.colour = new Color(Integer.parseInt(wordlist.getAttributeValue("red")),
                    Integer.parseInt(wordlist.getAttributeValue("green")),
                    Integer.parseInt(wordlist.getAttributeValue("blue")));

                // Lookups ignore case because both this key and setCollectorName lower-case the
                // name.
                HighlightDef def = collectorNames.get(collectorName.toLowerCase());
                if (def == null) {
                    def = new HighlightDef();
                    collectorNames.put(collectorName.toLowerCase(), def);
                }
                // Keyword tags are 1-based positions in def.keywords. Words are stored lower-cased
                // to match the lower-cased text in setTextColours.
                kwSet.tag = (byte) (def.keywords.size() + 1);
                def.keywords.add(kwSet);
                for (Element elmWord : CollectionUtils.cast(wordlist.getChildren("word"), Element.class)) {
                    kwSet.keywords.add(elmWord.getAttributeValue("value").toLowerCase());
                }
            }

            // Groups are read only after every wordlist, so their tags follow all keyword tags of
            // the same collector: two wordlists and one group give tags 1, 2 and 3.
            for (Element commentElt : CollectionUtils.cast(doc.getRootElement().getChildren("group"), Element.class)) {
                String collectorName = commentElt.getAttributeValue("collectorName");
                GroupColour line = new GroupColour();
                line.colour = new Color(Integer.parseInt(commentElt.getAttributeValue("red")),
                    Integer.parseInt(commentElt.getAttributeValue("green")),
                    Integer.parseInt(commentElt.getAttributeValue("blue")));

                String start = commentElt.getAttributeValue("start");
                String end = commentElt.getAttributeValue("end");
                String wholeExpr = commentElt.getAttributeValue("wholeExpression");
                // wholeExpression is used as given, while start and end are inserted as regex
                // text. With an end, the lazy .*? under DOTALL matches up to the nearest end,
                // across lines. Without one, MULTILINE lets $ match at each line end, and because
                // DOTALL is off, .* stops there.
                if (wholeExpr != null) {
                    line.regex = Pattern.compile(wholeExpr, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                } else if (end != null) {
                    line.regex = Pattern.compile(start + ".*?" + end, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                } else {
                    line.regex = Pattern.compile(start + ".*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                }

                HighlightDef def = collectorNames.get(collectorName.toLowerCase());
                if (def == null) {
                    def = new HighlightDef();
                    collectorNames.put(collectorName.toLowerCase(), def);
                }
                // The cast to byte holds tags only up to 127; larger counts wrap.
                line.tag = (byte) (def.keywords.size() + def.lineColours.size() + 1);
                def.lineColours.add(line);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected HighlightDef colours;
    protected Pattern wordPattern = Pattern.compile("\\w+");

    public KeywordHighlightingEditor() {
        super();
    }

    public void setCollectorName(String s) {
        if (s == null) {
            colours = null;
        } else {
            colours = collectorNames.get(s.toLowerCase());
        }
        notifyPaint();
    }

    @Override
    protected Color getTaggedColour(byte colourTag) {
        // A tag of -1 is red. With k keyword sets and g groups, tags 1 to k pick keyword set tag -
        // 1 and tags k + 1 to k + g pick group tag - k - 1. Zero, any other value, or no rule set
        // gives black. With k = 2, tag 3 gives group 0.
        if (colourTag == -1) {
            return Color.red;
        } else if (colourTag > 0 && colours != null) {
            if (colourTag <= colours.keywords.size()) {
                KeywordColours kwSet = colours.keywords.get(colourTag - 1);
                return kwSet.colour;
            } else if (colourTag > colours.keywords.size() && colourTag <= (colours.keywords.size() + colours.lineColours.size())) {
                GroupColour line = colours.lineColours.get(colourTag - colours.keywords.size() - 1);
                return line.colour;
            } else {
                return Color.black;
            }
        } else {
            return Color.black;
        }
    }

    @Override
    protected void setTextColours(byte[] textData) {
        // Without a rule set the colour map is left as it was.
        if (colours == null) {
            return;
        }

        String textString = new String(textData);
        // Each run of word characters is lower-cased, so keyword matching ignores case, and the
        // first set containing the word wins.
        Matcher match = wordPattern.matcher(textString);
        while (match.find()) {
            final String word = match.group().toLowerCase();
            for (KeywordColours kwSet : colours.keywords) {
                if (kwSet.keywords.contains(word)) {
                    for (int i = match.start(); i < match.end(); i++) {
                        colorMap[i] = kwSet.tag;
                    }
                    break;
                }
            }
        }

        // Groups run after keywords and overwrite their tags, so a keyword inside a matched region
        // takes the region's colour. Where groups overlap, later groups overwrite earlier ones.
        for (GroupColour col : colours.lineColours) {
            match = col.regex.matcher(textString);
            while (match.find()) {
                for (int i = match.start(); i < match.end(); i++) {
                    colorMap[i] = col.tag;
                }
            }
        }
    }

    /**
     * The file path if associated with a file otherwise null
     */
    private String filePath;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Also applied to the component returned by getEditor.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        getEditor().setEnabled(enabled);
    }

    /**
     * Editability is forwarded to getEditor's component the same way.
     */
    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        getEditor().setEditable(editable);
    }
}
