package in.telsaza.market;

import q0.b_2;

import r0.g_2;

public class DelegationService extends g_2 {
    @Override
    public void onCreate() {
        super.onCreate();
        // The b_2 instance goes to k only after super.onCreate has run.
        k(new b_2());
    }
}
