// Stand-in for the UserVoice SDK (com.uservoice.uservoicesdk.UserVoice). The UserVoice portal
// screens are not part of this build: init keeps the configuration and launching opens nothing.
package com.uservoice.uservoicesdk;

import android.content.Context;

public class UserVoice {

    private static Config config;

    public static void init(Config config, Context context) {
        UserVoice.config = config;
    }

    /**
     * Empty body; UserVoice opens its portal screens here.
     */
    public static void launchUserVoice(Context context) {
    }
}
