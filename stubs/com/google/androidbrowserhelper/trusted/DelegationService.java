// Stand-in for Android Browser Helper's DelegationService.
package com.google.androidbrowserhelper.trusted;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler;

public class DelegationService extends Service {
    private LocationDelegationExtraCommandHandler handler;

    public void registerExtraCommandHandler(LocationDelegationExtraCommandHandler handler) { this.handler = handler; }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Every transaction code reaches the handler in this stub, unlike the library's
                // binder protocol.
                reply.writeBundle(handler.handleExtraCommand(DelegationService.this, data.readString(),
                        data.readBundle(getClassLoader())));
                return true;
            }
        };
    }
}
