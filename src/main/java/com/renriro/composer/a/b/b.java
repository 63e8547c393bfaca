/*
 * Callback receiving the icon row holder whose image or row was clicked.
 */
package com.renriro.composer.a.b;

import android.support.v7.widget.RecyclerView;

public interface b {
  void a(RecyclerView.ViewHolder viewHolder);
}
