/*
 * Shows a list of Caller entries in a RecyclerView, one inflated item_caller row per entry, each
 * with a title, an optional time and a click that is passed to a Listener. Rows are read from the
 * public callers list, which starts empty. The listener is looked up only when a row is clicked,
 * so both fields may be assigned after construction.
 */
package com.welteno.pager.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welteno.pager.R;
import com.welteno.pager.retrofit.entity.Caller;

import java.util.Collections;
import java.util.List;

public class CallersAdapter extends RecyclerView.Adapter<CallersAdapter.CallerViewHolder> {

    public List<Caller> callers = Collections.emptyList();
    public Listener listener;


    @Override
    public CallerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        return new CallerViewHolder(inflater.inflate(R.layout.item_caller, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(CallerViewHolder callerViewHolder, final int pos) {

        final Caller caller = callers.get(pos);

        // The title is CALLER_ID, plus " - NAME" when NAME is non-empty: id "101" with name "Bar"
        // shows "101 - Bar", and with name "" just "101". Unlike TIME below, NAME must not be null
        // here.
        String title = caller.CALLER_ID;
        if (!caller.NAME.isEmpty()) {
            title += " - " + caller.NAME;
        }

        callerViewHolder.title.setText(title);

        // GONE rather than INVISIBLE makes a row with no time collapse. The VISIBLE branch is
        // needed because a recycled holder keeps the visibility its previous row left.
        if (caller.TIME != null && !caller.TIME.isEmpty()) {
            callerViewHolder.time.setVisibility(View.VISIBLE);
            callerViewHolder.time.setText(caller.TIME);
        } else {
            callerViewHolder.time.setVisibility(View.GONE);
        }

        callerViewHolder.itemView.setOnClickListener((view) -> {
            if (listener != null) {
                listener.onItemClicked(caller);
            }
        });
    }

    @Override
    public int getItemCount() {
        return callers.size();
    }

    static class CallerViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView time;

        public CallerViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            time = itemView.findViewById(R.id.time);
        }
    }

    public interface Listener {
        void onItemClicked(Caller caller);
    }
}
