/*
 * Jackson module that, once registered, supplies a LowerEnumDeserializer for each enum type the
 * mapper needs to read.
 */
package com.raldaro.adk.util;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;

class SoluvasEnumModule extends SimpleModule {
	public SoluvasEnumModule() {
		super("soluvas-enum", new com.fasterxml.jackson.core.Version(1, 0, 0, "", "", ""));
	}

	@Override
	public void setupModule(Module.SetupContext context) {
		super.setupModule(context);
		Deserializers.Base deser = new Deserializers.Base() {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public JsonDeserializer<?> findEnumDeserializer(Class<?> type,
					DeserializationConfig config, BeanDescription beanDesc) throws JsonMappingException {
				// No type check is made: any enum class asked for gets a LowerEnumDeserializer,
				// and the raw cast is needed because Class<?> cannot become Class<Enum>
				// generically.
				return new LowerEnumDeserializer((Class<Enum>) type);
			}
		};
		context.addDeserializers(deser);
	}
}
