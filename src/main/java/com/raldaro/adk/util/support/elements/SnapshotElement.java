package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

/**
 * Use this interface if you need to create an element which can be added to a
 * snapshot.
 * <p>
 * Elements can be identified by their {@link #getSnapshotElementDescription()
 * description}, and their description should be unique within a snapshot.
 * </p>
 */
public interface SnapshotElement {

    /**
     * Get the description of the element, to be used for logging messages.
     * 
     * @return Describe your element in about 3 to 6 words.
     */
    String getSnapshotElementDescription();

    /**
     * Produce the element when making a snapshot.
     * 
     * @param bundle
     *            The bundle to which to add your element.
     * @param logger
     *            A SnapshotLogger which can be used to report potential
     *            problems.
     *            <p>
     *            When producing your snapshot element, you MUST call
     *            {@link SupportBundle#addException(String, Exception)} for each
     *            exception that happens.
     *            </p>
     * @see #getSnapshotElementDescription()
     */
    void produceSnapshotElement(SupportBundle bundle, SnapshotLogger logger);

}
