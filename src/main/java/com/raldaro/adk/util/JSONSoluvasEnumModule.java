/*
 * Jackson module named "soluvas-enum" whose setup adds a deserializer provider that returns a
 * JSONLowerEnumDeserializer for every enum type, so any mapper that registers it reads all enums
 * through that class.
 */
package com.raldaro.adk.util;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;

class JSONSoluvasEnumModule extends SimpleModule {

    public JSONSoluvasEnumModule() {
        super("soluvas-enum", new com.fasterxml.jackson.core.Version(1, 0, 0, "", "", ""));
    }

    @Override
    public void setupModule(Module.SetupContext context) {
        super.setupModule(context);
        Deserializers deser = new Deserializers.Base() {
            @Override
            public JsonDeserializer<?> findEnumDeserializer(
                        Class<?> type,
                        DeserializationConfig config,
                        BeanDescription beanDesc) throws JsonMappingException {
                // The raw Class cast lets one deserializer class serve whichever enum type Jackson
                // asks for.
                return new JSONLowerEnumDeserializer((Class) type);
            }
        };
        context.addDeserializers(deser);
    }
}
