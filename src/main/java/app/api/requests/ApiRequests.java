package app.api.requests;

import app.chart.DataState;
import kotlinx.coroutines.flow.StateFlow;

import java.util.List;

/**
 * Every builder takes the dimension id first and returns a StateFlow of the count's DataState.
 */
public interface ApiRequests {
    StateFlow<DataState<Integer>> buildListQuery(int dimensionId, List<Integer> traitIds, List<String> values);
    StateFlow<DataState<Integer>> buildPairQuery(int dimensionId, int value);
    StateFlow<DataState<Integer>> buildTextQuery(int dimensionId, Integer supportedWaves, List<String> traitIds, String text);
}
