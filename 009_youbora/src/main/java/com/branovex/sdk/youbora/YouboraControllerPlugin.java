/*
 * Factory the player SDK calls per controller; each create returns a new analytics session
 * carrying the same systemId, plugin instance and warning flag.
 */
package com.branovex.sdk.youbora;

import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.logutils.Log;
import com.npaw.NpawPlugin;

class YouboraControllerPlugin implements PlayerControllerPlugin {
    public static final String TAG = "YouboraControllerPlugin";

    @Nullable
    private final String systemId;
    @Nullable
    private final NpawPlugin youboraPlugin;
    private final boolean reportWarnings;

    YouboraControllerPlugin(@Nullable String systemId, @Nullable NpawPlugin youboraPlugin, boolean reportWarnings) {
        this.systemId = systemId;
        this.youboraPlugin = youboraPlugin;
        this.reportWarnings = reportWarnings;
    }

    @Nullable
    @Override
    public Component create(PlayerController controller) {
        Log.d(TAG, "Creating YouboraAnalyticsSession");
        // A supplied plugin is shared by every session and owned by none of them, while with only
        // a systemId each session builds and owns its own.
        return new YouboraAnalyticsSession(systemId, youboraPlugin, reportWarnings);
    }
}
