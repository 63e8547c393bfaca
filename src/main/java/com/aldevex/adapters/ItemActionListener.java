/*
 * Groups, under nested interfaces, the two calls a photo touch callback makes on its adapter: move
 * a photo between two adapter positions, or remove the photo at one.
 */
package com.aldevex.adapters;

/**
 * Actions a touch helper callback performs on an adapter's items.
 */
public interface ItemActionListener {

    interface Callback {

        interface ActionListener {
            void movePhoto(int fromPosition, int toPosition);
            void removePhoto(int position);
        }
    }
}
