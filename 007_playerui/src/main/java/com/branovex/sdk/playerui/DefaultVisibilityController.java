package com.branovex.sdk.playerui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * This class manages the visibility of a View and contains all the
 * logic to auto hide the view.
 */
public class DefaultVisibilityController implements VisibilityController {
  private final View view;
  private int autoHideDelayMs = 5000;
  private boolean autoHideEnabled = true;
  private boolean isVisible;
  private final UiHandler uiHandler;
  private ObjectAnimator hideAnimator;
  private boolean animationEnabled = true;
  private int animationDurationMs = 200;
  private int viewPosition = Gravity.BOTTOM;
  static final int ANIMATION_TRANSLATION_OFFSET = 100;

  /**
   * Starts the auto-hide countdown immediately if the view is already visible when the controller
   * is created.
   */
  public DefaultVisibilityController(View view) {
    this.view = view;
    // The handler keeps only a weak reference, so a pending delayed hide message does not keep
    // this controller reachable.
    this.uiHandler = new UiHandler(view.getContext(), this);

    isVisible = view.getVisibility() == View.VISIBLE;
    if (autoHideEnabled && isVisible()) {
      uiHandler.postHideControls(autoHideDelayMs);
    }
  }

  public void setHideAnimator(ObjectAnimator hideAnimator) {
    this.hideAnimator = hideAnimator;
  }

  public void setAnimationEnabled(boolean animationEnabled) {
    this.animationEnabled = animationEnabled;
  }

  public void setAnimationDurationMs(int animationDurationMs) {
    this.animationDurationMs = animationDurationMs;
  }

  /**
   * Gets the delay for auto hiding the controls after a period of inactivity.
   *
   * @return The delay for auto hiding controls in milliseconds.
   */
  public int getAutoHideDelayMs() {
    return autoHideDelayMs;
  }

  /**
   * Sets the delay for auto hiding the controls after a period of inactivity.
   *
   * @param autoHideDelayMs the delay for auto hiding controls in milliseconds.
   */
  public void setAutoHideDelayMs(int autoHideDelayMs) {
    this.autoHideDelayMs = autoHideDelayMs;
    // Restart the countdown with the new delay. When the view is hidden there is nothing to hide,
    // so no message is posted.
    if (autoHideEnabled && isVisible) {
      uiHandler.clear();
      uiHandler.postHideControls(autoHideDelayMs);
    }
  }

  /**
   * Returns true if the controls will be hidden automatically after a certain amount of inactivity.
   *
   * @return true if the controls will be hidden automatically.
   */
  public boolean isAutoHideEnabled() {
    return autoHideEnabled;
  }

  /**
   * Enable or disables the auto hide of controls.
   *
   * @param autoHideEnabled true to hide the controls automatically
   */
  public void setAutoHideEnabled(boolean autoHideEnabled) {
    this.autoHideEnabled = autoHideEnabled;
    // Disabling cancels a pending hide. Enabling posts nothing until the next show or
    // interactionStopped.
    if (!autoHideEnabled) {
      uiHandler.clear();
    }
  }

  /**
   * Set the position of the view, can be <code>Gravity.TOP</code> or
   * <code>Gravity.BOTTOM</code>
   *
   * @param viewPosition the gravity of the view
   */
  public void setViewPosition(int viewPosition) {
    if (viewPosition != Gravity.TOP && viewPosition != Gravity.BOTTOM) {
      throw new IllegalArgumentException("Currently only Gravity.TOP and Gravity.BOTTOM are supported!");
    }

    this.viewPosition = viewPosition;
  }

  @Nullable
  protected ObjectAnimator createHideAnimator() {
    // A negative duration yields no animator, and hide then falls back to setting GONE directly.
    if (animationDurationMs < 0) {
      return null;
    }

    // Slides the view past its own edge plus the offset. With a height of 150 px, BOTTOM ends at
    // translationY 250 and TOP at -250. The height is read once, when the animator is built.
    final ObjectAnimator anim = ObjectAnimator.ofFloat(this.view, "translationY",
        viewPosition == Gravity.BOTTOM ? view.getHeight() + ANIMATION_TRANSLATION_OFFSET : -view.getHeight() - ANIMATION_TRANSLATION_OFFSET)
        .setDuration(animationDurationMs);
    anim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
        DefaultVisibilityController.this.view.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // This also fires after reverse() during show, when translation is back at 0. Only the end
        // of a hide run, off-screen in the gravity's direction, makes the view GONE.
        if (DefaultVisibilityController.this.viewPosition == Gravity.BOTTOM) {
          if (DefaultVisibilityController.this.view.getTranslationY() > 0) {
            DefaultVisibilityController.this.view.setVisibility(View.GONE);
          }
        } else if (DefaultVisibilityController.this.view.getTranslationY() < 0) {
          DefaultVisibilityController.this.view.setVisibility(View.GONE);
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });

    return anim;
  }

  @Override
  public void show(boolean userInteraction) {
    if (!isVisible) {
      isVisible = true;

      if (animationEnabled && hideAnimator != null) {
        view.setVisibility(View.VISIBLE);
        hideAnimator.reverse();
      } else {
        view.setVisibility(View.VISIBLE);
      }

      if (autoHideEnabled) {
        uiHandler.postHideControls(autoHideDelayMs);
      }
    }
  }

  @Override
  public void hide(boolean userInteraction) {
    if (isVisible) {
      isVisible = false;
      // Only user-initiated hides animate. The timer calls hide(false), which goes straight to
      // GONE.
      if (userInteraction) {
        if (hideAnimator == null) {
          hideAnimator = createHideAnimator();
        }
        if (animationEnabled && hideAnimator != null) {
          // We use asynchronous hiding
          hideAnimator.start();
        } else {
          view.setVisibility(View.GONE);
        }
      } else {
        view.setVisibility(View.GONE);
      }
      // Drop any pending auto-hide, since the view is already hidden.
      uiHandler.clear();
    }
  }

  @Override
  public boolean isVisible() {
    return isVisible;
  }

  @Override
  public void interactionStarted() {
    // Auto-hide is suspended while the user interacts; interactionStopped restarts the countdown.
    uiHandler.clear();
  }

  @Override
  public void interactionStopped() {
    if (autoHideEnabled && isVisible()) {
      uiHandler.postHideControls(autoHideDelayMs);
    }
  }

  private static class UiHandler extends Handler {
    private final WeakReference<DefaultVisibilityController> controllerRef;
    private final AccessibilityManager accessibilityManager;
    private static final int MSG_HIDE = 0;

    UiHandler(Context context, DefaultVisibilityController controller) {
      controllerRef = new WeakReference<>(controller);
      accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    @Override
    public void handleMessage(Message msg) {
      DefaultVisibilityController controller = controllerRef.get();
      // The controller has been collected, so the message is dropped.
      if (controller == null) {
        return;
      }

      switch (msg.what) {
        case MSG_HIDE:
          controller.hide(false);
          break;
      }
    }

    void clear() {
      removeMessages(MSG_HIDE);
    }

    void postHideControls(int delayMs) {
      // A delay of zero or less never schedules an automatic hide.
      if (delayMs <= 0) {
        return;
      }
      if (accessibilityManager.isTouchExplorationEnabled()) {
        // Don't hide control automatically when touch exploration is enabled.
        return;
      }
      // At most one hide message is pending, so posting again restarts the countdown.
      clear();
      sendMessageDelayed(obtainMessage(MSG_HIDE), delayMs);
    }
  }
}
