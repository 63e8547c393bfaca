package com.renriro.composer.a.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holder for list entries of type com.renriro.composer.a.a.b; it is never bound with data.
 */
class a_2 extends RecyclerView.ViewHolder {
  a_2(View itemView) {
    super(itemView);
    itemView.setEnabled(false); // the empty placeholder is not interactive
  }
}
