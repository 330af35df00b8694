/*
 * Maps an attribute value of 0 or 1 to an Android horizontal gravity or a binary flag, and throws
 * IllegalArgumentException for any other value.
 */
package app.layout.gravity;

import android.view.Gravity;

public final class GravityAttrs {

  /**
   * resolve horizontal gravity
   */
  public static final int horizontalGravity(final int gravity) {
    // 0 gives Gravity.START and 1 gives Gravity.END, so the side depends on layout direction.
    switch (gravity) {
      case 0:
        return (Gravity.START);
      case 1:
        return (Gravity.END);

      default:
        throw new IllegalArgumentException("Attribute not supported");
    }
  }

  /**
   * horizontally gravity enum to binary flag
   *
   */
  public static final int toBinaryFlag(final int gravity) {
    // Valid values come back unchanged (1 returns 1); the switch only rejects anything else, such
    // as 2.
    switch (gravity) {
      case 0:
        return (0);
      case 1:
        return (1);

      default:
        throw new IllegalArgumentException("Attribute not supported");
    }
  }

}
