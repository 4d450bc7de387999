/*
 * Writes an integer Range as a two-element JSON array, lower bound first, so a range from 3 to 7
 * becomes [3,7], the shape RangeDeserializer reads back.
 */
package com.belvania.fieldtrials.utils.serializers;

import android.util.Range;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class RangeSerializer extends JsonSerializer<Range<Integer>> {

    @Override
    public void serialize(Range<Integer> range, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartArray();
        jsonGenerator.writeNumber(range.getLower());
        jsonGenerator.writeNumber(range.getUpper());
        jsonGenerator.writeEndArray();
    }

}
