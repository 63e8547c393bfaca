package com.aldevex.accounts;

import com.aldevex.AppRunner;
import com.aldevex.server.StandInServer;

/** Test helpers of the account tests. */
final class Accounts {
    private Accounts() {
    }

    /** The stand-in server; its port is fixed by base_mra_url, so another run may hold it a while. */
    static StandInServer startServer() throws Exception {
        for (int wait = 0; ; wait++) {
            try {
                return AppRunner.startServer();
            } catch (IllegalStateException e) {
                if (wait == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }
}
