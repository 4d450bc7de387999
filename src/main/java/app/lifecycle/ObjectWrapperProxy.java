/*
 * Client-side ObjectWrapper for a binder, registered under the same descriptor string that
 * ObjectWrapper.Stub uses.
 */
package app.lifecycle;

import android.os.IBinder;

import com.google.android.gms.internal.common.zza;

public final class ObjectWrapperProxy extends zza implements ObjectWrapper {

    ObjectWrapperProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
