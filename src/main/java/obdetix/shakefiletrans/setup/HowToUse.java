/*
 * Shows the how-to-use screen, and its start button opens ObdeTixSendActivity and then closes the
 * hosting activity. The layout is inflated once in onCreate and reused, so onCreateView detaches
 * it from any earlier parent before returning it.
 */
package obdetix.shakefiletrans.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beardedhen.androidbootstrap.BootstrapButton;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.ObdeTixSendActivity;

public class HowToUse extends Fragment implements View.OnClickListener{
    View mParentView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a null root, so the view has no parent until the fragment container adds
        // it.
        mParentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_how_to_use,null);
        init(this.mParentView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ViewGroup refuses a child that already has a parent, so the reused view must be
        // detached before it is returned again.
        if(mParentView.getParent()!=null){
            ViewGroup parent = (ViewGroup) mParentView.getParent();
            parent.removeView(mParentView);
        }
        return mParentView;
    }

    private void init(View view){
        BootstrapButton start = (BootstrapButton)mParentView.findViewById(R.id.howtouseStartBtn);
        start.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.howtouseStartBtn:
                Intent intent = new Intent(getActivity(), ObdeTixSendActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getActivity().startActivity(intent);
                // Finishing here drops the setup screen once the send screen has been started.
                getActivity().finish();
                break;
        }


    }
}
