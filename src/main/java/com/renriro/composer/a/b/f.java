/*
 * Receives a newly selected item, its position and flags for its origin.
 */
package com.renriro.composer.a.b;

import com.renriro.composer.a.b_2;

public interface f {
  void a(b_2 item, int position, boolean fromOrderChange, boolean fromClick);
}
