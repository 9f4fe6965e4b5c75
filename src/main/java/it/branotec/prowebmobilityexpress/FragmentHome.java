/*
 * Home fragment that inflates a grid and fills it with one DrawerItem through HomeGridAdapter. A
 * tap replaces the activity's content frame with FragmentAttivitaMisuratore and keeps home on the
 * back stack.
 */
package it.branotec.prowebmobilityexpress;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Home screen: a grid of the app's sections. Its cell opens the meter activities menu.
 */
public class FragmentHome extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem("Attività misuratore", R.drawable.misuratore));
        // The view from onCreateView already exists by onActivityCreated, so getView is not null
        // here.
        GridView grid = getView().findViewById(R.id.home_gridview);
        grid.setAdapter(new HomeGridAdapter(getActivity(), R.layout.home_grid_item, items));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // addToBackStack makes the back key return to this home grid instead of leaving
                // the activity.
                fragmentManager.beginTransaction().replace(R.id.content_frame, new FragmentAttivitaMisuratore(), "AttivitaMisuratore").addToBackStack("AttivitaMisuratore").commit();
                // Runs the commit at once rather than on a later turn of the main loop, so code
                // that reads content_frame right after the tap sees the new fragment.
                fragmentManager.executePendingTransactions();
            }
        });
    }
}
