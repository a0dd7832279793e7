package com.branovex.android.player;

/**
 * Former name of {@link ExternalSourceSelector}.
 *
 * @deprecated implement {@link ExternalSourceSelector} instead
 */
@Deprecated
public interface SourceSelector extends ExternalSourceSelector {
}
