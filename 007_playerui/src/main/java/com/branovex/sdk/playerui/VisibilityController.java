package com.branovex.sdk.playerui;

/**
 * Shows and hides a view, for example the controls of a {@link PlayerControllerView}.
 * {@link DefaultVisibilityController} also hides the view after a period without interaction.
 */
public interface VisibilityController {

  /**
   * Shows the view.
   *
   * @param userInteraction true if the user asked for it
   */
  void show(boolean userInteraction);

  /**
   * Hides the view.
   *
   * @param userInteraction true if the user asked for it
   */
  void hide(boolean userInteraction);

  boolean isVisible();

  /**
   * The user started to interact with the view; it stays visible until {@link #interactionStopped()}.
   */
  void interactionStarted();

  /**
   * The user stopped interacting with the view.
   */
  void interactionStopped();
}
