// Stand-in for the vendor's JacksonJsonUtil: JSON parsing with Jackson (whole numbers come back as Long).
package kd.scm.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonJsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

    public static <T> T fromJSON(String json, Class<T> type) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return MAPPER.readValue(json, type);
    }
}
