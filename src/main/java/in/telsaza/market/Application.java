/*
 * Application subclass whose onCreate does nothing beyond calling the base class.
 */
package in.telsaza.market;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
