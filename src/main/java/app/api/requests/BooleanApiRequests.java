/*
 * Declares query builders that each take a dimension id first and return a StateFlow of an integer
 * DataState. One of them filters on a boolean flag instead of text.
 */
package app.api.requests;

import app.chart.DataState;
import kotlinx.coroutines.flow.StateFlow;

import java.util.List;

public interface BooleanApiRequests {
    StateFlow<DataState<Integer>> buildListQuery(int dimensionId, List<Integer> traitIds, List<String> values);
    StateFlow<DataState<Integer>> buildPairQuery(int dimensionId, int value);

    StateFlow<DataState<Integer>> buildFlagQuery(int dimensionId, Integer supportedWaves, List<String> traitIds, boolean flag);
}
