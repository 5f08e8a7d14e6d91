/*
 * Shows the list data handed in by the host activity in a vertical RecyclerView and reports taps
 * back to the host, which acts as the listener. The host must call setListData before
 * onActivityCreated, because that is where the adapter is built. onDestroyView and onDetach drop
 * the references to the view and the listener.
 */
package com.fenmero.app.api.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.AppResources;

import java.util.ArrayList;

public class ListApiFragment extends Fragment
{
	interface OnListApiFragmentInteractionListener
	{
		void onListItemSelected(ListApiItem item);
	}

	private RecyclerView recyclerView;
	private OnListApiFragmentInteractionListener listener;
	private ArrayList listData;

	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();
		// Removing the adapter makes RecyclerView call its onDetachedFromRecyclerView, which
		// cancels any pending image downloads.
		recyclerView.setAdapter(null);
		recyclerView = null;
	}

	@Override
	public final void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	public final void setListData(ArrayList listData)
	{
		this.listData = listData;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Relies on onCreateView having found a RecyclerView as the layout root; otherwise
		// recyclerView is null here.
		recyclerView.setAdapter(new ListApiRecyclerViewAdapter(listData, listener));
	}

	@Override
	public final void onAttach(Context context)
	{
		super.onAttach(context);
		// The host activity must implement the listener interface, or this cast throws
		// ClassCastException.
		listener = (OnListApiFragmentInteractionListener) context;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(AppResources.layout.fenmero_fragment_list_api, container, false);
		if (view instanceof RecyclerView)
		{
			Context context = view.getContext();
			recyclerView = (RecyclerView) view;
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
		}
		return view;
	}
}
