/*
 * Builds one ObjectMapper at class load that the whole program shares; an ObjectMapper that is no
 * longer being configured can be used from many threads.
 */
package com.raldaro.adk.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The shared Jackson mapper. Only annotated getters are written (plain getters such as
 * JsonConnection.isDeletion() are not JSON properties), an object with nothing to write becomes {},
 * and enums are read case-insensitively through {@link JSONSoluvasEnumModule}.
 */
public final class JSONUtil
{
    /**
     * Plain getters and is-getters are no longer detected automatically, so only other visible or
     * annotated members are written. With FAIL_ON_EMPTY_BEANS disabled, an object without such
     * members is written as {} rather than throwing.
     */
    public static final ObjectMapper mapper = new ObjectMapper()
        .registerModule(new JSONSoluvasEnumModule())
        .setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
        .setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private JSONUtil()
    {
    }
}
