/*
 * Shares one Jackson ObjectMapper that uses the device time zone, plus helpers that turn a Class
 * or TypeReference into a JavaType from that mapper's type factory.
 */
package com.belvania.fieldtrials.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.TimeZone;

public class JSONUtils {
    public static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.setTimeZone(TimeZone.getDefault());
    }

    public static JavaType toJavaType(TypeReference typeReference) {
        return mapper.getTypeFactory().constructType(typeReference);
    }

    public static<T> JavaType toJavaType(Class<T> clazz) {
        return mapper.getTypeFactory().constructType(clazz);
    }
}
