package com.model.cjx.base.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.model.cjx.R;
import com.model.cjx.component.MyLoadView;
import com.model.cjx.http.HttpCallbackInterface;

/**
 * A page that loads its data: a load view shows while loading and tells errors and empty states;
 * the content view takes its place once data arrives, with pull-to-refresh while openRefresh.
 */
public abstract class BaseLoadFragment<T> extends BaseFragment implements HttpCallbackInterface<T> {

    private ViewGroup parentView;
    private MyLoadView loadView;
    private View contentView;
    private SwipeRefreshLayout refreshLayout;
    private boolean openRefresh = true;

    @Override
    public View createView(LayoutInflater inflater) {
        parentView = createParentView(inflater);
        contentView = null;
        loadView = new MyLoadView(getContext());
        parentView.addView(loadView, getCenterLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return parentView;
    }

    protected ViewGroup createParentView(LayoutInflater inflater) {
        return new FrameLayout(getContext());
    }

    public ViewGroup getParentView() {
        return parentView;
    }

    protected FrameLayout.LayoutParams getCenterLayoutParams(int width, int height) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = Gravity.CENTER;
        return lp;
    }

    /** Fills the page, below the toolbar when there is one. */
    protected FrameLayout.LayoutParams getFullLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (parentView.findViewById(R.id.toolbar) != null) {
            lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.toolbar_height);
        }
        return lp;
    }

    protected abstract View createContentView();

    public abstract void loadData();

    protected abstract void displayData(T obj, Object... tag);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoad();
    }

    public void startLoad() {
        loadData();
    }

    public void reloadData() {
        showLoadView();
        startLoad();
    }

    /** Puts the content view in place the first time, and shows it instead of the load view. */
    public void initContentView() {
        if (contentView == null) {
            View view = createContentView();
            if (openRefresh) {
                refreshLayout = new SwipeRefreshLayout(getContext());
                refreshLayout.addView(view);
                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        startLoad();
                    }
                });
                view = refreshLayout;
            }
            contentView = view;
            parentView.addView(view, getFullLayoutParams());
        }
        endLoad();
    }

    public void showLoadView() {
        loadView.setOnClickListener(null);
        loadView.showLoading();
        loadView.setVisibility(View.VISIBLE);
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    public void endLoad() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        loadView.setVisibility(View.GONE);
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /** Shows the error in place of the content; a tap on it loads again. */
    @Override
    public void showError(String error, int icon) {
        endLoad();
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
        loadView.showStatus(error, icon);
        loadView.setVisibility(View.VISIBLE);
        loadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });
    }

    public void showEmptyStatus(String emptyString, int emptyIcon) {
        loadView.setOnClickListener(null);
        loadView.showStatus(emptyString, emptyIcon);
        loadView.setVisibility(View.VISIBLE);
    }

    @Override
    public void tokenError(String error) {
        showError(error);
    }

    @Override
    public void setContentData(T obj, Object... tag) {
        displayData(obj, tag);
    }

    public boolean isOpenRefresh() {
        return openRefresh;
    }

    public boolean getOpenRefresh() {
        return openRefresh;
    }

    public void setOpenRefresh(boolean openRefresh) {
        this.openRefresh = openRefresh;
    }
}
