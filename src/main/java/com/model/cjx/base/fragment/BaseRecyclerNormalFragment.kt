/*
 * Binds BaseRecyclerFragment's collection type parameter to ArrayList, leaving only the item type
 * open.
 */
package com.model.cjx.base.fragment

import java.util.ArrayList

abstract class BaseRecyclerNormalFragment<T> : BaseRecyclerFragment<T, ArrayList<T>>()
