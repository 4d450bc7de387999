package app.api.requests;

import Fg.N_2;

import java.util.List;

/**
 * Every builder takes the dimension id first and returns an N_2.
 */
public interface ApiRequests {
    N_2 buildListQuery(int dimensionId, List traitIds, List values);
    N_2 buildPairQuery(int dimensionId, int value);
    N_2 buildTextQuery(int dimensionId, Integer supportedWaves, List traitIds, String text);
}
