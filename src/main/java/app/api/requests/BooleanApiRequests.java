package app.api.requests;

import Fg.N_2;

import java.util.List;

public interface BooleanApiRequests {
    N_2 buildListQuery(int dimensionId, List traitIds, List values);
    N_2 buildPairQuery(int dimensionId, int value);

    /**
     * Like the text builder in ApiRequests, but it takes a boolean flag instead of text.
     */
    N_2 buildFlagQuery(int dimensionId, Integer supportedWaves, List traitIds, boolean flag);
}
