/*
 * Reads a JSON array of integers and builds a Range from its first two elements as lower and upper
 * bound, the counterpart of the two-element array RangeSerializer writes.
 */
package com.belvania.fieldtrials.utils.serializers;

import android.util.Range;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class RangeDeserializer extends JsonDeserializer<Range<Integer>> {

    @Override
    public Range<Integer> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        int array[] = jsonParser.readValueAs(int[].class);
        return new Range<>(array[0], array[1]);
    }

}
