/*
 * Keeps a list of CPRTestResult objects and saves or loads the whole set as one JSON string in
 * SharedPreferences, under kTestResults in a file named by the app_name string. storeResults
 * overwrites the saved set, so results added after restoreResults persist only once it is stored
 * again.
 */
package com.ixsafen.sim_cpr.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsafen.sim_cpr.R;
import com.google.gson.Gson;

import java.util.ArrayList;

public class CPRTestResults {
    // the current state of this test result set
    private ArrayList<CPRTestResult> results;

    ////////////////////////////////////////////////////////
    // Static Constants
    public static final String kTestResults = "kTestResults";

    ///
    // Methods
    public CPRTestResults(){
        this.results = new ArrayList<>();
    }

    ///////////////////////////////////////
    //  Setters
    public void addResult(CPRTestResult result){
        // Null results are ignored.
        if( result != null) {
            // the list may be missing after deserialization
            if (this.results == null)
                this.results = new ArrayList<>();

            this.results.add(result);
        }
    }

    ////////////////////////////////////////////////////////
    // Getters

    public ArrayList<CPRTestResult> getResults(){
        // Returns the internal list itself, so caller changes alter this set.
        return results;
    }

    ////////////////////////////////////////////////////////
    // Static Methods

    public static CPRTestResults restoreResults(Context mCtx){
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = mCtx.getSharedPreferences(mCtx.getResources().getString(R.string.app_name), 0);

        Gson gson = new Gson();
        String tr = settings.getString(kTestResults, null);
        // With nothing stored, tr is null and Gson returns null, so callers must check.
        CPRTestResults results = gson.fromJson(tr, CPRTestResults.class);

        return results;
    }

    public static void storeResults(Context mCtx, CPRTestResults results){
        SharedPreferences settings = mCtx.getSharedPreferences(mCtx.getResources().getString(R.string.app_name), 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(kTestResults, new Gson().toJson(results));
        // apply() writes to disk in the background and reports no failure.
        editor.apply();
    }
}
