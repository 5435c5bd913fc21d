package com.model.cjx.base.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.model.cjx.MyApplication;
import com.model.cjx.R;
import com.model.cjx.base.activity.BaseActivity;

/**
 * A page of the app: its view comes from createView, it can put the app's toolbar on top, open other
 * pages over itself and hear back from them.
 */
public abstract class BaseFragment extends Fragment {

    private View rootView;
    private BaseFragment resultTarget;
    private BroadcastReceiver receiver;

    public abstract View createView(LayoutInflater inflater);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(inflater);
        return rootView;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public void setToolbar(String title) {
        setToolbar(title, true);
    }

    public void setToolbar(String title, boolean showBack) {
        setToolbar(title, showBack, null);
    }

    /**
     * Puts the app's toolbar layout at the top of this page (on top of a FrameLayout, first in any
     * other layout) unless it holds one, with the title, a back button and this page's menu.
     */
    public void setToolbar(String title, boolean showBack, View.OnClickListener backListener) {
        MyApplication application = MyApplication.getInstance();
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        if (toolbar == null) {
            ViewGroup root = (ViewGroup) rootView;
            toolbar = (Toolbar) LayoutInflater.from(getContext()).inflate(application.getToolbarLayout(), root, false);
            if (root instanceof FrameLayout) {
                root.addView(toolbar);
            } else {
                root.addView(toolbar, 0);
            }
        }
        toolbar.setBackgroundResource(application.getToolbarBg());
        toolbar.setTitle(title);
        if (showBack) {
            toolbar.setNavigationIcon(application.getBackRes());
            toolbar.setNavigationOnClickListener(backListener != null ? backListener : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        toolbar.getMenu().clear();
        onCreateOptionsMenu(toolbar.getMenu(), getActivity().getMenuInflater());
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
    }

    /** Puts the items of menuRes into menu; on the toolbar they reach onOptionsItemSelected. */
    public void createMenu(Menu menu, int menuRes) {
        getActivity().getMenuInflater().inflate(menuRes, menu);
    }

    public void startFragment(int containerId, Fragment fragment, String tag) {
        startFragment(containerId, fragment, tag, getActivity().getSupportFragmentManager().findFragmentById(containerId));
    }

    /** Adds fragment over the page shown in the container, hiding fragmentToHide, on the back stack. */
    public void startFragment(int containerId, Fragment fragment, String tag, Fragment fragmentToHide) {
        getBaseActivity().startFragment(containerId, fragment, fragmentToHide, tag);
    }

    /** As startFragment; what fragment passes to setResult reaches this page's onResultReceive. */
    public void startFragmentForResult(int containerId, BaseFragment fragment, String tag) {
        fragment.resultTarget = this;
        startFragment(containerId, fragment, tag);
    }

    public void setResult(Bundle bundle) {
        if (resultTarget != null) {
            resultTarget.onResultReceive(bundle);
        }
    }

    public void onResultReceive(Bundle bundle) {
    }

    /** Goes back one page. */
    public void finish() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /** Goes back to the page started under tag, that page included. */
    public void finish(String tag) {
        getActivity().getSupportFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void startCustomFragment(int containerId, Fragment fragment) {
        startCustomFragment(containerId, fragment, null);
    }

    public void startCustomFragment(int containerId, Fragment fragment, Fragment fragmentToHide) {
        startCustomFragment(containerId, fragment, fragmentToHide, true);
    }

    /** Shows a child fragment in a container of this page (added the first time), hiding fragmentToHide. */
    public void startCustomFragment(int containerId, Fragment fragment, Fragment fragmentToHide, boolean anim) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (anim) {
            transaction.setCustomAnimations(R.anim.open_slide_in, R.anim.open_slide_out);
        }
        if (fragmentToHide != null) {
            transaction.hide(fragmentToHide);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(containerId, fragment);
        }
        transaction.commit();
    }

    /** Broadcasts that match filter reach onBroadcastReceive while this page's view lives. */
    public void registerReceiver(IntentFilter filter) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcastReceive(intent);
                }
            };
        } else {
            getActivity().unregisterReceiver(receiver);
        }
        getActivity().registerReceiver(receiver, filter);
    }

    public void onBroadcastReceive(Intent intent) {
    }

    @Override
    public void onDestroyView() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    public void showToast(String message) {
        getBaseActivity().showToast(message);
    }

    public void showLoadDialog() {
        getBaseActivity().showLoadDialog();
    }

    public void dismissLoadDialog() {
        getBaseActivity().dismissLoadDialog();
    }
}
