/*
 * Settings screen that reads and writes the shake options and starts or stops ShakeDetectService.
 * onCreate inflates the layout once, restores each control from the stored preferences and wires
 * every control to this fragment. The fragment is the single listener for the check boxes, the
 * toggle, the radio group, the seek bar and the buttons. Each callback dispatches on the view id
 * and then does one of three things: commits one preference, starts or stops the service, or runs
 * a cleanup action on files, thumbnails or default-app choices.
 */
package obdetix.shakefiletrans.setup;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.service.ShakeDetectService;
import obdetix.shakefiletrans.utils.ObdeTixUtils;

public class ShakeSettingFragment2 extends Fragment implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    View mParentView;
    ToggleButton mServiceStatus;
    CheckBox mServiceStartBoot;
    CheckBox mDisableService;
    RadioGroup mStorageType, mShakeType;
    SeekBar mShakePowerSB;
    TextView mShakePowerTxv;
    SharedPreferences mPref;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All keys below live in this one private preferences file, "ObdeTixPreferences".
        mPref = getActivity().getSharedPreferences("ObdeTixPreferences", Context.MODE_PRIVATE);
        mParentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_shake_setting, null);
        //Shake Setting
        mServiceStartBoot = (CheckBox) mParentView.findViewById(R.id.shake_setting_cb_loadBoot);
        mServiceStartBoot.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked, so restoring a value of true fires
        // onCheckedChanged and commits the same value back. The default true applies when the key
        // is absent.
        mServiceStartBoot.setChecked(mPref.getBoolean("ServiceStartAtBoot", true));
        mDisableService = (CheckBox) mParentView.findViewById(R.id.shake_setting_cb_disable);
        mDisableService.setOnCheckedChangeListener(this);
        mDisableService.setChecked(mPref.getBoolean("ServiceDisable", false));
        //Shake Type
        mShakeType = (RadioGroup) mParentView.findViewById(R.id.shake_setting_shake_type);
        mShakeType.setOnCheckedChangeListener(this);
        boolean useDoubleShake = mPref.getBoolean("DoubleShake", true);
        RadioButton oneShakeRB = (RadioButton) mParentView.findViewById(R.id.shake_setting_one_shake);
        RadioButton doubleShakeRB = (RadioButton) mParentView.findViewById(R.id.shake_setting_double_shake);
        // Checking a radio button fires the group listener registered above, which rewrites
        // DoubleShake with the value just read.
        if (useDoubleShake) doubleShakeRB.setChecked(true);
        else oneShakeRB.setChecked(true);
        //Service Status
        mServiceStatus = (ToggleButton) mParentView.findViewById(R.id.shake_setting_tb_status);
        mServiceStatus.setOnCheckedChangeListener(this);
        // The toggle mirrors the actual service state, not a stored value. If the service is
        // running, the resulting callback calls start(), which does nothing because the service is
        // already up.
        mServiceStatus.setChecked(isServiceRunning());
        //Shake Power
        mShakePowerSB = (SeekBar) mParentView.findViewById(R.id.shake_setting_power_bar);
        mShakePowerSB.setOnSeekBarChangeListener(this);
        // The level is stored as a float but the seek bar takes whole numbers, so a stored 10.0
        // becomes progress 10. 10 is also the default when nothing is stored.
        int level = (int) mPref.getFloat("ShakeLevel", 10f);
        // A programmatic setProgress reports fromUser as false, so onProgressChanged does not
        // write this value back.
        mShakePowerSB.setProgress(level);
        mShakePowerTxv = (TextView) mParentView.findViewById(R.id.shake_setting_tv_shake_power);
        mShakePowerTxv.setText("Current Level: " + level);

        Button deleteFileBtn = (Button) mParentView.findViewById(R.id.shake_setting_bt_clear_all_files);
        deleteFileBtn.setOnClickListener(this);
        Button clearDefaultFileBtn = (Button) mParentView.findViewById(R.id.shake_setting_bt_clear_default);
        clearDefaultFileBtn.setOnClickListener(this);
        Button clearCacheBtn = (Button) mParentView.findViewById(R.id.shake_setting_bt_clear_cache);
        clearCacheBtn.setOnClickListener(this);

        Button startAppBtn = (Button)mParentView.findViewById(R.id.shake_setting_bt_start_app);
        startAppBtn.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view was inflated once in onCreate. Detaching it from a previous parent lets it be
        // added to a new container when the fragment's view is created again.
        if(mParentView != null && mParentView.getParent()!=null){
            ViewGroup parent = (ViewGroup) mParentView.getParent();
            parent.removeView(mParentView);
        }
        return this.mParentView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves the toggle and both check boxes, so the view id picks the action.
        int id = buttonView.getId();
        switch (id){
            case R.id.shake_setting_tb_status:
                if(isChecked) start();
                else stop();
                break;
            case R.id.shake_setting_cb_loadBoot:
                updateBoolean("ServiceStartAtBoot", isChecked);
                break;
            case R.id.shake_setting_cb_disable:
                updateBoolean("ServiceDisable", isChecked);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.shake_setting_one_shake:
                updateBoolean("DoubleShake", false);
                break;
            case R.id.shake_setting_double_shake:
                updateBoolean("DoubleShake", true);
                break;
        }
    }

    /**
     * Writes one key synchronously with commit(), so the value is stored before the method
     * returns.
     */
    public void updateBoolean(String name, boolean value){
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public void updateFloat(String name, float value){
        SharedPreferences.Editor editor = mPref.edit();
        editor.putFloat(name, value);
        editor.commit();
    }

    /**
     * Scans every service the ActivityManager reports and matches by fully qualified class name.
     * Returns false when none matches.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ShakeDetectService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void start(){
        // The isServiceRunning guard keeps a repeated toggle from sending a second start request.
        if(!isServiceRunning()){
            Intent intent = new Intent(getActivity(), ShakeDetectService.class);
            getActivity().startService(intent);
        }
    }

    private void stop(){
        // Skips the stop request when no running instance is found.
        if(isServiceRunning()){
            Intent intent = new Intent(getActivity(), ShakeDetectService.class);
            getActivity().stopService(intent);
        }
    }

    private void clearDefautAction(){
        PackageManager pm = getActivity().getPackageManager();
        // Clears the preferred-activity defaults held for this package, so intents this app had
        // been made the default for are no longer routed to it automatically.
        pm.clearPackagePreferredActivities(getActivity().getPackageName());
    }

    private void deleteAllFiles(){
        ObdeTixUtils.deleteAllFiles(ObdeTixUtils.getAppExternalDirectory());
    }

    private void deleteThumbnails(){
        File internalFile = getActivity().getFilesDir();
        // Resolves to the thumbnail folder inside the app's internal files directory. Only that
        // path is passed for deletion.
        String thumbnail = new File(internalFile.getAbsoluteFile(), "thumbnail").getAbsolutePath();
        ObdeTixUtils.deleteAllFiles(thumbnail);
    }



    private void startApp(){

        // An implicit intent with the custom action ObdeTix_Send. The system picks the matching
        // activity, and the settings screen is finished afterwards.
        Intent intent = new Intent("ObdeTix_Send");
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser){
            // Only user drags are saved. Progress is stored as a float, so 7 is written as 7.0
            // under ShakeLevel.
            updateFloat("ShakeLevel", progress+ 0f);
            mShakePowerTxv.setText("Current Level: " + progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.shake_setting_bt_start_app:
                startApp();
                break;
            case R.id.shake_setting_bt_clear_all_files:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure you want to delete all files");
                // A null listener on No just dismisses the dialog. Files are deleted only from the
                // Yes handler.
                builder.setNegativeButton("No", null);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllFiles();
                    }
                });
                builder.show();
                break;
            case R.id.shake_setting_bt_clear_default:
                clearDefautAction();
                break;
            case R.id.shake_setting_bt_clear_cache:
                deleteThumbnails();
                break;
        }
    }
}
