package com.prilaren.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * One shared Jackson mapper. Unknown JSON keys are skipped, so the beans only declare what they
 * read.
 */
public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    /**
     * Null text is reported as an IOException, like unreadable text, so callers' IOException
     * handlers cover a missing file too.
     */
    public static <T> T readValue(String json, TypeReference<T> type) throws IOException {
        if (json == null) throw new IOException("no json");
        return MAPPER.readValue(json, type);
    }

    public static <T> T readValue(String json, Class<T> clazz) throws IOException {
        if (json == null) throw new IOException("no json");
        return MAPPER.readValue(json, clazz);
    }

    public static <T> T fromJson(String json, TypeReference<T> type) throws IOException {
        return readValue(json, type);
    }

    public static <T> T fromJson(String json, Class<T> clazz) throws IOException {
        return readValue(json, clazz);
    }

    public static String writeValueAsString(Object value) throws JsonProcessingException {
        return MAPPER.writeValueAsString(value);
    }

    /**
     * Unchecked form of writeValueAsString.
     */
    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
