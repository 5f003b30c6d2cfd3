// Stand-in for the sectioned RecyclerView adapter library (not served by any registry), written
// from its callers: each section shows as its header, its items and, if it has one, its footer.
package com.truizlop.sectionedrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings("unchecked")
public abstract class SectionedRecyclerViewAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = -1;
    private static final int TYPE_FOOTER = -2;
    private static final int TYPE_ITEM = -3;

    // For each adapter position: its section, and its index in the section or TYPE_HEADER /
    // TYPE_FOOTER. Rebuilt from the abstract methods after notifyDataSetChanged.
    private int[] sectionAt;
    private int[] indexAt;

    public SectionedRecyclerViewAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                sectionAt = null;
            }
        });
    }

    private void setupPositions() {
        if (sectionAt != null) return;
        int count = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            count += 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
        }
        sectionAt = new int[count];
        indexAt = new int[count];
        int p = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            sectionAt[p] = s;
            indexAt[p++] = TYPE_HEADER;
            for (int i = 0; i < getItemCountForSection(s); i++) {
                sectionAt[p] = s;
                indexAt[p++] = i;
            }
            if (hasFooterInSection(s)) {
                sectionAt[p] = s;
                indexAt[p++] = TYPE_FOOTER;
            }
        }
    }

    public boolean isSectionHeaderPosition(int position) {
        setupPositions();
        return indexAt[position] == TYPE_HEADER;
    }

    public boolean isSectionFooterPosition(int position) {
        setupPositions();
        return indexAt[position] == TYPE_FOOTER;
    }

    @Override
    public int getItemCount() {
        setupPositions();
        return sectionAt.length;
    }

    @Override
    public int getItemViewType(int position) {
        setupPositions();
        return indexAt[position] < 0 ? indexAt[position] : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) return onCreateSectionHeaderViewHolder(parent, viewType);
        if (viewType == TYPE_FOOTER) return onCreateSectionFooterViewHolder(parent, viewType);
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setupPositions();
        int section = sectionAt[position];
        int index = indexAt[position];
        if (index == TYPE_HEADER) {
            onBindSectionHeaderViewHolder((H) holder, section);
        } else if (index == TYPE_FOOTER) {
            onBindSectionFooterViewHolder((F) holder, section);
        } else {
            onBindItemViewHolder((VH) holder, section, index);
        }
    }

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);
}
