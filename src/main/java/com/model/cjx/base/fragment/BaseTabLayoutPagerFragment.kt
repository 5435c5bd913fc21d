/*
 * Builds a fragment with a TabLayout above a ViewPager whose pages come from titles and fragments
 * supplied by a subclass. createView inflates the layout and colours the tabs, but the pager
 * adapter is attached only in setupView. setupView is triggered from onCreateAnimation once the
 * enter animation ends, or at once when no animation resource is given. ViewsAdapter asks the
 * outer fragment for each page, so the page count equals the length of the titles array.
 */
package com.model.cjx.base.fragment

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.model.cjx.MyApplication
import com.model.cjx.R

abstract class BaseTabLayoutPagerFragment : BaseFragment(), TabLayout.OnTabSelectedListener {

    /**
     * Its length sets the page count, and each entry becomes the label of the tab at the same
     * index.
     */
    abstract fun getTitles(): Array<String>

    /**
     * Called by the pager adapter for positions from 0 up to, but not including, the length of
     * getTitles().
     */
    abstract fun getFragment(position: Int): Fragment

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager

    override fun createView(inflater: LayoutInflater): View {
        val rootView = View.inflate(context, R.layout.fragment_tablayout_pager, null)
        tabLayout = rootView.findViewById(R.id.tab_layout)
        viewPager = rootView.findViewById(R.id.view_pager)
        // The three listener callbacks below are empty, so a subclass must override them to react
        // to tab changes.
        tabLayout.addOnTabSelectedListener(this)
        initTabTheme()
        return rootView
    }

    // The root view is a ViewGroup, so the toolbar is inflated and inserted at the top before the base setup runs
    override fun setToolbar(title: String?, showBack: Boolean, backListener: View.OnClickListener?) {
        if(view is ViewGroup) {
            val toolbarView: View = LayoutInflater.from(context).inflate(MyApplication.instance.toolbarLayout, view as ViewGroup, false)
            (view as ViewGroup).addView(toolbarView, 0)
            super.setToolbar(title, showBack, backListener)
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {}
    override fun onTabUnselected(tab: TabLayout.Tab?) {}
    override fun onTabSelected(tab: TabLayout.Tab?) {}

    /**
     * Declared inner so that getItem can delegate to the outer fragment's getFragment.
     */
    inner class ViewsAdapter(fm: FragmentManager, private val titles: Array<String>) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return this@BaseTabLayoutPagerFragment.getFragment(position)
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }

    // Pages are set up only after the enter animation has finished, or right away when there is none;
    // exit and hide transitions leave them as they are
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        // A nextAnim of 0 means no animation resource was set, so on enter the pages are set up at
        // once.
        if (nextAnim < 1) {
            if (enter) setupView()
            return super.onCreateAnimation(transit, enter, nextAnim)
        }
        val animation = AnimationUtils.loadAnimation(context, nextAnim)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                if (enter) setupView()
            }
        })
        return animation
    }

    protected open fun initTabTheme() {
        val primaryDarkColor = MyApplication.instance.colorPrimaryDark
        tabLayout.setSelectedTabIndicatorColor(primaryDarkColor)
        tabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.cjx_text_main_color), primaryDarkColor)
    }

    protected open fun setupView() {
        val titles = getTitles()
        // childFragmentManager ties the page fragments to this fragment rather than to the
        // activity.
        viewPager.adapter = ViewsAdapter(childFragmentManager, titles)
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so the tabs exist
        // only after this call.
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * Jumps to the page without smooth scrolling. The page should be between 0 and the number of
     * titles minus one.
     */
    fun scrollTo(page: Int) {
        viewPager.setCurrentItem(page, false)
    }
}
