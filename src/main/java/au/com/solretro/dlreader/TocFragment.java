/*
 * Shows the current book's table of contents as a tree and returns the chosen entry to the hosting
 * activity. onCreateView fetches the tree on the RMSDK executor and blocks until that work
 * finishes. It then picks a text size from the screen size class and binds a TocAdapter built from
 * the tree's manager. Tapping a row looks up the item in the manager's visible list and puts its
 * location in the result Intent under "Location". The activity then finishes with RESULT_OK.
 */
package au.com.solretro.dlreader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.TocAdapter;
import com.peldevo.dlreader.jni.RMTocItem;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeViewList;

public class TocFragment extends SherlockFragment {
	
	/**
	 * These are indexes into the text_sizes string array, with the largest size first; each entry
	 * there must parse as a float.
	 */
	static final int XLARGE_FONT_SIZE = 0;
	static final int LARGER_FONT_SIZE = 1;
	static final int LARGE_FONT_SIZE = 2;
	static final int NORMAL_FONT_SIZE = 3;
	 
	DLReaderApplication dlreader;
	TreeBuilder<RMTocItem> tableOfContents;
	TreeViewList vTocTree;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.toc, container, false);
		dlreader = (DLReaderApplication) getActivity().getApplication();

		// The SDK is initialised before any operation is submitted to it below.
		dlreader.initializeRMSDK();

		//Set Adapter to ListView here.
		vTocTree = (TreeViewList) view.findViewById(R.id.tocTree);

		Runnable getToc = new Runnable() {
			@Override
			public void run() {
				tableOfContents = dlreader.currentBook.getTableOfContents();
			}
		};
		
		// The TOC is read on the RMSDK executor, and get() then waits, so tableOfContents is
		// assigned before the adapter uses it. On interruption or failure the trace is only
		// printed and the method carries on.
		Future<?> futureToc = DLReaderApplication.submitRMSDKOperation(getToc);
		//Wait for the Future to complete 
		try {
			futureToc.get(); // this method blocks until RMSDK operations return
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		// pick the font size from the screen size
		Float newFontPercent = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[LARGE_FONT_SIZE]);		
		int fontSizePref = 0;
		
		// Example: a SCREENLAYOUT_SIZE_LARGE device fails this test and passes the next one, then
		// matches the inner LARGE test and gets index 1. Small screens get 3, normal or undefined
		// screens get 2, and anything else, such as xlarge, gets 0.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			//This is a small screen device
			//use normal font size by default
			fontSizePref = NORMAL_FONT_SIZE;
			newFontPercent = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[fontSizePref]);
		}
		else if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL) && 
				((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_UNDEFINED)){

			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
				fontSizePref = LARGER_FONT_SIZE;
				newFontPercent = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[fontSizePref]);
			}
			else{
				//Any other larger screen. Use XLargeFont
				fontSizePref = XLARGE_FONT_SIZE;
				newFontPercent = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[fontSizePref]);
			}
		} 
		else{
			//Normal or undefined screen size. Use large font size here by default.
			fontSizePref = LARGE_FONT_SIZE;
			newFontPercent = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[fontSizePref]);
		}
		
		final TocAdapter<RMTocItem> adapter = new TocAdapter<RMTocItem>(getActivity(), tableOfContents.getManager(), 
				tableOfContents.getNumberOfLevels(), newFontPercent);
		
		vTocTree.setAdapter(adapter);

		vTocTree.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The clicked position is taken as an index into the manager's list of currently
				// visible items.
				RMTocItem item = tableOfContents.getManager().getVisibleList().get(position);

				Intent intent = new Intent();
				intent.putExtra("Location", item.getLocation());

				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		});

		return view;
	}
}
