/*
 * Row holder for an input icon. Clicks on either the image or the whole row hand this holder to
 * the b listener. a(b_2, boolean) draws the item's icon and marks whether it is active.
 */
package com.renriro.composer.a.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.renriro.composer.R;
import com.renriro.composer.a.b_2;

class d extends RecyclerView.ViewHolder implements View.OnClickListener {
  final ImageView a;
  final b b;

  d(View itemView, b clickListener) {
    super(itemView);
    this.b = clickListener;
    a = (ImageView) itemView.findViewById(R.id.input_icon_image_view);
    a.setOnClickListener(this);
    itemView.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // The listener can find the clicked position from the holder itself.
    b.a(this);
  }

  void a(b_2 item, boolean isActive) {
    a.setImageDrawable(item.getIconDrawable(a.getContext()));
    // The image view shows the "selected" state.
    a.setSelected(isActive);
  }
}
