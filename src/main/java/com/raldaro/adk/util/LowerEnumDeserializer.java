/*
 * Turns a JSON scalar into a constant of the handled enum type with two case-insensitive passes:
 * names first, then toString values.
 */
package com.raldaro.adk.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;

import java.io.IOException;

/**
 * Reads an enum constant from its name in any case, e.g. "critical" or "Critical" for CRITICAL.
 * Text matching no name is tried against the constants' toString(); an empty value gives null.
 */
@SuppressWarnings("rawtypes")
class LowerEnumDeserializer extends StdScalarDeserializer<Enum> {

	private static final long serialVersionUID = 1L;

	LowerEnumDeserializer(Class<Enum> type) {
		super(type);
	}

	@Override
	public Enum deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		String text = p.getValueAsString();
		// Surrounding blanks are trimmed, so " High " finds HIGH, and blank text reads as null.
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		text = text.trim();
		Enum[] constants = (Enum[]) handledType().getEnumConstants();
		for (Enum constant : constants) {
			if (constant.name().equalsIgnoreCase(text)) {
				return constant;
			}
		}
		// Names are checked first, so a constant whose name matches always wins over another
		// constant whose toString matches.
		for (Enum constant : constants) {
			if (constant.toString().equalsIgnoreCase(text)) {
				return constant;
			}
		}
		// With no match, the context's handler decides the result; by default Jackson throws an
		// InvalidFormatException naming the text and the enum.
		return (Enum) ctxt.handleWeirdStringValue(handledType(), text, "not one of the values of %s",
			handledType().getSimpleName());
	}
}
