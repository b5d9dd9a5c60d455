/*
 * Wraps a list of Threshold entries that Simple XML writes inline, straight under the root element
 * with no wrapping list element. The constructor copies the given list and getList returns an
 * unmodifiable view, so the held list changes through neither, though the Threshold objects are
 * shared. equals and hashCode follow List equality, so order matters.
 */
package com.raldaro.adk.configuration.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ThresholdList {

    @ElementList(inline = true) private List<Threshold> keyedThresholdList = new ArrayList<Threshold>();

    public ThresholdList() {}

    public ThresholdList(List<Threshold> list) {
        // Copies the list; a null argument throws NullPointerException from the ArrayList
        // constructor.
        keyedThresholdList = new ArrayList<Threshold>(list);
    }

    public List<Threshold> getList() {
        return Collections.unmodifiableList(keyedThresholdList);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((keyedThresholdList == null) ? 0 : keyedThresholdList.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ThresholdList other = (ThresholdList) obj;
        if (keyedThresholdList == null) {
            if (other.keyedThresholdList != null) {
                return false;
            }
        } else if (!keyedThresholdList.equals(other.keyedThresholdList)) {
            return false;
        }
        return true;
    }

}
