/*
 * Maps each row of the sectioned list either to a header or to the base adapter's item at that row
 * less the headers before it. setSections sorts the sections, gives each one its row and keys them
 * by that row in a SparseArray. View types, ids, binding and the count all depend on whether a row
 * is a key there.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * Wraps another adapter and puts a header row (sectionResourceId, title in textResourceId)
 * before the base item at each section's firstPosition; a section may start after the last item.
 */
public class SectionRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header view type. getItemViewType adds one to every base type, and onCreateViewHolder
     * subtracts it again.
     */
    private static final int SECTION_TYPE = Integer.MIN_VALUE;

    private final RecyclerView.Adapter baseAdapter;
    private final LayoutInflater inflater;
    private final int sectionResourceId;
    private final int textResourceId;
    /**
     * Keyed by sectionedPosition, so looking up a list row tells whether it is a header.
     */
    private final SparseArray<Section> sections = new SparseArray<>();

    public SectionRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                      RecyclerView.Adapter baseAdapter) {
        this.inflater = LayoutInflater.from(context);
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.baseAdapter = baseAdapter;
        // Every base change becomes a full refresh, because a base range no longer lines up with
        // rows once headers are placed between the items.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    public void setSections(Section[] sections) {
        this.sections.clear();
        // The clone only reorders the array; sectionedPosition is written into the caller's own
        // Section objects.
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        int offset = 0;
        for (Section section : sorted) {
            // Example: sections at firstPosition 0 and 3 get rows 0 and 4, because the first
            // header pushes base item 3 down by one.
            section.sectionedPosition = section.firstPosition + offset;
            this.sections.append(section.sectionedPosition, section);
            offset++;
        }
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        // Counts the headers on earlier rows and subtracts them. With headers at 0 and 4, row 5
        // gives 5 - 2 = 3. The loop stops at the first later header because SparseArray keeps its
        // keys in ascending order.
        for (int i = 0; i < sections.size() && sections.valueAt(i).sectionedPosition < sectionedPosition; i++) {
            offset--;
        }
        return sectionedPosition + offset;
    }

    protected void onBindSection(RecyclerView.ViewHolder holder, Section section) {
        ((TextView) holder.itemView.findViewById(textResourceId)).setText(section.title);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = inflater.inflate(sectionResourceId, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            onBindSection(holder, sections.get(position));
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by the header's index among the sections.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : baseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // Each section adds one row, including a section placed after the last base item.
        return baseAdapter.getItemCount() + sections.size();
    }
}
