/*
 * Rebuilds a registrar's component list in its original order. Each component whose i() is
 * non-null is replaced by the result of r(...), given a lambda that brackets the delegated
 * h().a(container) call with ComponentTrace begin and end. Other components pass through
 * unchanged.
 */
package app.registrar;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import y7.c_2;
import y7.j_2;

public class ComponentTracingProcessor implements j_2 {

    // Wraps the factory of every named component so that its creation is traced.
    @Override
    public List a(ComponentRegistrar registrar) {
        List components = new ArrayList<>();
        for (c_2 component : (List<c_2>) registrar.getComponents()) {
            String name = component.i();
            if (name != null) {
                // The lambda captures original rather than component, because component is
                // reassigned and Java lambdas may capture only effectively final locals.
                c_2 original = component;
                component = original.r(container -> {
                    try {
                        ComponentTrace.begin(name);
                        return original.h().a(container);
                    } finally {
                        // Being in finally, end() runs even when the delegated call throws, so
                        // every begin is matched by an end.
                        ComponentTrace.end();
                    }
                });
            }

            components.add(component);
        }

        return components;
    }
}
