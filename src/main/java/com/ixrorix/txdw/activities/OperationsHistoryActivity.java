/*
 * Lists past archive operations as ArchiveEntry items, taken from HistoryViewModel's LiveData and
 * shown in a RecyclerView through HistoryItemAdapter. Tapping an item opens HistoryDetailsDialog,
 * and the menu's delete-all entry asks for confirmation before calling clearHistory on the view
 * model. The swipe-refresh view serves only as a loading indicator until the first list arrives.
 */
package com.ixrorix.txdw.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.adapter.HistoryItemAdapter;
import com.ixrorix.txdw.dialogs.HistoryDetailsDialog;
import com.ixrorix.txdw.texture.ArchiveEntry;

import java.util.List;

public class OperationsHistoryActivity extends BaseActivity
{
    private HistoryViewModel viewModel;
    private HistoryItemAdapter historyAdapter;
    private SwipeRefreshLayout refresher;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_operations_history);
        setContentView(R.layout.activity_operations_history);

        Toolbar toolbarView = findViewById(R.id.toolbar);
        applyToolbarTheme(toolbarView);
        setSupportActionBar(toolbarView);
        toolbarView.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        refresher = findViewById(R.id.refresher);
        // Spins from the start until the observer gets its first list.
        refresher.setRefreshing(true);

        historyAdapter = new HistoryItemAdapter(this);
        // Clicks on rows come back through this listener with the tapped entry.
        historyAdapter.setListener(new HistoryItemAdapter.HistoryItemClickListener()
        {
            @Override
            public void onItemClicked(ArchiveEntry entry)
            {
                showDetails(entry);
            }
        });

        RecyclerView historyList = findViewById(R.id.historylist);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyList.setAdapter(historyAdapter);

        // The view model is bound to this activity, so it outlives configuration changes and the
        // history is not fetched again on rotation.
        viewModel = ViewModelProviders.of(this).get(HistoryViewModel.class);
        // Observing with this activity as the lifecycle owner means the callback runs only while
        // the screen is active and is removed when it is destroyed.
        viewModel.getHistory().observe(this, new Observer<List<ArchiveEntry>>() {
            @Override
            public void onChanged(List<ArchiveEntry> newItems)
            {
                refresher.setRefreshing(false);
                // Disabled after the first data arrives, so pulling down later does nothing; later
                // updates reach the adapter through this same observer.
                refresher.setEnabled(false);
                historyAdapter.replaceItems(newItems);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history_menu, menu);
        applyMenuTheme(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Handles only the delete-all entry; every item, including this one, is still passed to
        // the superclass.
        if (id == R.id.deleteall)
            confirmDeleteAll();

        return super.onOptionsItemSelected(item);
    }

    private void showDetails(ArchiveEntry entry)
    {
        HistoryDetailsDialog dlg = new HistoryDetailsDialog();
        dlg.setEntry(entry);
        dlg.show(getSupportFragmentManager(), "details");
    }

    private void confirmDeleteAll()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the user has to pick one of the two buttons.
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle(getString(R.string.deleteallhistory) + "?");
        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Clearing goes through the view model; the list on screen changes only if the
                // observed LiveData delivers a new list.
                viewModel.clearHistory();
                dialog.dismiss();
            }
        });
        alertBuilder.create().show();
    }

}
