package rocks.itsme.cloudsync;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ixdetor.android.ixdetor.App;
import com.ixdetor.android.ixdetor.R;

import us.zaped.android.util.log.L;

/**
 * Sync settings fragment with the enable checkbox and a button to the debug screen.
 */
public class FragmentSyncImagesAndVideo extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_syncimagesandvideo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up in the host activity, so they must exist by the time the activity is
        // created.
        super.onActivityCreated(savedInstanceState);

        // Only the visibility depends on DEBUG, and the click listener below is attached either
        // way.
        if (!ControllerSyncwithCloud.DEBUG)
            getActivity().findViewById(R.id.buttonDebug).setVisibility(View.GONE);

        // The checkbox reflects the persisted switch each time the activity is created.
        if (((App)getActivity().getApplication()).getControllerSyncwithCloud().isEnable())
            ((CheckBox)getActivity().findViewById(R.id.checkBoxActivateSyncing)).setChecked(true);
        else
            ((CheckBox)getActivity().findViewById(R.id.checkBoxActivateSyncing)).setChecked(false);



        getActivity().findViewById(R.id.buttonDebug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), DebugSyncCloudAppActivity.class));
            }
        });

        getActivity().findViewById(R.id.checkBoxActivateSyncing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setEnable persists the switch and starts or stops the observer service.
                if (v instanceof CheckBox && ((CheckBox)v).isChecked()) {
                    L.d(getActivity().toString(), "starting ....");
                    ((App)getActivity().getApplication()).getControllerSyncwithCloud().setEnable(getActivity(), true);
                    L.d(getActivity().toString(), "started ....");
                } else {
                    L.d(getActivity().toString(), "stopping ....");
                    ((App)getActivity().getApplication()).getControllerSyncwithCloud().setEnable(getActivity(), false);
                }
            }
        });
    }
}
