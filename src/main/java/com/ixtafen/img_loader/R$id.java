/*
 * Holds the generated imageloader_uri resource ID constant; cannot be instantiated.
 */
package com.ixtafen.img_loader;

public final class R$id {
  public static final int imageloader_uri = 2131296996;

  private R$id() {
  }
}
