/*
 * Adapter listing b_2 items as icon rows (d) or non-interactive placeholder rows (a_2), and
 * tracking one selected item. Selecting an item first tells the matching fragments from the
 * FragmentManager that they were reselected, deselected or selected. Only a new selection then
 * redraws all rows and reports the item and its position to the f listener. Icon clicks go to the
 * b listener, and b() clears the selection.
 */
package com.renriro.composer.a.b;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renriro.composer.R;
import com.renriro.composer.a.b_2;
import com.renriro.composer.a.c_2;

import java.util.ArrayList;
import java.util.List;

public class e extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor stores the caller's list itself, so changes to that list show up here after
     * a notify call.
     */
    private List<b_2> c = new ArrayList<>();
    private final f a;
    private final LayoutInflater b;
    private final b e;
    private final FragmentManager f_3;

    /**
     * The selected item, or null when nothing is selected.
     */
    private b_2 d;

    public e(LayoutInflater inflater, List<b_2> items, f selectionListener, b iconClickListener, FragmentManager fragmentManager) {
        this.c = items;
        this.a = selectionListener;
        this.b = inflater;
        this.e = iconClickListener;
        this.f_3 = fragmentManager;
    }

    @Override
    public int getItemViewType(int position) {
        // Items of type a.a.b get view type 2, the placeholder row; all others get 1.
        return c.get(position) instanceof com.renriro.composer.a.a.b ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return viewType == 2 ?
                new a_2(b.inflate(R.layout.intercom_composer_empty_view_layout, viewGroup, false)) :
                new d(b.inflate(R.layout.intercom_composer_input_icon_view_layout, viewGroup, false), e);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        b_2 item = c.get(position);
        // Placeholder rows carry no data. An icon row is active when its unique identifier equals
        // that of the selected item.
        if (viewHolder instanceof d) {
            ((d) viewHolder).a(item, d != null && item.getUniqueIdentifier().equals(d.getUniqueIdentifier()));
        }
    }

    @Override
    public int getItemCount() {
        return c.size();
    }

    public b_2 a() {
        return d;
    }

    public boolean a(b_2 itemToSelect, boolean fromPreviousOrder, boolean fromClick) {
        boolean selectionChanged = false;
        // Items not in the list are ignored and the method returns false. A reselected item
        // notifies its fragment but also returns false.
        if (c.indexOf(itemToSelect) != -1) {
            a(itemToSelect);
            if (itemToSelect != d) {
                d = itemToSelect;
                notifyDataSetChanged();
                // The position reported is the first index whose item equals this one.
                a.a(itemToSelect, c.indexOf(itemToSelect), fromPreviousOrder, fromClick);
                selectionChanged = true;
            }
        }
        return selectionChanged;
    }

    private void a(b_2 itemToSelect) {
        c_2 inputFragment;
        if (itemToSelect == d) { //We selected the current thing, notify fragment
            inputFragment = itemToSelect.findFragment(f_3);
            if (inputFragment != null) {
                inputFragment.onInputReselected();
            }
        } else { //We selected something new, deselect the current thing and notify fragment
            if (d != null) {
                inputFragment = d.findFragment(f_3);
                if (inputFragment != null) {
                    inputFragment.onInputDeselected();
                }
            }
            inputFragment = itemToSelect.findFragment(f_3);
            if (inputFragment != null) {
                inputFragment.onInputSelected();
            }
        }
    }

    public void b() {
        d = null;
        notifyDataSetChanged();
    }
}
