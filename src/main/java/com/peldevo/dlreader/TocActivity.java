/*
 * Shows the current book's table of contents as an expandable tree and returns the chosen entry's
 * location to the caller. onCreate fetches the contents through
 * DLReaderApplication.submitRMSDKOperation and waits on the Future, so the tree is built only
 * after the fetch finishes. It then picks a title size from the text_sizes array by screen size
 * and hands both to TocAdapter. On a row tap it finishes with RESULT_OK and a "Location" extra.
 */
package com.peldevo.dlreader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import au.com.solretro.dlreader.R;

import com.peldevo.dlreader.jni.RMTocItem;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import pl.polidea.treeview.TreeBuilder;
import pl.polidea.treeview.TreeViewList;

public class TocActivity extends Activity {

    DLReaderApplication dlreader;
    TreeViewList vTocTree;
    TreeBuilder<RMTocItem> tableOfContents;

    /**
     * Indices into the text_sizes array, with lower indices used for larger screens.
     */
    static final int XLARGE_FONT_SIZE = 0;
    static final int LARGER_FONT_SIZE = 1;
    static final int LARGE_FONT_SIZE = 2;
    static final int NORMAL_FONT_SIZE = 3;

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        this.setContentView(R.layout.toc);

        dlreader = (DLReaderApplication) getApplication();
        // Runs before the table-of-contents fetch below is submitted.
        dlreader.initializeRMSDK();

        vTocTree = (TreeViewList) findViewById(R.id.tocTree);

        Runnable getToc = new Runnable() {
            @Override
            public void run() {
                tableOfContents = dlreader.currentBook.getTableOfContents();

            }
        };

        Future<?> futureToc = DLReaderApplication.submitRMSDKOperation(getToc);

        try {
            // Blocks onCreate until the fetch ends, and any exception from it is only printed.
            futureToc.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Attempt to set font size for the toc
        float fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[LARGE_FONT_SIZE]);
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[NORMAL_FONT_SIZE]);
        }
        else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[LARGER_FONT_SIZE]);
        }
        else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL
                && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_UNDEFINED) {
            fontSize = Float.parseFloat(getResources().getStringArray(R.array.text_sizes)[XLARGE_FONT_SIZE]);
        }

        TocAdapter<RMTocItem> adapter = new TocAdapter<RMTocItem>(this, tableOfContents.getManager(), tableOfContents.getNumberOfLevels(), fontSize);
        vTocTree.setAdapter(adapter);
        vTocTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the tree's currently visible rows, so the item is looked
                // up in the visible list rather than the full tree.
                RMTocItem rmTocItem = tableOfContents.getManager().getVisibleList().get(position);
                Intent data = new Intent();
                // The caller reads this extra from the result Intent.
                data.putExtra("Location", RMTocItemThreadAdapter.getLocation(rmTocItem));
                setResult(RESULT_OK, data);
                finish();
            }
        });

    }

}
