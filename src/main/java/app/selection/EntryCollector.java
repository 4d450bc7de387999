package app.selection;

import java.util.List;
import java.util.function.BiConsumer;

import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;

/**
 * Passed to Map.forEach, so each key and value pair becomes one entry appended to the given list.
 * Keys must be DatasetDimensionMeta and values String, or the casts fail.
 */
public final class EntryCollector implements BiConsumer {
    public final List entries;

    public EntryCollector(List entries) {
        this.entries = entries;
    }

    @Override
    public final void accept(Object section, Object option) {
        DimensionSelectionFragment.addEntry(this.entries, (DatasetDimensionMeta) section, (String) option);
    }

    public BiConsumer andThen(BiConsumer biConsumer) {
        return BiConsumer.super.andThen(biConsumer);
    }
}
