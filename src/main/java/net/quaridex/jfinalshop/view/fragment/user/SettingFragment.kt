/*
 * Settings screen whose view is an empty plain View, with no content.
 */
package net.quaridex.jfinalshop.view.fragment.user

import android.view.LayoutInflater
import android.view.View

import com.model.cjx.base.fragment.BaseFragment

/**
 * 设置
 */
class SettingFragment : BaseFragment(){

    override fun createView(inflater: LayoutInflater): View{

        return View(context)
    }
}
