/*
 * Holds the ComponentRegistry it is given and a zzsh obtained from zzss.zzb with the tag "common".
 * Both are fixed at construction.
 */
package jalvolor;

import components.ComponentRegistry;

import com.google.android.gms.internal.mlkit_common.zzsh;
import com.google.android.gms.internal.mlkit_common.zzss;

public final class CommonComponent {
    private final ComponentRegistry model;
    private final zzsh logger;

    public CommonComponent(ComponentRegistry model) {
        this.model = model;
        this.logger = zzss.zzb("common");
    }
}
