// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/** The one Jackson configuration both ends of the protocol use. */
public final class ProtocolJson {

    /**
     * Shared because an ObjectMapper is thread-safe once configured and costly to build, and because the
     * plug-in compares JSON it produced at different times, which only works with one configuration.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            // A newer peer may send properties or enum constants this side does not know yet; they are
            // dropped (an unknown constant reads as null) instead of failing the whole message.
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
            // An explicit null reads like an absent property, so lists, maps and holders keep their empty
            // defaults and readers need no null checks for them.
            .defaultSetterInfo(JsonSetter.Value.forValueNulls(Nulls.SKIP))
            // Nulls are written, so every field takes part in the output; property order stays the
            // declaration order and maps keep their insertion order, which keeps the output deterministic.
            .serializationInclusion(JsonInclude.Include.ALWAYS)
            .build();

    private ProtocolJson() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }
}
