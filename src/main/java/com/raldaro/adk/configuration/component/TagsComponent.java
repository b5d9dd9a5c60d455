/*
 * Keeps an ordered list of tag strings as the TAGS component. The list is filled from a
 * collection, from the text of a JDOM element's tag children, or by Simple XML from tag entries,
 * and is written back out as a tags element with one tag child per entry. Tags take the form name
 * or name.value, and getTagValue collects the values for one name.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.xml.EnhancedElement;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;
import org.simpleframework.xml.ElementList;

public class TagsComponent extends Component {
	@ElementList(entry = "tag")
    private ArrayList<String> tags = new ArrayList<String>();

	public TagsComponent() { }

    public TagsComponent(Collection<String> tagCollection) {
        this.tags.addAll(tagCollection);
    }

    public TagsComponent(Element tagsElement) {
        for (Element tagElement : XMLHelper.<Element>cast(tagsElement.getChildren("tag"))) {
            tags.add(tagElement.getText());
        }
    }

	@Override
    public ComponentType getComponentType() {
        return ComponentType.TAGS;
    }

    @Override
    protected boolean isContentSameImpl(Component pOther) {
        TagsComponent other = (TagsComponent) pOther;
        // Sizes must match and this list must contain every tag of the other, so order is ignored:
        // [a, b] matches [b, a].
        return other.tags.size() == tags.size() && tags.containsAll(other.tags);
    }

	
	public String getTagValue(String tagName) {
        // Tags have the format [tagName] or [tagName].[value].
        // Search the list for the tagName and if found return [value] for 
        // all of them in a comma separated list
        
        String dottedName = tagName.toLowerCase() + ".";
        // The name prefix is matched case-insensitively and needs at least one character after the
        // dot, so for name Owner the tags owner.alice, OWNER.bob and owner. give "alice, bob";
        // with no match the result is "Owner not found", never null.
        String value = null;
        
        for (String tag : tags) {
            if (tag.toLowerCase().startsWith(dottedName) && tag.length() > dottedName.length()) {
                if (value == null) {
                    value = tag.substring(dottedName.length());
                }
                else {
                    value += ", " + tag.substring(dottedName.length());
                }
            }
        }


        if (value == null) {
            value = tagName + " not found";
        }


        return value;
		
	}
	public EnhancedElement toXMLElement() {
		EnhancedElement tagsElement = new EnhancedElement("tags");

		for (String tag : this.tags) {
			EnhancedElement tagElement = new EnhancedElement("tag");
			tagElement.setText(tag);
			
			tagsElement.addContent(tagElement);
		}

		return tagsElement;
	}

	public Collection<? extends String> getTags() {
		// Returns a copy, so callers cannot change this component's tags through it.
		return new ArrayList<String>(tags);
	}

    @Override
    public boolean isEmpty() {
        return tags.isEmpty();
    }
}
