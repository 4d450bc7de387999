/*
 * Declares a Binder interface under the descriptor com.google.android.gms.dynamic.IObjectWrapper,
 * with a Stub that turns an IBinder into an ObjectWrapper.
 */
package app.lifecycle;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public interface ObjectWrapper extends IInterface {

    abstract class Stub extends zzb implements ObjectWrapper {

        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * A null binder gives null. A binder in this process whose local interface already is an
         * ObjectWrapper is returned as that object. Any other binder is wrapped in an
         * ObjectWrapperProxy.
         */
        public static ObjectWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) queryLocalInterface;
            }
            return new ObjectWrapperProxy(obj);
        }
    }
}
