/*
 * Data-model object that can return its locale files as a FileCollection.
 */
package com.raldaro.adk.aardvark.datamodel;

public interface DMLocalizationObject {
    FileCollection getLocaleFiles();
}
