/*
 * Builds the CMCD configuration for a player; DEFAULT uses a random UUID session id, the analytics
 * asset id or an empty string, and a RequestConfig overriding nothing.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.upstream.CmcdConfiguration;

import java.util.UUID;

public interface CmcdConfigurationFactory {
    CmcdConfigurationFactory DEFAULT =
            playerConfig -> new CmcdConfiguration(
                    UUID.randomUUID().toString(),
                    playerConfig.analyticsMetaData != null ? playerConfig.analyticsMetaData.assetId : "",
                    new CmcdConfiguration.RequestConfig() {
                    });

    CmcdConfiguration createCmcdConfiguration(PlayerConfig playerConfig);
}
