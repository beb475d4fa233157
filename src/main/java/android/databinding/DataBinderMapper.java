/*
 * Turns the identifiers the data binding runtime hands in into this app's bindings. A root view's
 * tag becomes a layout id through getLayoutId, and getDataBinder uses that id to pick the
 * generated binding whose bind attaches to the view. An unknown tag gives 0, and an unknown layout
 * or BR id gives null, which marks no match.
 */
package android.databinding;

import android.view.View;

import com.ixsafen.sim_cpr.BR;
import com.ixsafen.sim_cpr.R;
import com.ixsafen.sim_cpr.databinding.FragmentInfoBinding;
import com.ixsafen.sim_cpr.databinding.FragmentResultsBinding;
import com.ixsafen.sim_cpr.databinding.FragmentSensorBinding;
import com.ixsafen.sim_cpr.databinding.FragmentTestBinding;

/**
 * Maps the app's four data-binding layouts to their binding classes for DataBindingUtil.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    /**
     * Compares layoutId with each of the four layout resources in turn; any other id, such as the
     * 0 from an unknown tag, falls through to null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.fragment_info) {
            return FragmentInfoBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_results) {
            return FragmentResultsBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_sensor) {
            return FragmentSensorBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_test) {
            return FragmentTestBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // None of the layouts has a merge root, so there is never more than one root view.
        return null;
    }

    /**
     * The tag has the form layout/<name>_0, so "layout/fragment_test_0" gives
     * R.layout.fragment_test; a null or unknown tag gives 0, which getDataBinder matches to no
     * layout.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/fragment_info_0":
                return R.layout.fragment_info;
            case "layout/fragment_results_0":
                return R.layout.fragment_results;
            case "layout/fragment_sensor_0":
                return R.layout.fragment_sensor;
            case "layout/fragment_test_0":
                return R.layout.fragment_test;
        }
        return 0;
    }

    /**
     * Gives the field name for a BR id, e.g. BR.presenter gives "presenter"; any id other than the
     * three listed gives null.
     */
    String convertBrIdToString(int id) {
        switch (id) {
            case BR._all:
                return "_all";
            case BR.fragment:
                return "fragment";
            case BR.presenter:
                return "presenter";
        }
        return null;
    }
}
