/*
 * Holds a BaseFragment together with an integer id in a mutable pair; the constructor routes both
 * values through the setters, and neither value is checked.
 */
package cn.m4399.recharge.model;

import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

public final class FragmentEntry {

    private BaseFragment fragment;
    private int id;

    public FragmentEntry(BaseFragment f, int id) {
        setId(id);
        setFragment(f);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }
}
