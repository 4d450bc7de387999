package app.core;

import Cg.P_2;
import Cg.Q_2;
import Cg.Y0_2;
import Cg.g0_2;

public final class ScopeHolder {

    private final P_2 scope;

    public ScopeHolder() {
        // Built once per holder; every getScope call returns this same scope.
        this.scope = Q_2.a(Y0_2.b(null, 1, null).plus(g0_2.a()));
    }

    public final P_2 getScope() {
        return this.scope;
    }
}
