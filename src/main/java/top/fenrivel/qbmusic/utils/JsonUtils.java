/*
 * Wraps one shared Jackson ObjectMapper so callers can convert between JSON text, typed objects
 * and trees without handling checked exceptions. Every failure is rethrown as a RuntimeException
 * whose message adds Jackson's own text and whose cause is the original exception, so callers that
 * need to recover must catch RuntimeException.
 */
package top.fenrivel.qbmusic.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具（Jackson）。解析失败抛出 RuntimeException，未知字段忽略
 */
public class JsonUtils {
    /**
     * Built once and reused by all four methods; with FAIL_ON_UNKNOWN_PROPERTIES off, keys with no
     * matching property are skipped instead of failing the parse.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJsonStr(Object obj) {
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new RuntimeException("转JSON失败：" + e.getMessage(), e);
        }
    }

    public static <T> T jsonToObj(String json, Class<T> clazz) {
        try {
            return objectMapper.readValue(json, clazz);
        } catch (Exception e) {
            throw new RuntimeException("JSON解析失败：" + e.getMessage(), e);
        }
    }

    /**
     * For generic targets such as new TypeReference<List<SongListItem>>(){}, which a Class object
     * cannot express because of type erasure.
     */
    public static <T> T jsonToObj(String json, TypeReference<T> typeReference) {
        try {
            return objectMapper.readValue(json, typeReference);
        } catch (Exception e) {
            throw new RuntimeException("JSON解析失败：" + e.getMessage(), e);
        }
    }

    /**
     * Returns a JsonNode tree for reading fields one by one when no class fits the response.
     */
    public static JsonNode toJsonNode(String json) {
        try {
            return objectMapper.readTree(json);
        } catch (Exception e) {
            throw new RuntimeException("JSON解析失败：" + e.getMessage(), e);
        }
    }
}
