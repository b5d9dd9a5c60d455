/*
 * Only adds a raw-typed constructor to LowerEnumDeserializer, so it can be built for any enum
 * class.
 */
package com.raldaro.adk.util;

/**
 * The enum deserializer of {@link JSONSoluvasEnumModule}; it reads enums as
 * {@link LowerEnumDeserializer} does.
 */
@SuppressWarnings("rawtypes")
class JSONLowerEnumDeserializer extends LowerEnumDeserializer {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    JSONLowerEnumDeserializer(Class type) {
        super(type);
    }
}
