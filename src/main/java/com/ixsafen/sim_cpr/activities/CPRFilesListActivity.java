/*
 * Reads the stored results into mResults on each resume and shows one line per result with its
 * test time and its depth and tempo pass percentages. A tap uses the row position as an index into
 * mResults and hands that result to the presenter. This only works because the rows are built from
 * mResults in the same order. Injection runs before super.onCreate, so mPresenter is set before
 * the activity's creation goes on.
 */
package com.ixsafen.sim_cpr.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.model.CPRTestResult;
import com.ixsafen.sim_cpr.model.CPRTestResults;
import com.ixsafen.sim_cpr.presenter.CPRPresenter;

import dagger.android.AndroidInjection;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;

/**
 * Lists the stored test results, in the order they were stored, and opens the tapped one on the
 * results screen through the presenter.
 */
public class CPRFilesListActivity extends AppCompatActivity {

    @Inject
    CPRPresenter mPresenter;

    private ListView mListView;
    private ArrayList<CPRTestResult> mResults = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpr_files_list);

        mListView = (ListView) findViewById(R.id.files_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid only while the adapter set in onResume is current; onResume replaces
                // mResults and the adapter together, so their indexes stay the same.
                mPresenter.showTestResult(mResults.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume, so a result deleted on the results screen leaves the list.
        mResults = new ArrayList<>();
        // The stored results, or their list, may be null; either case leaves mResults empty and
        // the list shows no rows.
        CPRTestResults results = CPRTestResults.restoreResults(this);
        if (results != null && results.getResults() != null) {
            mResults.addAll(results.getResults());
        }

        ArrayList<String> items = new ArrayList<>();
        // Medium-length date and time in the device's locale, applied to each result's test time
        // in milliseconds.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        for (CPRTestResult result : mResults) {
            items.add(getString(R.string.files_list_item,
                    dateFormat.format(new Date(result.getTestTime())),
                    result.getDepthResult().getPassedPercentages(),
                    result.getTempoResult().getPassedPercentages()));
        }
        // A new adapter on each resume replaces the old rows instead of changing them.
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }
}
