// Stand-in for Android Browser Helper's delegation service, which no registry here serves.
package r0;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import q0.b_2;

public class g_2 extends Service {
    private b_2 handler;

    public void k(b_2 handler) { this.handler = handler; }

    /** The browser sends a command name, then a Bundle of arguments, for the handler to answer. */
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeBundle(handler == null ? null
                        : handler.handle(g_2.this, data.readString(), data.readBundle(getClassLoader())));
                return true;
            }
        };
    }
}
