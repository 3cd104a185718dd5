/*
 * Fragment whose whole view is a vertical RecyclerView, built in code over the adapter field.
 */
package app.downloads.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A tab page: a list over the adapter it is given.
 */
public class TabFragment extends Fragment {
    /**
     * Must be set before the view is created. onCreateView reads it once, so a later change does
     * not reach a list that is already built.
     */
    public RecyclerView.Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new list is built on every onCreateView, so a page the pager recreates gets a fresh
        // view over the same adapter.
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        return list;
    }
}
