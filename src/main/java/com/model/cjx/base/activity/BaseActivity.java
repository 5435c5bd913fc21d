package com.model.cjx.base.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.model.cjx.R;

public class BaseActivity extends AppCompatActivity {

    private Dialog loadDialog;
    private BroadcastReceiver receiver;

    /**
     * Adds the fragment over fragmentToHide (hidden, when given) on the back stack under tag.
     */
    public void startFragment(int containerId, Fragment fragment, Fragment fragmentToHide, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.open_slide_in, R.anim.open_slide_out,
                        R.anim.close_slide_in, R.anim.close_slide_out);
        if (fragmentToHide != null) {
            transaction.hide(fragmentToHide);
        }
        transaction.add(containerId, fragment, tag).addToBackStack(tag).commit();
    }

    /** Shows the first page: no animation and nothing to go back to. */
    public void startFragmentWithoutAnim(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();
    }

    public void showLoadDialog() {
        if (loadDialog == null) {
            loadDialog = new Dialog(this);
            loadDialog.setContentView(new ProgressBar(this));
        }
        loadDialog.show();
    }

    public void dismissLoadDialog() {
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void hideInput() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Broadcasts that match filter reach onBroadcastReceiver until this activity ends. */
    public void registerReceiver(IntentFilter filter) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcastReceiver(intent);
                }
            };
        } else {
            unregisterReceiver(receiver);
        }
        registerReceiver(receiver, filter);
    }

    public void onBroadcastReceiver(Intent intent) {
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
}
