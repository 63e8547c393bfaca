/*
 * Shows a list of Address objects in a RecyclerView, one inflated row per address displaying its
 * feature name. Each view holder reports a click as an adapter position back to this adapter. The
 * adapter looks up the address at that position and hands it to the optional selection listener.
 * The list passed in is kept by reference, and getAddresses returns that same list.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.location.Address;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;

import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressViewHolder>
        implements AddressViewHolder.OnItemClickListener {

    public interface OnAddressSelectedListener {
        void onAddressSelected(Address address);
    }
    private List<Address> addresses;
    private LayoutInflater inflater;
    private OnAddressSelectedListener listener;

    public AddressAdapter(List<Address> addresses, OnAddressSelectedListener listener,
                          Context context) {
        super();
        this.addresses = addresses;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.view_address, parent, false);
        // Passing this adapter as the holder's click listener is what lets onItemClick map a row
        // click back to an address.
        return new AddressViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        Address address = addresses.get(position);
        holder.textView.setText(address.getFeatureName());
    }

    @Override
    public int getItemCount() {
        return this.addresses.size();
    }

    @Override
    public void onItemClick(int position) {
        // The listener is optional; when it is null, row clicks are ignored.
        if (this.listener != null) {
            this.listener.onAddressSelected(this.addresses.get(position));
        }
    }

    public List<Address> getAddresses() {
        return this.addresses;
    }
}
