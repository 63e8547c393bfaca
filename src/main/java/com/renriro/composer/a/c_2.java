/*
 * Abstract Fragment with three hooks, one each for selection, deselection and a repeated tap of
 * the input's icon, which every subclass must implement.
 */
package com.renriro.composer.a;

import android.support.v4.app.Fragment;

/**
 * Fragment of a composer input; told when its icon is selected, deselected or tapped again.
 */
public abstract class c_2 extends Fragment {

    public abstract void onInputSelected();

    public abstract void onInputDeselected();

    public abstract void onInputReselected();
}
